/*
 * Drives the full-version purchase through MainActivity, CreateAlarmActivity and BillingStore's
 * purchase activity. It checks that the database row, AlarmApp.isPurchase and Constants.IS_PRO
 * agree, and that the alarm editor's pro area is locked exactly when nothing is owned.
 * BillingStore.setOwnedForTest decides what the store reports. A purchase that is not completed
 * leaves everything locked until a later start finds the item owned.
 */
package lorvavel.billingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.lorvavel.clock.R;

import lorvavel.AppState;
import lorvavel.alarmClock.AlarmApp;
import lorvavel.alarmClock.CreateAlarmActivity;
import lorvavel.alarmClock.MainActivity;
import lorvavel.android.db.AlarmSQLiteService;
import lorvavel.cons.Constants;
import lorvavel.entities.Purchase;
import lorvavel.stub.billing.BillingStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The full-version purchase, against the billing store stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmBillingServiceTest {

    /**
     * The application context is the one the activities use, so the service built on it reads the
     * rows they wrote.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppState.reset();
    }

    /**
     * Locked means the snooze row is disabled; the assert also requires the get_pro banner to be
     * visible exactly then, so the two cannot drift apart unnoticed.
     */
    private static boolean proAreaLocked(CreateAlarmActivity createAlarm) {
        boolean locked = !createAlarm.findViewById(R.id.linearSnooze).isEnabled();
        assertEquals(locked, createAlarm.findViewById(R.id.get_pro).getVisibility() == View.VISIBLE);
        return locked;
    }

    /**
     * Taps the GetPro banner and hands the store's answer back to the activity.
     */
    private static void buyFromTheBanner(CreateAlarmActivity createAlarm) {
        createAlarm.findViewById(R.id.getAppPro).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The banner must start the store for a result with REQUEST_CODE_BUY_FULL01; that intent
        // is then used to build the purchase activity.
        ShadowActivity.IntentForResult buy = shadowOf(createAlarm).getNextStartedActivityForResult();
        assertEquals(Constants.REQUEST_CODE_BUY_FULL01, buy.requestCode);
        // the store's purchase screen answers the activity
        Activity store = Robolectric.buildActivity(BillingStore.PurchaseActivity.class, buy.intent).create().get();
        // The purchase activity's result code and intent are handed back through receiveResult, as
        // the system does when a started-for-result activity finishes.
        shadowOf(createAlarm).receiveResult(buy.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
    }

    private void assertPurchaseStored(boolean made) {
        Purchase stored = new AlarmSQLiteService(context).getPurchase(context);
        assertNotNull(stored);
        assertEquals(made, stored.isPurchase());
        assertEquals(made, AlarmApp.isPurchase(context));
        assertEquals(made, Constants.IS_PRO);
    }

    @Test
    public void unpaidStartLocksTheProOptionsACancelledPurchaseKeepsThemLockedAndAPaidCheckUnlocksThem() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertPurchaseStored(false);
        CreateAlarmActivity createAlarm = Robolectric.buildActivity(CreateAlarmActivity.class).setup().get();
        assertTrue(proAreaLocked(createAlarm));

        buyFromTheBanner(createAlarm);
        assertPurchaseStored(false);
        // A newly built editor is checked, so the locked state must come from stored state and not
        // from the first editor's views.
        assertTrue(proAreaLocked(Robolectric.buildActivity(CreateAlarmActivity.class).setup().get()));

        BillingStore.setOwnedForTest(Constants.INAPP_FULL01_ID);
        // Once the item is owned, a fresh MainActivity start alone stores the purchase as true,
        // with no buy flow.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertPurchaseStored(true);
        assertFalse(proAreaLocked(Robolectric.buildActivity(CreateAlarmActivity.class).setup().get()));
    }

    @Test
    public void paidPurchaseFromTheProBannerUnlocksTheProOptions() {
        Robolectric.buildActivity(MainActivity.class).setup();
        CreateAlarmActivity createAlarm = Robolectric.buildActivity(CreateAlarmActivity.class).setup().get();
        assertTrue(proAreaLocked(createAlarm));

        // Owned before the tap, so the store answers the banner with a paid purchase.
        BillingStore.setOwnedForTest(Constants.INAPP_FULL01_ID);
        buyFromTheBanner(createAlarm);

        assertPurchaseStored(true);
        assertFalse(proAreaLocked(Robolectric.buildActivity(CreateAlarmActivity.class).setup().get()));
    }
}
