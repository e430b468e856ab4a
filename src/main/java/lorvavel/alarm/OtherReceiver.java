/*
 * Turns a trigger broadcast into a sounding alarm. It parses the JSON in the trigger for the code
 * and the snooze flag, reads the stored alarm by that code, and for a main or snooze trigger
 * updates storage through Manager.fitAlarm before AlarmRunner.run starts the alarm. The trigger
 * that follows the flash wait only starts the sound, through playAlarm.
 */
package lorvavel.alarm;

import lorvavel.Notifier.Notifier;
import lorvavel.android.db.AlarmSQLiteService;
import lorvavel.entities.Alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the alarm triggers AlarmManagerService schedules. The alarm is read again from storage
 * by its code, since the JSON in a trigger may be stale; a trigger of a deleted alarm does nothing.
 */
public class OtherReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Alarm fired;
        try {
            // Unreadable JSON is logged and the broadcast is dropped.
            fired = new Alarm().fromJson(intent.getStringExtra("alarm"));
        } catch (Exception e) {
            Log.e("OtherReceiver", Log.getStackTraceString(e));
            return;
        }
        if (fired == null) {
            return;
        }
        // Only the code is taken from the trigger; everything else comes from storage.
        Alarm alarm = new AlarmSQLiteService(context).getAlarm(context, fired.getCode());
        if (alarm == null) {
            return;
        }
        // The stored alarm does not say whether this firing ends a snooze, so the flag is copied
        // from the trigger.
        alarm.setFromSnooze(fired.isFromSnooze());
        String action = intent.getAction();

        if ("ACTION_ALARM_RECEIVER".equals(action) || "ACTION_ALARM_FLASH_RECEIVER".equals(action)) {
            if (alarm.isFromSnooze()) {
                // The end of a snooze sounds again, even for a one-shot alarm already switched off.
                Notifier.cancelAlarmSnoozeNotification(context, alarm);
            } else {
                // A main trigger of a switched-off alarm is stale. Otherwise the occurrence is used
                // up: a weekly alarm moves to its next day, a one-shot one is switched off after
                // its last date.
                if (!alarm.isActive()) {
                    return;
                }
                // Runs before the alarm sounds, so storage and the rescheduled trigger have moved
                // on even if the sounding fails. run then receives the same object, possibly now
                // switched off.
                Manager.fitAlarm(context, alarm);
                // Limited to this app's package. It asks an open main screen to show the moved
                // dates.
                context.sendBroadcast(new Intent("updateMainActivity").setPackage(context.getPackageName()));
            }
            new AlarmRunner(alarm, context).run();
        } else if ("ACTION_ALARM_RECEIVER_FROM_FLASH".equals(action)) {
            // The torch is already on from run, so only sound and vibration start here.
            new AlarmRunner(alarm, context).playAlarm();
        }
        // "alarmComing" is never scheduled (AlarmManagerService.putWakeIdle is not called).
    }
}
