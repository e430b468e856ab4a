/*
 * Alarm output modes, written to JSON as sound, vibrate or soundAndVibrate.
 */
package lorvavel.entities;

import com.google.gson.annotations.SerializedName;

public enum alarmType {
    @SerializedName("sound")
    sound,
    @SerializedName("vibrate")
    vibrate,
    @SerializedName("soundAndVibrate")
    soundAndVibrate
}
