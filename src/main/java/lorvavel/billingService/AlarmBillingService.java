/*
 * Checks or buys the full version through BillingStore and records the outcome as one flag. The
 * connecting constructor waits for the store and then either reads the owned purchases or launches
 * the buy screen. The activity must pass the buy screen's result to onActivityResult, which parses
 * the returned purchase JSON. Both paths end in savePurchase, which writes the same flag to three
 * places. actionUnderWay and destroyed together decide whether destroy or the connect callback
 * disconnects, so the connection stays open while the action still needs it.
 */
package lorvavel.billingService;

import lorvavel.alarmClock.AlarmApp;
import lorvavel.android.db.AlarmSQLiteService;
import lorvavel.cons.Constants;
import lorvavel.stub.billing.BillingStore;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The full-version purchase (Constants.INAPP_FULL01_ID) through the store's billing service (here
 * the stand-in BillingStore). Every answer is stored in AlarmApp and the Purchase table and sets
 * Constants.IS_PRO.
 */
public class AlarmBillingService {

    private final Activity activity;
    private BillingStore billingStore;
    /**
     * True from connecting until the connect callback has finished its action; while true, destroy
     * leaves the disconnect to that callback.
     */
    private boolean actionUnderWay;
    /**
     * Set by destroy so that a callback still running knows to disconnect when it is done.
     */
    private boolean destroyed;

    /**
     * Does nothing by itself; it reads purchase results in onActivityResult.
     */
    public AlarmBillingService(Activity activity) {
        this.activity = activity;
    }

    /**
     * Connects to the store and runs the action once connected. A purchase is started on the
     * activity, which hands its result to onActivityResult.
     */
    public AlarmBillingService(Activity activity, final ActionBillingType action, final String productId) {
        this(activity);
        billingStore = new BillingStore(activity);
        actionUnderWay = true;
        billingStore.connect(() -> {
            // Any action other than checkInAppFull01 is handled as a purchase of productId.
            if (action == ActionBillingType.checkInAppFull01) {
                checkInAppFull01();
            } else {
                activity.startActivityForResult(billingStore.getBuyIntent(productId), Constants.REQUEST_CODE_BUY_FULL01);
            }
            // Cleared only after the action, so a destroy call made before this point has left the
            // disconnect to this callback.
            actionUnderWay = false;
            if (destroyed) {
                billingStore.disconnect();
            }
        });
    }

    private void checkInAppFull01() {
        boolean purchase = false;
        // One full-version purchase in the OK state is enough to make the result true; other
        // products give null and count as not bought. An empty purchase list saves false, so a
        // purchase the store no longer reports clears the flag.
        for (String purchaseData : billingStore.getPurchases()) {
            purchase |= Constants.INAPP_PURCHASE_OK.equals(getFull01State(purchaseData));
        }
        savePurchase(purchase);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null intent, one without purchase data, or a result for another request code is
        // ignored.
        String purchaseData = data == null ? null : data.getStringExtra(BillingStore.PURCHASE_DATA);
        if (requestCode != Constants.REQUEST_CODE_BUY_FULL01 || purchaseData == null) {
            return;
        }
        String state = getFull01State(purchaseData);
        if (Constants.INAPP_PURCHASE_OK.equals(state)) {
            savePurchase(true);
        } else if (Constants.INAPP_PURCHASE_CANCEL.equals(state) || Constants.INAPP_PURCHASE_REFUND.equals(state)) {
            savePurchase(false);
        }
    }

    /**
     * Ends the store connection; an action still under way ends it itself when done.
     */
    public void destroy() {
        destroyed = true;
        if (billingStore != null && !actionUnderWay) {
            billingStore.disconnect();
        }
    }

    /**
     * The purchase state of the full version in the store's purchase data, or null for another
     * product.
     */
    private static String getFull01State(String purchaseData) {
        // Expects a JSON object whose productId and purchaseState fields are strings.
        JsonObject purchase = JsonParser.parseString(purchaseData).getAsJsonObject();
        return Constants.INAPP_FULL01_ID.equals(purchase.get("productId").getAsString())
                ? purchase.get("purchaseState").getAsString() : null;
    }

    private void savePurchase(boolean purchase) {
        // All three stores get the same value, so the preference, the Purchase row and the
        // in-memory flag agree.
        AlarmApp.setPurchase(activity.getApplicationContext(), purchase);
        new AlarmSQLiteService(activity.getApplicationContext()).updatePurchase(activity.getApplicationContext(), purchase);
        Constants.IS_PRO = purchase;
    }
}
