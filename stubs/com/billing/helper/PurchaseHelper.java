// Stand-in for the billing library (Google Play, Amazon Appstore and PayPal purchases). It answers
// unpaid, records purchase and restore requests and never completes them; only a test's own call to
// completePurchase() completes a purchase.
package com.billing.helper;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.io.File;

/** The app's premium upgrade: unpaid until a purchase completes. */
public class PurchaseHelper {

    public interface PurchaseListener {
        void onPurchaseComplete(String store);
    }

    private static final String TAG = "PurchaseHelper";

    private final Activity activity;
    private final String storeType;
    private PurchaseListener listener;
    private String pendingRequest;
    private boolean premium = false;

    public PurchaseHelper(Activity activity, String storeType, String paypalId, String gplaySubId,
                          String gplaySpid, String amazonSpid) {
        this.activity = activity;
        this.storeType = storeType;
        Log.d(TAG, "store " + storeType + ", paypal " + paypalId + ", gplay sub " + gplaySubId
                + ", gplay sku " + gplaySpid + ", amazon sku " + amazonSpid);
    }

    public void setPurchaseListener(PurchaseListener listener) {
        this.listener = listener;
    }

    public void start() {
        Log.d(TAG, "started, premium " + premium);
    }

    public void resume() {
        Log.d(TAG, "resumed, pending request: " + pendingRequest);
    }

    public void destroy() {
        listener = null;
        Log.d(TAG, "destroyed");
    }

    public void onActivityResult(int reqCode, int resCode, Intent data) {
        Log.d(TAG, "activity result " + reqCode + "/" + resCode);
    }

    public boolean isPremium() {
        return premium;
    }

    public boolean hasAmazonPremium() {
        return premium && "3".equals(storeType);
    }

    public boolean hasGooglePlayPremium() {
        return premium && "2".equals(storeType);
    }

    public void purchasePremium(String price, String appId, String accountId, String accountName, String token) {
        pendingRequest = "purchase " + price + " app " + appId + " account " + accountId + " (" + accountName + ")"
                + (token != null ? " with token" : "");
        Log.d(TAG, "requested: " + pendingRequest);
    }

    public void restorePurchase(File file, String marketId, String appName) {
        pendingRequest = "restore " + appName + " market " + marketId + " from " + file;
        Log.d(TAG, "requested: " + pendingRequest);
    }

    /** The purchase or restore last requested and not completed, or null. */
    public String getPendingRequest() {
        return pendingRequest;
    }

    /** Completes a purchase in this store (only tests call this) and tells the listener. */
    public void completePurchase() {
        premium = true;
        pendingRequest = null;
        final String store = "2".equals(storeType) ? "Google Play" : "3".equals(storeType) ? "Amazon Appstore" : "PayPal";
        Log.d(TAG, "purchase complete: " + store);
        if (listener != null) {
            final PurchaseListener l = listener;
            activity.runOnUiThread(() -> l.onPurchaseComplete(store));
        }
    }
}
