/*
 * Runs the sounding notification's buttons outside the sounding screen. It parses the alarm from
 * the intent's JSON, then snoozes, stops or opens the screen depending on the action. Snooze
 * schedules the next trigger and stops the sounding, and only after the screen has closed does it
 * record the snooze screen state.
 */
package lorvavel.alarm;

import lorvavel.Notifier.Notifier;
import lorvavel.alarmClock.AlarmApp;
import lorvavel.alarmClock.AlarmSoundingActivity;
import lorvavel.entities.Alarm;
import lorvavel.entities.ScreenState;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * The actions of the sounding notification: snooze and stop do what the sounding screen's snooze
 * and finish do, and a tap opens the screen.
 */
public class SnoozeAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Alarm alarm;
        try {
            // Unreadable JSON is logged and the broadcast is dropped.
            alarm = new Alarm().fromJson(intent.getStringExtra("alarm"));
        } catch (Exception e) {
            Log.e("SnoozeAlarmReceiver", Log.getStackTraceString(e));
            return;
        }
        if (alarm == null) {
            return;
        }
        String action = intent.getAction();

        if ("ACTION_ALARM_SNOOZE".equals(action)) {
            // Scheduled before the stop; stopAlarm cancels only the delayed trigger after the
            // flash, so the snooze trigger survives.
            Manager.putZzAlarm(context, alarm);
            final Alarm snoozed = alarm;
            // Read once, so the screen state and the snooze notification carry the same start
            // time.
            final long now = System.currentTimeMillis();
            // after the sounding screen, if up, has closed: its finish() clears the screen state
            AlarmRunner.stopAlarm(context, alarm, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // stopAlarm has already written the state none by the time this runs, so
                    // snooze is the state that remains.
                    AlarmApp.putScreenState(ScreenState.StateScreen.snooze, snoozed, now);
                }
            });
            Notifier.alarmSnoozeNotification(context, alarm, now);
        } else if ("ACTION_ALARM_STOP".equals(action)) {
            // With no follow-up, the state stays none after the stop.
            AlarmRunner.stopAlarm(context, alarm, null);
        } else if ("ACTION_ALARM_SCREEN".equals(action)) {
            Intent screen = new Intent(context, AlarmSoundingActivity.class);
            // The notification's action marks where this start of the screen came from.
            screen.setAction(Notifier.ALARM_SOUNDING_NOTIFICATION);
            // Unlike run, this omits FLAG_ACTIVITY_CLEAR_TASK, so the rest of the task is kept.
            screen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            screen.putExtra("alarm", alarm.toJson());
            context.startActivity(screen);
        }
    }
}
