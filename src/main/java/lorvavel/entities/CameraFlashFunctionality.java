/*
 * Groups an alarm's flash mode with its lead time. Gson writes it as a nested object inside
 * Alarm's JSON, and a new instance has a null mode and 0 seconds.
 */
package lorvavel.entities;

public class CameraFlashFunctionality {
    private CameraFlashMode cameraFlashMode;
    /**
     * Seconds the flash runs before the alarm starts to sound.
     */
    private int waitToSound;

    public CameraFlashMode getCameraFlashMode() {
        return cameraFlashMode;
    }

    public void setCameraFlashMode(CameraFlashMode cameraFlashMode) {
        this.cameraFlashMode = cameraFlashMode;
    }

    public int getWaitToSound() {
        return waitToSound;
    }

    public void setWaitToSound(int waitToSound) {
        this.waitToSound = waitToSound;
    }
}
