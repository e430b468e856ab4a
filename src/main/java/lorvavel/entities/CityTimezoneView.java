/*
 * Adds a display hour to a city. The hour is formatted once in the constructor and never
 * refreshed, so reNew must be called to show a later time.
 */
package lorvavel.entities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A city as shown in a list: its fields plus the local hour in its zone, 24-hour "HH:mm", taken
 * when the object is built.
 */
public class CityTimezoneView extends CityTimezone {
    private final String localHour;

    /**
     * Also takes a CityTimezoneView, as a copy with a fresh hour.
     */
    public CityTimezoneView(CityTimezone cityTimezone) {
        super(cityTimezone);
        // Locale.US keeps the digits ASCII whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
        // TimeZone.getTimeZone falls back to GMT for an unknown id, so such a city shows the GMT
        // hour; for example, 14:05 UTC in Asia/Tokyo gives "23:05".
        format.setTimeZone(TimeZone.getTimeZone(getTimezone()));
        localHour = format.format(new Date());
    }

    public String getLocalHour() {
        return localHour;
    }

    /**
     * Returns a new view of the city with the current hour; neither object changes.
     */
    public CityTimezoneView reNew(CityTimezoneView cityTimezoneView) {
        return new CityTimezoneView(cityTimezoneView);
    }
}
