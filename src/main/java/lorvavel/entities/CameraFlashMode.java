/*
 * The three flash behaviours an alarm can choose, stored by name inside Alarm's JSON.
 */
package lorvavel.entities;

import com.google.gson.annotations.SerializedName;

/**
 * The annotations fix the JSON names, so renaming a constant won't break stored data.
 */
public enum CameraFlashMode {
    @SerializedName("off")
    off,
    @SerializedName("steady")
    steady,
    @SerializedName("flashing")
    flashing
}
