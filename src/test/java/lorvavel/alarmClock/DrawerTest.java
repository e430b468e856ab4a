/*
 * Robolectric tests for the main screen's navigation drawer. Each test opens the drawer from its
 * menu button, taps one item and checks the result. Some items switch which section layout of
 * MainActivity is visible. Others start another activity, which the test reads back from the
 * shadow application or activity. The rating and support screens are then built from the intent
 * that was started, and their buttons are driven in turn. `deviceLocale` and `tearDown` undo the
 * Locale changes that the help test makes.
 */
package lorvavel.alarmClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.lorvavel.clock.R;

import java.sql.Time;
import java.time.Duration;
import java.util.Locale;

import lorvavel.AppState;
import lorvavel.android.db.AlarmSQLiteService;
import lorvavel.entities.Alarm;
import lorvavel.cons.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * Captured when the test instance is built, before any test changes the default, so `tearDown`
     * can restore it and later tests in the same JVM do not inherit the Spanish or French locale.
     */
    private final Locale deviceLocale = Locale.getDefault();
    private Application app;
    private MainActivity activity;
    private NavigationView drawer;

    @Before
    public void setUp() throws Exception {
        // Reset before the activity is built, so MainActivity is created after the reset rather
        // than before it.
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        // `setup()` drives the activity through create, start, resume and visible, so its views
        // and drawer menu exist when `findViewById` runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer = activity.findViewById(R.id.navOptions);
    }

    @After
    public void tearDown() {
        Locale.setDefault(deviceLocale);
    }

    /** Opens the drawer from its button and taps the item. */
    private void select(int item) {
        activity.findViewById(R.id.textMoreMenu).performClick();
        frame();
        // Asserting the drawer is open before tapping makes a broken menu button fail here,
        // instead of showing up later as a wrong section.
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        // Runs the item's selection handler as a tap would; flag 0 asks for no special menu
        // behaviour.
        drawer.getMenu().performIdentifierAction(item, 0);
        frame();
    }

    /** A frame drawn after the drawer's slide has run its course. */
    private void frame() {
        // The main looper is paused in Robolectric, so the clock is advanced one second to run the
        // drawer's open or close callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View window = activity.getWindow().getDecorView();
        // Drawing the decor view into a bitmap of its own size runs a draw pass; DrawerLayout
        // advances its settle animation during drawing, so without this `isDrawerOpen` could still
        // report the old state.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        // Runs anything the draw pass posted, so the selected section's visibility changes are
        // applied before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Exactly one of the four section layouts must be VISIBLE and the rest GONE; `addButton` gives
     * the expected visibility of `textAdd`, and every selection must leave the drawer closed.
     */
    private void assertShown(int section, boolean addButton) {
        for (int id : new int[]{R.id.LayoutApp, R.id.LayoutClock, R.id.LayoutStopwatch, R.id.LayoutTimer}) {
            assertEquals(id == section ? View.VISIBLE : View.GONE, activity.findViewById(id).getVisibility());
        }
        assertEquals(addButton ? View.VISIBLE : View.GONE, activity.findViewById(R.id.textAdd).getVisibility());
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    /**
     * Each call consumes the oldest started intent, so successive calls return the activities in
     * the order they were started.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void eachSectionOpensFromTheDrawer() {
        // After the reset and before any selection, the clock section is shown with the add
        // button.
        assertShown(R.id.LayoutClock, true);
        select(R.id.action_Alarm);
        assertShown(R.id.LayoutApp, true);
        select(R.id.action_stopwatch);
        // The stopwatch is the only section in this sequence that hides the add button.
        assertShown(R.id.LayoutStopwatch, false);
        select(R.id.action_timer);
        assertShown(R.id.LayoutTimer, true);
        select(R.id.action_Clock);
        assertShown(R.id.LayoutClock, true);
        // Settings switches no section; it only starts SettingActivity.
        select(R.id.action_setting);
        assertEquals(SettingActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void helpAndPrivacyPolicyOpenThePageInTheDeviceLanguage() {
        // Relies on the starting default locale of the test run picking the English help page.
        select(R.id.action_help);
        assertEquals(Uri.parse(Constants.URL_HELP_EN), started().getData());
        // Only the JVM default locale is changed here; the item is read again, so the page is
        // chosen at tap time and not when the activity was built.
        Locale.setDefault(new Locale("es", "ES"));
        select(R.id.action_help);
        assertEquals(Uri.parse(Constants.URL_HELP_ES), started().getData());
        select(R.id.action_pricacyPolicy);
        Intent page = started();
        // Besides the URL, the privacy page must open as a plain VIEW intent.
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse(Constants.URL_PRIVACY_POLICY_ES), page.getData());
        // A language without its own page gets the English one.
        Locale.setDefault(Locale.FRANCE);
        select(R.id.action_pricacyPolicy);
        assertEquals(Uri.parse(Constants.URL_PRIVACY_POLICY_EN), started().getData());
    }

    @Test
    public void sharingTheAppSendsItsStoreLink() {
        select(R.id.action_shareApp);
        // The chooser is started through the activity, and the share intent sits inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the https store URL built from the app's own package name.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateOpensTheRatingScreenWhoseButtonOpensTheStoreOrElseItsWebPage() {
        select(R.id.action_ratting);
        Intent rating = shadowOf(activity).getNextStartedActivity();
        assertEquals(RatingActivity.class.getName(), rating.getComponent().getClassName());

        // Building the screen from the started intent passes along any extras the drawer added.
        RatingActivity screen = Robolectric.buildActivity(RatingActivity.class, rating).setup().get();
        assertEquals(5, ((LinearLayout) screen.findViewById(R.id.linearRating)).getChildCount());
        screen.findViewById(R.id.btnRating).performClick();
        // Without `checkActivities`, Robolectric accepts any start, so the `market:` intent goes
        // through and the screen finishes.
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), shadowOf(screen).getNextStartedActivity().getData());
        assertTrue(screen.isFinishing());

        // Without a store app, the store's web page opens in the browser.
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=" + app.getPackageName());
        // Registers a browser activity for the http store URL only, so the `market:` intent has no
        // resolving activity.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        // With activity checking on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, which makes the rating button use its web fallback.
        shadowOf(app).checkActivities(true);
        // A new screen is built because the first one already finished.
        screen = Robolectric.buildActivity(RatingActivity.class, rating).setup().get();
        screen.findViewById(R.id.btnRating).performClick();
        // The fallback uses http, while the share link above uses https.
        assertEquals(web, shadowOf(screen).getNextStartedActivity().getData());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void supportIsHiddenUnlessTheAppShowsItAndItsScreenOpensTheSettings() {
        // Checked on the activity built in setUp, before the flag is set.
        assertFalse(drawer.getMenu().findItem(R.id.action_support).isVisible());
        // The first activity's menu was built with the flag false, so a new activity is built to
        // pick up the change.
        Constants.SHOW_SUPPORT_APP = true;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer = activity.findViewById(R.id.navOptions);
        assertTrue(drawer.getMenu().findItem(R.id.action_support).isVisible());
        select(R.id.action_support);
        Intent support = started();
        assertEquals(SupportActivity.class.getName(), support.getComponent().getClassName());

        SupportActivity screen = Robolectric.buildActivity(SupportActivity.class, support).setup().get();
        // No light sensor or light feature is registered in this test, so the light sensor block
        // stays GONE.
        assertEquals(View.GONE, screen.findViewById(R.id.linearSupportSensorLight).getVisibility());
        screen.findViewById(R.id.btnGoToSettingBattery).performClick();
        // Each settings button starts an intent with a different system settings action; both are
        // read in the order they were started.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        screen.findViewById(R.id.btnGoToSetting).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void supportCalibratesTheLightSensorFromItsBrightestReading() {
        // Both the system feature and a TYPE_LIGHT sensor are registered before the screen is
        // built.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT, true);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        sensors.addSensor(light);
        Alarm alarm = new Alarm();
        alarm.setTime(new Time(System.currentTimeMillis()));
        // A stored alarm, whose code is kept to check that calibration also writes to it.
        int code = new AlarmSQLiteService(app).putAlarm(app, alarm.toJson());
        // Built without an intent, unlike the support screen opened from the drawer.
        SupportActivity screen = Robolectric.buildActivity(SupportActivity.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linearSupportSensorLight).getVisibility());

        screen.findViewById(R.id.btnCalibratingLightSensor).performClick();
        // The calibration dialog is a framework AlertDialog, not the AppCompat one.
        android.app.AlertDialog calibration = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        calibration.findViewById(R.id.btnCalculateLightSensor).performClick();
        // A single reading of 300 is delivered after measuring starts, so it is also the brightest
        // reading.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{300}).build());
        // Advancing the clock five seconds lets the measuring period end, after which the save
        // button is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Button save = calibration.findViewById(R.id.btnSaveCalculateLightSensor);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A peak of 300 lux is bar position 28, kept as (28 + 1) * 3 by default and for every alarm.
        assertEquals(87, AlarmApp.getLightSensorDefaultValue(app));
        // The same value is written into the stored alarm, read back by its code.
        assertEquals(87, new AlarmSQLiteService(app).getAlarm(app, code).getCalibrateSensorLight());
        assertFalse(calibration.isShowing());
    }
}
