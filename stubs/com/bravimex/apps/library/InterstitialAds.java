// Stand-in for the interstitial and sponsor ad networks (AdMob, Amazon, MobFox, ColorTV): keeps the ids
// and shows a plain placeholder sponsor dialog.
package com.bravimex.apps.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

/** Interstitial and sponsor ads: a placeholder "Sponsor" dialog. */
public class InterstitialAds {

    private static final String TAG = "InterstitialAds";

    private final Activity activity;
    private final String storeType;
    private final String interstitialId;
    private final String colorTvId;
    private final String appId;
    private String amazonId = "0";
    private String mobfoxId = "0";
    private boolean sponsorRequested = false;

    public InterstitialAds(Activity activity, String storeType, String interstitialId, String colorTvId,
                           String appId) {
        this.activity = activity;
        this.storeType = storeType;
        this.interstitialId = interstitialId;
        this.colorTvId = colorTvId;
        this.appId = appId;
    }

    public void init() {
        Log.d(TAG, "init store " + storeType + ", app " + appId + ", interstitial " + interstitialId
                + ", colortv " + colorTvId);
    }

    public void setAmazonId(String amazonId) {
        this.amazonId = amazonId;
    }

    public void setMobfoxId(String mobfoxId) {
        this.mobfoxId = mobfoxId;
    }

    public void setSponsorRequested(Boolean requested) {
        sponsorRequested = requested;
    }

    public void showSponsor() {
        show("Sponsored content");
    }

    public void showTvSponsor() {
        show("Sponsored content for TV");
    }

    private void show(String message) {
        Log.d(TAG, message + (sponsorRequested ? " (requested)" : "") + ", amazon " + amazonId + ", mobfox " + mobfoxId);
        sponsorRequested = false;
        new AlertDialog.Builder(activity).setTitle("Sponsor").setMessage(message)
                .setPositiveButton("Close", null).show();
    }

    public void pause() {
        Log.d(TAG, "paused");
    }

    public void resume() {
        Log.d(TAG, "resumed");
    }
}
