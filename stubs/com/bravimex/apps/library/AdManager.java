// Stand-in for the ad networks' banners (AdMob, Amazon, MobFox, Facebook): keeps the ids and shows a
// plain placeholder banner.
package com.bravimex.apps.library;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Banner ads: a placeholder "Advertisement" strip in the given container. */
public class AdManager {

    private static final String TAG = "AdManager";

    private final Activity activity;
    private final String storeType;
    private final String appId;
    private final String admobAppId;
    private final String bannerId;
    private final boolean restrictAds;
    private String amazonId = "0";
    private String mobfoxId = "0";
    private String facebookPlacement = "0";
    private TextView banner;

    public AdManager(Activity activity, String storeType, String appId, String admobAppId, String bannerId,
                     boolean restrictAds) {
        this.activity = activity;
        this.storeType = storeType;
        this.appId = appId;
        this.admobAppId = admobAppId;
        this.bannerId = bannerId;
        this.restrictAds = restrictAds;
    }

    public void setAmazonId(String amazonId) {
        this.amazonId = amazonId;
    }

    public void setMobfoxId(String mobfoxId) {
        this.mobfoxId = mobfoxId;
    }

    public void setFacebookPlacement(String facebookPlacement) {
        this.facebookPlacement = facebookPlacement;
    }

    public void showBanner(ViewGroup container, String backgroundColor) {
        int color = Color.parseColor(backgroundColor);
        banner = new TextView(activity);
        banner.setText("Advertisement");
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundColor(color);
        banner.setTextColor(Color.parseColor(ThemeHelper.contrastTextColor(backgroundColor)));
        int height = (int) (50 * activity.getResources().getDisplayMetrics().density + 0.5f);
        container.removeAllViews();
        container.addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        container.setVisibility(View.VISIBLE);
        Log.d(TAG, "banner " + bannerId + " (store " + storeType + ", app " + appId + ", admob " + admobAppId
                + ", amazon " + amazonId + ", mobfox " + mobfoxId + ", facebook " + facebookPlacement
                + (restrictAds ? ", restricted" : "") + ")");
    }

    public void pause() {
        Log.d(TAG, "paused");
    }

    public void resume() {
        Log.d(TAG, "resumed");
    }

    public void destroy() {
        if (banner != null && banner.getParent() != null) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
        banner = null;
    }
}
