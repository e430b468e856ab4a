/*
 * Holds the saved state of one timer: an int code, a name, a millisecond count, a start date, a
 * state and a pause date. It converts that state to and from JSON with Gson. Dates go through
 * DateSerialize on the way out and DateDeserialize on the way in, so the two adapters must agree
 * on one format.
 */
package lorvavel.entities;

import lorvavel.util.DateDeserialize;
import lorvavel.util.DateSerialize;

import com.google.gson.GsonBuilder;

import java.util.Date;

public class TimerData {
    private int code;
    private String nameTimer;
    private long milliseconds;
    private Date dataInit;
    private TimerState timerState;
    private Date dataPaused;

    public String getNameTimer() {
        return nameTimer;
    }

    public void setNameTimer(String nameTimer) {
        this.nameTimer = nameTimer;
    }

    public long getMilliseconds() {
        return milliseconds;
    }

    public void setMilliseconds(long milliseconds) {
        this.milliseconds = milliseconds;
    }

    public Date getDataInit() {
        return dataInit;
    }

    public void setDataInit(Date dataInit) {
        this.dataInit = dataInit;
    }

    public TimerState getTimerState() {
        return timerState;
    }

    public void setTimerState(TimerState timerState) {
        this.timerState = timerState;
    }

    public Date getDataPaused() {
        return dataPaused;
    }

    public void setDataPaused(Date dataPaused) {
        this.dataPaused = dataPaused;
    }

    /**
     * A new Gson is built on each call, with the Date adapter registered, and all fields of this
     * object are written, including the state enum by its serialized name.
     */
    public String toJson() {
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateSerialize())
                .create()
                .toJson(this);
    }

    /**
     * Ignores this instance's fields and returns a new TimerData parsed from json, so callers must
     * use the return value.
     */
    public TimerData fromJson(String json) {
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateDeserialize())
                .create()
                .fromJson(json, TimerData.class);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

}
