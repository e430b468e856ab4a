/*
 * Robolectric tests for how MainActivity starts up. One test checks that a SHOW_ALARMS intent is
 * routed to the alarm list. The other checks the notification permission request made when the
 * activity is built, and the explanation dialog that a refusal brings up. Privacy consent is
 * stored as given in setUp before any activity is built.
 */
package lorvavel.alarmClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorvavel.clock.R;

import lorvavel.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        // `commit()` writes synchronously, so the preference is in place before any test builds an
        // activity.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isConsentPrivacy", true).commit();
    }

    @Test
    public void showAlarmsIntentOpensTheAlarmListWhateverSectionWasLast() {
        // The last section is set to the stopwatch, so the test shows the intent wins over the
        // stored section.
        AlarmApp.setActiveTool(MainActivity.ActiveTool.stopwatch);
        Intent showAlarms = new Intent(AlarmClock.ACTION_SHOW_ALARMS).setPackage(app.getPackageName());
        // The manifest must route the system's show-alarms action, limited to this package, to
        // MainActivity.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(showAlarms, 0).activityInfo.name);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, showAlarms).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LayoutApp).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.LayoutStopwatch).getVisibility());
        // No alarms were added, so the empty-list label is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textNoAlarmSet).getVisibility());
    }

    /** Answers the notification request that a new MainActivity makes. */
    private MainActivity answer(int result) {
        // Every new MainActivity makes its own request, so each call checks the permission and
        // answers it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // Robolectric never answers permission requests, so the result is delivered by hand with
        // the request's own code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        // Runs anything posted in response, such as the explanation dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void asksForNotificationsAndExplainsARefusalWithTheWayToTheAppSettings() {
        answer(PackageManager.PERMISSION_GRANTED);
        // No dialog has been shown in this test, so a grant brings up none.
        assertNull(ShadowDialog.getLatestDialog());

        MainActivity activity = answer(PackageManager.PERMISSION_DENIED);
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.explanationNotificationPermission),
                ((TextView) explanation.findViewById(android.R.id.message)).getText().toString());
        // The positive button starts the app details settings for this package, built as a
        // "package:" URI from the package name.
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());
    }
}
