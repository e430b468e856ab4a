/*
 * Re-aligns every saved countdown timer when the clock offset from Util.getTimeDifference moves
 * away from an offset the caller supplies. fitTimer cancels each timer's scheduled alarm, shifts
 * its milliseconds, start and pause times by the offset change, then either re-posts the
 * finished-timer notification or schedules the alarm again. The list is saved through AlarmApp and
 * two broadcasts tell the timer screens to refresh; the new offset itself is not stored here, so
 * the caller must track it.
 */
package lorvavel.util;

import lorvavel.Notifier.Notifier;
import lorvavel.alarm.AlarmManagerService;
import lorvavel.alarmClock.AlarmApp;
import lorvavel.entities.TimerData;
import lorvavel.entities.TimerState;
import lorvavel.entities.TimersData;
import lorvavel.timer.Timer;

import android.content.Context;
import android.content.Intent;

import java.util.Date;
import java.util.List;

public class TimerUtil {

    /**
     * Same test as the stopwatch version but with a tolerance of 1000 instead of 100, and the
     * saved offset passed in by the caller.
     */
    public static boolean checkTimeDifferenceChanged(Context context,long timeDifSaved) {
        long timeDifInternet=Util.getTimeDifference();

        if(timeDifInternet!=timeDifSaved){

            if((timeDifInternet - timeDifSaved)>1000 ||(timeDifSaved-timeDifInternet)>1000){
                return true;
            }
        }
        return false;
    }

    public static void fitTimer(Context context,long timeDifSaved) {
        long timeDifInternet=0;
        Date newDate;
        Date dataInit;
        Date dataPause;
        long actualDate;
        long storedTimeDif;
        TimersData timersData;
        List<TimerData> listTimerData;

        timersData = AlarmApp.getTimersData(context);
        if (timersData == null)
            return;

        listTimerData=timersData.getListTimerData();
        // No saved timers, or an empty list, means there is nothing to shift.
        if(listTimerData==null || listTimerData.size()<=0)
            return;

        timeDifInternet=Util.getTimeDifference();

        storedTimeDif = timeDifSaved;

        // A negative saved offset skips the adjustment entirely.
        if(storedTimeDif>=0) {
            newDate = new Date();
            // now minus actualDate equals the current offset minus the saved one; for example
            // saved 0 and current 2000 shifts each timer forward by 2000.
            actualDate = newDate.getTime() + (storedTimeDif - timeDifInternet);
            if (actualDate != newDate.getTime()) {
                if(checkTimeDifferenceChanged(context,timeDifSaved)) {

                    for(int i=0;i<listTimerData.size();i++) {
                        // Remove all alarmManager to restart
                        new AlarmManagerService().removeTimer(context,listTimerData.get(i));

                        dataInit=listTimerData.get(i).getDataInit();
                        dataPause=listTimerData.get(i).getDataPaused();
                        // The same delta is applied to the stored milliseconds, the start time
                        // and, when set, the pause time.
                        listTimerData.get(i).setMilliseconds(listTimerData.get(i).getMilliseconds()+(newDate.getTime() - actualDate));

                        listTimerData.get(i).setDataInit((new Date(dataInit.getTime() + (newDate.getTime() - actualDate))));

                        if(dataPause!=null)
                            listTimerData.get(i).setDataPaused((new Date(dataPause.getTime() + (newDate.getTime() - actualDate))));

                        // Finished timers get their notification re-posted with the last entry of
                        // Timer.SavePageID, or an empty page id when that list is null or empty;
                        // all others are rescheduled from their shifted times.
                        if (TimerState.over.equals(listTimerData.get(i).getTimerState())){
                            String pageId="";
                            if(Timer.SavePageID!=null && Timer.SavePageID.size()>0)
                                pageId=Timer.SavePageID.get(Timer.SavePageID.size()-1);
                            Notifier.timerNotification(context, listTimerData.get(i).getCode(), listTimerData.get(i),listTimerData.get(i).getDataInit().getTime(), pageId, false);
                        }else {
                            new AlarmManagerService().putTimer(context, listTimerData.get(i), false, "");
                        }
                    }

                    timersData.setListTimerData(listTimerData);
                    AlarmApp.setTimersData(context, timersData);

                    // Send broadcast to restart timers
                    Intent intentTimer = new Intent("updateTimer");
                    context.sendBroadcast(intentTimer);

                    // Send broadcast to restart timerSounding
                    intentTimer = new Intent("updateActivitySounding");
                    context.sendBroadcast(intentTimer);
                }
            }
        }
    }

}
