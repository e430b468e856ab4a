/*
 * Choice between 12-hour and 24-hour display, stored by name in JSON.
 */
package lorvavel.entities;

import com.google.gson.annotations.SerializedName;

/**
 * The annotations fix the JSON names, so renaming a constant won't break stored data.
 */
public enum ClockFormat {
    @SerializedName("twelve")
    twelve,
    @SerializedName("twentyFour")
    twentyFour
}
