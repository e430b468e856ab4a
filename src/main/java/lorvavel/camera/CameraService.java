/*
 * Drives the camera flash as a torch. setOnLight keeps it on, setOnFlicker toggles it on a
 * main-thread timer, and close switches it off and frees the camera. Every switch goes through
 * setTorch, which picks the API by Android version and records the state it reached in lightOn.
 * The flicker loop reads lightOn to choose its next state. A failed switch is only logged and
 * leaves lightOn as it was.
 */
package lorvavel.camera;

import lorvavel.cons.Constants;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * The camera flash as a torch, steady or flickering. From Android M the torch mode of the camera
 * manager is used; before it the old camera API, which needs the CAMERA permission.
 */
public class CameraService {

    private final Context context;
    /**
     * Bound to the main looper, so the flicker runnable always runs on the main thread, whichever
     * thread posted it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null exactly while a flicker loop is scheduled; it is used to cancel the loop and tells
     * close that the torch was used.
     */
    private Runnable flicker;
    /**
     * Opened only on the pre-M path; it stays open between switches and is released in close.
     */
    private Camera camera;
    /**
     * The state reached by the last setTorch call that did not throw.
     */
    private boolean lightOn = false;

    public CameraService(Context context) {
        // The application context is kept so the service does not hold on to the activity that
        // built it.
        this.context = context.getApplicationContext();
    }

    public boolean hasFlash() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public void setOnLight() {
        // The loop is cancelled first so that a pending toggle cannot switch the torch off right
        // after it comes on.
        stopFlicker();
        setTorch(true);
    }

    /**
     * Switches the torch on and off every TIME_FLICKER_FLASH seconds; a second call keeps the
     * running loop.
     */
    public void setOnFlicker() {
        if (flicker != null) {
            return;
        }
        flicker = new Runnable() {
            @Override
            public void run() {
                // Toggles from the last state reached; with a value of 1, for example, the torch
                // comes on at once, goes off after 1 s, comes on after 2 s, and so on.
                setTorch(!lightOn);
                handler.postDelayed(this, Constants.TIME_FLICKER_FLASH * 1000);
            }
        };
        // post runs the first toggle without delay.
        handler.post(flicker);
    }

    /**
     * Switches off only a torch this instance switched on, so asking for hasFlash and closing
     * leaves another app's torch alone.
     */
    public void close() {
        // Read before stopFlicker clears the runnable, which is half of this test.
        boolean used = lightOn || flicker != null;
        stopFlicker();
        if (used) {
            setTorch(false);
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    private void stopFlicker() {
        if (flicker != null) {
            handler.removeCallbacks(flicker);
            flicker = null;
        }
    }

    private void setTorch(boolean on) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                // Only the first camera that reports a flash is switched. FLASH_INFO_AVAILABLE may
                // be null, and Boolean.TRUE.equals treats that as no flash.
                for (String id : cameraManager.getCameraIdList()) {
                    if (Boolean.TRUE.equals(cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                        cameraManager.setTorchMode(id, on);
                        break;
                    }
                }
            } else {
                // Opened on first use only, so repeated flicker toggles reuse one camera.
                if (camera == null) {
                    camera = Camera.open();
                }
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                // On the old API the torch lights only while a preview runs, so the preview is
                // started and stopped along with the flash mode.
                if (on) {
                    camera.startPreview();
                } else {
                    camera.stopPreview();
                }
            }
            // Reached only when no call above threw, so lightOn never claims a state the hardware
            // refused.
            lightOn = on;
        } catch (Exception e) {
            Log.e("CameraService", Log.getStackTraceString(e));
        }
    }
}
