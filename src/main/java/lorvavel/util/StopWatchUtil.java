/*
 * Keeps a saved stopwatch consistent when the clock offset from Util.getTimeDifference drifts from
 * the one stored in AlarmApp. fitStopWatch reads the saved stopwatch JSON, shifts its start time
 * by the change in offset, stores both the stopwatch and the new offset back, and broadcasts so
 * the stopwatch restarts.
 */
package lorvavel.util;

import lorvavel.alarmClock.AlarmApp;
import lorvavel.entities.CurrentStopwatch;

import android.content.Context;
import android.content.Intent;

import java.util.Date;

public class StopWatchUtil {

    /**
     * True only when the current and stored offsets differ by more than 100 in either direction,
     * so small jitter is ignored.
     */
    public static boolean checkTimeDifferenceChanged(Context context) {
        long timeDifInternet=Util.getTimeDifference();
        long timeDifSaved= AlarmApp.getTimeDifference(context);

        if(timeDifInternet!=timeDifSaved){

            if((timeDifInternet - timeDifSaved)>100 ||(timeDifSaved-timeDifInternet)>100){
                return true;
            }
        }
        return false;
    }

    public static long fitStopWatch(Context context) {
        long actualTimeDif=Util.getTimeDifference();
        Date newDate;
        Date dataInit;
        long actualDate;
        long storedTimeDif;
        CurrentStopwatch stopToRestart;
        String valuesStop = AlarmApp.getStopwatch(context);

        // An empty stored string means no stopwatch is saved, and nothing is changed.
        if (!"".equals(valuesStop)) {
            stopToRestart = new CurrentStopwatch().fromJson(valuesStop);
            dataInit = stopToRestart.getDataInit();
            newDate = new Date();

            storedTimeDif = AlarmApp.getTimeDifference(context);

            if(storedTimeDif>=0 && dataInit!=null) {
                // This equals now only when both offsets match; stored 0 and current 500 gives
                // actualDate = now - 500, so the start moves 500 later.
                actualDate = newDate.getTime() + (storedTimeDif - actualTimeDif);
                if (actualDate != newDate.getTime()) {
                    if(checkTimeDifferenceChanged(context)) {

                        stopToRestart.setDataInit((new Date(dataInit.getTime() + (newDate.getTime() - actualDate))));

                        AlarmApp.setStopwatch(context, stopToRestart.toJson());

                        // Save last differenceTime
                        AlarmApp.setTimeDifference(context.getApplicationContext(), actualTimeDif);

                        // Send broadcast to restart stopwatch
                        Intent intentStopwatch = new Intent("stopwatchTimerChanged");
                        context.sendBroadcast(intentStopwatch);
                    }
                }
            }
        }

        // The current offset is returned whether or not anything was adjusted.
        return actualTimeDif;
    }
}
