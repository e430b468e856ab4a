/*
 * Schedules and cancels AlarmManager broadcasts for alarms, snoozes, flash follow-ups and timers,
 * delivered to OtherReceiver or TimerReceiver. Each trigger is a PendingIntent identified by its
 * request code (the alarm or timer code, sometimes plus ID_SNOOZE_ALARM, ID_FLASH_ALARM or
 * ID_IDLE_ALARM) together with its action. Every remove or cancel method rebuilds the same code
 * and action pair to find the trigger a put method registered, so the two sides must be kept in
 * step. putAlarm works out the next firing time from the alarm's selected weekdays through
 * getClosestAlarmDate and getDatesAlamOn. The alarm or timer travels to the receiver as a JSON
 * extra.
 */
package lorvavel.alarm;

import lorvavel.cons.Constants;
import lorvavel.entities.Alarm;
import lorvavel.entities.CameraFlashMode;
import lorvavel.entities.DateRemain;
import lorvavel.entities.TimerData;
import lorvavel.entities.TimerState;
import lorvavel.util.DateUtils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Holds no fields, so every method gets the AlarmManager from the Context it is given, and
 * separate instances behave the same.
 */
public class  AlarmManagerService {

    /**
     * Schedules the next trigger for the alarm and returns the time left until it. If flash is on,
     * only the flash broadcast is scheduled; the plain one is cancelled, and the other way round.
     */
    public DateRemain putAlarm(Context ctx, Alarm alarm) {
        int sdk = Build.VERSION.SDK_INT;
        // Falls back to the current moment when the alarm has no selected weekday, because
        // getClosestAlarmDate then returns a new Date.
        Date closestAlarmDate = getClosestAlarmDate(alarm);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent broadcastIntent;
        PendingIntent pendingAlarm;


        // Takes the nearest selected day and puts the alarm's hour and minute on it, with seconds
        // and milliseconds zeroed. With no day selected, the base date is now, so a time already
        // past today moves to tomorrow.
        Calendar calendarTime = Calendar.getInstance();
        calendarTime.setTimeInMillis(alarm.getTime().getTime());
        Calendar calendarTotal = Calendar.getInstance();
        calendarTotal.setTimeInMillis(closestAlarmDate.getTime());
        calendarTotal.set(Calendar.HOUR_OF_DAY, calendarTime.get(Calendar.HOUR_OF_DAY));
        calendarTotal.set(Calendar.MINUTE, calendarTime.get(Calendar.MINUTE));
        calendarTotal.set(Calendar.SECOND, 0);
        calendarTotal.set(Calendar.MILLISECOND, 0);
        // The check uses <=, so a time equal to now also moves a day ahead. For example, an alarm
        // set for 06:45 that is saved at 07:10 gives today 06:45:00, which is not in the future,
        // so the trigger becomes tomorrow at 06:45:00.
        if (calendarTotal.getTimeInMillis() <= System.currentTimeMillis()) {
            calendarTotal.add(Calendar.DATE, 1);
        }

        // The plain trigger is matched by the action "ACTION_ALARM_RECEIVER" and the request code
        // alarm.getCode(). PendingIntent matching ignores extras, so a trigger saved with older
        // alarm JSON is still found by this intent.
        broadcastIntent = new Intent(ctx, OtherReceiver.class);
        broadcastIntent.setAction("ACTION_ALARM_RECEIVER");
        broadcastIntent.putExtra("alarm", alarm.toJson());


        // From API level S a PendingIntent must state whether it is mutable. FLAG_UPDATE_CURRENT
        // replaces the extras of a matching PendingIntent that already exists, so the receiver
        // gets the current alarm JSON.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingAlarm = PendingIntent.getBroadcast(ctx, alarm.getCode(), broadcastIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            pendingAlarm = PendingIntent.getBroadcast(ctx, alarm.getCode(), broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        try {
            // The plain trigger is cancelled before either branch runs. When flash is on, only the
            // flash trigger is registered again afterwards.
            alarmManager.cancel(pendingAlarm);
        }catch (Exception e){
            Log.e("AlarmManagerService", "can not cancel pendingIntent");
        }

        // Flash counts as on only when the functionality object and its mode are both non-null and
        // the mode is not off. A null at either level takes the plain path.
        if(alarm.getCameraFlashFunctionality() != null && alarm.getCameraFlashFunctionality().getCameraFlashMode() != null && alarm.getCameraFlashFunctionality().getCameraFlashMode()!=CameraFlashMode.off) {
            // The flash trigger uses the same request code but a different action. It is a
            // separate PendingIntent, so both can exist at the same time for one alarm.
            broadcastIntent = new Intent(ctx, OtherReceiver.class);
            broadcastIntent.setAction("ACTION_ALARM_FLASH_RECEIVER");
            broadcastIntent.putExtra("alarm", alarm.toJson());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingAlarm = PendingIntent.getBroadcast(ctx, alarm.getCode(), broadcastIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }else{
                pendingAlarm = PendingIntent.getBroadcast(ctx, alarm.getCode(), broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            try {
                 alarmManager.cancel(pendingAlarm);
            }catch (Exception e){
                Log.e("AlarmManagerService", "can not cancel pendingIntent");
            }

            // setAlarmClock registers an exact alarm that the system reports as the next alarm
            // clock, which hasAlarm reads back. The same broadcast PendingIntent is passed as the
            // info's show intent. Below Lollipop, setExact with RTC_WAKEUP is used instead.
            if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
                AlarmManager.AlarmClockInfo alci = new AlarmManager.AlarmClockInfo(calendarTotal.getTimeInMillis(), pendingAlarm);
                alarmManager.setAlarmClock(alci, pendingAlarm);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendarTotal.getTimeInMillis(), pendingAlarm);
            }
        } else {
            // A flash trigger left from an earlier save with flash on is cleared too.
            PendingIntent flashAlarm = PendingIntent.getBroadcast(ctx, alarm.getCode(), new Intent(ctx, OtherReceiver.class).setAction("ACTION_ALARM_FLASH_RECEIVER"),
                    PendingIntent.FLAG_NO_CREATE | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));
            // FLAG_NO_CREATE returns null when no such PendingIntent exists, so nothing is created
            // only to be cancelled. Cancelling the PendingIntent as well means later
            // FLAG_NO_CREATE lookups in hasAlarm no longer find it.
            if (flashAlarm != null) {
                alarmManager.cancel(flashAlarm);
                flashAlarm.cancel();
            }
            if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
                AlarmManager.AlarmClockInfo alci = new AlarmManager.AlarmClockInfo(calendarTotal.getTimeInMillis(), pendingAlarm);
                alarmManager.setAlarmClock(alci, pendingAlarm);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendarTotal.getTimeInMillis(), pendingAlarm);
            }
        }
        // The remaining time is worked out from calendarTotal after any one-day shift, so it
        // always matches the moment that was actually scheduled.
        return DateUtils.getDateRemain(calendarTotal.getTimeInMillis());
    }

    private void putWakeIdle(Context ctx, Alarm alarm, Calendar calendarTotal) {
        int sdk = Build.VERSION.SDK_INT;
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        if (sdk >= Build.VERSION_CODES.M) {
            PendingIntent pendingAlarm;
            Intent broadcastIntent;

            long timeAlarm = calendarTotal.getTimeInMillis()-(5 * 1000);

            if(calendarTotal.getTimeInMillis()-System.currentTimeMillis()>(3 * 60 * 1000)) {
                broadcastIntent = new Intent(ctx, OtherReceiver.class);
                broadcastIntent.setAction("alarmComing");
                broadcastIntent.putExtra("alarm", alarm.toJson());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingAlarm = PendingIntent.getBroadcast(ctx, (alarm.getCode() + Constants.ID_IDLE_ALARM), broadcastIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                }else{
                    pendingAlarm = PendingIntent.getBroadcast(ctx, (alarm.getCode() + Constants.ID_IDLE_ALARM), broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeAlarm, pendingAlarm);
            }
        }
    }

    /**
     * Cancels the "alarmComing" trigger stored under alarm.getCode() + ID_IDLE_ALARM. Below API M
     * it does nothing. Any exception is logged and swallowed, so callers are never interrupted.
     */
    public void removeIdleAlarm(Context ctx, Alarm alarm) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.M) {
            AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingAlarm;
            Intent broadcastIntent;

            try {
                broadcastIntent = new Intent(ctx, OtherReceiver.class);
                broadcastIntent.setAction("alarmComing");
                broadcastIntent.putExtra("alarm", alarm.toJson());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingAlarm = PendingIntent.getBroadcast(ctx, (alarm.getCode() + Constants.ID_IDLE_ALARM), broadcastIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                }else{
                    pendingAlarm = PendingIntent.getBroadcast(ctx, (alarm.getCode() + Constants.ID_IDLE_ALARM), broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                // Both the PendingIntent itself and its AlarmManager entry are cancelled, so a
                // later FLAG_NO_CREATE lookup for this code and action returns null.
                pendingAlarm.cancel();
                alarmManager.cancel(pendingAlarm);
            }catch (Exception e){
                Log.e("AlarmManagerService", "Error deleting pendingIntent: ACTION_ALARM_RECEIVER ");
            }
        }
    }

    /**
     * Schedules the sound that follows the flash. It fires getWaitToSound() seconds from now, with
     * the action "ACTION_ALARM_RECEIVER_FROM_FLASH" under alarm.getCode() + ID_FLASH_ALARM, which
     * removeFlashAlarm rebuilds to cancel it. getCameraFlashFunctionality() must be non-null here.
     */
    public void putFromFlashAlarm(Context ctx, Alarm alarm) {
        int sdk = Build.VERSION.SDK_INT;
        // A fresh Calendar holds the current time, which is the base for the delay.
        Calendar calendarTotal = Calendar.getInstance();
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent broadcastIntent = new Intent(ctx, OtherReceiver.class);
        broadcastIntent.setAction("ACTION_ALARM_RECEIVER_FROM_FLASH");
        broadcastIntent.putExtra("alarm", alarm.toJson());
        PendingIntent pendingAlarm;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingAlarm = PendingIntent.getBroadcast(ctx, (alarm.getCode()+Constants.ID_FLASH_ALARM), broadcastIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            pendingAlarm = PendingIntent.getBroadcast(ctx, (alarm.getCode()+Constants.ID_FLASH_ALARM), broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        alarmManager.cancel(pendingAlarm);
        // Seconds are converted to milliseconds. For example, a wait of 30 gives 30000, so the
        // trigger is set 30 seconds after this call.
        int millisecond = alarm.getCameraFlashFunctionality().getWaitToSound()*1000;
        if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
            AlarmManager.AlarmClockInfo alci = new AlarmManager.AlarmClockInfo(calendarTotal.getTimeInMillis()+millisecond, pendingAlarm);
            alarmManager.setAlarmClock(alci, pendingAlarm);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendarTotal.getTimeInMillis()+millisecond, pendingAlarm);
        }
    }

    /**
     * Returns false straight away when the system reports no upcoming alarm clock. Otherwise it
     * looks for a plain trigger and then a flash trigger under alarm.getCode(). Any exception
     * gives false.
     */
    public boolean hasAlarm(Context ctx, Alarm alarm){

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                AlarmManager.AlarmClockInfo nextAlarm = am.getNextAlarmClock();
                if (nextAlarm == null) {
                    return false;
                }
            } else {
                String nextAlarm = Settings.System.getString(ctx.getContentResolver(),
                        Settings.System.NEXT_ALARM_FORMATTED);
                // Before Lollipop the next alarm is read from a formatted system setting, and an
                // empty string means none. A null value is not equal to "", so it goes on to the
                // PendingIntent lookup.
                if ("".equals(nextAlarm)) {
                    return false;
                }
            }
            PendingIntent pendingAlarm;
            Intent broadcastIntent;
            boolean hasAlarm = false;

            try {
                broadcastIntent = new Intent(ctx, OtherReceiver.class);
                broadcastIntent.setAction("ACTION_ALARM_RECEIVER");
                broadcastIntent.putExtra("alarm", alarm.toJson());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // With FLAG_NO_CREATE, getBroadcast returns the existing matching
                    // PendingIntent, or null if there is none, and never creates one. Extras play
                    // no part in the match.
                    hasAlarm = (PendingIntent.getBroadcast(ctx, alarm.getCode(), broadcastIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE) != null);
                }else{
                    hasAlarm = (PendingIntent.getBroadcast(ctx, alarm.getCode(), broadcastIntent, PendingIntent.FLAG_NO_CREATE) != null);
                }
            }catch (Exception e){
                Log.e("AlarmManagerService", "Error: hasAlarm");
                return false;
            }

            // The flash lookup runs only when no plain trigger was found, because putAlarm leaves
            // just one of the two registered. An exception here is logged, and the false from the
            // plain lookup is kept.
            if(!hasAlarm) {
                try {
                    Intent flashIntent = new Intent(ctx, OtherReceiver.class);
                    flashIntent.setAction("ACTION_ALARM_FLASH_RECEIVER");
                    flashIntent.putExtra("alarm", alarm.toJson());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        hasAlarm = (PendingIntent.getBroadcast(ctx, alarm.getCode(), flashIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE) != null);
                    }else{
                        hasAlarm = (PendingIntent.getBroadcast(ctx, alarm.getCode(), flashIntent, PendingIntent.FLAG_NO_CREATE) != null);
                    }

                }catch (Exception e){
                    Log.e("AlarmManagerService", "Error: hasAlarm");
                }
            }
            return hasAlarm;
        }catch (Exception e){
            Log.e("AlarmManagerService", "Error: hasAlarm");
            return false;
        }
    }

    /**
     * Removes both the plain and the flash trigger stored under alarm.getCode(). Each sits in its
     * own try block, so a failure on the first still lets the second be cancelled. Snooze, flash
     * follow-up and idle triggers use other request codes and are not touched.
     */
    public void removeAlarm(Context ctx, Alarm alarm) {
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingAlarm;
        Intent broadcastIntent;

        try {
            broadcastIntent = new Intent(ctx, OtherReceiver.class).putExtra("alarm", alarm.toJson());
            broadcastIntent.setAction("ACTION_ALARM_RECEIVER");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingAlarm = PendingIntent.getBroadcast(ctx, alarm.getCode(), broadcastIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }else{
                pendingAlarm = PendingIntent.getBroadcast(ctx, alarm.getCode(), broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // Cancelling the PendingIntent as well as the AlarmManager entry is what makes
            // hasAlarm report false afterwards.
            pendingAlarm.cancel();
            alarmManager.cancel(pendingAlarm);
        }catch (Exception e){
            Log.e("AlarmManagerService", "Error deleting pendingIntent: ACTION_ALARM_RECEIVER ");
        }

        try {
            broadcastIntent = new Intent(ctx, OtherReceiver.class);
            broadcastIntent.setAction("ACTION_ALARM_FLASH_RECEIVER");
            broadcastIntent.putExtra("alarm", alarm.toJson());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingAlarm = PendingIntent.getBroadcast(ctx, alarm.getCode(), broadcastIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }else{
                pendingAlarm = PendingIntent.getBroadcast(ctx, alarm.getCode(), broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            pendingAlarm.cancel();
            alarmManager.cancel(pendingAlarm);

        }catch (Exception e){
            Log.e("AlarmManagerService", "Error deleting pendingIntent: ACTION_ALARM_FLASH_RECEIVER ");
        }
    }

    /**
     * Cancels the flash follow-up set by putFromFlashAlarm, matched by its action and
     * alarm.getCode() + ID_FLASH_ALARM. Any failure is logged and ignored.
     */
    public void removeFlashAlarm(Context ctx, Alarm alarm) {

        try {
            AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingAlarm;
            Intent broadcastIntent = new Intent(ctx, OtherReceiver.class);
            broadcastIntent.setAction("ACTION_ALARM_RECEIVER_FROM_FLASH");
            broadcastIntent.putExtra("alarm", alarm.toJson());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingAlarm = PendingIntent.getBroadcast(ctx, (alarm.getCode()+Constants.ID_FLASH_ALARM), broadcastIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }else{
                pendingAlarm = PendingIntent.getBroadcast(ctx, (alarm.getCode()+Constants.ID_FLASH_ALARM), broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            pendingAlarm.cancel();
            alarmManager.cancel(pendingAlarm);
        }catch (Exception e){
            Log.e("AlarmManagerService", "Error deleting pendingIntent: ACTION_ALARM_RECEIVER_FROM_FLASH ");
        }
    }

    /**
     * Removes the plain and flash snooze triggers under alarm.getCode() + ID_SNOOZE_ALARM, then
     * the idle trigger. The regular alarm under the bare code stays in place. Every step has its
     * own try block, so one failure does not skip the rest.
     */
    public void cancelSnoozeAlarm(Context ctx, Alarm alarm) {

        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingAlarm;
        Intent broadcastIntent;

        try {
            broadcastIntent = new Intent(ctx, OtherReceiver.class).putExtra("alarm", alarm.toJson());
            broadcastIntent.setAction("ACTION_ALARM_RECEIVER");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingAlarm = PendingIntent.getBroadcast(ctx, (alarm.getCode()+Constants.ID_SNOOZE_ALARM), broadcastIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }else{
                pendingAlarm = PendingIntent.getBroadcast(ctx, (alarm.getCode()+Constants.ID_SNOOZE_ALARM), broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            pendingAlarm.cancel();
            alarmManager.cancel(pendingAlarm);

        }catch (Exception e){
            Log.e("AlarmManagerService", "Error deleting pendingIntent: ACTION_ALARM_RECEIVER ");
        }

        try {
            broadcastIntent = new Intent(ctx, OtherReceiver.class);
            broadcastIntent.setAction("ACTION_ALARM_FLASH_RECEIVER");
            broadcastIntent.putExtra("alarm", alarm.toJson());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingAlarm = PendingIntent.getBroadcast(ctx, (alarm.getCode()+Constants.ID_SNOOZE_ALARM), broadcastIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }else{
                pendingAlarm = PendingIntent.getBroadcast(ctx, (alarm.getCode()+Constants.ID_SNOOZE_ALARM), broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            pendingAlarm.cancel();
            alarmManager.cancel(pendingAlarm);

        }catch (Exception e){
            Log.e("AlarmManagerService", "Error deleting pendingIntent: ACTION_ALARM_FLASH_RECEIVER ");
        }

        try {
            // removeIdleAlarm already catches its own exceptions, so this outer catch only matters
            // if the call itself throws.
            removeIdleAlarm(ctx, alarm);
        }catch (Exception e){
            Log.e("AlarmManagerService", "Error deleting pendingIntent: ACTION_ALARM_FLASH_RECEIVER ");
        }
    }

    /**
     * Returns the date DateUtils.getClosestDate picks from the candidate weekday dates. A null
     * alarm or an empty candidate list gives the current moment.
     */
    private Date getClosestAlarmDate(Alarm alarm) {
        if(alarm != null) {
            List<Date> dates = getDatesAlamOn(alarm);
            if (dates != null && dates.size() > 0) {
                return DateUtils.getClosestDate( dates);
            }
        }
        return new Date();
    }

    /**
     * Builds one candidate date per selected weekday, each within the next seven days. The days
     * are compared with Calendar.DAY_OF_WEEK, where Sunday is 1 and Saturday is 7.
     */
    private List<Date> getDatesAlamOn(Alarm alarm) {
        List<Date> dates = new ArrayList<>();
        if(alarm != null) {
            Calendar calendarAlarm = Calendar.getInstance();
            calendarAlarm.setTime(new Date());
            // calendarAlarm is today at the alarm's hour and minute. It is used only to decide
            // whether today's slot is still ahead, and it keeps the current seconds.
            calendarAlarm.set(Calendar.HOUR_OF_DAY, DateUtils.getPropetyDate(alarm.getTime(), "hour"));
            calendarAlarm.set(Calendar.MINUTE, DateUtils.getPropetyDate(alarm.getTime(), "minutes"));

            // A null week gives an empty list, so the loop adds nothing and the caller falls back
            // to now.
            List<Integer> daysOn = (alarm.getWeek() != null) ? alarm.getWeek().getDaysOn() : new ArrayList<>();
            Calendar calendarDateNow = Calendar.getInstance();
            calendarDateNow.setTime(new Date());
            int today = calendarDateNow.get(Calendar.DAY_OF_WEEK);
            for (Integer dayOn : daysOn) {
                Calendar calendarDate = Calendar.getInstance();
                // When the selected day is today, the candidate is today if the time is still
                // ahead, otherwise the same weekday next week. For example, a Monday 07:00 alarm
                // checked on Monday at 09:00 gives next Monday.
                if(dayOn == today){
                    if(calendarAlarm.getTime().getTime() > calendarDateNow.getTime().getTime()) {
                        calendarDate.setTime(new Date());
                    }else{
                        calendarDate.setTime(new Date());
                        calendarDate.add(Calendar.DATE,7);
                    }
                } else {
                    // For a later weekday this adds dayOn - today days. For an earlier one it adds
                    // 7 - today + dayOn. For example, on Friday (6) a Tuesday (3) alarm gives 7 -
                    // 6 + 3 = 4, which lands on next Tuesday.
                    if (dayOn > today) {
                        calendarDate.setTime(new Date());
                        calendarDate.add(Calendar.DATE, (dayOn - today));
                    } else {
                        calendarDate.setTime(new Date());
                        calendarDate.add(Calendar.DATE, (7 - today + dayOn));
                    }
                }
                    // Only the hour and minute are set, and seconds and milliseconds stay at their
                    // current values. putAlarm zeroes these when it builds the final time.
                    calendarDate.set(Calendar.HOUR_OF_DAY, DateUtils.getPropetyDate(alarm.getTime(), "hour"));
                    calendarDate.set(Calendar.MINUTE, DateUtils.getPropetyDate(alarm.getTime(), "minutes"));

                dates.add(calendarDate.getTime());
            }
        }
        return dates;
    }

    private boolean moreOneDaySelected(Alarm alarm, List<Integer> daysOnInteger) {
        int numberDaysOn = 0;
        if(alarm.getWeek() != null) {
            if (alarm.getWeek().isSunday()) {
                numberDaysOn++;
                daysOnInteger.add(0);
            }
            if (alarm.getWeek().isMonday()) {
                numberDaysOn++;
                daysOnInteger.add(1);
            }
            if (alarm.getWeek().isTuesday()) {
                numberDaysOn++;
                daysOnInteger.add(2);
            }
            if (alarm.getWeek().isWednesday()) {
                numberDaysOn++;
                daysOnInteger.add(3);
            }
            if (alarm.getWeek().isThursday()) {
                numberDaysOn++;
                daysOnInteger.add(4);
            }
            if (alarm.getWeek().isFriday()) {
                numberDaysOn++;
                daysOnInteger.add(5);
            }
            if (alarm.getWeek().isSaturday()) {
                numberDaysOn++;
                daysOnInteger.add(6);
            }
        }
        return numberDaysOn > 1;
    }

    /**
     * Schedules a one-off snooze relative to now under alarm.getCode() + ID_SNOOZE_ALARM, with the
     * same actions as the regular alarm. Because of the different code it sits alongside the
     * regular trigger without replacing it, and cancelSnoozeAlarm removes it.
     */
    public void putZzAlarm(Context ctx, Alarm alarm) {

        int sdk = Build.VERSION.SDK_INT;
        PendingIntent pendingAlarm;
        Intent broadcastIntent;

        broadcastIntent = new Intent(ctx, OtherReceiver.class);
        broadcastIntent.setAction("ACTION_ALARM_RECEIVER");
        // This changes the caller's Alarm object. Both the plain and the flash extras are
        // serialized after it, so the receiver sees the flag set.
        alarm.setFromSnooze(true);
        broadcastIntent.putExtra("alarm", alarm.toJson());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingAlarm = PendingIntent.getBroadcast(ctx, alarm.getCode()+Constants.ID_SNOOZE_ALARM, broadcastIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            pendingAlarm = PendingIntent.getBroadcast(ctx, alarm.getCode()+Constants.ID_SNOOZE_ALARM, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingAlarm);

        // The default is two minutes. A positive getIntervalSnooze() counts in minutes, so a value
        // of 5 gives 5 * 60 * 1000 = 300000 ms from now. Zero or a negative value keeps the
        // default.
        long triggerAtMillis = System.currentTimeMillis() + (120 * 1000);
        if(alarm.getIntervalSnooze()>0){
            triggerAtMillis = System.currentTimeMillis() + (alarm.getIntervalSnooze() * 60 * 1000);
        }

        // The flash test is the same as in putAlarm. When flash is on, the plain snooze cancelled
        // above is not set again, and only the flash snooze is registered.
        if (alarm.getCameraFlashFunctionality() != null && alarm.getCameraFlashFunctionality().getCameraFlashMode() != null && alarm.getCameraFlashFunctionality().getCameraFlashMode() != CameraFlashMode.off) {
            broadcastIntent = new Intent(ctx, OtherReceiver.class);
            broadcastIntent.setAction("ACTION_ALARM_FLASH_RECEIVER");
            broadcastIntent.putExtra("alarm", alarm.toJson());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingAlarm = PendingIntent.getBroadcast(ctx, alarm.getCode()+Constants.ID_SNOOZE_ALARM, broadcastIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }else{
                pendingAlarm = PendingIntent.getBroadcast(ctx, alarm.getCode()+Constants.ID_SNOOZE_ALARM, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            alarmManager.cancel(pendingAlarm);

            if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
                AlarmManager.AlarmClockInfo alci = new AlarmManager.AlarmClockInfo(triggerAtMillis, pendingAlarm);
                alarmManager.setAlarmClock(alci, pendingAlarm);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingAlarm);
            }
        } else {
            if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
                AlarmManager.AlarmClockInfo alci = new AlarmManager.AlarmClockInfo(triggerAtMillis, pendingAlarm);

                alarmManager.setAlarmClock(alci, pendingAlarm);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingAlarm);
            }
        }
    }

    /**
     * Uses false for the on-screen flag and an empty page id, both of which go to TimerReceiver as
     * extras.
     */
    public void putTimer(Context ctx, TimerData timerData){
        putTimer(ctx, timerData, false, "");
    }

    public void putTimer(Context ctx, TimerData timerData, boolean onScreen, String pageID) {
        // Only a running timer is scheduled. For any other state the method returns without
        // cancelling, so an existing trigger stays in place.
        if(TimerState.running.equals(timerData.getTimerState())) {
            int sdk = Build.VERSION.SDK_INT;
            PendingIntent pendingAlarm;
            Intent broadcastIntent;
            AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // The value is compared with the current epoch time below, so it must be an absolute
            // end time in milliseconds, not a duration.
            long milliseconds = timerData.getMilliseconds();
            broadcastIntent = new Intent(ctx, TimerReceiver.class);
            broadcastIntent.setAction("SoundTimer");
            broadcastIntent.putExtra("timerData", timerData.toJson());
            broadcastIntent.putExtra("pageID", pageID);
            broadcastIntent.putExtra("onScreen", onScreen);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingAlarm = PendingIntent.getBroadcast(ctx, timerData.getCode(), broadcastIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }else{
                pendingAlarm = PendingIntent.getBroadcast(ctx, timerData.getCode(), broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // The old trigger for this timer code is cleared before a new one is set. This cancel
            // runs even when the end time turns out to be in the past.
            try {
                alarmManager.cancel(pendingAlarm);
            } catch (Exception e) {
                Log.e("AlarmManagerService", "can not cancel pendingIntent");
            }

            // An end time that has already passed leaves the timer with no trigger at all, since
            // the cancel above has already run.
            if(milliseconds>new Date().getTime()) {
                // setExactAndAllowWhileIdle lets the timer fire in Doze on API M and later. Older
                // versions use setExact.
                if (sdk >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, milliseconds, pendingAlarm);
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, milliseconds, pendingAlarm);
                }
            }
        }
    }


    /**
     * Rebuilds the "SoundTimer" intent under timerData.getCode() and cancels it. This matches the
     * trigger from putTimer even though that one also carried page and on-screen extras, because
     * extras are not part of the match.
     */
    public void removeTimer(Context context, TimerData timerData) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingAlarm;
        Intent broadcastIntent;

        try {
            broadcastIntent = new Intent(context, TimerReceiver.class).putExtra("timerData", timerData.toJson());
            broadcastIntent.setAction("SoundTimer");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingAlarm = PendingIntent.getBroadcast(context, timerData.getCode(), broadcastIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }else{
                pendingAlarm = PendingIntent.getBroadcast(context, timerData.getCode(), broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            pendingAlarm.cancel();
            alarmManager.cancel(pendingAlarm);
        }catch (Exception e){
            Log.e("AlarmManagerService", "Error deleting pendingIntent: TIMER_SOUND ");
        }
    }


}
