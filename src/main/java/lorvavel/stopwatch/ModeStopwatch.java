/*
 * Names the three stopwatch states and the lowercase names Gson reads and writes for each.
 */
package lorvavel.stopwatch;

import com.google.gson.annotations.SerializedName;

public enum ModeStopwatch {

    @SerializedName("stop") stop,
    @SerializedName("run") run,
    @SerializedName("pause") pause
}
