/*
 * Holds the saved list of timers, a counter and an active page index, and converts the whole group
 * to and from JSON with Gson. Each nested TimerData is written with the same Date adapters that
 * TimerData uses on its own.
 */
package lorvavel.entities;

import lorvavel.util.DateDeserialize;
import lorvavel.util.DateSerialize;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimersData {
    private List<TimerData> listTimerData = new ArrayList<>();
    /**
     * Starts at 1 on a new object; it is kept only through its getter and setter.
     */
    private int countTimerForName = 1;
    private int activePage;


    public List<TimerData> getListTimerData() {
        return listTimerData;
    }

    public void setListTimerData(List<TimerData> listTimerData) {
        this.listTimerData = listTimerData;
    }

    /**
     * Writes the list together with the counter and the page index, so a later fromJson restores
     * all three.
     */
    public String toJson() {
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateSerialize())
                .create()
                .toJson(this);
    }

    /**
     * Returns a new TimersData and leaves this one unchanged; a JSON value without a list field
     * sets the list to null rather than to an empty list.
     */
    public TimersData fromJson(String json) {
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateDeserialize())
                .create()
                .fromJson(json, TimersData.class);
    }

    public int getCountTimerForName() {
        return countTimerForName;
    }

    public void setCountTimerForName(int countTimerForName) {
        this.countTimerForName = countTimerForName;
    }

    public int getActivePage() {
        return activePage;
    }

    public void setActivePage(int activePage) {
        this.activePage = activePage;
    }
}
