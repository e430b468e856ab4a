/*
 * Plain holder of an alarm's sound settings, the volume and whether it grows gradually; the
 * setters store any value without checking the range the volume comment gives.
 */
package lorvavel.entities;

public class Sound {
    /**
     * Alarm stream volume index, starting at 1.
     */
    private int volume;
    private boolean increaseGraduallyVolume;

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public boolean isIncreaseGraduallyVolume() {
        return increaseGraduallyVolume;
    }

    public void setIncreaseGraduallyVolume(boolean increaseGraduallyVolume) {
        this.increaseGraduallyVolume = increaseGraduallyVolume;
    }
}
