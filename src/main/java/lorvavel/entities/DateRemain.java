/*
 * Plain holder for time left, in days, hours and minutes set separately; for example, 1 day 2 h 30
 * min is 1, 2 and 30. Nothing here keeps hours below 24 or minutes below 60.
 */
package lorvavel.entities;

/**
 * Time left until an alarm, split into days, hours and minutes.
 */
public class DateRemain {
    private int days;
    private int hours;
    private int minutes;

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public int getHours() {
        return hours;
    }

    public void setHours(int hours) {
        this.hours = hours;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }
}
