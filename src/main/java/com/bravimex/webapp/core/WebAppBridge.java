package com.bravimex.webapp.core;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.bravimex.apps.library.AdManager;
import com.bravimex.apps.library.InterstitialAds;
import com.bravimex.apps.library.ThemeHelper;
import com.billing.helper.PurchaseHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * The page's "Android" JavaScript interface: hands the page's calls on to WebAppActivity (views
 * and UI state on the UI thread, held while the activity is paused), gives the page the file or
 * link the app was opened with, asks for the camera, and tells the page of activity results,
 * permissions and visibility.
 */
public class WebAppBridge
{
    private final WebAppActivity activity;
    private final ArrayList<View> adViews;
    private Uri pendingUri;
    private AdManager adManager;

    private volatile boolean jsReady = false;
    private boolean wantsAudio = false;
    private boolean paused = false;
    private boolean destroyed = false;
    private final ArrayList<Runnable> heldCalls = new ArrayList<>();

    public WebAppBridge(WebAppActivity activity, ArrayList<View> adViews, File appFolder, Uri pendingUri,
            InterstitialAds interstitialAds, PurchaseHelper billing, AdManager adManager)
    {
        this.activity = activity;
        this.adViews = adViews;
        this.pendingUri = pendingUri;
        this.adManager = adManager;
    }

    public void setAds(AdManager adManager, InterstitialAds interstitialAds)
    {
        this.adManager = adManager;
    }

    // Runs a page call on the UI thread; while the activity is paused it waits for onResume
    private void ui(final Runnable call)
    {
        activity.runOnUiThread(() ->
        {
            if (destroyed)
                return;

            if (paused)
                heldCalls.add(call);
            else
                call.run();
        });
    }

    // Calls a function of the page (UI thread), once the page said it is ready
    private void notifyPage(String call)
    {
        if (jsReady && !destroyed)
            activity.runJavascriptUrl("javascript:" + call);
    }

    // Activity callbacks (UI thread)
    public void onActivityResult(int reqCode, int resCode, Intent data)
    {
        notifyPage("onActivityResult(" + reqCode + "," + resCode + ")");
    }

    public void onCameraPermissionGranted()
    {
        notifyPage("onCameraPermissionGranted()");
    }

    public void onRequestPermissionsResult(int reqCode, String[] perm, int[] grantResults)
    {
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        notifyPage("onPermissionResult(" + reqCode + "," + granted + ")");
    }

    public void onStart() { notifyPage("onAppVisible(true)"); }
    public void onStop() { notifyPage("onAppVisible(false)"); }
    public void onPause() { paused = true; }

    public void onResume()
    {
        paused = false;

        for (Runnable call : heldCalls)
            call.run();

        heldCalls.clear();

        // The activity gives up audio focus when paused: take it back if the page holds it
        if (wantsAudio)
            activity.requestAudioFocus();
    }

    public void destroy()
    {
        destroyed = true;
        jsReady = false;
        heldCalls.clear();
        adViews.clear();
        adManager = null;
        pendingUri = null;
    }

    // Splash screen and page state
    @JavascriptInterface
    public void clearSplashScreen() { ui(activity::clearSplashScreen); }
    @JavascriptInterface
    public void showSplashScreen(final String message) { ui(() -> activity.showSplashScreen(message)); }

    @JavascriptInterface
    public void setJsReady(boolean ready)
    {
        jsReady = ready;
        activity.setJsReady(ready);
    }

    @JavascriptInterface
    public void onFrameScriptLoaded() { activity.onFrameScriptLoaded(); }

    // Toolbar, navbar and sidebar
    @JavascriptInterface
    public void addToolbarItem(final String title, final String key, final String icon, final boolean textOnly)
    {
        ui(() -> activity.addToolbarItem(title, key, icon, textOnly));
    }

    @JavascriptInterface
    public void resetMenuItems() { ui(activity::resetMenuItems); }

    @JavascriptInterface
    public void addNavbarItem(final String title, final String icon, final String color, final String key,
            final boolean needsPremium)
    {
        ui(() -> activity.addNavbarItem(title, icon, color, key, needsPremium));
    }

    @JavascriptInterface
    public void resetNavbar() { ui(activity::resetNavbar); }
    @JavascriptInterface
    public void setNavbarBadge(final String category, final String count)
    {
        ui(() -> activity.setNavbarBadge(category, count));
    }
    @JavascriptInterface
    public void setNavbarSubtitle(final String label) { ui(() -> activity.setNavbarSubtitle(label)); }
    @JavascriptInterface
    public void toggleSidebar() { ui(activity::toggleSidebar); }

    @JavascriptInterface
    public void setThemeColor(final String color)
    {
        ui(() ->
        {
            activity.themeColor = color;
            activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                    .putString("app_theme", color).apply();

            if (activity.getSupportActionBar() != null)
                ThemeHelper.applyActionBarColor(activity, color);

            activity.setToolbarTitleColor(color);

            // A showing banner takes the new colour
            for (View adView : adViews)
            {
                if (adManager != null && adView.getVisibility() == View.VISIBLE)
                    adManager.showBanner((ViewGroup) adView, ThemeHelper.adBackgroundColor(color));
            }
        });
    }

    // Analytics and market
    @JavascriptInterface
    public void trackEvent(String category, String action, String label, boolean track)
    {
        activity.trackEvent(category, action, label, track);
    }

    @JavascriptInterface
    public void trackPremiumUpgrade() { activity.trackPremiumUpgrade(); }

    @JavascriptInterface
    public void sendMarketEvent(String category, String action, String label)
    {
        activity.sendMarketEvent(category, action, label);
    }

    // Games
    @JavascriptInterface
    public void reportScore(String board, int score) { activity.reportScore(board, score); }

    @JavascriptInterface
    public void reportScoreWithData(String board, int score, String data)
    {
        activity.reportScoreWithData(board, score, data);
    }

    @JavascriptInterface
    public void reportPlayGamesEvent(String eventId, String eventName, String desc)
    {
        activity.reportPlayGamesEvent(eventId, eventName, desc);
    }

    @JavascriptInterface
    public void reportPlayGamesAchievement(String id, String name, String desc)
    {
        activity.reportPlayGamesAchievement(id, name, desc);
    }

    @JavascriptInterface
    public void showLeaderboard(final String boardId) { ui(() -> activity.showLeaderboard(boardId)); }
    @JavascriptInterface
    public void requestPlayGamesSignIn() { ui(activity::requestPlayGamesSignIn); }
    @JavascriptInterface
    public void updatePlayGamesButton() { activity.updatePlayGamesButton(); }
    @JavascriptInterface
    public void pausePlayGames() { activity.pausePlayGames(); }

    // Chat
    @JavascriptInterface
    public void openChatChannel(final String channel, final String nametag, final boolean dontReset)
    {
        ui(() -> activity.openChatChannel(channel, nametag, dontReset));
    }

    @JavascriptInterface
    public void postChatMessage(String message) { activity.postChatMessage(message); }
    @JavascriptInterface
    public void hideBigChat() { ui(activity::hideBigChat); }
    @JavascriptInterface
    public boolean isChatDrawerOpen() { return activity.isChatDrawerOpen(); }

    // Audio focus
    @JavascriptInterface
    public void requestAudioFocus()
    {
        wantsAudio = true;
        activity.requestAudioFocus();
    }

    @JavascriptInterface
    public void abandonAudioFocus()
    {
        wantsAudio = false;
        activity.abandonAudioFocus();
    }

    @JavascriptInterface
    public boolean hasAudioFocus() { return activity.hasAudioFocus(); }

    // App state
    @JavascriptInterface
    public boolean isPremium() { return activity.isPremium(); }
    @JavascriptInterface
    public boolean shouldShowUpgrade() { return activity.shouldShowUpgrade(); }
    @JavascriptInterface
    public boolean isTv() { return activity.isTv(); }
    @JavascriptInterface
    public boolean isDarkTheme() { return activity.isDarkTheme(); }
    @JavascriptInterface
    public String getLaunchParam() { return activity.getLaunchParam(); }
    @JavascriptInterface
    public String getMarketKey() { return activity.getMarketKey(); }
    @JavascriptInterface
    public String getShareUrl() { return activity.getShareUrl(); }

    // The file or link the app was opened with
    @JavascriptInterface
    public String getPendingFile() { return pendingUri == null ? "" : pendingUri.toString(); }

    @JavascriptInterface
    public void clearPendingFile()
    {
        pendingUri = null;
        activity.clearPendingFile();
    }

    // Camera: the activity answers through onCameraPermissionGranted
    @JavascriptInterface
    public void requestCamera()
    {
        ui(() -> activity.requestPermissions(new String[] { Manifest.permission.CAMERA }, 142));
    }
}
