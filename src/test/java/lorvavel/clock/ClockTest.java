/*
 * Checks the clock section MainActivity opens on. It covers the digital clock in 24- or 12-hour
 * form, the analog hands' angles, and the local times of the cities stored before each test. Times
 * go through assertNow, which accepts the minute at opening or the current one. The minute refresh
 * is forced by sleeping past a one-second tick and then setting a default zone that puts the clock
 * just past a whole minute; tearDown restores the device zone.
 */
package lorvavel.clock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvavel.clock.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import lorvavel.AppState;
import lorvavel.alarmClock.MainActivity;
import lorvavel.android.db.AlarmSQLiteService;
import lorvavel.entities.CityTimezone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The clock section, which a new process opens on: the analog and digital clock and the world list.
 */
@RunWith(RobolectricTestRunner.class)
public class ClockTest {
    /**
     * Taken when the test object is built, before any test changes the default zone, so tearDown
     * can put it back.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        CityTimezone city = new CityTimezone();
        city.setCity("Tokyo");
        city.setTimezone("Asia/Tokyo");
        // Tokyo is stored before every test, so open can expect it as the first city.
        new AlarmSQLiteService(app).insertCityTimezone(app, city);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(deviceZone);
    }

    private Date opened;

    /** The screen shows the time of the pattern now, or as it was when it opened, for a minute may turn in between. */
    private void assertNow(String pattern, String zone, CharSequence shown) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        // Example: opened at 10:59:59.9 and drawn at 11:00:00.1, the opening time formats as 10:59
        // while the screen shows 11:00, so the check falls back to the current time.
        if (!shown.toString().equals(format.format(opened))) {
            assertEquals(format.format(new Date()), shown.toString());
        }
    }

    private static void assertAngle(float expected, float actual) {
        // The difference is folded into -180..180 before the 1-degree check: expected 0.5 and
        // actual 359.8 give 0.7, so a hand just past twelve still passes.
        assertEquals(0, ((expected - actual) % 360 + 540) % 360 - 180, 1f);
    }

    private MainActivity open() {
        opened = new Date();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LayoutClock).getVisibility());
        assertEquals("Tokyo", ((TextView) activity.findViewById(R.id.textCity)).getText().toString());
        return activity;
    }

    @Test
    public void clockShows24HoursAndTheHandsAndTheWorldListRefreshesOnTheMinute() throws Exception {
        MainActivity activity = open();
        String zone = deviceZone.getID();
        // Only the first five characters are compared, the HH:mm part of the clock's text.
        assertNow("HH:mm", zone, activity.<TextView>findViewById(R.id.digitalClock).getText().subSequence(0, 5));
        assertEquals(View.GONE, activity.findViewById(R.id.HourPmAmClock).getVisibility());
        Calendar c = Calendar.getInstance();
        // 0.1 degree per second, 6 per minute: 15 minutes 30 seconds past gives (900 + 30) * 0.1 =
        // 93 degrees.
        float minute = (c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND)) * 0.1f;
        // HOUR runs 0 to 11 and the hand turns 1/120 degree per second, 30 per hour: 3:15:00 gives
        // (10800 + 900) / 120 = 97.5 degrees.
        float hour = (c.get(Calendar.HOUR) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND)) / 120f;
        assertAngle(minute, activity.findViewById(R.id.minute_hand).getRotation());
        assertAngle(hour, activity.findViewById(R.id.hour_hand).getRotation());
        TextView cityTime = activity.findViewById(R.id.textTime);
        assertNow("HH:mm", "Asia/Tokyo", cityTime.getText());

        // The clock ticks each second; the tick at a whole minute renews the cities' hours.
        cityTime.setText("");
        // The wait is longer than one tick, so a tick is due when the looper next idles.
        Thread.sleep(1500);
        // The offset puts local time 200 ms past a whole minute: at 37,450 ms into the minute it
        // is -37,250 ms, so the next tick lands on a minute boundary.
        TimeZone.setDefault(new SimpleTimeZone((int) (200 - System.currentTimeMillis() % 60000), "at a whole minute"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNow("HH:mm", "Asia/Tokyo", cityTime.getText());
    }

    @Test
    public void twelveHourSettingShowsAmOrPmOnTheClockAndTheWorldList() throws Exception {
        // A false isClock24H selects the 12-hour form for the clock and the list.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isClock24H", false).commit();
        // A city where it is now 12 o'clock, whatever the hour of the run: noon is PM.
        CityTimezone noon = new CityTimezone();
        noon.setCity("Noon");
        // The offset is 12 minus the UTC hour, so at 17 UTC it gives "GMT-05:00", where it is 12
        // o'clock. Hours 0 to 23 give +12 to -11, and %+03d always writes a sign and two digits.
        noon.setTimezone(String.format(Locale.US, "GMT%+03d:00", 12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)));
        new AlarmSQLiteService(app).insertCityTimezone(app, noon);
        MainActivity activity = open();
        String zone = deviceZone.getID();
        assertNow("hh:mm", zone, activity.<TextView>findViewById(R.id.digitalClock).getText().subSequence(0, 5));
        TextView amPm = activity.findViewById(R.id.HourPmAmClock);
        assertEquals(View.VISIBLE, amPm.getVisibility());
        // The leading space in the pattern matches the am/pm view's text, which starts with a
        // space.
        assertNow(" a", zone, amPm.getText());
        assertNow("hh:mma", "Asia/Tokyo", activity.<TextView>findViewById(R.id.textTime).getText());
        RecyclerView cities = activity.findViewById(R.id.contentRecyclerviewCityTime).findViewWithTag("recyclerviewCityTime");
        // Child 1 is the noon city, since Tokyo from setUp comes first.
        TextView noonTime = cities.getChildAt(1).findViewById(R.id.textTime);
        assertNow("hh:mma", noon.getTimezone(), noonTime.getText());

        // and so it stays when the tick at a whole minute renews the hours
        noonTime.setText("");
        Thread.sleep(1500);
        TimeZone.setDefault(new SimpleTimeZone((int) (200 - System.currentTimeMillis() % 60000), "at a whole minute"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNow("hh:mma", noon.getTimezone(), noonTime.getText());
    }
}
