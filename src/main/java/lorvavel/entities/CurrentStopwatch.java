/*
 * Snapshot of the stopwatch that is turned into JSON and back. toJson and fromJson register the
 * matching Date adapters for dataInit, so the two must stay paired. Laps travel inside the same
 * JSON as a list of Lap objects. Each method builds a fresh Gson, so a snapshot can be saved or
 * read from anywhere without shared setup.
 */
package lorvavel.entities;

import lorvavel.stopwatch.ModeStopwatch;
import lorvavel.util.DateDeserialize;
import lorvavel.util.DateSerialize;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stopwatch state saved as JSON; dates go through DateSerialize and DateDeserialize.
 */
public class CurrentStopwatch {
    private long milliseconds;
    private Date dataInit;
    private ModeStopwatch modeStopwatch;
    /**
     * Gson keeps this default when the JSON has no laps, since readers iterate it unchecked.
     */
    private List<Lap> lapList = new ArrayList<>();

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

    public ModeStopwatch getModeStopwatch() {
        return modeStopwatch;
    }

    public void setModeStopwatch(ModeStopwatch modeStopwatch) {
        this.modeStopwatch = modeStopwatch;
    }

    public List<Lap> getLapList() {
        return lapList;
    }

    public void setLapList(List<Lap> lapList) {
        // A null list passed here is left out by toJson, because Gson skips null fields, and so
        // reads back as the empty default.
        this.lapList = lapList;
    }

    public String toJson() {
        // registerTypeAdapter matches Date exactly, so only fields declared as Date, here
        // dataInit, go through DateSerialize.
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateSerialize())
                .create()
                .toJson(this);
    }

    /**
     * Returns a new instance and leaves this object unchanged.
     */
    public CurrentStopwatch fromJson(String json) {
        // Gson builds the result through the implicit no-argument constructor and fills only the
        // fields present in json, so a snapshot without dataInit reads back with null there.
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateDeserialize())
                .create()
                .fromJson(json, CurrentStopwatch.class);
    }
}
