/*
 * Plain holder of two settings: whether shaking the device acts while the alarm sounds, and an
 * actionButton value for it. The setters store whatever they get, with no checks.
 */
package lorvavel.entities;

/**
 * What shaking the device does while the alarm sounds. The editor for it is
 * lorvavel.alarmClock.createAlarm.ShakeDevice.
 */
public class ShakeDevice {
    private boolean activeShake;
    private actionButton actionButtonShake;

    public boolean isActiveShake() {
        return activeShake;
    }

    public void setActiveShake(boolean activeShake) {
        this.activeShake = activeShake;
    }

    public actionButton getActionButtonShake() {
        return actionButtonShake;
    }

    public void setActionButtonShake(actionButton actionButtonShake) {
        this.actionButtonShake = actionButtonShake;
    }
}
