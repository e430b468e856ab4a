/*
 * Keeps the stored timers in step with their end triggers and the notification buttons. Every
 * action reads TimersData once from AlarmApp, changes entries in place, writes the whole object
 * back, and then broadcasts within the app so open timer screens refresh. AlarmApp's
 * timer-sounding flag makes sure one tone plays however many timers are over, and the tone stops
 * only when none is left over.
 */
package lorvavel.alarm;

import lorvavel.Notifier.Notifier;
import lorvavel.alarmClock.AlarmApp;
import lorvavel.entities.TimerData;
import lorvavel.entities.TimerState;
import lorvavel.entities.TimersData;
import lorvavel.timer.Timer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Date;
import java.util.Iterator;

/**
 * A timer's end (SoundTimer) and the actions of the timer notification, doing what the timer
 * sounding screen's more-time and stop do. Timers are looked up by code in the stored data.
 */
public class TimerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String pageID = intent.getStringExtra("pageID");
        // The single copy every branch changes and writes back with setTimersData.
        TimersData timersData = AlarmApp.getTimersData(context);

        if ("SoundTimer".equals(action)) {
            TimerData fired;
            try {
                fired = new TimerData().fromJson(intent.getStringExtra("timerData"));
            } catch (Exception e) {
                Log.e("TimerReceiver", Log.getStackTraceString(e));
                return;
            }
            // The stored entry is changed rather than the trigger's copy, so the change is saved;
            // a timer already removed ends the broadcast.
            TimerData timerData = fired != null ? findTimer(timersData, fired.getCode()) : null;
            if (timerData == null) {
                return;
            }
            timerData.setTimerState(TimerState.over);
            AlarmApp.setTimersData(context, timersData);
            // Only the first timer to finish starts the tone; later ones find the flag set and add
            // only their notification.
            if (!AlarmApp.isTimerSounding()) {
                AlarmApp.setTimerSounding(true);
                new AlarmRunner(null, context).playTimer();
            }
            // A timers page still showing gets the quiet notification; it shows the timer itself.
            boolean allScreens = intent.getBooleanExtra("onScreen", false) && Timer.SavePageID.contains(pageID);
            // Stamped with the moment the timer ended.
            Notifier.timerNotification(context, timerData.getCode(), timerData, new Date().getTime(), pageID, allScreens);
            send(context, Timer.TIMER_UPDATE);
            send(context, Timer.SOUNDING_UPDATE_ACTIVITY);
            return;
        }

        // -1 when the extra is absent.
        int code = intent.getIntExtra("id", -1);
        // The page that scheduled the timer must not save its older copy over this change.
        if (pageID != null && !"".equals(pageID)) {
            Timer.SavePageID.remove(pageID);
        }

        if ("MoreTimerNotification".equals(action)) {
            TimerData timerData = findTimer(timersData, code);
            if (timerData != null) {
                // The timer now ends one minute from now, for example 60000 ms after 12:00:00.000
                // is 12:01:00.000.
                timerData.setMilliseconds(new Date().getTime() + 60000);
                timerData.setTimerState(TimerState.running);
                // Makes the timers page open on this timer.
                timersData.setActivePage(timersData.getListTimerData().indexOf(timerData));
                AlarmApp.setTimersData(context, timersData);
                // Schedules the new end, so the timer will sound again.
                new AlarmManagerService().putTimer(context, timerData);
            }
            TimerData overTimer = null;
            // Finds the first timer still over; this one is running again by now, so it never
            // matches.
            for (TimerData item : timersData.getListTimerData()) {
                if (overTimer == null && TimerState.over.equals(item.getTimerState())) {
                    overTimer = item;
                }
            }
            // Another timer is still over, so the tone keeps playing and the notification moves to
            // that timer.
            if (overTimer != null) {
                Notifier.timerNotification(context, overTimer.getCode(), overTimer, new Date().getTime(), pageID, false);
                send(context, Timer.SOUNDING_UPDATE_ACTIVITY);
            } else {
                Notifier.cancelTimerNotification(context, code);
                AlarmRunner.destroyTimer();
                AlarmApp.setTimerSounding(false);
                send(context, Timer.SOUNDING_FINISH_ACTIVITY);
            }
            // Sent in both branches, after the notification is settled.
            send(context, Timer.TIMER_MORE_TIME);
        } else if ("StopTimerNotification".equals(action)) {
            // Stops this timer and every other one that is over, as the sounding screen's stop does.
            Notifier.cancelTimerNotification(context, code);
            // The iterator's remove lets entries go during the loop without a
            // ConcurrentModificationException.
            Iterator<TimerData> iterator = timersData.getListTimerData().iterator();
            while (iterator.hasNext()) {
                TimerData item = iterator.next();
                // For example, with timers 1 and 2 over and timer 3 running, stopping timer 1
                // removes 1 and 2 and cancels their triggers, and timer 3 stays.
                if (item.getCode() == code || TimerState.over.equals(item.getTimerState())) {
                    new AlarmManagerService().removeTimer(context, item);
                    iterator.remove();
                }
            }
            AlarmApp.setTimersData(context, timersData);
            AlarmRunner.destroyTimer();
            AlarmApp.setTimerSounding(false);
            send(context, Timer.SOUNDING_FINISH_ACTIVITY);
            send(context, Timer.TIMER_UPDATE);
        }
    }

    /**
     * A linear scan that returns the first entry with the code, or null when there is none.
     */
    private static TimerData findTimer(TimersData timersData, int code) {
        for (TimerData item : timersData.getListTimerData()) {
            if (item.getCode() == code) {
                return item;
            }
        }
        return null;
    }

    private static void send(Context context, String action) {
        // Restricted to this app's package, so only its own screens receive the update.
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
    }
}
