/*
 * In-memory record of the alarm screen state, the alarm it concerns and the snooze start time. A
 * new instance holds none, a null alarm and 0.
 */
package lorvavel.entities;

/**
 * Which alarm screen is showing, kept in memory so the launcher can return to it.
 */
public class ScreenState {

    /**
     * none means no alarm screen is up; sounding and snooze name the two screens the launcher can
     * return to.
     */
    public enum StateScreen {
        none,
        sounding,
        snooze
    }

    /**
     * Starts at none, since the launcher reads it at every start.
     */
    private StateScreen state = StateScreen.none;
    private Alarm alarm;
    private long initSnoozeTime;

    public StateScreen getState() {
        return state;
    }

    public void setState(StateScreen state) {
        this.state = state;
    }

    public Alarm getAlarm() {
        return alarm;
    }

    public void setAlarm(Alarm alarm) {
        this.alarm = alarm;
    }

    public long getInitSnoozeTime() {
        return initSnoozeTime;
    }

    public void setInitSnoozeTime(long initSnoozeTime) {
        this.initSnoozeTime = initSnoozeTime;
    }
}
