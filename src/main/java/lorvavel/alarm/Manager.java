/*
 * The screens call addAlarm, updateAlarm and removeAlarm; OtherReceiver calls fitAlarm when a
 * trigger fires; AlarmService calls fitAlarms() after the triggers were lost. Every change that
 * reschedules goes through save, which writes the JSON, removes the triggers and then, only for an
 * active alarm, sets them again. Each call builds its own AlarmSQLiteService and
 * AlarmManagerService, so no state is kept between calls.
 */
package lorvavel.alarm;

import lorvavel.Notifier.Notifier;
import lorvavel.android.db.AlarmSQLiteService;
import lorvavel.entities.Alarm;
import lorvavel.util.DateUtils;

import android.content.Context;
import android.util.Log;

import java.sql.Time;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Keeps the stored alarms (AlarmSQLiteService) and their triggers (AlarmManagerService) in step.
 * The row id of a stored alarm is its code, which is also the request code of its triggers.
 */
public class Manager {

    /**
     * The new row's id becomes the alarm's code before the alarm is scheduled, so no two alarms
     * share a trigger.
     */
    public static void addAlarm(Context context, Alarm alarm, boolean fromScreen) {
        AlarmSQLiteService db = new AlarmSQLiteService(context);
        // The alarm is stored once without a code just to obtain the row id. A negative id means
        // the insert failed, and then nothing is scheduled.
        int code = db.putAlarm(context, alarm.toJson());
        if (code < 0) {
            Log.e("Manager", "can not store alarm");
            return;
        }
        alarm.setCode(code);
        // The row is rewritten so the stored JSON carries the code that the trigger and later
        // lookups use.
        db.updateAlarm(context, alarm.toJson(), code);
        new AlarmManagerService().putAlarm(context, alarm);
    }

    /**
     * Stores the alarm under the code and schedules it again; an alarm switched off also loses its
     * snooze.
     */
    public static void updateAlarm(Context context, int code, Alarm alarm, boolean fromScreen) {
        alarm.setCode(code);
        save(context, alarm);
        // save has already removed the main triggers. Switching the alarm off must also cancel a
        // pending snooze, the delayed trigger after the flash and the snooze notification.
        if (!alarm.isActive()) {
            AlarmManagerService alarmManagerService = new AlarmManagerService();
            alarmManagerService.cancelSnoozeAlarm(context, alarm);
            alarmManagerService.removeFlashAlarm(context, alarm);
            Notifier.cancelAlarmSnoozeNotification(context, alarm);
        }
    }

    /**
     * Stores the alarm and sets its trigger again while it is active. Both triggers are removed
     * first, so an alarm switched off keeps none.
     */
    private static void save(Context context, Alarm alarm) {
        new AlarmSQLiteService(context).updateAlarm(context, alarm.toJson(), alarm.getCode());
        AlarmManagerService alarmManagerService = new AlarmManagerService();
        // Removing first keeps an alarm from holding an old trigger next to its new one when its
        // time has changed.
        alarmManagerService.removeAlarm(context, alarm);
        if (alarm.isActive()) {
            alarmManagerService.putAlarm(context, alarm);
        }
    }

    /**
     * Triggers match on the code alone, so an alarm that can no longer be read is still cancelled.
     */
    public static void removeAlarm(Context context, int code) {
        AlarmSQLiteService db = new AlarmSQLiteService(context);
        Alarm alarm = db.getAlarm(context, code);
        if (alarm == null) {
            // A placeholder carrying only the code is enough to cancel the triggers of an
            // unreadable row.
            alarm = new Alarm();
            alarm.setCode(code);
        }
        AlarmManagerService alarmManagerService = new AlarmManagerService();
        alarmManagerService.removeAlarm(context, alarm);
        alarmManagerService.cancelSnoozeAlarm(context, alarm);
        alarmManagerService.removeFlashAlarm(context, alarm);
        Notifier.cancelAlarmSnoozeNotification(context, alarm);
        // The row is deleted last, after every trigger and notification that refers to its code
        // has gone.
        db.deleteAlarm(context, code);
    }

    /**
     * Schedules every stored alarm again, as after a reboot or a force stop cleared the triggers.
     */
    public static void fitAlarms(Context context) {
        List<Alarm> alarms = new AlarmSQLiteService(context).getAllAlarms(context);
        for (Alarm alarm : alarms) {
            // Each alarm is rescheduled on its own, so one that fails is logged and the rest are
            // still scheduled.
            try {
                fitAlarm(context, alarm);
            } catch (Exception e) {
                Log.e("Manager", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Moves the listed dates and the time to the next occurrence of the alarm's days, keeps the
     * active flag and schedules only an active alarm. A snooze under way stays.
     */
    public static void fitAlarms(Context context, Alarm alarm) {
        List<Date> dates = DateUtils.getDatesAlamOn(alarm);
        // An empty list leaves the stored dates and time unchanged; save then reschedules with
        // them.
        if (dates.size() > 0) {
            alarm.setListDates(dates);
            // The alarm's time becomes the nearest of the new dates.
            alarm.setTime(new Time(DateUtils.getClosestDate(dates).getTime()));
        }
        save(context, alarm);
    }

    /**
     * Brings one stored alarm up to now: a weekly alarm moves to its next day; a one-shot alarm
     * keeps its dates still to come, and is switched off once none is left.
     */
    static void fitAlarm(Context context, Alarm alarm) {
        // An inactive one-shot alarm also takes this path, so it is saved and gets no trigger.
        if (alarm.isRepeatWeekly() || !alarm.isActive()) {
            fitAlarms(context, alarm);
            return;
        }
        // A one-shot alarm with no date still to come is switched off, and save then leaves it
        // with no trigger.
        if (!hasDateToCome(alarm)) {
            alarm.setActive(false);
        }
        save(context, alarm);
    }

    /**
     * A listed date counts at the alarm's hour and minute, by the minute, as MainActivity checks
     * lapsed dates.
     */
    private static boolean hasDateToCome(Alarm alarm) {
        // An alarm without a date list counts as having no date to come, so fitAlarm switches it
        // off.
        if (alarm.getListDates() == null) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        // Now is cut down to the minute. For example, with the alarm at 07:30 today and now at
        // 07:30:45, both compare as 07:30:00, after() is false, and today no longer counts.
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        for (Date date : alarm.getListDates()) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Each date's own hour and minute are replaced by the alarm's time, so only the day of
            // each listed date matters.
            calendar.set(Calendar.HOUR_OF_DAY, DateUtils.getPropetyDate(alarm.getTime(), "hourOfDay"));
            calendar.set(Calendar.MINUTE, DateUtils.getPropetyDate(alarm.getTime(), "minutes"));
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            if (calendar.after(now)) {
                return true;
            }
        }
        return false;
    }

    public static void cancelSnoozeAlarm(Context context, Alarm alarm) {
        // A null alarm is ignored, so callers do not need to check first.
        if (alarm != null) {
            new AlarmManagerService().cancelSnoozeAlarm(context, alarm);
        }
    }

    public static void putZzAlarm(Context context, Alarm alarm) {
        new AlarmManagerService().putZzAlarm(context, alarm);
    }

    /**
     * Gives every stored alarm the light sensor calibration. Their triggers are left as they are.
     */
    public static void saveLightSensor(Context context, long value) {
        AlarmSQLiteService db = new AlarmSQLiteService(context);
        // Each alarm's JSON is rewritten in place under its code.
        for (Alarm alarm : db.getAllAlarms(context)) {
            alarm.setCalibrateSensorLight(value);
            db.updateAlarm(context, alarm.toJson(), alarm.getCode());
        }
    }

    /**
     * False when any active alarm has no trigger in the AlarmManager.
     */
    public boolean hasAllAlarmActiveOperative(Context context, List<Alarm> alarms) {
        AlarmManagerService alarmManagerService = new AlarmManagerService();
        for (Alarm alarm : alarms) {
            // Inactive alarms are skipped, so an empty list, or one with only inactive alarms,
            // gives true.
            if (alarm.isActive() && !alarmManagerService.hasAlarm(context, alarm)) {
                return false;
            }
        }
        return true;
    }
}
