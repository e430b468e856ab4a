/*
 * Checks the first-run privacy consent flow. With the stored region flag set, starting
 * MainActivity shows an alert dialog. Tapping its positive button closes the dialog and stores a
 * consent row marked as given and not European. A second start then shows no new dialog.
 */
package lorvavel.alarmClock.privacy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;

import lorvavel.AppState;
import lorvavel.alarmClock.MainActivity;
import lorvavel.android.db.AlarmSQLiteService;
import lorvavel.entities.Consent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PrivacyConsentTest {

    @Before
    public void setUp() throws Exception {
        AppState.reset();
    }

    @Test
    public void firstStartAsksForConsentAndOkStoresItSoItIsNotAskedAgain() {
        Context context = RuntimeEnvironment.getApplication();
        // the stored region flag: consent not required there, so not European
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("regionNoRequiredConsent", true).commit();

        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work queued by the click, so the dialog is closed and
        // the consent row written before the checks below.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        Consent consent = new AlarmSQLiteService(context).getConsent(context);
        assertTrue(consent.isPrivacyConsent());
        assertFalse(consent.isEuropean());

        Robolectric.buildActivity(MainActivity.class).setup();
        // The latest dialog is still the first one, which proves the second start opened none
        // because the stored consent was found.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
