package com.bravimex.apps.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;

/**
 * The app's identity and store edition (store type "1" studio market, "2" Google Play, "3" Amazon),
 * plus the launch counter behind the rating prompt and the "more apps" promotion.
 */
public class AppInfo {

    private static final int PROMPT_AFTER = 5;
    private static final int PROMOTE_EVERY = 10;
    private static final String ACCENT = "#1E88E5";

    private final String appName;
    private final String packageName;
    private final String version;
    private final String storeType;
    private final String appId;
    private final String marketKey;
    private final String analyticsId;
    private final String loginMode;
    private final SharedPreferences prefs;

    public AppInfo(Context context, String appName, String storeType, String appId, String marketKey, String analyticsId, String loginMode) {
        this.appName = appName;
        this.packageName = context.getPackageName();
        this.storeType = storeType;
        this.appId = appId;
        this.marketKey = marketKey;
        this.analyticsId = analyticsId;
        this.loginMode = loginMode;
        this.prefs = context.getSharedPreferences("app_info", Context.MODE_PRIVATE);

        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AppInfo", "package not found: " + packageName, e);
        }
        this.version = versionName;
    }

    public String getAppName() { return appName; }

    public String getPackageName() { return packageName; }

    public String getVersion() { return version; }

    public String getStoreType() { return storeType; }

    /** The flavor is the store edition; "2" (Google Play) hides donations. */
    public String getFlavor() { return storeType; }

    public String getAppId() { return appId; }

    public String getMarketKey() { return marketKey; }

    public String getAnalyticsId() { return analyticsId; }

    public String getLoginMode() { return loginMode; }

    /** The app's page in the store it was published to. */
    public String getShareUrl() {
        if ("2".equals(storeType)) {
            return "https://play.google.com/store/apps/details?id=" + packageName;
        }
        if ("3".equals(storeType)) {
            return "https://www.amazon.com/gp/mas/dl/android?p=" + packageName;
        }
        return "https://studio.example/market/app.php?id=" + packageName;
    }

    /** The studio's page listing all its apps in the same store. */
    private String getDeveloperUrl() {
        if ("2".equals(storeType)) {
            return "https://play.google.com/store/apps/developer?id=Example+Studio";
        }
        if ("3".equals(storeType)) {
            return "https://www.amazon.com/gp/mas/dl/android?showAll=1&p=" + packageName;
        }
        return "https://studio.example/market/";
    }

    public void checkLaunch(FragmentActivity activity) {
        prefs.edit().putInt("launches", prefs.getInt("launches", 0) + 1).apply();
    }

    public boolean shouldPrompt() {
        return !prefs.getBoolean("rated", false) && prefs.getInt("launches", 0) >= prefs.getInt("prompt_at", PROMPT_AFTER);
    }

    /** Asks for a rating; "Rate" opens the store page for good, "Later" asks again some launches on. */
    public void prompt(final FragmentActivity activity) {
        final NativeDialogFragment dialog = NativeDialogFragment.newInstance("Enjoying " + appName + "?",
                "If you like " + appName + ", please take a moment to rate it. Thanks for your support!", false, ACCENT);
        dialog.setButtonClickListener(action -> {
            if (action.equals("rate")) {
                prefs.edit().putBoolean("rated", true).apply();
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getShareUrl())));
            } else {
                prefs.edit().putInt("prompt_at", prefs.getInt("launches", 0) + PROMPT_AFTER).apply();
            }
            dialog.dismiss();
        });
        dialog.showNow(activity.getSupportFragmentManager(), "rateprompt");
        dialog.addButton("Later", null, "later");
        dialog.addButton("Rate", null, "rate");
    }

    /** Every tenth launch, points to the studio's other apps in the store (unless the rating prompt is due). */
    public void promote(final FragmentActivity activity) {
        int launches = prefs.getInt("launches", 0);
        if (launches == 0 || launches % PROMOTE_EVERY != 0 || shouldPrompt()) {
            return;
        }
        final NativeDialogFragment dialog = NativeDialogFragment.newInstance("More from Example Studio",
                "Like " + appName + "? Example Studio has many more games and apps for you to try.", false, ACCENT);
        dialog.setButtonClickListener(action -> {
            if (action.equals("apps")) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getDeveloperUrl())));
            }
            dialog.dismiss();
        });
        dialog.showNow(activity.getSupportFragmentManager(), "promote");
        dialog.addButton("Close", null, "close");
        dialog.addButton("See Apps", null, "apps");
    }

    /** AppInfo requests no permission; results are only logged. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("AppInfo", "permission result " + requestCode + ": " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
    }
}
