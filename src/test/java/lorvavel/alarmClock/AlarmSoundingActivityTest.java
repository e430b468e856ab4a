/*
 * Checks, under Robolectric, the screen of a sounding alarm: the tone and vibration, the name and
 * time it shows, and each way it ends. setUp gives every media source fixed media info and
 * collects each MPlayer into players, so players.get(0) is the alarm's player. It also provides an
 * accelerometer so shakes can be sent to the screen. alarm builds the alarm under test. sounding
 * opens the screen as its notification would and captures the stop timer's task instead of letting
 * it run. The outcome is read back from the shadow alarm manager, notification manager, vibrator
 * and the activity's next started intent.
 */
package lorvavel.alarmClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.lorvavel.clock.R;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import lorvavel.AppState;
import lorvavel.cons.Constants;
import lorvavel.entities.Alarm;
import lorvavel.entities.RingotoneData;
import lorvavel.entities.ScreenState;
import lorvavel.entities.ShakeDevice;
import lorvavel.entities.Sound;
import lorvavel.entities.actionButton;
import lorvavel.entities.alarmType;
import lorvavel.mediaPlayer.MPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/** The screen of a sounding alarm. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSoundingActivityTest {
    private static final Uri TONE = Uri.parse("android.resource://com.lorvavel.clock/raw/default_tone_b");

    private Application app;
    private ShadowAlarmManager alarmManager;
    private ShadowNotificationManager notifications;
    /**
     * Only MPlayer instances are collected, so other MediaPlayers the code under test creates
     * don't shift the index the asserts read.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * The stop timer's task and delay, captured by sounding's Timer instead of being scheduled;
     * the last test runs the task by hand.
     */
    private TimerTask stop;
    private long stopDelay;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // MediaInfo(60000, 0) makes every source 60 s long with no preparation delay; the shadow
        // player needs media info for a source before it can play it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            if (player instanceof MPlayer) {
                players.add(player);
            }
        });
        // Both the accelerometer feature flag and an accelerometer sensor are registered, so the
        // screen can find a sensor for shake listening.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** A stored alarm at the current minute. */
    private Alarm alarm(actionButton volumeKeys, actionButton shake) {
        Alarm alarm = new Alarm();
        alarm.setName("Wake up");
        alarm.setActive(true);
        alarm.setIntervalSnooze(5);
        alarm.setAlarmType(alarmType.soundAndVibrate);
        alarm.setTime(new Time(System.currentTimeMillis()));
        alarm.setSound(new Sound());
        alarm.getSound().setVolume(4);
        RingotoneData tone = new RingotoneData();
        tone.setUri(TONE);
        alarm.setRingotoneData(tone);
        alarm.setActionVolumeButton(volumeKeys);
        alarm.setShakeDevice(new ShakeDevice());
        // Shake is active only when it has an action; passing actionButton.none leaves it off.
        alarm.getShakeDevice().setActiveShake(shake != actionButton.none);
        alarm.getShakeDevice().setActionButtonShake(shake);
        alarm.setCode(7);
        return alarm;
    }

    /** The screen as the alarm's notification opens it; its stop timer hands its task to the test. */
    private AlarmSoundingActivity sounding(Alarm alarm) {
        ActivityController<AlarmSoundingActivity> controller = Robolectric.buildActivity(AlarmSoundingActivity.class,
                new Intent(app, AlarmSoundingActivity.class).putExtra("alarm", alarm.toJson()));
        // The Timer is replaced on the not-yet-created activity, before setup() runs its
        // lifecycle, so any schedule call made while the screen starts lands in stop and stopDelay
        // instead of a real timer thread.
        controller.get().timerStopAlarm = new Timer() {
            @Override
            public void schedule(TimerTask task, long delay) {
                stop = task;
                stopDelay = delay;
            }
        };
        AlarmSoundingActivity activity = controller.setup().get();
        // Runs work the screen posted to the main looper during startup before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void hold(AlarmSoundingActivity activity, int button, long millis) {
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP whose down time is millis earlier than its event time gives the button a
        // press of that length; e.g. 300 ms does not end the alarm, 1100 ms does.
        activity.findViewById(button).dispatchTouchEvent(MotionEvent.obtain(now - millis, now, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    private void assertSnoozed(AlarmSoundingActivity activity, Alarm alarm, long before) {
        assertTrue(activity.isFinishing());
        Intent snooze = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlarmSnoozeActivity.class.getName(), snooze.getComponent().getClassName());
        long init = snooze.getLongExtra("initTime", 0);
        assertTrue(init >= before);
        // intervalSnooze is 5, so the snooze screen's end time is its start plus 5 × 60 × 1000 =
        // 300000 ms.
        assertEquals(init + 5 * 60 * 1000, snooze.getLongExtra("endTime", 0));
        long trigger = alarmManager.peekNextScheduledAlarm().getTriggerAtMs();
        // The trigger is bounded on both sides, because it is computed at some instant between
        // before and now, plus the same 300000 ms.
        assertTrue(trigger >= before + 5 * 60 * 1000 && trigger <= System.currentTimeMillis() + 5 * 60 * 1000);
        assertNotNull(notifications.getNotification(Constants.ID_NOTIFY_SNOOZE + alarm.getCode()));
        assertFalse(players.get(0).isPlaying());
    }

    @Test
    public void screenPlaysTheToneShowsTheAlarmAndHoldingStopEndsIt() {
        Calendar now = Calendar.getInstance();
        Alarm alarm = alarm(actionButton.none, actionButton.none);
        // The alarm volume is set to the stream's maximum, so the expected left volume is exactly
        // 1.
        alarm.getSound().setVolume(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_ALARM));
        AlarmSoundingActivity activity = sounding(alarm);

        assertEquals(DataSource.toDataSource(app, TONE, null), shadowOf(players.get(0)).getDataSource());
        // the top of the alarm's volume plays at full gain
        assertEquals(1f, shadowOf(players.get(0)).getLeftVolume(), 0f);
        assertTrue(players.get(0).isPlaying());
        assertTrue(vibrating());
        assertEquals("Wake up", ((TextView) activity.findViewById(R.id.textAlarm)).getText().toString());
        // The shown time is compared with the hour and minute read just before the screen opened.
        assertEquals(String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)),
                ((TextView) activity.findViewById(R.id.HourAlarm)).getText().toString());
        // the launcher brings the screen back while it sounds
        Intent reopened = shadowOf(Robolectric.buildActivity(AlarmLauncher.class).setup().get()).getNextStartedActivity();
        assertEquals(AlarmSoundingActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals("Wake up", new Alarm().fromJson(reopened.getStringExtra("alarm")).getName());

        // a short press is not enough
        hold(activity, R.id.btnCloseAlarm, 300);
        assertFalse(activity.isFinishing());
        hold(activity, R.id.btnCloseAlarm, 1100);
        assertTrue(activity.isFinishing());
        assertFalse(players.get(0).isPlaying());
        assertFalse(vibrating());
        assertEquals(ScreenState.StateScreen.none, AlarmApp.getScreenState().getState());
    }

    @Test
    public void holdingSnoozeOpensTheSnoozeScreenAndSchedulesTheSnooze() {
        Alarm alarm = alarm(actionButton.none, actionButton.none);
        AlarmSoundingActivity activity = sounding(alarm);
        long before = System.currentTimeMillis();
        hold(activity, R.id.btnZzAlarm, 1100);
        assertSnoozed(activity, alarm, before);
    }

    @Test
    public void volumeKeysAndShakeActAsTheAlarmSays() {
        // With volume keys set to muted, a shake is ignored and a volume-down press ends the
        // alarm.
        AlarmSoundingActivity muteByKeys = sounding(alarm(actionButton.muted, actionButton.none));
        shake();
        assertFalse(muteByKeys.isFinishing());
        muteByKeys.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(muteByKeys.isFinishing());

        // With shake set to snooze and keys set to none, a volume-up press is ignored and a shake
        // snoozes, exactly as the snooze button does.
        Alarm alarm = alarm(actionButton.none, actionButton.snooze);
        AlarmSoundingActivity snoozeByShake = sounding(alarm);
        snoozeByShake.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(snoozeByShake.isFinishing());
        long before = System.currentTimeMillis();
        shake();
        assertSnoozed(snoozeByShake, alarm, before);
    }

    private void shake() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{30, 0, 0}).build());
    }

    @Test
    public void screenStopsItselfAfterTheAlarmsDurationWithTheStopNotification() {
        Alarm alarm = alarm(actionButton.none, actionButton.none);
        alarm.setDuration(5);
        AlarmSoundingActivity activity = sounding(alarm);
        // Duration 5 gives the stop timer a delay of 5 × 60 × 1000 = 300000 ms.
        assertEquals(5 * 60 * 1000, stopDelay);

        // Runs the captured task directly on the test thread instead of waiting out the delay.
        stop.run();
        assertTrue(activity.isFinishing());
        assertFalse(players.get(0).isPlaying());
        assertEquals("The alarm rang 5 minutes ago", notifications.getAllNotifications().get(0).extras.getString("android.text"));
    }
}
