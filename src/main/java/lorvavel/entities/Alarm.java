/*
 * Holds every setting of one alarm and turns it into JSON and back with Gson. toJson and fromJson
 * each build a Gson with matching adapter pairs for java.sql.Time, the date list and Uri, so a
 * string written by one reads back through the other, and the two builders must change together.
 * Gson skips static fields, so LIST_DATE never appears in the JSON. It also leaves out null fields
 * by default, so unset features are absent from the output.
 */
package lorvavel.entities;

import lorvavel.util.ListDateDeserialize;
import lorvavel.util.ListDateSerialize;
import lorvavel.util.TimeDeserialize;
import lorvavel.util.TimeSerialize;
import lorvavel.util.UriDeserializer;
import lorvavel.util.UriSerializer;

import android.net.Uri;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.sql.Time;
import java.util.Date;
import java.util.List;

/**
 * An alarm as saved in the Alarm table, in intent extras and in the screen state, always as the
 * JSON of toJson. Fields left null or 0 mean the default of each feature.
 */
public class Alarm {
    /**
     * Gson matches an adapter registered under a Type against a field's declared type, so this
     * token makes the date adapters apply to listDates, declared as List<Date>, and to no other
     * list.
     */
    private static final Type LIST_DATE = new TypeToken<List<Date>>(){}.getType();

    private int code;
    /**
     * A new alarm has an empty name rather than null.
     */
    private String name = "";
    /**
     * Its JSON form is set by the Time adapter pair, so changing TimeSerialize without
     * TimeDeserialize, or the reverse, stops saved alarms from reading back.
     */
    private Time time;
    private boolean active;
    private Week week;
    private boolean repeatWeekly;
    /**
     * Starts null. Because toJson omits null fields, an alarm that never had dates reads back with
     * null here rather than an empty list, so a reader must handle null.
     */
    private List<Date> listDates;
    private boolean sensorLight;
    private long calibrateSensorLight;
    private actionButton actionSensorLight;
    private RingotoneData ringotoneData;
    private alarmType alarmType;
    private Sound sound;
    /**
     * Minutes.
     */
    private int intervalSnooze;
    private actionButton actionVolumeButton;
    private ShakeDevice shakeDevice;
    /**
     * Minutes the alarm sounds.
     */
    private int duration;
    private CameraFlashFunctionality cameraFlashFunctionality;
    private boolean alarmClockDigital;
    private boolean fromSnooze;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Time getTime() {
        return time;
    }

    public void setTime(Time time) {
        this.time = time;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Week getWeek() {
        return week;
    }

    public void setWeek(Week week) {
        this.week = week;
    }

    /**
     * Days are java.util.Calendar DAY_OF_WEEK values, 1 (Sunday) to 7.
     */
    public void putDaysOn(List<Integer> daysOn) {
        // Replaces the whole Week, so days from an earlier call are not kept; an empty list gives
        // a Week built from no days.
        setWeek(new Week(daysOn));
    }

    public boolean isRepeatWeekly() {
        return repeatWeekly;
    }

    public void setRepeatWeekly(boolean repeatWeekly) {
        this.repeatWeekly = repeatWeekly;
    }

    /**
     * Returns the live list, so callers' additions show up in what toJson writes.
     */
    public List<Date> getListDates() {
        return listDates;
    }

    public void setListDates(List<Date> listDates) {
        this.listDates = listDates;
    }

    public boolean isSensorLight() {
        return sensorLight;
    }

    public void setSensorLight(boolean sensorLight) {
        this.sensorLight = sensorLight;
    }

    public long getCalibrateSensorLight() {
        return calibrateSensorLight;
    }

    public void setCalibrateSensorLight(long calibrateSensorLight) {
        this.calibrateSensorLight = calibrateSensorLight;
    }

    public actionButton getActionSensorLight() {
        return actionSensorLight;
    }

    public void setActionSensorLight(actionButton actionSensorLight) {
        this.actionSensorLight = actionSensorLight;
    }

    public RingotoneData getRingotoneData() {
        return ringotoneData;
    }

    public void setRingotoneData(RingotoneData ringotoneData) {
        this.ringotoneData = ringotoneData;
    }

    public alarmType getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(alarmType alarmType) {
        this.alarmType = alarmType;
    }

    public Sound getSound() {
        return sound;
    }

    public void setSound(Sound sound) {
        this.sound = sound;
    }

    public int getIntervalSnooze() {
        return intervalSnooze;
    }

    public void setIntervalSnooze(int intervalSnooze) {
        this.intervalSnooze = intervalSnooze;
    }

    public actionButton getActionVolumeButton() {
        return actionVolumeButton;
    }

    public void setActionVolumeButton(actionButton actionVolumeButton) {
        this.actionVolumeButton = actionVolumeButton;
    }

    public ShakeDevice getShakeDevice() {
        return shakeDevice;
    }

    public void setShakeDevice(ShakeDevice shakeDevice) {
        this.shakeDevice = shakeDevice;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public CameraFlashFunctionality getCameraFlashFunctionality() {
        return cameraFlashFunctionality;
    }

    public void setCameraFlashFunctionality(CameraFlashFunctionality cameraFlashFunctionality) {
        this.cameraFlashFunctionality = cameraFlashFunctionality;
    }

    public boolean isAlarmClockDigital() {
        return alarmClockDigital;
    }

    public void setAlarmClockDigital(boolean alarmClockDigital) {
        this.alarmClockDigital = alarmClockDigital;
    }

    public boolean isFromSnooze() {
        return fromSnooze;
    }

    public void setFromSnooze(boolean fromSnooze) {
        this.fromSnooze = fromSnooze;
    }

    /**
     * Time and the dates are written as epoch milliseconds, the tone's Uri as its string.
     */
    public String toJson() {
        // Registered adapters also apply inside nested objects, so the Uri adapter reaches the
        // tone's Uri within ringotoneData as well.
        return new GsonBuilder()
                .registerTypeAdapter(Time.class, new TimeSerialize())
                .registerTypeAdapter(LIST_DATE, new ListDateSerialize())
                .registerTypeHierarchyAdapter(Uri.class, new UriSerializer())
                .create()
                .toJson(this);
    }

    /**
     * Leaves this object unchanged and returns a new instance parsed from json, so callers must
     * use the result. Malformed json throws.
     */
    public Alarm fromJson(String json) {
        // Gson creates the result through Alarm's implicit no-argument constructor and then sets
        // only the fields present in json. Absent fields keep their initial values: name stays an
        // empty string, numbers 0, booleans false and objects null. For example, {"code":3} gives
        // an alarm with code 3, an empty name and no week.
        return new GsonBuilder()
                .registerTypeAdapter(Time.class, new TimeDeserialize())
                .registerTypeAdapter(LIST_DATE, new ListDateDeserialize())
                .registerTypeHierarchyAdapter(Uri.class, new UriDeserializer())
                .create()
                .fromJson(json, Alarm.class);
    }
}
