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
            Manager.putZzAlarm(context, alarm);
            AlarmRunner.stopAlarm(context, alarm);
            long now = System.currentTimeMillis();
            Notifier.alarmSnoozeNotification(context, alarm, now);
            AlarmApp.putScreenState(ScreenState.StateScreen.snooze, alarm, now);
        } else if ("ACTION_ALARM_STOP".equals(action)) {
            AlarmRunner.stopAlarm(context, alarm);
        } else if ("ACTION_ALARM_SCREEN".equals(action)) {
            Intent screen = new Intent(context, AlarmSoundingActivity.class);
            screen.setAction(Notifier.ALARM_SOUNDING_NOTIFICATION);
            screen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            screen.putExtra("alarm", alarm.toJson());
            context.startActivity(screen);
        }
    }
}
