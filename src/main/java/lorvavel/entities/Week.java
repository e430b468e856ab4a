/*
 * Keeps one on/off flag for each weekday and converts between those flags and a list of day
 * numbers from 1 for Sunday to 7 for Saturday. The constructor turns a list of numbers into flags,
 * getDaysOn turns the flags back into a list, and isTodayOn tests a single day number against the
 * flags. All three use the numbers held in DayWeek, so changing a value there changes what every
 * stored list means.
 */
package lorvavel.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Week {
    /**
     * Each constant carries its fixed day number, and it is written to JSON under its lowercase
     * name.
     */
    public enum DayWeek{
        @SerializedName("sunday")
        sunday(1),
        @SerializedName("monday")
        monday(2),
        @SerializedName("tuesday")
        tuesday(3),
        @SerializedName("wednesday")
        wednesday(4),
        @SerializedName("thursday")
        thursday(5),
        @SerializedName("friday")
        friday(6),
        @SerializedName("saturday")
        saturday(7);

        private final int value;

        DayWeek(int value) {
            this.value = value;
        }

        public int getValue(){
            return this.value;
        }
    }

    /**
     * All flags start false, so any day missing from the constructor's list stays off.
     */
    private boolean monday, tuesday, wednesday, thursday, friday, saturday, sunday;

    /**
     * Sets the flag for each matching number and leaves the other flags false; numbers outside
     * 1..7 are ignored, and repeats do no harm. For example, [2, 6, 6, 9] turns on Monday and
     * Friday only. A null list, or a null element, which fails when it is unboxed for the ==,
     * throws NullPointerException.
     */
    public Week(List<Integer> listDaysOn){
        for(Integer day : listDaysOn){
            if(day == DayWeek.sunday.getValue()){
                setSunday(true);
            }
            if(day == DayWeek.monday.getValue()){
                setMonday(true);
            }
            if(day == DayWeek.tuesday.getValue()){
                setTuesday(true);
            }
            if(day == DayWeek.wednesday.getValue()){
                setWednesday(true);
            }
            if(day == DayWeek.thursday.getValue()){
                setThursday(true);
            }
            if(day == DayWeek.friday.getValue()){
                setFriday(true);
            }
            if(day == DayWeek.saturday.getValue()){
                setSaturday(true);
            }
        }
    }

    public boolean isMonday() {
        return monday;
    }

    public void setMonday(boolean monday) {
        this.monday = monday;
    }

    public boolean isTuesday() {
        return tuesday;
    }

    public void setTuesday(boolean tuesday) {
        this.tuesday = tuesday;
    }

    public boolean isWednesday() {
        return wednesday;
    }

    public void setWednesday(boolean wednesday) {
        this.wednesday = wednesday;
    }

    public boolean isThursday() {
        return thursday;
    }

    public void setThursday(boolean thursday) {
        this.thursday = thursday;
    }

    public boolean isFriday() {
        return friday;
    }

    public void setFriday(boolean friday) {
        this.friday = friday;
    }

    public boolean isSaturday() {
        return saturday;
    }

    public void setSaturday(boolean saturday) {
        this.saturday = saturday;
    }

    public boolean isSunday() {
        return sunday;
    }

    public void setSunday(boolean sunday) {
        this.sunday = sunday;
    }

    /**
     * Builds a new list in ascending order from Sunday (1) to Saturday (7), whatever order the
     * constructor was given. Monday and Friday on gives [2, 6], and passing that list to the
     * constructor rebuilds the same flags.
     */
    public List<Integer> getDaysOn(){
        List<Integer> listDaysOn = new ArrayList<>();
        if(isSunday())
            listDaysOn.add(DayWeek.sunday.getValue());
        if(isMonday())
            listDaysOn.add(DayWeek.monday.getValue());
        if(isTuesday())
            listDaysOn.add(DayWeek.tuesday.getValue());
        if(isWednesday())
            listDaysOn.add(DayWeek.wednesday.getValue());
        if(isThursday())
            listDaysOn.add(DayWeek.thursday.getValue());
        if(isFriday())
            listDaysOn.add(DayWeek.friday.getValue());
        if(isSaturday())
            listDaysOn.add(DayWeek.saturday.getValue());

        return listDaysOn;
    }

    /**
     * Returns true only when todayValue matches a day whose flag is on; with Monday on, 2 gives
     * true and 3 gives false. Any value outside 1..7 gives false.
     */
    public boolean isTodayOn(int todayValue) {
        if(isSunday() && todayValue == DayWeek.sunday.getValue()){
            return true;
        }
        if(isMonday() && todayValue == DayWeek.monday.getValue()){
            return true;
        }
        if(isTuesday() && todayValue == DayWeek.tuesday.getValue()){
            return true;
        }
        if(isWednesday() && todayValue == DayWeek.wednesday.getValue()){
            return true;
        }
        if(isThursday() && todayValue == DayWeek.thursday.getValue()){
            return true;
        }
        if(isFriday() && todayValue == DayWeek.friday.getValue()){
            return true;
        }
        if(isSaturday() && todayValue == DayWeek.saturday.getValue()){
            return true;
        }

        return false;
    }
}
