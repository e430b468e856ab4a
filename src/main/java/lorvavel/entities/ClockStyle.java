/*
 * Choice between an analog and a digital clock face, stored by name in JSON.
 */
package lorvavel.entities;

import com.google.gson.annotations.SerializedName;

/**
 * The annotations fix the JSON names, so renaming a constant won't break stored data.
 */
public enum ClockStyle {
    @SerializedName("analog")
    analog,
    @SerializedName("digital")
    digital
}
