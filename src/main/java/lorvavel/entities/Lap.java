/*
 * One recorded lap, kept in CurrentStopwatch's lapList and written to JSON with it. timeLap and
 * allTimeLap are stored already formatted, so reading a snapshot back shows them without
 * recomputing anything from milliseconds.
 */
package lorvavel.entities;

public class Lap {
    private int numberLap;
    /**
     * The lap's own time, formatted.
     */
    private String timeLap;
    /**
     * The stopwatch total when the lap was taken.
     */
    private long milliseconds;
    private String allTimeLap;

    public int getNumberLap() {
        return numberLap;
    }

    public void setNumberLap(int numberLap) {
        this.numberLap = numberLap;
    }

    public String getTimeLap() {
        return timeLap;
    }

    public void setTimeLap(String timeLap) {
        this.timeLap = timeLap;
    }

    public long getMilliseconds() {
        return milliseconds;
    }

    public void setMilliseconds(long milliseconds) {
        this.milliseconds = milliseconds;
    }

    public String getAllTimeLap() {
        return allTimeLap;
    }

    public void setAllTimeLap(String allTimeLap) {
        this.allTimeLap = allTimeLap;
    }
}
