/*
 * Calendar helpers for the alarm clock: comparing days, reading single fields of a Date, splitting
 * the time until a future instant into days, hours and minutes, picking the date nearest a
 * reference, and expanding an alarm's enabled weekdays into concrete next dates. getDatesAlamOn
 * relies on getPropetyDate to copy the alarm's hour and minute onto each computed day. Calendar
 * work uses the default time zone of Calendar.getInstance.
 */
package lorvavel.util;

import lorvavel.entities.Alarm;
import lorvavel.entities.DateRemain;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DateUtils {
    public DateUtils() {
    }

    public static boolean isSameDay(Date date1, Date date2) {
        if(date1 != null && date2 != null) {
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(date1);
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(date2);
            return isSameDay(cal1, cal2);
        } else {
            throw new IllegalArgumentException("The dates must not be null");
        }
    }

    /**
     * Two instants count as the same day only when era, year and day-of-year all match; a null
     * argument throws IllegalArgumentException rather than returning false.
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        if(cal1 != null && cal2 != null) {
            return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
        } else {
            throw new IllegalArgumentException("The dates must not be null");
        }
    }

    public static boolean isToday(Date date) {
        return isSameDay(date, Calendar.getInstance().getTime());
    }

    public static boolean isToday(Calendar cal) {
        return isSameDay(cal, Calendar.getInstance());
    }

    /**
     * Returns one field by key: "hour" and "hourOfDay" both give the 24-hour HOUR_OF_DAY,
     * "dayOfWeek" gives Calendar's 1 (Sunday) to 7 (Saturday), and any other key yields -1.
     */
    public static int getPropetyDate(Date fecha,String propiedad){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fecha);

        if(propiedad.equals("dayOfWeek"))
            return calendar.get(Calendar.DAY_OF_WEEK);

        if(propiedad.equals("hour"))
            return calendar.get(Calendar.HOUR_OF_DAY);

        if(propiedad.equals("minutes"))
            return calendar.get(Calendar.MINUTE);

        if(propiedad.equals("hourOfDay"))
            return calendar.get(Calendar.HOUR_OF_DAY);

        return -1;
    }

    /**
     * Splits the time left until the epoch-millisecond instant into days, hours and minutes,
     * adding one to the minutes so a partly elapsed minute still counts.
     */
    public static DateRemain getDateRemain(long dateFuture){
        DateRemain dateRemain = new DateRemain();
        Calendar calendar = Calendar.getInstance();
        Date dateToday= new Date();
        int days=0;
        int hourOfDay=0;
        int minutes=0;

        long calculoDate = new Date(dateFuture).getTime()-dateToday.getTime();

        // Anything under one second, including instants already past, reports zero for every part.
        if(calculoDate < 1000){
            dateRemain.setMinutes(0);
            dateRemain.setHours(0);
            dateRemain.setDays(0);
            return dateRemain;
        }

        // Quitamos los milliseconds para hacer bien el calculo.
        calculoDate=calculoDate/1000;
        calendar.setTime(new Date(calculoDate));

        // Example: 3599 seconds left gives 0 days, 0 hours and 59 + 1 = 60 minutes, which the
        // carry below turns into 1 hour and 0 minutes.
        days=(int)TimeUnit.SECONDS.toDays(calculoDate);
        hourOfDay = (int) (TimeUnit.SECONDS.toHours(calculoDate) - (days*24));
        minutes = (int) ((TimeUnit.SECONDS.toMinutes(calculoDate) -  (TimeUnit.SECONDS.toHours(calculoDate)*60))+1);

        // Carries a rounded-up 60 minutes into hours, and 24 hours into a day, so no part exceeds
        // its unit.
        if(minutes ==60){
            minutes=0;
            hourOfDay=hourOfDay+1;
            if(hourOfDay==24){
                days= days+1;
                hourOfDay=0;
            }
        }

        dateRemain.setDays(days);
        dateRemain.setHours(hourOfDay);
        dateRemain.setMinutes(minutes);

        return dateRemain;
    }

    /**
     * Picks the date with the smallest absolute distance from the current time, before or after
     * it; an empty list makes Collections.min throw NoSuchElementException.
     */
    public static Date getClosestDate(final List<Date> dates){
        final long now = System.currentTimeMillis();
        final long today = new Date().getTime();
        Date closest = Collections.min(dates, new Comparator<Date>(){
            public int compare(Date d1,Date d2){
                long diff1 = Math.abs(d1.getTime() - now);
                long diff2 = Math.abs(d2.getTime() - now);
                return Long.compare(diff1, diff2);
            }
        });
        return closest;
    }

    /**
     * Same nearest-date search as above, measured from referenceDate instead of the clock.
     */
    public static Date getClosestDate(final List<Date> dates, Date referenceDate){
        final long now = referenceDate.getTime();
        Date closest = Collections.min(dates, new Comparator<Date>(){
            public int compare(Date d1,Date d2){
                long diff1 = Math.abs(d1.getTime() - now);
                long diff2 = Math.abs(d2.getTime() - now);
                return Long.compare(diff1, diff2);
            }
        });
        return closest;
    }

    /**
     * Builds one Date per enabled weekday, on that weekday's next occurrence at the alarm's hour
     * and minute with seconds and milliseconds zeroed; a null alarm or missing week gives an empty
     * list.
     */
    public static List<Date> getDatesAlamOn(Alarm alarm){
        List<Date> dates = new ArrayList<>();
        List<Integer> daysOn = new ArrayList<>();
        Calendar calendar,calendarNow;
        int timeFromToday;


        if(alarm != null) {
            // Today at the alarm's hour and minute, used only to decide whether today's occurrence
            // is still ahead.
            calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.set(Calendar.HOUR_OF_DAY,getPropetyDate(alarm.getTime(),"hour"));
            calendar.set(Calendar.MINUTE, getPropetyDate(alarm.getTime(), "minutes"));
            if (alarm.getWeek() != null) {
                daysOn = alarm.getWeek().getDaysOn();
            }

            // Calculamos desde la fecha de hoy, el nùmero de dias que faltan para la fecha que necesitamos
            calendarNow = Calendar.getInstance();
            calendarNow.setTime(new Date());
            // Enabled days are compared directly with DAY_OF_WEEK, so they must use its 1 (Sunday)
            // to 7 (Saturday) numbering.
            int dia = calendarNow.get(Calendar.DAY_OF_WEEK);
            timeFromToday = 0;
            for (Integer daysON : daysOn) {
                Calendar calendarResult = Calendar.getInstance();
                // On today's weekday the alarm stays today if its time is later than now;
                // otherwise it moves a week ahead.
                if (daysON == dia) {
                    if (calendar.getTime().getTime() > calendarNow.getTime().getTime()) {
                        calendarResult.setTime(new Date());
                    } else {
                        calendarResult.setTime(new Date());
                        calendarResult.add(Calendar.DAY_OF_MONTH, 7);
                    }
                } else {
                    if (daysON > dia) {
                        timeFromToday = daysON - dia;
                        calendarResult.setTime(new Date());
                        calendarResult.add(Calendar.DAY_OF_MONTH, timeFromToday);
                    } else {
                        // Wraps past the end of the week; for example today Friday (6) and alarm
                        // Monday (2) gives (7 - 6) + 2 = 3 days ahead.
                        timeFromToday = (7 - dia) + daysON;
                        calendarResult.setTime(new Date());
                        calendarResult.add(Calendar.DAY_OF_MONTH, timeFromToday);
                    }
                }
                calendarResult.set(Calendar.HOUR_OF_DAY,getPropetyDate(alarm.getTime(),"hour"));
                calendarResult.set(Calendar.MINUTE, getPropetyDate(alarm.getTime(), "minutes"));
                calendarResult.set(Calendar.SECOND, 0);
                calendarResult.set(Calendar.MILLISECOND, 0);
                dates.add(calendarResult.getTime());
            }
        }

        return dates;
    }
}
