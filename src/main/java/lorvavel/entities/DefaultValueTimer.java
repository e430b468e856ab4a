/*
 * Plain holder for one preset length of the timer, listed inside DefaultValuesTimer and saved with
 * it as JSON.
 */
package lorvavel.entities;

/**
 * One timer preset, such as 0 h 10 min 0 s.
 */
public class DefaultValueTimer {
    private int defaultHour;
    private int defaultMinutes;
    private int defaultSeconds;

    /**
     * Gson uses this constructor when it reads presets back from JSON, so each field starts at 0
     * before the JSON values are set.
     */
    public DefaultValueTimer() {
    }

    /**
     * Stores the values as given. Nothing checks ranges, so 0, 90, 0 is kept as 90 minutes rather
     * than turned into 1 h 30 min.
     */
    public DefaultValueTimer(int defaultHour, int defaultMinutes, int defaultSeconds) {
        this.defaultHour = defaultHour;
        this.defaultMinutes = defaultMinutes;
        this.defaultSeconds = defaultSeconds;
    }

    public int getDefaultHour() {
        return defaultHour;
    }

    public void setDefaultHour(int defaultHour) {
        this.defaultHour = defaultHour;
    }

    public int getDefaultMinutes() {
        return defaultMinutes;
    }

    public void setDefaultMinutes(int defaultMinutes) {
        this.defaultMinutes = defaultMinutes;
    }

    public int getDefaultSeconds() {
        return defaultSeconds;
    }

    public void setDefaultSeconds(int defaultSeconds) {
        this.defaultSeconds = defaultSeconds;
    }
}
