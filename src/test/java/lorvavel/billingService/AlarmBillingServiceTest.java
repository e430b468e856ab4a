package lorvavel.billingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.lorvavel.clock.R;

import lorvavel.alarm.DataService;
import lorvavel.alarmClock.AlarmApp;
import lorvavel.alarmClock.CreateAlarmActivity;
import lorvavel.alarmClock.MainActivity;
import lorvavel.cons.Constants;
import lorvavel.stub.billing.BillingStore;

import org.junit.After;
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

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // static state outlives a test in the same sandbox
        BillingStore.setOwnedForTest(null);
        Constants.IS_PRO = true;
    }

    private static boolean proAreaLocked(CreateAlarmActivity createAlarm) {
        boolean locked = !createAlarm.findViewById(R.id.linearSnooze).isEnabled();
        assertEquals(locked, createAlarm.findViewById(R.id.get_pro).getVisibility() == View.VISIBLE);
        return locked;
    }

    @Test
    public void startupCheckOfAnUnpaidAppLocksTheProOptions() {
        Robolectric.buildActivity(MainActivity.class).setup();

        assertFalse(Constants.IS_PRO);
        assertFalse(AlarmApp.isPurchase(context));
        assertFalse(new DataService(context).isPurchaseApp());
        assertTrue(proAreaLocked(Robolectric.buildActivity(CreateAlarmActivity.class).setup().get()));
    }

    @Test
    public void paidPurchaseFromTheProBannerUnlocksTheProOptions() {
        Robolectric.buildActivity(MainActivity.class).setup();
        CreateAlarmActivity createAlarm = Robolectric.buildActivity(CreateAlarmActivity.class).setup().get();
        assertTrue(proAreaLocked(createAlarm));

        BillingStore.setOwnedForTest(Constants.INAPP_FULL01_ID);
        createAlarm.findViewById(R.id.getAppPro).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult buy = shadowOf(createAlarm).getNextStartedActivityForResult();
        assertEquals(Constants.REQUEST_CODE_BUY_FULL01, buy.requestCode);
        // the store's purchase screen answers the activity
        Activity store = Robolectric.buildActivity(BillingStore.PurchaseActivity.class, buy.intent).create().get();
        shadowOf(createAlarm).receiveResult(buy.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());

        assertTrue(Constants.IS_PRO);
        assertTrue(AlarmApp.isPurchase(context));
        assertTrue(new DataService(context).isPurchaseApp());
        assertFalse(proAreaLocked(Robolectric.buildActivity(CreateAlarmActivity.class).setup().get()));
    }
}
