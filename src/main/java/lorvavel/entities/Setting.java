/*
 * Gathers every app-wide setting into one object. Because each field maps to its own preference
 * key, a field added here also needs its own key to be kept. RingotoneData and DefaultValuesTimer
 * carry their own toJson and fromJson, so those nested values can be stored as strings. A new
 * Setting holds 0 for the numbers and null for every object field.
 */
package lorvavel.entities;

import lorvavel.themes.Themes;

/**
 * The app settings in memory; AlarmApp keeps each one under its own preference key.
 */
public class Setting {
    /**
     * 0 follows the locale; 1 (Sunday) to 7 (Saturday) as in java.util.Calendar.
     */
    private int firstDayOfWeek;
    /**
     * Like the other object fields, this is null in a new Setting, so a reader that has not filled
     * it gets null.
     */
    private ClockStyle clockStyle;
    private VisibilitySelectorClockStyle visibilitySelectorClockStyle;
    private ClockFormat clockFormat;
    private long defaultLightSensorValue;
    private Themes themes;
    private RingotoneData ringotoneDataTimer;
    private int timerVolume;
    /**
     * Null in a new Setting, not an empty preset list; only a new DefaultValuesTimer starts with
     * an empty list.
     */
    private DefaultValuesTimer defaultValuesTimer;

    public int getFirstDayOfWeek() {
        return firstDayOfWeek;
    }

    public void setFirstDayOfWeek(int firstDayOfWeek) {
        // Stored as given; nothing here rejects values outside 0 to 7.
        this.firstDayOfWeek = firstDayOfWeek;
    }

    public ClockStyle getClockStyle() {
        return clockStyle;
    }

    public void setClockStyle(ClockStyle clockStyle) {
        this.clockStyle = clockStyle;
    }

    public VisibilitySelectorClockStyle getVisibilitySelectorClockStyle() {
        return visibilitySelectorClockStyle;
    }

    public void setVisibilitySelectorClockStyle(VisibilitySelectorClockStyle visibilitySelectorClockStyle) {
        this.visibilitySelectorClockStyle = visibilitySelectorClockStyle;
    }

    public ClockFormat getClockFormat() {
        return clockFormat;
    }

    public void setClockFormat(ClockFormat clockFormat) {
        this.clockFormat = clockFormat;
    }

    public long getDefaultLightSensorValue() {
        return defaultLightSensorValue;
    }

    public void setDefaultLightSensorValue(long defaultLightSensorValue) {
        this.defaultLightSensorValue = defaultLightSensorValue;
    }

    public Themes getThemes() {
        return themes;
    }

    public void setThemes(Themes themes) {
        this.themes = themes;
    }

    public RingotoneData getRingotoneDataTimer() {
        return ringotoneDataTimer;
    }

    public void setRingotoneDataTimer(RingotoneData ringotoneDataTimer) {
        this.ringotoneDataTimer = ringotoneDataTimer;
    }

    public int getTimerVolume() {
        return timerVolume;
    }

    public void setTimerVolume(int timerVolume) {
        this.timerVolume = timerVolume;
    }

    public DefaultValuesTimer getDefaultValuesTimer() {
        return defaultValuesTimer;
    }

    public void setDefaultValuesTimer(DefaultValuesTimer defaultValuesTimer) {
        this.defaultValuesTimer = defaultValuesTimer;
    }
}
