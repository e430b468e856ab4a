/*
 * Checks, under Robolectric, the snooze countdown screen together with AlarmLauncher. The test
 * first recreates what a snoozed alarm leaves behind: the stored snoozed alarm and its
 * notification. It then opens AlarmSnoozeActivity with the alarm's JSON and start time and moves
 * the main looper forward one second at a time. The launcher is checked twice: it routes back to
 * the snooze screen while the countdown runs, and to MainActivity once a long press on close has
 * cancelled the snooze.
 */
package lorvavel.alarmClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.lorvavel.clock.R;

import java.sql.Time;
import java.time.Duration;

import lorvavel.AppState;
import lorvavel.Notifier.Notifier;
import lorvavel.alarm.Manager;
import lorvavel.entities.Alarm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** The snooze countdown screen, and the launcher that brings it back. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSnoozeActivityTest {
    private Application app;
    private ShadowAlarmManager alarmManager;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Moves the main looper's clock forward by one second and runs whatever falls due, so the
     * countdown has moved on before its text is read.
     */
    private static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Intent launch() {
        // setup() takes the launcher through create, start and resume; the activity it starts from
        // there shows where it routes.
        AlarmLauncher launcher = Robolectric.buildActivity(AlarmLauncher.class).setup().get();
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void countdownRunsUntilHoldingCloseCancelsTheSnoozeAndTheLauncherReopensItMeanwhile() {
        Alarm alarm = new Alarm();
        alarm.setCode(7);
        alarm.setName("Wake up");
        alarm.setIntervalSnooze(5);
        alarm.setTime(new Time(System.currentTimeMillis()));
        // The same start time goes into the notification and the screen's intent, and it is later
        // compared with what the launcher passes on.
        long init = System.currentTimeMillis();
        // what the sounding screen leaves when snoozed
        Manager.putZzAlarm(app, alarm);
        Notifier.alarmSnoozeNotification(app, alarm, init);
        AlarmSnoozeActivity snooze = Robolectric.buildActivity(AlarmSnoozeActivity.class, new Intent(app, AlarmSnoozeActivity.class)
                .putExtra("alarm", alarm.toJson()).putExtra("initTime", init)).setup().get();
        tick();
        // With a 5-minute snooze and one second idled, the text reads like 00:04:59; the [45] also
        // accepts a reading still at 00:05.
        assertTrue(((TextView) snooze.findViewById(R.id.TimeToAlarmRun)).getText().toString().matches("00:0[45]:\\d\\d"));

        Intent reopened = launch();
        assertEquals(AlarmSnoozeActivity.class.getName(), reopened.getComponent().getClassName());
        // The reopened screen gets the exact start time and alarm code passed in first, not fresh
        // values.
        assertEquals(init, reopened.getLongExtra("initTime", 0));
        assertEquals(7, new Alarm().fromJson(reopened.getStringExtra("alarm")).getCode());

        long now = SystemClock.uptimeMillis();
        // The hold length is carried by the gap between the event's down time (now minus 1100 ms)
        // and its event time; only the ACTION_UP is dispatched.
        snooze.findViewById(R.id.btnCloseAlarmSnooze)
                .dispatchTouchEvent(MotionEvent.obtain(now - 1100, now, MotionEvent.ACTION_UP, 5, 5, 0));
        // The scheduled snooze is gone at once, but notification 1207 stays until the next tick,
        // by which time the screen is finishing.
        assertNull(alarmManager.peekNextScheduledAlarm());
        assertNotNull(notifications.getNotification(1207));
        tick();
        assertTrue(snooze.isFinishing());
        assertNull(notifications.getNotification(1207));
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }
}
