/*
 * STAND-IN for the app store's billing service (in-app purchases), which is not rebuilt. It always
 * answers unpaid: nothing is owned, and a purchase comes back cancelled. Only a test's own call to
 * setOwnedForTest makes it answer paid; no app code calls that.
 */
package lorvavel.stub.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A connection to the store. Purchase data is JSON: {"productId", "purchaseState"}, with state 0
 * bought, 1 cancelled.
 */
public class BillingStore {

    public static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String PRODUCT_ID = "productId";

    private static String ownedProductId;

    /**
     * For tests only: the product the store reports as bought (null: none).
     */
    public static void setOwnedForTest(String productId) {
        ownedProductId = productId;
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable onConnected;

    public BillingStore(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * onConnected runs later on the main thread, unless disconnect comes first.
     */
    public void connect(Runnable onConnected) {
        this.onConnected = onConnected;
        handler.post(onConnected);
    }

    public void disconnect() {
        handler.removeCallbacks(onConnected);
        onConnected = null;
    }

    /**
     * The purchase data of every product owned.
     */
    public List<String> getPurchases() {
        List<String> purchases = new ArrayList<>();
        if (ownedProductId != null) {
            // Reports only the product a test has set; a real store reports what the signed-in
            // account has bought.
            purchases.add(purchaseData(ownedProductId, true));
        }
        return purchases;
    }

    /**
     * The store's purchase screen; started for a result, it answers with PURCHASE_DATA.
     */
    public Intent getBuyIntent(String productId) {
        return new Intent(context, PurchaseActivity.class).putExtra(PRODUCT_ID, productId);
    }

    private static String purchaseData(String productId, boolean bought) {
        JsonObject data = new JsonObject();
        data.addProperty(PRODUCT_ID, productId);
        data.addProperty("purchaseState", bought ? 0 : 1);
        return data.toString();
    }

    /**
     * Answers at once: cancelled, unless a test has set the product owned.
     */
    public static class PurchaseActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String productId = getIntent().getStringExtra(PRODUCT_ID);
            boolean bought = productId != null && productId.equals(ownedProductId);
            // Sets its result and finishes inside onCreate without showing anything or taking
            // payment, where a real store's purchase screen waits for the person to buy or cancel.
            setResult(bought ? RESULT_OK : RESULT_CANCELED, new Intent().putExtra(PURCHASE_DATA, purchaseData(productId, bought)));
            finish();
        }
    }
}
