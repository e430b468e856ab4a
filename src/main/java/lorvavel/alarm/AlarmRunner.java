/*
 * Starts a firing alarm and later tears it down. OtherReceiver builds one runner per trigger and
 * calls run for the main or snooze trigger, or playAlarm for the delayed trigger after the flash.
 * The receivers and the sounding screen later end the alarm through the static stopAlarm and
 * destroy. Any runner can stop the alarm because the sound, vibration, torch, wake lock and auto
 * stop all live in static fields, not in the instance that started them. run always calls destroy
 * first, so one alarm at a time owns those fields. playTimer and destroyTimer work the same way on
 * a separate set of fields.
 */
package lorvavel.alarm;

import lorvavel.Notifier.Notifier;
import lorvavel.alarmClock.AlarmApp;
import lorvavel.alarmClock.AlarmSoundingActivity;
import lorvavel.camera.CameraService;
import lorvavel.cons.Constants;
import lorvavel.entities.Alarm;
import lorvavel.entities.CameraFlashMode;
import lorvavel.entities.ScreenState;
import lorvavel.entities.Sound;
import lorvavel.entities.alarmType;
import lorvavel.ringtone.RingtoneService;
import lorvavel.vibrator.VibratorService;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

/**
 * Starts a firing alarm: screen state, the sounding notification and screen, then sound, vibration
 * and flash as the alarm's type and options say. What it starts stays in the static fields until
 * destroy, because the sounding screen and the receivers stop it later from other instances. The
 * timer sound has its own statics, so stopping one never stops the other.
 */
public class AlarmRunner {

    /**
     * Set by playAlarm and cleared by destroy. destroy uses it together with ringtone to stop the
     * sound, so the two fields must always be set as a pair.
     */
    public static RingtoneService ringtoneService;
    /**
     * Set by run only when the alarm's flash mode is present and not off. destroy closes it and
     * clears it.
     */
    public static CameraService cameraService;
    /**
     * True once the runner has started the alarm's sound or vibration; the sounding screen then
     * only starts its stop timer.
     */
    public static boolean ringtoneRunning = false;

    private static Ringtone ringtone;
    /**
     * The context that sound and vibration were started with. destroy, which is static, needs a
     * context to stop them, and it skips both while this is null.
     */
    private static Context runContext;
    private static PowerManager.WakeLock wakeLock;
    /**
     * Bound to the main looper, so autoStop always runs on the main thread, whichever thread
     * called playAlarm.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The pending timeout, kept so a later playAlarm or destroy can remove it before it fires.
     */
    private static Runnable autoStop;

    private static RingtoneService timerRingtoneService;
    private static Ringtone timerRingtone;
    private static Context timerContext;

    private final Alarm alarm;
    private final Context context;

    public AlarmRunner(Alarm alarm, Context context) {
        this.alarm = alarm;
        // The application context outlives a receiver's or activity's context, which matters
        // because run and playAlarm copy it into static fields that destroy reads later.
        this.context = context.getApplicationContext();
    }

    public RingtoneService createRingtoneService() {
        return new RingtoneService();
    }

    public CameraService createCameraService() {
        return new CameraService(context);
    }

    /**
     * With the flash on, only the torch starts here and the sound follows waitToSound seconds
     * later through ACTION_ALARM_RECEIVER_FROM_FLASH; without a flash the sound starts at once.
     */
    void run() {
        // Without this, a second alarm firing while one sounds would overwrite the statics and
        // leave the first alarm's tone, torch or wake lock running with nothing left to stop them.
        destroy();
        runContext = context;
        // A duration of zero or less falls back to Constants.DURATION_ALARM. playAlarm repeats the
        // same rule for the auto stop.
        int minutes = alarm.getDuration() > 0 ? alarm.getDuration() : Constants.DURATION_ALARM;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The lock is given a timeout, so it releases itself even if destroy never runs. For
        // example, a 5-minute duration gives (5 + 3) * 60 * 1000 = 480000 ms.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lorvavel:alarm");
        // Long enough for the longest flash wait (two minutes) and the sounding.
        wakeLock.acquire((minutes + 3) * 60 * 1000L);

        // The screen state is recorded as sounding before the screen or the sound starts, with 0
        // as its time.
        AlarmApp.putScreenState(ScreenState.StateScreen.sounding, alarm, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // True when Do Not Disturb is set to total silence. It is handed to the notification
            // as is.
            boolean none = notificationManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_NONE;
            Notifier.alarmSoundingNotificationMoreQ(context, alarm, none, true);
        } else {
            Notifier.alarmSoundingNotification(context, alarm);
        }
        // From Android 10 the system shows the screen through the notification's full-screen
        // intent when it refuses a start from the background.
        Intent intent = new Intent(context, AlarmSoundingActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context.
        // Combined with FLAG_ACTIVITY_CLEAR_TASK, it replaces whatever the task held before.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("alarm", alarm.toJson());
        // A refused start is only logged, so the flash or sound below still starts and the
        // notification stays up.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e("AlarmRunner", Log.getStackTraceString(e));
        }

        // A missing flash setting or a missing mode counts the same as off.
        if (alarm.getCameraFlashFunctionality() != null && alarm.getCameraFlashFunctionality().getCameraFlashMode() != null
                && alarm.getCameraFlashFunctionality().getCameraFlashMode() != CameraFlashMode.off) {
            cameraService = createCameraService();
            // On a device with no flash, control falls through to playAlarm, so the sound starts
            // at once whatever the mode.
            if (cameraService.hasFlash()) {
                if (alarm.getCameraFlashFunctionality().getCameraFlashMode() == CameraFlashMode.steady) {
                    cameraService.setOnLight();
                } else {
                    cameraService.setOnFlicker();
                }
                // Schedules the ACTION_ALARM_RECEIVER_FROM_FLASH trigger. The return skips
                // playAlarm, so ringtoneRunning stays false until that trigger arrives.
                new AlarmManagerService().putFromFlashAlarm(context, alarm);
                return;
            }
        }
        playAlarm();
    }

    /**
     * Sound and vibration as the alarm's type says, a type of null meaning sound. If nothing stops
     * the alarm within its duration, it stops by itself and says so.
     */
    void playAlarm() {
        // Set again here because the delayed flash trigger calls playAlarm on a new runner without
        // going through run.
        runContext = context;
        alarmType type = alarm.getAlarmType() != null ? alarm.getAlarmType() : alarmType.sound;
        if (type == alarmType.sound || type == alarmType.soundAndVibrate) {
            // Uses the alarm's own tone when both its data and its URI are present, and otherwise
            // the default ringtone.
            Uri uri = alarm.getRingotoneData() != null && alarm.getRingotoneData().getUri() != null
                    ? alarm.getRingotoneData().getUri() : RingtoneService.getDefaultRingTone(context).getUri();
            ringtoneService = createRingtoneService();
            // The returned handle is kept so destroy can pass it back to stopRingoTone.
            ringtone = ringtoneService.playRingoTone(context, uri, alarm.getSound());
        }
        if (type == alarmType.vibrate || type == alarmType.soundAndVibrate) {
            new VibratorService().vibrate(context, null);
        }
        ringtoneRunning = true;

        final int minutes = alarm.getDuration() > 0 ? alarm.getDuration() : Constants.DURATION_ALARM;
        // Removes a timeout left by an earlier playAlarm, so only one auto stop is ever pending.
        handler.removeCallbacks(autoStop);
        autoStop = new Runnable() {
            @Override
            public void run() {
                // After a stop, destroy has already set this to false, so a timeout that still
                // runs does nothing.
                if (ringtoneRunning) {
                    stopAlarm(context, alarm, null);
                    Notifier.sendNotificationAlarmStop(context, minutes);
                }
            }
        };
        // For example, a 10-minute duration posts the auto stop 600000 ms later.
        handler.postDelayed(autoStop, minutes * 60 * 1000L);
    }

    /**
     * What the sounding screen's finish does, for when the alarm is stopped without it; the
     * screen, if up, closes on "finishSounding", and then, if given, runs after it.
     */
    static void stopAlarm(Context context, Alarm alarm, BroadcastReceiver then) {
        // Stops sound, vibration, torch, wake lock and the timeout before anything else.
        destroy();
        // Cancels the delayed trigger after the flash; otherwise a stop made during the flash wait
        // would still start the sound later.
        new AlarmManagerService().removeFlashAlarm(context, alarm);
        // An ordered broadcast limited to this app. The result receiver then runs last, after
        // every receiver of "finishSounding", even when none is registered.
        context.sendOrderedBroadcast(new Intent("finishSounding").setPackage(context.getPackageName()), null, then, null, 0, null, null);
        Notifier.cancelAlarmSoundingNotification(context);
        // Runs before then, because then is only delivered later through the ordered broadcast, so
        // a state written by then comes after this one.
        AlarmApp.putScreenState(ScreenState.StateScreen.none, null, 0);
    }

    /**
     * Stops what run and playAlarm started; safe to call when nothing runs.
     */
    public static void destroy() {
        // The timeout is removed first so it cannot fire while the rest is being torn down.
        handler.removeCallbacks(autoStop);
        autoStop = null;
        if (runContext != null) {
            if (ringtoneService != null) {
                ringtoneService.stopRingoTone(runContext, ringtone);
            }
            new VibratorService().stop(runContext);
        }
        if (cameraService != null) {
            cameraService.close();
        }
        // The wake lock's timeout may already have released it, and releasing a lock that is no
        // longer held would throw.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
        ringtoneService = null;
        ringtone = null;
        cameraService = null;
        // Tells a later autoStop and the sounding screen that nothing is playing.
        ringtoneRunning = false;
    }

    /**
     * Loops the timer tone at the timer volume until destroyTimer.
     */
    public void playTimer() {
        // Stops a timer tone still playing, so a second call never leaves one running with no
        // reference to stop it.
        destroyTimer();
        // Only the volume is set; every other sound setting keeps its default.
        Sound sound = new Sound();
        sound.setVolume(AlarmApp.getTimerVolume(context));
        timerContext = context;
        timerRingtoneService = createRingtoneService();
        timerRingtone = timerRingtoneService.playRingoTone(context, AlarmApp.getTimerTone(context).getUri(), sound);
    }

    /**
     * With nothing playing this only clears the fields. timerContext is kept, and playTimer sets
     * it again.
     */
    public static void destroyTimer() {
        if (timerRingtoneService != null) {
            timerRingtoneService.stopRingoTone(timerContext, timerRingtone);
        }
        timerRingtoneService = null;
        timerRingtone = null;
    }
}
