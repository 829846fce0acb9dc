// Stand-in for the studio's app store service: registrations, events and purchase reports are recorded
// in memory and logged.
package com.bravimex.apps.library;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** The studio's app store service. */
public class AppMarket {

    private static final String TAG = "AppMarket";

    private final String marketId;
    private final String storeType;
    private final List<String> records = new ArrayList<>();

    public AppMarket(Activity activity, String marketId, String storeType, boolean isTv, String deviceType) {
        this.marketId = marketId;
        this.storeType = storeType;
        record("open " + activity.getPackageName() + (isTv ? " tv" : " " + deviceType));
    }

    public void register(String marketKey) {
        record("register " + marketKey);
    }

    public void sendEvent(String marketKey, String category, String action, String label) {
        record("event " + marketKey + " " + category + "/" + action + "/" + label);
    }

    public void reportPurchase(String price) {
        record("purchase " + price);
    }

    private synchronized void record(String entry) {
        records.add(entry);
        Log.d(TAG, "market " + marketId + ", store " + storeType + ": " + entry);
    }

    /** What was reported, oldest first. */
    public synchronized List<String> getRecords() {
        return new ArrayList<>(records);
    }
}
