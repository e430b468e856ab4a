/*
 * The list of timer presets, saved as a single JSON string. No adapters are needed because each
 * preset holds only ints, so plain Gson writes a preset of 0 h 10 min 0 s as
 * {"defaultHour":0,"defaultMinutes":10,"defaultSeconds":0} inside the list.
 */
package lorvavel.entities;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class DefaultValuesTimer {
    /**
     * Starts empty, and Gson keeps it empty when the JSON has no list, since it creates the object
     * through the implicit no-argument constructor.
     */
    private List<DefaultValueTimer> listDefaultValuesTimer = new ArrayList<>();

    /**
     * Returns the live list, so callers' changes show up in what toJson writes.
     */
    public List<DefaultValueTimer> getListDefaultValuesTimer() {
        return listDefaultValuesTimer;
    }

    public void setListDefaultValuesTimer(List<DefaultValueTimer> listDefaultValuesTimer) {
        this.listDefaultValuesTimer = listDefaultValuesTimer;
    }

    public String toJson() {
        return new GsonBuilder()
                .create()
                .toJson(this);
    }

    /**
     * Returns a new instance and leaves this object unchanged.
     */
    public DefaultValuesTimer fromJson(String json) {
        return new GsonBuilder()
                .create()
                .fromJson(json, DefaultValuesTimer.class);
    }
}
