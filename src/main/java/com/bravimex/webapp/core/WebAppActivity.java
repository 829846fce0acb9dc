/*
 * Hosts an HTML5 app in a full-screen WebView and connects it to native services: banner and
 * interstitial ads, premium purchase, score and achievement reporting, analytics, a chat view,
 * gamepad and remote input, audio focus and runtime permissions. onCreate picks a theme, reads
 * launch data and starts billing, then chooses a storage folder; each branch of that choice
 * reaches finishInit, either directly, from the rationale dialog, or from the permission result.
 * finishInit builds the toolbar, navbar, WebView and ads, then loads the start page. The page
 * calls in through the bridge and the public methods here, and the activity calls back into the
 * page by loading "javascript:" URLs through runJavascriptUrl. Many resource strings use "0" to
 * mean "not configured", and the store type string "2" or "3" selects store-specific branches.
 */
package com.bravimex.webapp.core;

import android.Manifest;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bravimex.apps.games.GamesClient;
import com.bravimex.apps.library.AdManager;
import com.bravimex.apps.library.AnalyticsTracker;
import com.bravimex.apps.library.AppInfo;
import com.bravimex.apps.library.AppMarket;
import com.bravimex.apps.library.ContactHelper;
import com.bravimex.apps.library.InterstitialAds;
import com.bravimex.apps.library.ItemTypes;
import com.bravimex.apps.library.LaunchParser;
import com.bravimex.apps.library.LoginManager;
import com.bravimex.apps.library.NavItem;
import com.bravimex.apps.library.NavbarFragment;
import com.bravimex.apps.library.ThemeHelper;
import com.bravimex.halloween.slotmachine.R;
import com.billing.helper.PurchaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * One instance owns every native service the page uses, so nearly all state is kept in fields.
 * Most public methods are entry points for the bridge or the page and assume finishInit has
 * already run.
 */
public class WebAppActivity
    extends AppCompatActivity
{
    //Needed resources
    private WebAppApplication app;
    /**
     * Taken from the application object in onCreate. Its store type drives most branches: "2" and
     * "3" select store-specific behaviour, and any other value takes the default path. Most
     * methods call it without a null check, so they must not run before onCreate assigns it.
     */
    private AppInfo appConfig;
    private AnalyticsTracker analytics;
    /**
     * The main page view. setUpWebView replaces it, and it is set to null during render-crash
     * recovery and teardown, which is why runJavascriptUrl and evaluateJs check it first.
     */
    private InputAwareWebView webView;
    /**
     * Registered under the name "Android" in the main WebView. It is rebuilt whenever the WebView
     * is rebuilt, and it is null between the two steps of crash recovery.
     */
    private WebAppBridge bridge;
    /**
     * adManager and interstitialAds both stay null when isPremium is already true as setUpAds
     * runs, because that method returns before creating them; onResume, onPause and onDestroy
     * therefore null-check them.
     */
    private AdManager adManager;
    private InterstitialAds interstitialAds;
    /**
     * Created in onCreate before any storage decision, so it already exists by the time
     * finishInit, onActivityResult or isPremium use it.
     */
    private PurchaseHelper billing;
    /**
     * Created in finishInit only when ape_apps_scores_id is not "0". Each report and show method
     * checks it for null and does nothing without it.
     */
    private GamesClient playGames;
    private AppMarket appMarket;
    private NavbarFragment navbarFragment;
    /**
     * The banner host. finishInit picks the upper or the lower container from banner_ad_on_top,
     * and setUpWebView passes it to the bridge, so it has to be assigned before setUpWebView runs.
     */
    private RelativeLayout adContainer;
    private DisplayMetrics displayMetrics;
    /**
     * The second WebView, used for chat. When the layout has no bigChatHolder, this view is a
     * drawer that finishInit locks closed; only openChatChannel unlocks and opens it.
     */
    private WebView chatWebView;
    /**
     * Present only in layouts that show chat in a large holder. When it is non-null,
     * openChatChannel and the back key show or hide this holder instead of working the chat
     * drawer.
     */
    private FrameLayout bigChatHolder;
    private AudioManager audioManager;

    //App subscription id config items
    private String storeType;
    private String apeMarketId;
    /**
     * Set in setUpAds from gplay_no_ads_period, and only for store type "2"; every other store
     * forces it to false. When true, it hides banners in showBannerAds and restricts ads in
     * setUpAds.
     */
    private boolean noAdsPeriod = false;

    //Config things and options
    private String colorTvId = "0";
    /**
     * Defaults to "0". onCreate may replace it from the launch data or the shortcut extra, and the
     * page reads it through getLaunchParam.
     */
    private String launchParam = "0";
    /**
     * True when the inflated layout contains sidebar_frame. In that case toggleSidebar shows or
     * hides that frame and never works the drawer.
     */
    boolean hasSidebar = false;
    /**
     * Read from the i_fgm resource in onCreate. When true, isPremium returns true, and onPause
     * forces the store premium flags to true.
     */
    boolean isFullRelease = false;

    //States and storage objects
    private File appFolder;
    private File pendingFile;
    private String startUrl;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Set to true only by lockOrientation, and only when it requests one of the two landscape
     * orientations. updateNavbarForScreen does nothing while it is false.
     */
    private boolean orientationLocked = false;
    /**
     * Toolbar entries the page adds. It is created empty in onCreate and replaced with an empty
     * list by resetMenuItems; onCreateOptionsMenu shows no menu while it is still null.
     */
    private ArrayList<MenuEntry> menuItems;
    /**
     * Set to true in onCreate and onResume and to false in onPause. isActivityResumed reports it
     * to callers.
     */
    private boolean resumed = false;
    private Uri pendingUri;
    private boolean isTv = false;

    //Ad ids
    private String admobAppId;
    private String admobBannerId;
    private String admobInterstitialId;
    private String mobfoxId;
    private String amazonId;
    private String facebookPlacementId;

    private boolean audioFocused = false;

    private boolean initFinished = false;

    // Purchase data
    private boolean restorePurchase = false;

    private String appTheme;
    /**
     * A public colour string that onCreateOptionsMenu reads to choose the icon tint. Callers
     * should keep it parseable by ThemeHelper.isLightColor.
     */
    public String themeColor = "#333333";

    /**
     * Only onRenderProcessGone sets it. Once set, it stays true for the rest of this activity's
     * life, and hasRenderCrashed reports it.
     */
    private boolean renderCrashed = false;

    private FrameLayout sidebarFrame;

    /**
     * Stays "none" until onCreate sets it to "phone", "tablet", "tv" or "firetv". That value is
     * handed to AppMarket.
     */
    private String deviceType = "none";
    /**
     * Starts at the high-density constant (240) and is replaced with the real screen density in
     * onCreate. dpToPx divides it by 160.
     */
    private float densityDpi = DisplayMetrics.DENSITY_HIGH;
    private Toolbar toolbar;

    // Only the first splash screen clear sets up ads and prompts
    private boolean firstSplashClear = true;


    /**
     * Creates the main WebView inside wvHolder, attaches the bridge and both clients, and applies
     * the page settings. Two callers run it: finishInit, and render-crash recovery, which replaces
     * a lost view. It does not load a URL; each caller loads startUrl after it returns.
     */
    private void setUpWebView()
    {
        Log.d("WebAppCore", "gooseUpWebView");

        // The bridge receives the views it may manage as ads, which here is only adContainer. That
        // field has to be set first, and finishInit does so before calling this method.
        ArrayList<View> adViews = new ArrayList<>();
        adViews.add(adContainer);

        FrameLayout holder = findViewById(R.id.wvHolder);
        webView = new InputAwareWebView(this);

        holder.addView(webView);

        // With transparency allowed, the page is drawn over the window background. onPageFinished
        // sets the transparent colour again after every load.
        if (allowsTransparency())
        {
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The bridge is built from the ad objects as they are at this moment. On the first call
        // from finishInit those are still null because setUpAds runs later, so setUpAds finishes
        // by handing them over through setAds. During crash recovery the existing ad objects are
        // passed in directly.
        bridge = new WebAppBridge(this, adViews, appFolder, pendingUri, interstitialAds, billing, adManager);
        webView.addJavascriptInterface(bridge, "Android");

        WebPageClient client = new WebPageClient();
        webView.setWebViewClient(client);
        webView.setWebChromeClient(new PermissionChromeClient());
        webView.setHapticFeedbackEnabled(false);

        // The page is loaded from file: assets and uses DOM storage and databases, so JavaScript,
        // storage and file access are switched on before any URL loads.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        // Lets page audio and video start without a user tap, which pages that play sound on load
        // rely on.
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // When the page comes from a server, cached copies are used before going to the network.
        if (getString(R.string.run_from_server).contentEquals("1"))
        {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        webView.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null);
    }

    /**
     * Builds the interstitial and banner ad objects from the configured ids and gives them to the
     * bridge. It runs once from finishInit, after setUpWebView, because it calls bridge.setAds at
     * the end. Ids equal to "0" are skipped, TV devices never get the per-network ids, and a
     * premium user gets no ad objects at all.
     */
    private void setUpAds()
    {
        Log.d("Web App Core", "GOOSE UP ADS");

        // For a premium user, adManager and interstitialAds stay null and the bridge keeps the
        // null values it was built with.
        if (isPremium())
        {
            Log.d("Web App Core", "WE ARE PREMIUM");
            return;
        }

        boolean disableInterstitials = false;
        boolean restrictAds = false;

        // Only store type "2" reads the no-ads-period and kid-glove flags. Either flag hides the
        // sponsor entry and sets restrictAds, and restrictAds suppresses the mobfox id for both ad
        // objects and is also passed to AdManager.
        if (appConfig.getStoreType().contentEquals("2"))
        {
            noAdsPeriod = getResources().getBoolean(R.bool.gplay_no_ads_period);
            boolean kidGloveEnabled = getResources().getBoolean(R.bool.kid_glove_advertising);

            if (kidGloveEnabled || noAdsPeriod)
            {
                navbarFragment.setShowSponsor(false);
                restrictAds = true;
            }

            disableInterstitials = getResources().getBoolean(R.bool.admob_gplay_only);
        }
        else
        {
            noAdsPeriod = false;
        }

        if (appConfig.getStoreType().contentEquals("3") && disableInterstitials)
        {
            admobInterstitialId = "0";
            admobBannerId = "0";
        }

        // Every store gets an InterstitialAds instance. The admob interstitial id may already be
        // "0" here, depending on the check just above.
        interstitialAds = new InterstitialAds(this, appConfig.getStoreType(), admobInterstitialId,
                colorTvId, appConfig.getAppId());
        interstitialAds.init();

        // On TV the amazon and mobfox ids are never handed to either ad object.
        if (!isTv)
        {
            if (!amazonId.contentEquals("0"))
            {
                // An id is withheld when the store type is "2" and disable_recent_apps is "Y". The
                // same test is repeated for each id and each ad object, so all four ids are
                // governed by one rule.
                boolean blockAdd = appConfig.getStoreType().contentEquals("2")
                    && getString(R.string.disable_recent_apps).contentEquals("Y");

                if (blockAdd)
                {
                    Log.d("Web App Core", "AMAZON BLOCKED");
                }
                else
                {
                    interstitialAds.setAmazonId(amazonId);
                }
            }

            if (!restrictAds && !mobfoxId.contentEquals("0"))
            {
                boolean blockAdd = appConfig.getStoreType().contentEquals("2")
                        && getString(R.string.disable_recent_apps).contentEquals("Y");

                if (blockAdd)
                {
                    Log.d("Web App Core", "MOBFOX BLOCKED");
                }
                else
                {
                    interstitialAds.setMobfoxId(mobfoxId);
                }
            }
        }

        // restrictAds goes to AdManager as well as gating the ids below, so the banner side sees
        // the same restriction as the interstitial side.
        adManager = new AdManager(this, appConfig.getStoreType(),
                appConfig.getAppId(), admobAppId, admobBannerId, restrictAds);

        if (!isTv)
        {
            if (!amazonId.contentEquals("0"))
            {
                boolean blockAdd = appConfig.getStoreType().contentEquals("2")
                        && getString(R.string.disable_recent_apps).contentEquals("Y");

                if (blockAdd)
                {
                    Log.d("Web App Core", "AMAZON BLOCKED");
                }
                else
                {
                    adManager.setAmazonId(amazonId);
                }
            }

            if (!restrictAds && !mobfoxId.contentEquals("0"))
            {
                boolean blockAdd = appConfig.getStoreType().contentEquals("2")
                        && getString(R.string.disable_recent_apps).contentEquals("Y");

                if (blockAdd)
                {
                    Log.d("Web App Core", "MOBFOX BLOCKED");
                }
                else
                {
                    adManager.setMobfoxId(mobfoxId);
                }
            }

            // The facebook placement is not affected by restrictAds or by the disable_recent_apps
            // rule; only a "0" value or a TV device skips it.
            if (!facebookPlacementId.contentEquals("0"))
            {
                adManager.setFacebookPlacement(facebookPlacementId);
            }
        }

        // Completes the bridge's view of the ads. Without this call the bridge would keep the null
        // ad objects it was built with in setUpWebView.
        bridge.setAds(adManager, interstitialAds);
    }

    /**
     * Tears down the main WebView and then ends the process. onDestroy runs it on a 400 ms delay.
     * It does nothing when webView is already null.
     */
    private void destroyWebView()
    {
        if (webView == null)
            return;

        FrameLayout holder = findViewById(R.id.wvHolder);

        if (holder != null)
        {
            // The bridge reference is dropped before the view is dismantled.
            if (bridge != null)
            {
                bridge = null;
            }

            holder.removeView(webView);

            Log.d("WebAppCore", "destroy webview");
            // The page is first replaced by a blank document, then the view is stripped step by
            // step: interface, loading, history, cache and timers. destroy comes last, and the
            // field is cleared so later JavaScript calls become no-ops.
            webView.loadUrl("about:blank");
            webView.removeAllViews();
            webView.removeJavascriptInterface("Android");
            webView.stopLoading();
            webView.clearHistory();
            webView.clearCache(true);
            webView.onPause();
            webView.destroyDrawingCache();
            webView.pauseTimers();
            webView.destroy();
            webView = null;
            holder.removeAllViews();
        }
        else
            Log.d("WebAppCore", "null holder");

        // Reached whether or not the holder was found, so once the WebView exists, teardown always
        // finishes by exiting the process with System.exit(0).
        System.exit(0);
    }


    //Gamepad and keyboard support
    private ArrayList<Integer> gamepadDeviceIds;
    /**
     * gamepadDeviceIds and this list hold device ids, and scanInputDevices rebuilds both.
     * dispatchKeyEvent and onGenericMotionEvent compare each event's device id against them to
     * decide which translation to use.
     */
    private ArrayList<Integer> keyboardDeviceIds;
    /**
     * One held-flag record per gamepad id. A rescan replaces every record with a fresh one, so any
     * held flags are cleared.
     */
    private TreeMap<Integer, GamepadState> gamepadStates;

    /**
     * Held flags for one controller. The d-pad keys and the stick axes share the up, down, left
     * and right flags, so a direction already held through one source is not reported again
     * through the other. Each flag goes true with a gamepadDown call and false with a gamepadUp
     * call.
     */
    private class GamepadState
    {
        public boolean upHeld = false;
        public boolean downHeld = false;
        public boolean leftHeld = false;
        public boolean rightHeld = false;

        public boolean rUpHeld = false;
        public boolean rDownHeld = false;
        public boolean rLeftHeld = false;
        public boolean rRightHeld = false;

        public boolean ltHeld = false;
        public boolean rtHeld = false;

        public boolean reservedK = false;
        public boolean reservedL = false;
        public boolean reservedM = false;
        public boolean reservedN = false;
        public boolean reservedO = false;
        public boolean reservedP = false;
        public boolean reservedQ = false;
        public boolean reservedR = false;
        public boolean reservedS = false;
        public boolean reservedT = false;
    }

    /**
     * Rebuilds both device lists and the state map from the devices currently attached. It runs on
     * every onResume and again when dispatchKeyEvent sees a key from an unknown keyboard-and-dpad
     * source.
     */
    private void scanInputDevices()
    {
        gamepadDeviceIds = new ArrayList<>();
        keyboardDeviceIds = new ArrayList<>();
        gamepadStates = new TreeMap<>();

        for (int deviceId : InputDevice.getDeviceIds())
        {
            InputDevice dev = InputDevice.getDevice(deviceId);
            // Sources is a bit mask. A device counts as a gamepad only when both its GAMEPAD and
            // JOYSTICK bits are set. It counts as a keyboard pad only when both KEYBOARD and DPAD
            // are set and its keyboard type is non-alphabetic, so full typing keyboards stay out
            // of this list. A single device can end up in both lists.
            int sources = dev.getSources();

            // Gamepad with joystick.
            if ((sources & (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK))
                    == (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK))
            {
                gamepadDeviceIds.add(deviceId);
                gamepadStates.put(deviceId, new GamepadState());
            }

            if (((sources & (InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD))
                    == (InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD)) &&
                    dev.getKeyboardType() == InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC)
            {
                keyboardDeviceIds.add(deviceId);
            }
        }
    }

    /**
     * Hides the navbar feature image when the screen is short or when wide inline menus are in
     * use. It acts only after lockOrientation has locked a landscape orientation. Heights are in
     * dp: a height of 360 hides the image, and on a non-TV device a width of 600 or more does too,
     * provided allow_inline_menu is "1".
     */
    private void updateNavbarForScreen()
    {
        if (!orientationLocked)
            return;

        //Only change image visibility on orientation change lock
        Configuration config = getResources().getConfiguration();
        int height = config.screenHeightDp;
        int width = config.screenWidthDp;

        if (height < 400)
            navbarFragment.hideFeatureImage();

        if (!isTv)
        {
            if ((width >= 600) && getString(R.string.allow_inline_menu).contentEquals("1"))
            {
                navbarFragment.hideFeatureImage();
            }
        }
    }

    /**
     * Pins the activity to its current orientation, working from the display rotation and the
     * current pixel size. It is called from finishInit only when banners may be shown.
     */
    private void lockOrientation()
    {
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        Point dims = new Point();
        display.getSize(dims);
        int height = dims.y;
        int width = dims.x;

        // In each rotation, the width-to-height comparison decides between the landscape and the
        // portrait orientation for that rotation. For example, rotation 90 on a 1920x1080 display
        // requests LANDSCAPE, while rotation 0 on 1080x1920 requests PORTRAIT. Only landscape
        // requests set orientationLocked.
        switch (rotation)
        {
            case Surface.ROTATION_90:
                if (width > height)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    orientationLocked = true;
                    return;
                }
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case Surface.ROTATION_180:
                if (height <= width)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    orientationLocked = true;
                    return;
                }
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case Surface.ROTATION_270:
                if (width <= height)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    return;
                }
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                orientationLocked = true;
                break;
            default:
                if (height > width)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    return;
                }
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                orientationLocked = true;
                break;
        }
    }

    public boolean isTv() { return isTv; }

    // Event callbacks
    public void trackPremiumUpgrade()
    {
        // Store labels: store type "2" and "3" each pick their own label, and every other value
        // keeps the first one. The label is sent with the app name to analytics.ignore.
        String store = "PayPal";

        if (appConfig.getStoreType().contentEquals("2"))
            store = "Google Play";

        if (appConfig.getStoreType().contentEquals("3"))
            store = "Amazon Appstore";

        analytics.ignore(getString(R.string.app_name) + " Premium Upgrade", store);
    }

    public String getMarketKey()
    {
        return appConfig.getMarketKey();
    }
    public String getShareUrl() { return appConfig.getShareUrl(); }
    /**
     * Drops the launch file and URI that onCreate took from the intent, so the same launch data is
     * not offered again.
     */
    public void clearPendingFile()
    {
        pendingFile = null;
        pendingUri = null;
    }

    /**
     * Hides the splash overlay. It may be called many times, but the launch check, the rating
     * prompt, the promotion and the first banner happen only on the first call. It needs
     * adContainer and appConfig, so it must not run before finishInit.
     */
    public void clearSplashScreen()
    {
        Log.d("WAC", "CLEAR SPLASH ACTIVITY");
        findViewById(R.id.rlSplashScreen).setVisibility(View.GONE);

        if (firstSplashClear)
        {
            // On TV the launch check and the prompt are skipped, but promotion and banners still
            // go through their own checks.
            if (!isTv)
                appConfig.checkLaunch(this);

            if (!isTv && appConfig.shouldPrompt())
                appConfig.prompt(this);

            if (!isPremium())
                appConfig.promote(this);

            showBannerAds();
        }

        firstSplashClear = false;
    }

    public boolean isNoAdsPeriod() { return noAdsPeriod; }
    public NavbarFragment getNavbarFragment() { return navbarFragment; }

    /**
     * Returns the navbar's login manager, or null when there is no navbar fragment. Callers in
     * this class check the result for null before using it.
     */
    public LoginManager getPurchaseInfo()
    {
        if (navbarFragment == null)
            return null;

        return navbarFragment.getLoginManager();
    }
    /**
     * Decides whether the premium upgrade entry is offered. Each check returns as soon as it can.
     * Premium users never see it. Store type "2" needs a subscription id or a premium sku, and
     * store type "3" needs its own sku. Every store also needs paypal_id not set to "0", so a "0"
     * there hides the entry on all stores. When no login manager exists, the entry is shown.
     */
    public boolean shouldShowUpgrade()
    {
        if (isPremium())
            return false;

        boolean hasGplaySubbed = !getString(R.string.gplay_sub_id).contentEquals("0");
        boolean hasGplaySpid = !getString(R.string.gplay_premium_sku).contentEquals("0");

        if (appConfig.getStoreType().contentEquals("2") && !hasGplaySubbed && !hasGplaySpid)
        {
            return false;
        }

        String amazonSpid = getString(R.string.amazon_premium_sku);
        boolean hasAmazonSpid = !amazonSpid.contentEquals("0");

        if (appConfig.getStoreType().contentEquals("3") && !hasAmazonSpid)
            return false;

        String paypalId = getString(R.string.paypal_id);
        boolean hasPayPayId = !paypalId.contentEquals("0");

        if (!hasPayPayId)
            return false;

        if (navbarFragment == null)
            return true;

        if (navbarFragment.getLoginManager() == null)
            return true;

        return !navbarFragment.getLoginManager().isPremium();
    }

    public void resetNavbar()
    {
        navbarFragment.clearTopItems();
    }
    /**
     * Invalidating the options menu makes the framework call onCreateOptionsMenu again, which then
     * rebuilds the menu from the new empty list.
     */
    public void resetMenuItems()
    {
        menuItems = new ArrayList<>();
        invalidateOptionsMenu();
    }

    public String getEmptyString() { return null; }
    public String getBlankString() { return null; }
    public String getNullString() { return null; }
    public void doNothing() { }
    public boolean isChatDisabled() { return false; }
    public void pausePlayGames()
    {
        if (playGames != null)
            playGames.pause();
    }
    public String getLaunchParam() { return launchParam; }
    /**
     * Only hides the large chat holder. It does not reset currentChatChannel, so reopening the
     * same channel later does not reload it.
     */
    public void hideBigChat()
    {
        if (bigChatHolder != null)
            bigChatHolder.setVisibility(View.GONE);
    }
    /**
     * False whenever the layout has no drawer or no chat view.
     */
    public boolean isChatDrawerOpen()
    {
        if (drawerLayout != null && chatWebView != null)
        {
            if (drawerLayout.isDrawerOpen(chatWebView))
                return true;
        }

        return false;
    }
    /**
     * Set by the page through setJsReady. It gates the calls that would fail before the page's
     * scripts exist: the onResume callback and the play-games button update.
     */
    private boolean jsReady = false;


    //App states
    public boolean isDarkTheme()
    {
        // TV devices always use the dark theme. Elsewhere, the dark_theme resource applies unless
        // sys_def_theme is set and the device runs API 29 or later, in which case the system night
        // mode decides.
        if (isTv)
            return true;

        boolean isDark = getResources().getBoolean(R.bool.dark_theme);
        boolean isApi29OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        boolean followSystemTheme = getResources().getBoolean(R.bool.sys_def_theme);

        if (followSystemTheme && isApi29OrLater)
        {
            int colorScheme = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            isDark = colorScheme == Configuration.UI_MODE_NIGHT_YES;
        }

        return isDark;
    }
    public boolean allowsTransparency() { return getResources().getBoolean(R.bool.allow_transparency); }

    // Splash screen stuff
    public void showSplashScreen(String message)
    {
        // A null message shows a default loading text, so callers can pass null.
        if (message == null)
            message = "Loading...";
        
        findViewById(R.id.rlSplashScreen).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.tvSplashLoading)).setText(message);
    }

    /**
     * Score, event, achievement and leaderboard calls all forward to the games client. They do
     * nothing when no scores id is configured, because playGames is then null.
     */
    public void reportScore(String board, int score)
    {
        if (playGames != null)
            playGames.submitScore(board, score);
    }

    public void reportScoreWithData(String board, int score, String data)
    {
        if (playGames != null)
            playGames.submitScoreWithData(board, score, data);
    }

    public void reportPlayGamesEvent(String eventId, String eventName, String desc)
    {
        if (playGames != null)
            playGames.reportEvent(eventId, eventName, desc);
    }

    public void reportPlayGamesAchievement(String id, String name, String desc)
    {
        if (playGames != null)
            playGames.reportAchievement(id, name, desc);
    }

    public void showLeaderboard(String boardId)
    {
        if (playGames != null)
            playGames.showLeaderboard(boardId);
    }

    public void setNavbarBadge(String category, String count)
    {
        if (navbarFragment == null)
            return;

        navbarFragment.setCategory(category, count);
    }

    /**
     * Adds an item from the page to the top of the navbar. Items that need premium are skipped
     * entirely for premium users; for store type "2" they are added checked, which only shows when
     * the user is not yet premium.
     */
    public void addNavbarItem(String title, String icon, String color, String key, boolean needsPremium)
    {
        NavItem extra = new NavItem(title, icon, color, key);

        if (needsPremium && appConfig.getStoreType().contentEquals("2"))
            extra.setChecked(true);

        if (needsPremium && isPremium())
            return;

        navbarFragment.addTopItem(extra);
    }

    /**
     * Analytics events are sent only when the page is bundled with the app (run_from_server "0");
     * server-hosted builds send none from here.
     */
    public void trackEvent(String eventCategory, String eventAction, String label, boolean track)
    {
        if (getString(R.string.run_from_server).contentEquals("0"))
        {
            if (analytics != null)
                analytics.trackEvent(eventCategory, eventAction, label, track);
        }
    }

    public void setNavbarSubtitle(String label)
    {
        if (navbarFragment == null)
            return;

        navbarFragment.setPremiumLabel(label);
    }

    public void handleMessage(String message) { }

    /**
     * Failures from the market are printed and swallowed, so a bad event never reaches the page's
     * caller.
     */
    public void sendMarketEvent(String category, String action, String label)
    {
        if (appMarket != null)
        {
            try
            {
                appMarket.sendEvent(appConfig.getMarketKey(), category, action, label);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the chat surface and loads a chat channel into the chat WebView. When dontReset is
     * true the surface is left as it is, so a hidden chat view can load a channel without being
     * shown. A call for the channel that is already loaded returns early without reloading;
     * onPause clears the current channel, so the next call after a pause always reloads.
     */
    public void openChatChannel(String channel, String nametag, boolean dontReset)
    {
        if (!dontReset)
        {
            if (bigChatHolder != null)
            {
                bigChatHolder.setVisibility(View.VISIBLE);
            } else
            {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, chatWebView);
                drawerLayout.openDrawer(chatWebView);
            }
        }

        if (currentChatChannel != null && channel.contentEquals(currentChatChannel))
            return;

        currentChatChannel = channel;

        // The chat view gets its own client, which keeps chat-host links inside it and opens every
        // other link externally. It also gets a fixed user agent and no caching, so each load of a
        // channel fetches fresh content.
        chatWebView.setWebViewClient(new ExternalLinkClient());
        chatWebView.getSettings().setUserAgentString("ForumViewerCore");
        chatWebView.getSettings().setJavaScriptEnabled(true);
        chatWebView.getSettings().setDatabaseEnabled(true);
        chatWebView.getSettings().setDomStorageEnabled(true);
        chatWebView.getSettings().setAllowContentAccess(true);
        chatWebView.getSettings().setAllowFileAccess(true);
        chatWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The chat page talks to the app through its own "Android" interface, JsMessageBridge.
        // This object is separate from the main page's bridge.
        chatWebView.addJavascriptInterface(new JsMessageBridge(this), "Android");

        // The nametag is added only when its trimmed length is at least 2. For example, "a" or " x
        // " is left out, while "ab" is sent.
        if (nametag != null && nametag.trim().length() > 1)
        {
            chatWebView.loadUrl("https://chat.hillside-soft.example?embed=1&channel="
                    + channel + "&nametag=" + nametag);
        }
        else
        {
            chatWebView.loadUrl("https://chat.hillside-soft.example?embed=1&channel="
                    + channel);
        }
    }

    /**
     * The channel currently loaded in the chat view, or null when none is loaded or after onPause.
     */
    String currentChatChannel = null;

    private class JsMessageBridge
    {
        Context context;

        public JsMessageBridge(Context c)
        {
            this.context = c;
        }

        /**
         * Dispatches on the message name. Unknown names and a null name are ignored, and each
         * branch escapes what it passes on with jsStringContent before building the script.
         */
        @JavascriptInterface
        public void postMessage(final String msg, final String payload)
        {
            if (msg == null)
                return;

            // Hands the logged-in account's id, name and token, plus the app id, to the chat
            // page's androidCredXfer function. Nothing is sent when there is no navbar, no login
            // manager, or no logged-in user.
            if (msg.contentEquals("xfercred"))
            {
                if (navbarFragment != null && navbarFragment.getLoginManager() != null)
                {
                    if (navbarFragment.getLoginManager().isLoggedIn())
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                chatWebView.loadUrl("javascript:androidCredXfer('" +
                                        jsStringContent(navbarFragment.getLoginManager().getAccountId()) + "','" +
                                        jsStringContent(navbarFragment.getLoginManager().getAccountName()) + "','" +
                                        jsStringContent(navbarFragment.getLoginManager().getAccountToken()) + "','" +
                                        jsStringContent(appConfig.getAppId()) + "')");
                            }
                        });
                    }
                }
            }

            // Forwards the chat payload to the main page, not the chat view, and only while a user
            // is logged in.
            if (msg.contentEquals("newmessage"))
            {
                if (navbarFragment != null && navbarFragment.getLoginManager() != null)
                {
                    if (navbarFragment.getLoginManager().isLoggedIn())
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                runJavascriptUrl("javascript:onChatMessageReciever('" +
                                        jsStringContent(payload) + "')");
                            }
                        });
                    }
                }
            }

            // Double quotes are removed from the payload before escaping, and the result goes to
            // the main page's wacChatLoadProfile.
            if (msg.contentEquals("loadprofile"))
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        runJavascriptUrl("javascript:wacChatLoadProfile('" +
                                jsStringContent(payload.replaceAll("\"", "")) + "')");
                    }
                });
            }
        }
    }

    private static String jsStringContent(String value)
    {
        if (value == null)
            return "";

        StringBuilder sb = new StringBuilder(value.length());

        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);

            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == ' ' || c == '_' || c == '.' || c == ',' || c == '-' || c == ':')
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }

        return sb.toString();
    }

    /**
     * The page reports readiness here, and the flag it sets gates the calls that need the page's
     * scripts loaded.
     */
    public void setJsReady(boolean ready)
    {
        jsReady = ready;
    }

    /**
     * Adds a toolbar action from the page. On TV there is no toolbar, so the action becomes a
     * navbar item whose key gets a "NAVBAR_" prefix. navbarListener later strips that prefix and
     * calls the same toolbarItemSelected page function that onOptionsItemSelected uses, so the
     * page sees one callback either way.
     */
    public void addToolbarItem(String title, String key, String icon, boolean textOnly)
    {
        if (isTv())
        {
            addNavbarItem(title, icon, null, "NAVBAR_" + key, false);
            return;
        }

        MenuEntry entry = new MenuEntry(title, key, icon, textOnly);
        menuItems.add(entry);
        invalidateOptionsMenu();
    }

    /**
     * One toolbar action from the page. onOptionsItemSelected matches entries to menu items by
     * title, so two entries with the same title both show but only the first one is reported.
     */
    private class MenuEntry
    {
        public String title;
        public String action;
        public int iconRes;
        public boolean textOnly;

        public MenuEntry(String title, String action, String icon, boolean textOnly)
        {
            this.title = title;
            this.action = action;
            this.iconRes = ItemTypes.iconFor(icon);
            this.textOnly = textOnly;

            // A null action is stored as "0", so the action field is never null after
            // construction.
            if (action == null)
                this.action = "0";
        }
    }

    public boolean isActivityResumed() { return resumed; }
    public boolean hasRenderCrashed() { return renderCrashed; }

    /**
     * Runs after any store reports a purchase. It hides the ads, reports the price to the market
     * and records a transaction. premium_price must parse as a Double (for example "2.99");
     * otherwise Double.valueOf throws after the ads are already gone.
     */
    private void onPurchaseComplete(String store)
    {
        Toast.makeText(this, "Thank you for your support!", Toast.LENGTH_LONG).show();
        removeAds();
        appMarket.reportPurchase(getString(R.string.premium_price));
        analytics.trackTransaction(getString(R.string.app_name) + " Premium Upgrade", store,
                Double.valueOf(getString(R.string.premium_price)));
    }

    /**
     * Completes startup once the storage folder is decided. It reads the ad and game ids, settles
     * the data and cache folders, and saves them to prefs. It then wires up the toolbar, sidebar,
     * chat, navbar, WebView and ads, in that order, and finally schedules the page load.
     * setUpWebView has to come after adContainer is chosen and before setUpAds.
     */
    private void finishInit(String fileMainPath, String cachePath, String appTheme)
    {
        Log.d("WAC", "FINISH INIT");

        storeType = appConfig.getStoreType();
        apeMarketId = getString(R.string.ape_market_id);

        admobAppId = getString(R.string.admob_app);
        admobBannerId = getString(R.string.admob_id);
        admobInterstitialId = getString(R.string.admob_interstitial);
        facebookPlacementId = getString(R.string.facebook_banner_placement_new);
        mobfoxId = getString(R.string.mobfox_id);
        amazonId = getString(R.string.amazon_id);

        colorTvId = "0";

        if (appConfig.getStoreType().contentEquals("2"))
            colorTvId = getString(R.string.colortv_gplay);

        if (appConfig.getStoreType().contentEquals("3"))
            colorTvId = getString(R.string.colortv_amazon);

        // The games client exists only when a scores id is configured. addPlayGamesItem later
        // assumes this client exists whenever store type "2" has a game id.
        if (!getString(R.string.ape_apps_scores_id).contentEquals("0"))
        {
            playGames = new GamesClient(this, appConfig.getStoreType(), appConfig.getMarketKey(),
                    getString(R.string.ape_apps_scores_id), getString(R.string.google_play_game_id),
                    isTv());

            playGames.setConnectionListener(playGamesListener);
        }

        initFinished = true;
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        appFolder = new File(fileMainPath);

        // If the requested folder cannot be created, the app's internal files folder is used, and
        // the cache moves to a "cache" folder inside it. For example, an external path that cannot
        // be created (say, without storage permission) falls back to internal storage.
        if (!appFolder.exists())
        {
            appFolder.mkdirs();
        }

        if (!appFolder.exists())
        {
            appFolder = getFilesDir();
            cachePath = appFolder.getPath() + "/cache";
        }

        // If the cache folder still cannot be created, the system cache directory is used as a
        // last fallback.
        File cacheFolder = new File(cachePath);

        if (!cacheFolder.exists())
            cacheFolder.mkdirs();

        if (!cacheFolder.exists())
        {
            cacheFolder = getCacheDir();
            if (!cacheFolder.exists())
                cacheFolder.mkdirs();
        }

        // onCreate reads these keys on the next launch and can reuse these paths without deciding
        // storage again, so the fallback paths are the ones saved, not the requested ones.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("has_init_folder", true);
        editor.putString("init_folder_path", appFolder.getPath());
        editor.putString("init_cache_path", cacheFolder.getPath());
        editor.apply();

        // Toolbar if necessary
        toolbar = findViewById(R.id.toolbarMain);

        // The toolbar becomes the action bar only on non-TV devices with use_toolbar "1";
        // otherwise it is hidden. The home-as-up setting below applies to whichever action bar
        // exists, which lets the home button open the menu.
        if (!isTv() && getString(R.string.use_toolbar).contentEquals("1"))
        {
            setSupportActionBar(toolbar);
        }
        else
        {
            if (toolbar != null)
                toolbar.setVisibility(View.GONE);
        }

        ActionBar bar = getSupportActionBar();

        if (bar != null)
        {
            bar.show();
            bar.setDisplayHomeAsUpEnabled(true);
        }

        // Assign chat widgets
        bigChatHolder = findViewById(R.id.flBigChatHolder);

        // Sidebar, if it's part of the layout
        sidebarFrame = findViewById(R.id.sidebar_frame);

        // A layout with a sidebar frame switches toggleSidebar into sidebar mode. The frame starts
        // visible only when inline menus are allowed.
        if (sidebarFrame != null) {
            hasSidebar = true;

            if (getString(R.string.allow_inline_menu).contentEquals("1"))
                sidebarFrame.setVisibility(View.VISIBLE);
        }

        // The choice made here is the container that setUpWebView hands to the bridge and that
        // showBannerAds and removeAds use.
        if (getResources().getBoolean(R.bool.banner_ad_on_top))
            adContainer = findViewById(R.id.ad_container_upper);else
            adContainer = findViewById(R.id.ad_container);

        chatWebView = findViewById(R.id.wvChatBar);
        drawerLayout = findViewById(R.id.drawer_layout);

        // With transparency allowed, onCreate makes the status and navigation bars translucent.
        // Fitting system windows here keeps the layout clear of those bars, while clipping is off
        // so drawing can extend under them.
        if (allowsTransparency())
        {
            LinearLayout layout = findViewById(R.id.base_layout_view);
            layout.setFitsSystemWindows(true);
            layout.setClipToPadding(false);
        }

        // Find a reference to our navbar, we need it
        navbarFragment = (NavbarFragment) getSupportFragmentManager().findFragmentById(R.id.navbarFragment);

        if (navbarFragment != null)
        {
            navbarFragment.setItemListener(navbarListener);

            // The premium upgrade entry is hidden on TV, during a no-ads period, and for store
            // type "2" when disable_recent_apps is "Y".
            boolean hidePremiumUpgrade = noAdsPeriod
                    || (appConfig.getStoreType().contentEquals("2") && getString(R.string.disable_recent_apps)
                    .contentEquals("Y"));

            if (isTv())
                hidePremiumUpgrade = true;

            navbarFragment.setup(isTv(), getString(R.string.facebook_app_id), appConfig, hidePremiumUpgrade,
                    isDarkTheme());
            navbarFragment.setFooterText("Powered by Web App Core v" + getString(R.string.web_app_core) +
                    " by Hillside Soft.");
            navbarFragment.showFeatureImage(R.drawable.sidebar);
            navbarFragment.setShowPremium(shouldShowUpgrade());

            // Store type "2" never shows the sponsor entry, and store type "3" hides it only for
            // premium users.
            if (appConfig.getStoreType().contentEquals("2") || (appConfig.getStoreType().contentEquals("3") && isPremium()))
                navbarFragment.setShowSponsor(false);

            if (isDarkTheme())
                navbarFragment.getView().setBackgroundColor(Color.parseColor("#333333"));
            else
                navbarFragment.getView().setBackgroundColor(Color.parseColor("#ffffff"));

            // Adds the games entry at startup. playGamesListener re-adds it after each connection
            // change so its colour follows the sign-in state.
            addPlayGamesItem();
        }

        updateNavbarForScreen();
        setUpWebView();

        // By default the page loads from the bundled assets. When run_from_server is "1", a remote
        // path is built instead: the app name is lowercased and its spaces turned into hyphens,
        // followed by a TV flag and the store type. For example, app name "My Game" on a phone
        // with store type "2" gives ".../my-game/androidhost/0/2/".
        startUrl = "file:///android_asset/html5/index.html";

        if (getString(R.string.run_from_server).contentEquals("1"))
        {
            String isTvF = "0";

            if (isTv)
                isTvF = "1";

            startUrl = "https://www.hillside-webhost.example/" +
                    getString(R.string.app_name).toLowerCase().replace(" ", "-") +
                    "/androidhost/" + isTvF + "/" + appConfig.getStoreType() + "/";
        }

        // Orientation is locked only when banners may appear, that is, for non-premium users with
        // banners enabled.
        if (!isPremium() && getString(R.string.disable_banners).contentEquals("N"))
        {
            lockOrientation();
        }

        setUpAds();

        // The drawer toggle redraws the options menu whenever a drawer opens or closes. When chat
        // uses the drawer rather than the large holder, the chat drawer starts locked closed so it
        // cannot be swiped open until openChatChannel unlocks it.
        if (drawerLayout != null)
        {
            drawerToggle = new ActionBarDrawerToggle(
                    this, drawerLayout, R.string.drawer_open, R.string.drawer_close)
            {
                @Override
                public void onDrawerOpened(View drawerView)
                {
                    super.onDrawerOpened(drawerView);
                    invalidateOptionsMenu();
                }

                @Override
                public void onDrawerClosed(View drawerView)
                {
                    super.onDrawerClosed(drawerView);
                    invalidateOptionsMenu();
                }
            };

            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerLayout.setDrawerListener(drawerToggle);

            if (bigChatHolder == null)
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, chatWebView);
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (drawerToggle != null)
            drawerToggle.syncState();

        // The first page load is posted 500 ms later instead of happening right away. The loader
        // is runJavascriptUrl, which handles any URL, not only "javascript:" ones.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d("WebAppCore", "load app url: " + startUrl);
                runJavascriptUrl(startUrl);
            }
        }, 500);

        // Logs, after three seconds, whether the page has called onFrameScriptLoaded. It only logs
        // and changes nothing.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (frameScriptLoaded)
                    Log.d("WebAppCore", "FRAME SCRIPT DID LOAD");
                else
                    Log.d("WebAppCore", "FRAME SCRIPT NEVER LOADED");
            }
        }, 3000);
    }

    /**
     * The single path by which the activity drives the page. Null or empty URLs are ignored, and
     * calls while the WebView is missing (during crash recovery or after teardown) are dropped
     * silently.
     */
    public void runJavascriptUrl(String url)
    {
        if (url == null || url.contentEquals(""))
            return;

        if (webView != null)
            webView.loadUrl(url);
    }

    /**
     * Store type "3" runs scripts through a "javascript:" URL; every other store uses
     * evaluateJavascript and ignores the result. Either way nothing happens without a WebView.
     */
    public void evaluateJs(String js)
    {
        if (appConfig.getStoreType().contentEquals("3"))
        {
            runJavascriptUrl("javascript:" + js);
            return;
        }

        if (webView != null)
            webView.evaluateJavascript(js, null);
    }

    /**
     * May be called from any thread, because the load is posted to the UI thread. The message is
     * escaped before it goes into androidChatMessage.
     */
    public void postChatMessage(final String message)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                chatWebView.loadUrl("javascript:androidChatMessage('" + jsStringContent(message) + "')");
            }
        });
    }

    /**
     * The title colour is the contrast colour ThemeHelper picks for the given background. The menu
     * is redrawn so the icons follow the new colour.
     */
    public void setToolbarTitleColor(String color)
    {
        if (toolbar == null)
            return;

        toolbar.setTitleTextColor(Color.parseColor(ThemeHelper.contrastTextColor(color)));
        invalidateOptionsMenu();
        toolbar.invalidate();
    }

    /**
     * Converts using densityDpi divided by 160, in float. For example, at 480 dpi the factor is
     * 3.0, so dpToPx(24) returns 72; before onCreate the default 240 gives a factor of 1.5, so it
     * returns 36.
     */
    public int dpToPx(int dp)
    {
        return Math.round(dp * (densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Shows a single games entry in the navbar, only for store type "2" with a game id configured.
     * The entry is tinted when signed in and uses the default colour otherwise.
     */
    private void addPlayGamesItem()
    {
        if (getString(R.string.google_play_game_id).contentEquals("0") ||
                !appConfig.getStoreType().contentEquals("2"))
        {
            return;
        }
        
        String signedInColor = null;

        if (playGames.isSignedIn())
            signedInColor = "#A4C639";

        // Clearing the extra items first keeps repeated calls from stacking up duplicate entries.
        navbarFragment.resetExtraItems();
        NavItem item = new NavItem("Google Play Games", "gplaygames", signedInColor, "gplaygames");
        navbarFragment.addExtraItem(item);
    }

    /**
     * Handles taps on navbar items. It closes the menu (unless an inline sidebar is shown), logs
     * the selection, and then either handles a built-in key or passes the item to the page.
     * Built-in keys return early, so the page never receives those.
     */
    private NavbarFragment.ItemSelectedListener navbarListener =
        new NavbarFragment.ItemSelectedListener()
    {
        @Override
        public void onItemSelected(NavItem item)
        {
            // With a sidebar and inline menus allowed, the menu stays open after a selection; in
            // every other layout toggleSidebar closes it.
            if (hasSidebar)
            {
                if (getString(R.string.allow_inline_menu).contentEquals("0"))
                {
                    toggleSidebar();
                }
            }
            else
            {
                toggleSidebar();
            }

            analytics.trackEvent("Menu Option", "Selected", item.getTitle(),
                false);

            // Special items
            if (item.getKey() != null && item.getKey().contentEquals("shareapp"))
            {
                String shareText = appConfig.getShareUrl();

                Intent share = new Intent(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                share.setType("text/plain");
                startActivity(share);

                return;
            }

            if ((item.getKey() != null) && item.getKey().contentEquals("fanmail"))
            {
                ContactHelper.sendFanMail(WebAppActivity.this, getString(R.string.app_name));

                return;
            }

            // Marks the sponsor request before showing it, and TV devices get the TV-specific
            // sponsor view.
            if (item.getKey() != null && item.getKey().contentEquals("sponsor"))
            {
                interstitialAds.setSponsorRequested(true);

                if (isTv())
                {
                    interstitialAds.showTvSponsor();
                } else
                {
                    interstitialAds.showSponsor();
                }

                return;
            }

            // The purchase carries the account id, name and token only when a login manager exists
            // and a user is logged in; otherwise it starts with nulls.
            if (item.getKey() != null && item.getKey().contentEquals("premium"))
            {
                if (appConfig != null)
                {
                    if (getPurchaseInfo() != null)
                    {
                        if (getPurchaseInfo().isLoggedIn())
                        {
                            billing.purchasePremium(getString(R.string.premium_price),
                                    appConfig.getAppId(), getPurchaseInfo().getAccountId(), getPurchaseInfo()
                                            .getAccountName(), getPurchaseInfo().getAccountToken());

                            return;
                        }
                    }
                }

                billing.purchasePremium(getString(R.string.premium_price), null, null, null, null);
                return;
            }

            if (item.getKey() != null && item.getKey().contentEquals("donation"))
            {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.hillside-soft.example/donation/"));
                startActivity(intent);
                return;
            }


            // Toggles the sign-in state. It then redraws the entry, even though the new state may
            // only be known once the connection listener fires.
            if (item.getKey() != null && item.getKey().contentEquals("gplaygames"))
            {
                if (playGames.isSignedIn())
                {
                    playGames.signOut();
                    Toast.makeText(WebAppActivity.this, "Signed Out of Google Play", Toast.LENGTH_LONG).show();
                } else
                {
                    playGames.signIn();
                }

                addPlayGamesItem();
                return;
            }

            // Items added from addToolbarItem on TV go back to the page as toolbar selections,
            // with the prefix removed from the key.
            if (item.getKey() != null && item.getKey().startsWith("NAVBAR_"))
            {
                runJavascriptUrl("javascript:toolbarItemSelected('" + jsStringContent(item.getTitle()) + "','"
                        + jsStringContent(item.getKey().replace("NAVBAR_", "")) + "')");

                return;
            }

            // Every other item goes to navItemSelection. A null key is passed as the JavaScript
            // literal null, not as a string.
            if (item.getKey() == null)
            {
                runJavascriptUrl("javascript:navItemSelection('" + jsStringContent(item.getTitle()) + "',null)");
            }
            else
            {
                runJavascriptUrl("javascript:navItemSelection('" + jsStringContent(item.getTitle()) + "','" +
                        jsStringContent(item.getKey()) + "')");
            }
        }
    };

    /**
     * Fires whenever the games connection changes. It keeps the navbar entry and the page's
     * sign-in button in step with the new state.
     */
    private GamesClient.ConnectionListener playGamesListener = new GamesClient.ConnectionListener()
    {
        @Override
        public void onConnectionChanged(Boolean c)
        {
            if (navbarFragment != null)
                addPlayGamesItem();

            updatePlayGamesButton();
        }
    };

    /**
     * Tells the page whether to show its own sign-in button, passing the literal true or false.
     * The button shows only on non-TV devices with store type "2", a configured game id, an
     * existing client and no signed-in user. Nothing is sent until the page reports ready.
     */
    public void updatePlayGamesButton()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                String canShowButton = "false";

                if (!isTv && appConfig != null)
                {
                    String storeTag = appConfig.getStoreType();

                    if (storeTag.contentEquals("2"))
                    {
                        if (!getString(R.string.google_play_game_id).contentEquals("0"))
                        {
                            if (playGames != null)
                            {
                                if (!playGames.isSignedIn())
                                    canShowButton = "true";
                            }
                        }
                    }
                }

                if (jsReady)
                    runJavascriptUrl("javascript:setPlayGamesButtonVisible(" + canShowButton + ")");
            }
        });
    }

    /**
     * Callable from any thread. It starts sign-in only where the games entry can exist: store type
     * "2" with a game id and a created client.
     */
    public void requestPlayGamesSignIn()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                boolean canRequestLogin = false;

                if (appConfig != null)
                {
                    String storeTag = appConfig.getStoreType();

                    if (storeTag.contentEquals("2"))
                    {
                        if (!getString(R.string.google_play_game_id).contentEquals("0"))
                        {
                            if (playGames != null)
                                canRequestLogin = true;
                        }
                    }
                }

                if (canRequestLogin)
                {
                    playGames.signIn();
                }
            }
        });
    }

    /**
     * Routes every key event. An open sidebar or navbar drawer gets the keys first, and back or B
     * closes it. Otherwise, key-down events from gamepads and keyboard pads become page gamepad
     * events, back and menu get special handling, and everything left over goes to the default
     * dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // If sidebar is visible
        if (sidebarFrame != null && sidebarFrame.getVisibility() == View.VISIBLE)
        {
            // Back and B close the sidebar; every other key, including d-pad moves, goes on to the
            // sidebar's views for focus navigation.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK ||
                    event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B)
            {
                sidebarFrame.setVisibility(View.GONE);
                return true;
            }

            return super.dispatchKeyEvent(event);
        }

        // If drawer is visible, let the drawer handle the event
        if (drawerLayout != null && drawerLayout.isDrawerOpen(navbarFragment.getView()))
        {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK ||
                    event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B)
            {
                if (drawerLayout.isDrawerOpen(navbarFragment.getView()))
                {
                    drawerLayout.closeDrawer(navbarFragment.getView());
                    return true;
                }
            }

            return super.dispatchKeyEvent(event);
        }

        // Before any other handling, the page's app frame is asked to take focus, so keys that
        // reach the WebView land in the game frame.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                runJavascriptUrl("javascript:appFrame.contentWindow.focus()");
            }
        });

        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            for (int id : gamepadDeviceIds)
            {
                // Gamepad btns
                if (id == event.getDeviceId())
                {
                    // A mapped gamepad button is consumed here and never reaches the WebView;
                    // unmapped keys carry on to the later checks.
                    if (onGamepadKeyDown(event.getKeyCode(), id))
                        return true;
                }
            }

            // Tracks whether the event's device is a known keyboard pad, so a matching unknown
            // device can trigger a rescan below.
            boolean devFoundAsKeyboard = false;


            for (int id : keyboardDeviceIds)
            {
                // Keyboard pad keys
                if (id == event.getDeviceId())
                {
                    if (onKeyboardPadKeyDown(event.getKeyCode(), id))
                        return true;

                    devFoundAsKeyboard = true;
                }
            }

            // If we get here, probably a new controller plugged in
            if (event.getSource() == (InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD) &&
                    !devFoundAsKeyboard)
            {
                // A key whose source is exactly keyboard-plus-dpad from a device not yet known as
                // a keyboard pad causes a full rescan, so a remote attached after the last scan is
                // picked up from the next key onward.
                scanInputDevices();
            }

            // No? Fallback to default interceptions
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            {
                // Back key order: close the navbar drawer, then the chat drawer (only when chat
                // has no large holder), then the sidebar, then the large chat holder. If none is
                // open, the page's interfaceBackPress runs. Back is always consumed here, so the
                // activity never finishes from the back key.
                if (drawerLayout != null)
                {
                    if (drawerLayout.isDrawerOpen(navbarFragment.getView()))
                    {
                        drawerLayout.closeDrawer(navbarFragment.getView());
                        return true;
                    }

                    if (bigChatHolder == null && drawerLayout.isDrawerOpen(chatWebView))
                    {
                        drawerLayout.closeDrawer(chatWebView);
                        return true;
                    }
                }

                if (sidebarFrame != null && sidebarFrame.getVisibility() == View.VISIBLE)
                {
                    sidebarFrame.setVisibility(View.GONE);
                    return true;
                }

                if (bigChatHolder != null && bigChatHolder.getVisibility() == View.VISIBLE)
                {
                    bigChatHolder.setVisibility(View.GONE);
                    return true;
                }

                runJavascriptUrl("javascript:interfaceBackPress()");
                return true;
            }
            else
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU)
            {
                // Menu toggles the page toolbar when use_toolbar is "1"; otherwise it toggles the
                // native menu and tells the page through onMenuPress.
                if (getString(R.string.use_toolbar).contentEquals("1"))
                {
                    runJavascriptUrl("javascript:toggleToolbar()");
                }
                else
                {
                    toggleSidebar();
                    runJavascriptUrl("javascript:onMenuPress()");
                }

                return true;
            }
        }

        // Key-up events are translated for the same two device lists. Unmapped keys fall through
        // to the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_UP)
        {
            for (int id : gamepadDeviceIds)
            {
                // Gamepad btns
                if (id == event.getDeviceId())
                {
                    if (onGamepadKeyUp(event.getKeyCode(), id))
                        return true;
                }
            }

            for (int id : keyboardDeviceIds)
            {
                // Keyboard pad keys
                if (id == event.getDeviceId())
                {
                    if (onKeyboardPadKeyUp(event.getKeyCode(), id))
                        return true;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * The WebView class used for the main page. It reports itself as a text editor, and it leaves
     * joystick moves unhandled so that the activity's onGenericMotionEvent translates them.
     */
    public class InputAwareWebView extends WebView
    {
        public InputAwareWebView(Context c)
        {
            super(c);
        }

        /**
         * Returning true makes the input method treat the page as an editable field, so the soft
         * keyboard can connect to it.
         */
        @Override
        public boolean onCheckIsTextEditor()
        {
            return true;
        }

        /**
         * Joystick movement passes through to the view's normal handling while a menu is open, so
         * it can move focus there.
         */
        @Override
        public boolean onGenericMotionEvent(MotionEvent event)
        {
            if (sidebarFrame != null && sidebarFrame.getVisibility() == View.VISIBLE)
            {
                return super.onGenericMotionEvent(event);
            }

            if (navbarFragment != null && navbarFragment.getView() != null)
            {
                if (drawerLayout != null && drawerLayout.isDrawerOpen(navbarFragment.getView()))
                {
                    return super.onGenericMotionEvent(event);
                }
            }

            // Joystick movement is handled by the activity
            if (event.isFromSource(InputDevice.SOURCE_CLASS_JOYSTICK)
                    && event.getAction() == MotionEvent.ACTION_MOVE)
            {
                // Returning false marks the move as unhandled, which lets the event reach the
                // activity's onGenericMotionEvent and its axis translation.
                return false;
            }

            return super.onGenericMotionEvent(event);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event)
        {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Maps one gamepad button to the name the page expects and sends gamepadDown. Unmapped keys
     * return false, so the caller can try other handling. D-pad directions set their held flag,
     * and a repeat while held is consumed without a second send; for example, holding up sends
     * "up" once however many key repeats arrive.
     */
    private boolean onGamepadKeyDown(int keycode, int deviceId)
    {
        String direction = "a";

        switch (keycode)
        {
            case KeyEvent.KEYCODE_BUTTON_A:
                direction = "a";
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                direction = "b";
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                direction = "x";
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                direction = "y";
                break;
            case KeyEvent.KEYCODE_BUTTON_L1:
                direction = "lb";
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                direction = "rb";
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                direction = "up";
                // gamepadStates has an entry for every id in gamepadDeviceIds, which is the only
                // list that callers pass ids from, so the lookup always finds a state.
                if (gamepadStates.get(deviceId).upHeld) return true;
                gamepadStates.get(deviceId).upHeld = true;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                direction = "left";
                if (gamepadStates.get(deviceId).leftHeld) return true;
                gamepadStates.get(deviceId).leftHeld = true;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                direction = "right";
                if (gamepadStates.get(deviceId).rightHeld) return true;
                gamepadStates.get(deviceId).rightHeld = true;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                direction = "down";
                if (gamepadStates.get(deviceId).downHeld) return true;
                gamepadStates.get(deviceId).downHeld = true;
                break;
            case KeyEvent.KEYCODE_BUTTON_START:
                direction = "start";
                break;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                direction = "select";
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                direction = "ls";
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                direction = "rs";
                break;
            default:
                return false;
        }

        sendGamepadDown(direction, Integer.toString(deviceId));

        return true;
    }

    /**
     * Posts the page's gamepadDown call with the button name and device id as strings. The name
     * always comes from a fixed set, and the id is numeric.
     */
    private void sendGamepadDown(final String direction, final String deviceId)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                runJavascriptUrl("javascript:gamepadDown('" + direction + "','" +
                        deviceId + "')");
            }
        });
    }

    /**
     * The reverse of onGamepadKeyDown. A d-pad release is sent only when that direction was held,
     * so a release whose press was already cleared by the stick is consumed without a second
     * gamepadUp.
     */
    private boolean onGamepadKeyUp(int keycode, int deviceId)
    {
        String direction = "a";

        switch (keycode)
        {
            case KeyEvent.KEYCODE_BUTTON_A:
                direction = "a";
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                direction = "b";
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                direction = "x";
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                direction = "y";
                break;
            case KeyEvent.KEYCODE_BUTTON_L1:
                direction = "lb";
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                direction = "rb";
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                direction = "up";
                if (gamepadStates.get(deviceId).upHeld) gamepadStates.get(deviceId).upHeld = false;
                else
                    return true;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                direction = "left";
                if (gamepadStates.get(deviceId).leftHeld) gamepadStates.get(deviceId).leftHeld = false;
                else
                    return true;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                direction = "right";
                if (gamepadStates.get(deviceId).rightHeld) gamepadStates.get(deviceId).rightHeld = false;
                else
                    return true;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                direction = "down";
                if (gamepadStates.get(deviceId).downHeld) gamepadStates.get(deviceId).downHeld = false;
                else
                    return true;
                break;
            case KeyEvent.KEYCODE_BUTTON_START:
                direction = "start";
                break;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                direction = "select";
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                direction = "ls";
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                direction = "rs";
                break;
            default:
                return false;
        }

        sendGamepadUp(direction, Integer.toString(deviceId));
        return true;
    }

    private void sendGamepadUp(final String direction, final String deviceId)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                runJavascriptUrl("javascript:gamepadUp('" + direction + "','" +
                        deviceId + "')");
            }
        });
    }

    /**
     * Turns stick and trigger positions into the same down and up events as the buttons, with 0.45
     * as the dead zone. It reports at most one change per motion event, because each branch
     * returns right after sending. For example, X at -0.6 sends "left" down; a later event with X
     * at -0.2 sends "left" up.
     */
    private boolean onGamepadAxisMotion(MotionEvent event, int deviceId)
    {
        float threshold = 0.45f;

        if (gamepadStates == null)
            return false;

        // Only the state of the device that sent the event is checked. Returns false when
        // gamepadStates does not exist yet or the device is not a known gamepad.
        for (int id : gamepadDeviceIds)
        {
            if (id != event.getDeviceId())
                continue;

            // Each direction is tested in turn. A value past the threshold presses the direction
            // if it is not held, and a value back inside releases it if it is held.
            if (event.getAxisValue(MotionEvent.AXIS_X) < -threshold)
            {
                if (!gamepadStates.get(id).leftHeld)
                {
                    gamepadStates.get(id).leftHeld = true;
                    sendGamepadDown("left", Integer.toString(id));
                    return true;
                }
            } else
            {
                if (gamepadStates.get(id).leftHeld)
                {
                    gamepadStates.get(id).leftHeld = false;
                    sendGamepadUp("left", Integer.toString(id));
                    return true;
                }
            }

            if (event.getAxisValue(MotionEvent.AXIS_X) > threshold)
            {
                if (!gamepadStates.get(id).rightHeld)
                {
                    gamepadStates.get(id).rightHeld = true;
                    sendGamepadDown("right", Integer.toString(id));
                    return true;
                }
            } else
            {
                if (gamepadStates.get(id).rightHeld)
                {
                    gamepadStates.get(id).rightHeld = false;
                    sendGamepadUp("right", Integer.toString(id));
                    return true;
                }
            }

            if (event.getAxisValue(MotionEvent.AXIS_Y) < -threshold)
            {
                if (!gamepadStates.get(id).upHeld)
                {
                    gamepadStates.get(id).upHeld = true;
                    sendGamepadDown("up", Integer.toString(id));
                    return true;
                }
            } else
            {
                if (gamepadStates.get(id).upHeld)
                {
                    gamepadStates.get(id).upHeld = false;
                    sendGamepadUp("up", Integer.toString(id));
                    return true;
                }
            }

            if (event.getAxisValue(MotionEvent.AXIS_Y) > threshold)
            {
                if (!gamepadStates.get(id).downHeld)
                {
                    gamepadStates.get(id).downHeld = true;
                    sendGamepadDown("down", Integer.toString(id));
                    return true;
                }
            } else
            {
                if (gamepadStates.get(id).downHeld)
                {
                    gamepadStates.get(id).downHeld = false;
                    sendGamepadUp("down", Integer.toString(id));
                    return true;
                }
            }

            // The Z and RZ axes are treated as the right stick: Z gives rleft and rright, RZ gives
            // rup and rdown.
            if (event.getAxisValue(MotionEvent.AXIS_Z) < -threshold)
            {
                if (!gamepadStates.get(id).rLeftHeld)
                {
                    gamepadStates.get(id).rLeftHeld = true;
                    sendGamepadDown("rleft", Integer.toString(id));
                    return true;
                }
            } else
            {
                if (gamepadStates.get(id).rLeftHeld)
                {
                    gamepadStates.get(id).rLeftHeld = false;
                    sendGamepadUp("rleft", Integer.toString(id));
                    return true;
                }
            }

            if (event.getAxisValue(MotionEvent.AXIS_Z) > threshold)
            {
                if (!gamepadStates.get(id).rRightHeld)
                {
                    gamepadStates.get(id).rRightHeld = true;
                    sendGamepadDown("rright", Integer.toString(id));
                    return true;
                }
            } else
            {
                if (gamepadStates.get(id).rRightHeld)
                {
                    gamepadStates.get(id).rRightHeld = false;
                    sendGamepadUp("rright", Integer.toString(id));
                    return true;
                }
            }

            if (event.getAxisValue(MotionEvent.AXIS_RZ) < -threshold)
            {
                if (!gamepadStates.get(id).rUpHeld)
                {
                    gamepadStates.get(id).rUpHeld = true;
                    sendGamepadDown("rup", Integer.toString(id));
                    return true;
                }
            } else
            {
                if (gamepadStates.get(id).rUpHeld)
                {
                    gamepadStates.get(id).rUpHeld = false;
                    sendGamepadUp("rup", Integer.toString(id));
                    return true;
                }
            }

            if (event.getAxisValue(MotionEvent.AXIS_RZ) > threshold)
            {
                if (!gamepadStates.get(id).rDownHeld)
                {
                    gamepadStates.get(id).rDownHeld = true;
                    sendGamepadDown("rdown", Integer.toString(id));
                    return true;
                }
            } else
            {
                if (gamepadStates.get(id).rDownHeld)
                {
                    gamepadStates.get(id).rDownHeld = false;
                    sendGamepadUp("rdown", Integer.toString(id));
                    return true;
                }
            }

            // The left trigger counts as pressed when either LTRIGGER or BRAKE passes the
            // threshold, to cover controllers that report on either axis.
            if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) > threshold ||
                    event.getAxisValue(MotionEvent.AXIS_BRAKE) > threshold)
            {
                if (!gamepadStates.get(id).ltHeld)
                {
                    gamepadStates.get(id).ltHeld = true;
                    sendGamepadDown("lt", Integer.toString(id));
                    return true;
                }
            } else
            {
                if (gamepadStates.get(id).ltHeld)
                {
                    gamepadStates.get(id).ltHeld = false;
                    sendGamepadUp("lt", Integer.toString(id));
                    return true;
                }
            }

            //AXIS_RTRIGGER
            if (event.getAxisValue(MotionEvent.AXIS_RTRIGGER) > threshold ||
                    event.getAxisValue(MotionEvent.AXIS_GAS) > threshold ||
                    event.getAxisValue(MotionEvent.AXIS_THROTTLE) > threshold)
            {
                // The right trigger counts as pressed when any of RTRIGGER, GAS or THROTTLE passes
                // the threshold.
                if (!gamepadStates.get(id).rtHeld)
                {
                    gamepadStates.get(id).rtHeld = true;
                    sendGamepadDown("rt", Integer.toString(id));
                    return true;
                }
            } else
            {
                if (gamepadStates.get(id).rtHeld)
                {
                    gamepadStates.get(id).rtHeld = false;
                    sendGamepadUp("rt", Integer.toString(id));
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Maps remote-style keys to gamepad names for the page: play/pause is start, fast-forward and
     * rewind are the bumpers, and center is a. No held flags are kept, so key repeats from a held
     * key each send another gamepadDown.
     */
    private boolean onKeyboardPadKeyDown(int keycode, int deviceId)
    {
        String direction = "start";

        switch (keycode)
        {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                direction = "start";
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                direction = "rb";
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                direction = "lb";
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                direction = "up";
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                direction = "left";
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                direction = "right";
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                direction = "down";
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                direction = "a";
                break;
            default:
                return false;
        }

        sendGamepadDown(direction, Integer.toString(deviceId));
        return true;
    }

    /**
     * The release side of onKeyboardPadKeyDown, using the same mapping. Unmapped keys return
     * false.
     */
    private boolean onKeyboardPadKeyUp(int keycode, int deviceId)
    {
        String direction = "start";

        switch (keycode)
        {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                direction = "start";
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                direction = "rb";
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                direction = "lb";
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                direction = "up";
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                direction = "left";
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                direction = "right";
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                direction = "down";
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                direction = "a";
                break;
            default:
                return false;
        }

        sendGamepadUp(direction, Integer.toString(deviceId));
        return true;
    }

    /**
     * Passes each activity result on to the bridge, the navbar fragment and billing. The games
     * client receives only request code 114. billing is assumed non-null because onCreate creates
     * it before anything can start an activity for a result.
     */
    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data)
    {
        // Pass activity results to fragments

        if (bridge != null)
            bridge.onActivityResult(reqCode, resCode, data);

        if (navbarFragment != null)
        {
            navbarFragment.onActivityResult(reqCode, resCode, data);
        }

        // Pass activity results to handler
        if (reqCode == 114)
        {
            if (playGames != null)
                playGames.onActivityResult(reqCode, resCode, data);
        }

        billing.onActivityResult(reqCode, resCode, data);

        super.onActivityResult(reqCode, resCode, data);
    }

    /**
     * Lets the navbar re-lay its feature image after a configuration change the activity handles
     * itself.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (navbarFragment != null)
            navbarFragment.updateFeatureLayout();
    }

    /**
     * Sets up the activity. The theme and window flags come first, then super.onCreate. After that
     * it parses the launch intent, gathers services and analytics, inflates the layout and starts
     * billing. Last, it decides the storage folder, and that decision either calls finishInit
     * directly or defers it to a dialog or to onRequestPermissionsResult.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d("WebAppCore", "Creating Activity");

        resumed = true;

        // TV detection comes from the UI mode manager. It has to run before theme selection,
        // because TV uses its own fullscreen theme.
        if (((UiModeManager)getSystemService(UI_MODE_SERVICE)).
                getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
        {
            isTv = true;
        }

        // The theme colour saved under app_theme defaults to "#000000". It is passed to every
        // ThemeHelper call and later used for the ad background.
        SharedPreferences themeprefs = getSharedPreferences("prefs", MODE_PRIVATE);
        appTheme = themeprefs.getString("app_theme", "#000000");

        // The window style is chosen by priority. Transparency gets the wallpaper theme with
        // translucent bars; otherwise TV gets its fullscreen theme; otherwise hide_statusbar and
        // the dark-theme setting pick one of four phone themes.
        if (allowsTransparency())
        {
            ThemeHelper.setWallpaperFullscreenTheme(this, appTheme);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        else
        if (isTv())
        {
            ThemeHelper.setFullscreenTvTheme(this, appTheme);
        }
        else
        {
            if (getString(R.string.hide_statusbar).contentEquals("1"))
            {
                if (isDarkTheme())
                    ThemeHelper.setFullscreenTvTheme(this, appTheme);
                else
                    ThemeHelper.setFullscreenTheme(this, appTheme);
            }
            else
            {
                if (isDarkTheme())
                    ThemeHelper.setNoActionbarDarkTheme(this, appTheme);
                else
                    ThemeHelper.setThemeForColor(this, appTheme);
            }

            // Hidden navigation with sticky immersive mode keeps the soft keys away until the user
            // swipes, on non-TV devices only.
            if (getString(R.string.hide_softkeys).contentEquals("1"))
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        // Theme and window setup has already run, so it applies before super.onCreate and before
        // setContentView inflates the layout.
        super.onCreate(savedInstanceState);

        LaunchParser.LaunchData launchData = LaunchParser.parse(WebAppActivity.this, getIntent());

        // There was  data, grab it
        if (launchData.hasData)
        {
            // Launch action "amk" asks for a purchase restore, which runs below once billing
            // exists. Any other launch data becomes the pending file and URI for the bridge.
            if (launchData.action.contentEquals("amk"))
            {
                restorePurchase = true;
            } else
            {
                pendingFile = launchData.file;
                pendingUri = launchData.uri;
            }
        }

        // Launch parameter passed in
        if (launchData.hasParam)
        {
            // The longer of the two trimmed parameters wins. For example, param "lvl" with
            // extraParam " level2 " gives "level2". A shortcut extra below overrides both.
            launchParam = launchData.param;

            if (launchData.extraParam.trim().length() > launchData.param.trim().length())
                launchParam = launchData.extraParam.trim();
        }

        if (getIntent().getExtras() != null)
        {
            if (getIntent().getExtras().containsKey("wac_shortcut_intent"))
            {
                launchParam = getIntent().getExtras().getString("wac_shortcut_intent");
            }
        }

        app = (WebAppApplication) getApplication();
        appConfig = app.getAppConfig();
        analytics = app.getAnalytics();
        deviceType = "phone";
        // The real density replaces the default used by dpToPx, and the width in dp decides
        // between phone and tablet. For example, 1200 px at density 2.0 is 600 dp, which gives
        // "tablet".
        displayMetrics = this.getResources().getDisplayMetrics();
        densityDpi = displayMetrics.densityDpi;

        if (isTv)
        {
            deviceType = "tv";

            if (appConfig.getStoreType().contentEquals("3"))
                deviceType = "firetv";
        }
        else
        {
            float dpWidth = displayMetrics.widthPixels / displayMetrics.density;

            if (dpWidth >= 600)
                deviceType = "tablet";
        }

        appMarket = new AppMarket(this, getString(R.string.ape_market_id), appConfig.getStoreType(),
                isTv(), deviceType);

        // Install tracking, market registration and app-view analytics happen only for bundled
        // pages, matching trackEvent.
        if (getString(R.string.run_from_server).contentEquals("0"))
        {
            analytics.trackInstall(appConfig.getAnalyticsId());
            appMarket.register(appConfig.getMarketKey());

            if (isTv())
            {
                analytics.trackEvent("TV App", "Opened", getString(R.string.app_name), true);

                if (appConfig.getStoreType().contentEquals("3"))
                {
                    analytics.trackAppView("Web App Core v" + getString(R.string.web_app_core) +
                            " for Fire TV", true);
                }
                else
                {
                    analytics.trackAppView("Web App Core v" + getString(R.string.web_app_core) +
                            " for Android TV", true);
                }
            }
            else
            {
                analytics.trackAppView("Web App Core v" + getString(R.string.web_app_core) +
                        " for Android", true);
            }

            if (!getString(R.string.supplemental_analytics_id).contentEquals("0"))
            {
                analytics.trackScreen(getString(R.string.supplemental_analytics_id),
                        getString(R.string.app_name));
            }
        }

        // The inline layout is used when allow_inline_menu is "1". finishInit reads that same
        // resource to decide whether the sidebar starts visible.
        if (getString(R.string.allow_inline_menu).contentEquals("1"))
            setContentView(R.layout.wac_inline);
        else
            setContentView(R.layout.wac_activity);

        if (getResources().getBoolean(R.bool.keep_screen_on))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        isFullRelease = getResources().getBoolean(R.bool.i_fgm);
        storeType = appConfig.getStoreType();
        apeMarketId = getString(R.string.ape_market_id);
        String paypalId = getString(R.string.paypal_id);
        String gplaySubId = "0";
        String gplaySpid = getString(R.string.gplay_premium_sku);
        String amazonSpid = getString(R.string.amazon_premium_sku);

        gplaySubId = getString(R.string.gplay_sub_id);

        menuItems = new ArrayList<>();

        // Billing gets every store's ids and decides for itself which store applies. Its listener
        // maps the reported store label to the matching premium flag in the login manager.
        billing = new PurchaseHelper(this, storeType, paypalId, gplaySubId, gplaySpid, amazonSpid);
        billing.setPurchaseListener(new PurchaseHelper.PurchaseListener()
        {
            @Override
            public void onPurchaseComplete(String packageName)
            {
                WebAppActivity.this.onPurchaseComplete(packageName);

                if (navbarFragment != null)
                {
                    if (navbarFragment.getLoginManager() != null)
                    {
                        if (packageName.contentEquals("PayPal"))
                            navbarFragment.getLoginManager().setPaypalPremium(true);

                        if (packageName.contentEquals("Amazon Appstore"))
                            navbarFragment.getLoginManager().setAmazonPremium(true);

                        if (packageName.contentEquals("Google Play"))
                            navbarFragment.getLoginManager().setGooglePlayPremium(true);
                    }
                }
            }
        });
        // Billing starts before the storage decision, so isPremium can consult it by the time
        // finishInit runs.
        billing.start();

        // Cleared here; finishInit looks the toolbar up again once the layout exists.
        toolbar = null;

        // Volume keys adjust the media stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Do we need to restore a purchase?
        if (restorePurchase)
        {
            // The flag is cleared before the restore so the restore runs once per launch.
            restorePurchase = false;
            billing.restorePurchase(launchData.file, apeMarketId, getString(R.string.app_name));
        }

        // The saved folder paths use "0" to mean "not saved yet". has_init_folder,
        // init_folder_path and init_cache_path are all written by finishInit.
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        boolean hasInitFolder = prefs.getBoolean("has_init_folder", false);
        String initFolderPath = prefs.getString("init_folder_path", "0");
        String initCachePath = prefs.getString("init_cache_path", "0");
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasPermission == PackageManager.PERMISSION_GRANTED)
        {
            // With storage permission, saved paths are reused. If any of the three is missing, the
            // folder is rebuilt as a folder named after the app in the external storage root, or
            // in its Documents folder, unless custom_app_folder_location overrides it. The cache
            // goes inside it.
            if (!hasInitFolder || initFolderPath.contentEquals("0") || initCachePath.contentEquals("0"))
            {
                String path = "/";

                if (getString(R.string.use_docs_folder).contentEquals("1"))
                    path = "/Documents/";

                initFolderPath = prefs.getString("custom_app_folder_location",
                        Environment.getExternalStorageDirectory() + path +
                                getString(R.string.app_name));
                initCachePath = initFolderPath + "/cache";
            }

            finishInit(initFolderPath, initCachePath, appTheme);
        }
        else
        {
            // Without permission, a saved folder is reused only when it is the internal files
            // folder, since that needs no permission.
            if (hasInitFolder && !initFolderPath.contentEquals("0") && !initCachePath.contentEquals("0"))
            {
                boolean isSameFolder = initFolderPath.contentEquals(getFilesDir().getPath());

                if (isSameFolder)
                {
                    finishInit(initFolderPath, initCachePath, appTheme);
                    return;
                }
            }

            // Apps configured not to use external storage go straight to internal storage.
            if (getString(R.string.use_external_storage).contentEquals("0"))
            {
                initFolderPath = getFilesDir().getPath();
                initCachePath = initFolderPath + "/cache";

                finishInit(initFolderPath, initCachePath, appTheme);
                return;
            }

            String path = "/";

            if (getString(R.string.use_docs_folder).contentEquals("1"))
                path = "/Documents/";

            // Below API 23 permissions are granted at install time and cannot be requested at
            // runtime, so the external path is used without asking.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                File f = new File(prefs.getString("custom_app_folder_location",
                    Environment.getExternalStorageDirectory() + path +
                        getString(R.string.app_name)));
                initFolderPath = f.getPath();
                initCachePath = initFolderPath + "/cache";

                finishInit(initFolderPath, initCachePath, appTheme);
                return;
            }

            // When the system says an explanation should be shown, a dialog explains the request
            // first. Ok starts the request, while Deny and Cancel both fall back to internal
            // storage.
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
                aDialog.setTitle("External Storage");
                aDialog.setCancelable(true);
                aDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        String[] permissions = new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        };

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            requestPermissions(permissions, 141);
                    }
                });
                aDialog.setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        String initFolderPath = getFilesDir().getPath();
                        String initCachePath = initFolderPath + "/cache";

                        finishInit(initFolderPath, initCachePath, appTheme);
                    }
                });
                aDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        String initFolderPath = getFilesDir().getPath();
                        String initCachePath = initFolderPath + "/cache";

                        finishInit(initFolderPath, initCachePath, appTheme);
                    }
                });

                String path2 = "/";

                if (getString(R.string.use_docs_folder).contentEquals("1"))
                    path2 = "/Documents/";

                // path2 matches the folder choice above, so the directory named in the message is
                // the one that will be used.
                aDialog.setMessage(getString(R.string.app_name) + " is about to request permission to access your " +
                        "device external storage.  This is done to retain your saved files and " +
                        "progress.  The app can still run without this permission and will save " +
                        "its data internally, but you run the risk of losing saved data if it " +
                        "exceeds the app internal storage quota.  If you accept, " +
                        getString(R.string.app_name) + " will only access and store data in the " +
                        "/storage" + path2 +
                        getString(R.string.app_name) + "/ directory on your device.");
                aDialog.create().show();
            }
            else
            {
                // Request code 141 sends the answer to onRequestPermissionsResult, which makes the
                // storage decision there.
                String[] permissions = new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                };

                requestPermissions(permissions, 141);
            }
        }
    }

    /**
     * Finishes any flow that asked for a permission. 141 is the storage request and always ends in
     * finishInit. 142 and 143 are camera and microphone requests from the page. Other codes belong
     * to the bridge or app config. Only the first result entry is checked, so for 141 the write
     * permission alone decides.
     */
    @Override
    public void onRequestPermissionsResult(int reqCode, String[] perm, int[] grantResults)
    {
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);

        switch (reqCode)
        {
            case 141:

                String path = "/";
                String initFolderPath;
                String initCachePath;

                if (getString(R.string.use_docs_folder).contentEquals("1"))
                    path = "/Documents/";

                // A granted request uses the external folder; denial or an empty result, which
                // happens when the request is interrupted, uses internal storage. Both run
                // finishInit, so startup goes ahead either way.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    File f = new File(prefs.getString("custom_app_folder_location",
                            Environment.getExternalStorageDirectory() + path +
                                    getString(R.string.app_name)));
                    initFolderPath = f.getPath();
                    initCachePath = initFolderPath + "/cache";

                    finishInit(initFolderPath, initCachePath, appTheme);
                }
                else
                {
                    // Permission denied, store data internally
                    initFolderPath = getFilesDir().getPath();
                    initCachePath = initFolderPath + "/cache";

                    finishInit(initFolderPath, initCachePath, appTheme);
                }

                break;

            // A camera grant completes the WebView's pending video request when there is one;
            // otherwise the bridge is told, since it may have asked for the camera itself.
            case 142:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    if (pendingVideoRequest != null)
                    {
                        pendingVideoRequest.grant(pendingVideoRequest.getResources());
                    }
                    else
                    if (bridge != null)
                    {
                        bridge.onCameraPermissionGranted();
                    }
                }
                break;

            // A microphone grant completes the WebView's pending audio request, granting every
            // resource that request listed.
            case 143:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    if (pendingAudioRequest != null)
                    {
                        pendingAudioRequest.grant(pendingAudioRequest.getResources());
                    }
                }
                break;

            // Unknown request codes go to both the bridge and app config, so each can pick out its
            // own codes.
            default:

                if (bridge != null)
                    bridge.onRequestPermissionsResult(reqCode, perm, grantResults);

                if (appConfig != null)
                    appConfig.onRequestPermissionsResult(reqCode, perm, grantResults);

                break;
        }
    }

    /**
     * Set by the page through onFrameScriptLoaded. It is read only by the diagnostic log that
     * finishInit schedules.
     */
    private boolean frameScriptLoaded = false;

    public void onFrameScriptLoaded()
    {
        frameScriptLoaded = true;
    }

    public GamesClient getPlayGames() { return playGames; }

    /**
     * Keeps audioFocused in step with the system. A permanent loss also abandons focus, so a later
     * requestAudioFocus starts a new request.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener()
    {
        @Override
        public void onAudioFocusChange(int focusChange)
        {
            switch (focusChange)
            {
                case AudioManager.AUDIOFOCUS_GAIN:
                    audioFocused = true;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    audioFocused = false;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    audioFocused = false;
                    audioManager.abandonAudioFocus(audioFocusListener);
                    break;
            }
        }
    };

    /**
     * Asks for lasting focus on the music stream. audioFocused becomes true only when the request
     * is granted; otherwise it is left as it was.
     */
    public void requestAudioFocus()
    {
        if (audioManager == null)
            return;

        int audioResult = audioManager.requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        if (audioResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            audioFocused = true;
    }

    /**
     * onPause calls this, so focus is released whenever the activity leaves the foreground. It
     * does nothing before finishInit sets audioManager.
     */
    public void abandonAudioFocus()
    {
        if (audioManager == null)
            return;

        int audioResult = audioManager.abandonAudioFocus(audioFocusListener);

        if (audioResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            audioFocused = false;
    }

    public boolean hasAudioFocus() { return audioFocused; }

    /**
     * Syncs the drawer indicator once the activity's state has been restored. finishInit also
     * syncs it right after creating the toggle.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        if (drawerToggle != null)
            drawerToggle.syncState();
    }

    public AnalyticsTracker getAnalytics() { return analytics; }
    public WebAppBridge getBridge() { return bridge; }

    /**
     * Shows a banner only for non-premium users with banners enabled and no no-ads period, and
     * never on TV. Otherwise it empties and hides the container. The show branch assumes setUpAds
     * created adManager, which it does for any non-premium user.
     */
    public void showBannerAds()
    {
        if (!isPremium() && getString(R.string.disable_banners).contentEquals("N") && !noAdsPeriod)
        {
            if (!isTv)
                adManager.showBanner(adContainer, ThemeHelper.adBackgroundColor(appTheme));
        }
        else
        {
            adContainer.removeAllViews();
            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Premium status comes from the first source that says yes, in this order: the i_fgm resource,
     * demo_mode "Y", billing, then the navbar login manager. Without a navbar or a login manager
     * only the first three count.
     */
    public boolean isPremium()
    {
        if (isFullRelease)
        {
            Log.d("getIsPremium", "FULL RELEASE");
            return true;
        }

        if (getString(R.string.demo_mode).contentEquals("Y"))
        {
            Log.d("getIsPremium", "DEMO MODE");
            return true;
        }

        if (billing != null && billing.isPremium())
        {
            Log.d("getIsPremium", "PH NULL OR YES");
            if (billing == null) Log.d("getIsPremium", "YEAH ITS NULL");
            return true;
        }

        if (navbarFragment == null)
            return false;

        if (navbarFragment.getLoginManager() == null)
            return false;

        if (navbarFragment.getLoginManager().isPremium())
        {
            Log.d("getIsPremium", "ACT HELPER WOES?");
            return true;
        }

        return false;
    }

    /**
     * Removes banners natively and in the page, hides the premium entry, and for store types "2"
     * and "3" also hides the sponsor entry. It needs adContainer and navbarFragment, so it must
     * run after finishInit.
     */
    public void removeAds()
    {
        adContainer.removeAllViews();
        adContainer.setVisibility(View.GONE);
        runJavascriptUrl("javascript:finalizePremiumAndRemoveBannerAds()");
        navbarFragment.setShowPremium(false);

        if (appConfig.getStoreType().contentEquals("3") || appConfig.getStoreType().contentEquals("2"))
            navbarFragment.setShowSponsor(false);
    }

    /**
     * onStart and onStop both forward to the bridge and the games client, each only when that
     * object exists.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (bridge != null)
            bridge.onStart();
        if (playGames != null)
            playGames.onStart();
    }

    @Override
    public void onStop()
    {
        if (bridge != null)
            bridge.onStop();

        if (playGames != null)
            playGames.onStop();

        super.onStop();
    }

    /**
     * Resumes each service that exists. The device lists are rebuilt on every resume, since
     * controllers may have been attached or removed while the activity was away.
     */
    @Override
    public void onResume()
    {
        Log.d("WAC", "ON RESUME");
        resumed = true;

        super.onResume();

        scanInputDevices();

        if (adManager != null)
            adManager.resume();

        if (interstitialAds != null)
            interstitialAds.resume();

        if (billing != null)
            billing.resume();

        if (bridge != null)
            bridge.onResume();

        // For store type "3" the WebView is never paused or resumed. Elsewhere its timers are
        // resumed only when the configuration also pauses them in onPause, so the two calls stay
        // paired.
        if (appConfig != null && !appConfig.getStoreType().contentEquals("3") && webView != null)
        {
            Log.d("WebAppCore", "resume webview");
            webView.onResume();

            if (getResources().getBoolean(R.bool.pause_timers_on_pause))
                webView.resumeTimers();
        }

        // The page's onResume runs only once it has reported ready.
        if (jsReady)
            runJavascriptUrl("javascript:onResume()");
    }

    /**
     * Copies the store premium state into the login manager before leaving the foreground, then
     * pauses the ads, the page, audio and the WebView.
     */
    @Override
    public void onPause()
    {

        resumed = false;

        // For store types "3" and "2", the store's own premium answer is written into the login
        // manager, and i_fgm forces it to true.
        if (navbarFragment != null && billing != null && appConfig != null)
        {
            if (navbarFragment.getLoginManager() != null)
            {
                if (appConfig.getStoreType().contentEquals("3"))
                {
                    boolean premiumFlag = billing.hasAmazonPremium();

                    if (isFullRelease)
                        premiumFlag = true;

                    navbarFragment.getLoginManager().setAmazonPremium(premiumFlag);
                }

                if (appConfig.getStoreType().contentEquals("2"))
                {
                    boolean premiumFlag = billing.hasGooglePlayPremium();

                    if (isFullRelease)
                        premiumFlag = true;

                    navbarFragment.getLoginManager().setGooglePlayPremium(premiumFlag);
                }
            }
        }

        if (adManager != null)
            adManager.pause();

        if (interstitialAds != null)
            interstitialAds.pause();

        // Clearing the channel makes the next openChatChannel reload, even for the same channel.
        currentChatChannel = null;

        // Unlike onResume, the page's onPause is sent whether or not the page has reported ready.
        runJavascriptUrl("javascript:onPause()");
        abandonAudioFocus();

        if (bridge != null)
            bridge.onPause();

        // The WebView is paused after super.onPause, mirroring onResume, where it is resumed after
        // super.onResume.
        super.onPause();

        if (appConfig != null && !appConfig.getStoreType().contentEquals("3") && webView != null)
        {
            Log.d("WebAppCore", "pause webview");
            webView.onPause();

            if (getResources().getBoolean(R.bool.pause_timers_on_pause))
                webView.pauseTimers();
        }
    }

    /**
     * Destroys the bridge, ads and billing at once. The WebView is torn down 400 ms later, and
     * that teardown ends the process.
     */
    @Override
    public void onDestroy()
    {
        if (bridge != null)
            bridge.destroy();

        if (adManager != null)
            adManager.destroy();

        if (billing != null)
            billing.destroy();

        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                destroyWebView();
            }
        }, 400);

        super.onDestroy();
    }

    /**
     * Translates analog stick moves from known gamepads while no menu is open. Move events from
     * other devices, and non-move events, go to the default handling.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        if (sidebarFrame != null && sidebarFrame.getVisibility() == View.VISIBLE)
        {
            return super.onGenericMotionEvent(event);
        }

        if (drawerLayout != null && drawerLayout.isDrawerOpen(navbarFragment.getView()))
        {
            return super.onGenericMotionEvent(event);
        }

        // Check that the event came from a game controller
        if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            for (int id : gamepadDeviceIds)
            {
                if (id == event.getDeviceId())
                {
                    // The axis handler's result is returned even when it is false, so gamepad
                    // moves never reach the default handling.
                    return onGamepadAxisMotion(event, id);
                }
            }
        }

        return super.onGenericMotionEvent(event);
    }

    /**
     * A tapped toolbar item is matched to the page's entry by title and reported to
     * toolbarItemSelected. The home button then toggles the menu and notifies the page, whether or
     * not an entry matched.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        for (MenuEntry entry : menuItems)
        {
            if (item.getTitle() != null && entry.title.contentEquals(item.getTitle().toString()))
            {
                if (entry.action == null)
                {
                    runJavascriptUrl("javascript:toolbarItemSelected('" + jsStringContent(entry.title) + "',null)");
                } else
                {
                    runJavascriptUrl("javascript:toolbarItemSelected('" + jsStringContent(entry.title) + "','" +
                            jsStringContent(entry.action) + "')");
                }

                break;
            }
        }

        // Activate the navigation drawer toggle
        if (item.getItemId() == android.R.id.home)
        {
            toggleSidebar();
            runJavascriptUrl("javascript:onMenuPress()");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the menu from menuItems on each invalidation. Text-only entries get no icon and
     * stay in the overflow, while icon entries get a 24 dp tinted icon and show in the bar when
     * there is room.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (menuItems == null)
            return false;

        for (MenuEntry entry : menuItems)
        {
            MenuItem item = menu.add(entry.title);

            if (!entry.textOnly)
            {
                Drawable icon = scaleIcon(ContextCompat.getDrawable(this, entry.iconRes));
                // Icons are dark translucent on light toolbar colours and white on dark ones,
                // based on themeColor.
                icon.setTint(Color.parseColor(ThemeHelper.isLightColor(this.themeColor) ? "#99000000" : "#ffffff"));
                item.setIcon(icon);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }

        return true;
    }

    /**
     * Resizes an icon to 24 dp square without filtering, falling back to 24 px if the conversion
     * gives zero. The drawable must be a BitmapDrawable, or the cast throws.
     */
    private Drawable scaleIcon(Drawable drawable)
    {
        int iconSize = 24;

        int newSize = dpToPx(24);
        if (newSize > 0) iconSize = newSize;

        Bitmap b = ((BitmapDrawable) drawable).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, iconSize, iconSize, false);
        return new BitmapDrawable(getResources(), bitmapResized);
    }

    /**
     * Opens or closes whichever menu the layout has, the sidebar frame or the navbar drawer.
     * Closing sends focus to the page's app frame and opening focuses the navbar, so d-pad input
     * follows the visible menu. With neither, it does nothing.
     */
    public void toggleSidebar()
    {
        if (hasSidebar)
        {
            if (sidebarFrame.getVisibility() == View.VISIBLE)
            {
                sidebarFrame.setVisibility(View.GONE);

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        runJavascriptUrl("javascript:appFrame.contentWindow.focus()");
                    }
                });
            }
            else
            {
                sidebarFrame.setVisibility(View.VISIBLE);

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        navbarFragment.getView().requestFocus();
                    }
                });
            }

            return;
        }

        if (drawerLayout == null)
            return;

        if (drawerLayout != null)
        {
            if (drawerLayout.isDrawerOpen(navbarFragment.getView()))
            {
                drawerLayout.closeDrawer(navbarFragment.getView());

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        runJavascriptUrl("javascript:appFrame.contentWindow.focus()");
                    }
                });
            } else
            {
                drawerLayout.openDrawer(navbarFragment.getView());

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        navbarFragment.getView().requestFocus();
                    }
                });
            }
        }
    }

    /**
     * Handles camera and microphone requests from the page. Below API 23 both are granted at once.
     * Otherwise the first audio or video resource in the request triggers a runtime permission
     * request, and the WebView request is parked until onRequestPermissionsResult grants it.
     */
    private class PermissionChromeClient extends WebChromeClient
    {
        @Override
        public void onPermissionRequest(final PermissionRequest request)
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                request.grant(new String[] {
                        PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE });

                return;
            }

            // Only the first matching resource is asked for. A request for both audio and video
            // asks only for the permission of whichever comes first, and the later grant covers
            // every resource the request listed.
            for (String permission : request.getResources())
            {
                switch (permission)
                {
                    case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                        pendingAudioRequest = request;
                        requestPermissions(new String[] {
                                Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.MODIFY_AUDIO_SETTINGS
                        }, 143);

                        return;
                    case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                        pendingVideoRequest = request;
                        requestPermissions(new String[] {
                                Manifest.permission.CAMERA
                        }, 142);

                        return;
                }
            }

            // Requests with neither camera nor microphone resources are granted video and audio
            // capture directly.
            request.grant(new String[] {
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE });
        }
    }

    /**
     * Held until the matching permission result arrives; handling a new request of the same kind
     * replaces the held one.
     */
    private PermissionRequest pendingVideoRequest;
    private PermissionRequest pendingAudioRequest;

    /**
     * Client for the main page. Every URL loads in place, transparency is applied again after each
     * load, and a lost renderer is handled by rebuilding the view.
     */
    private class WebPageClient extends WebViewClient
    {
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            return false; // Let the web view load every URL itself.
        }

        public void onPageFinished(WebView page, String url)
        {
            super.onPageFinished(page, url);

            // Reapplies the transparent background after each load, since setUpWebView only sets
            // it when the view is created.
            if (allowsTransparency())
                webView.setBackgroundColor(Color.TRANSPARENT);
        }

        /**
         * Recovers from a lost renderer without restarting the activity. It shows the splash,
         * drops and destroys the dead view, reports the loss detail to analytics, then rebuilds
         * the view and reloads startUrl. Returning true tells the system the loss was handled,
         * which requires that the old view is not used again.
         */
        @Override
        public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail)
        {
            renderCrashed = true;

            // Sends an analytics event, re-creates the web view and loads the start page again.
            Log.d("WebApWACpCore", "ronRenderProcessGone!!!!!!");

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showSplashScreen("Reloading...");
                }
            });

            // Reset the javascript bridge
            bridge = null;

            if (webView != null)
            {
                Log.d("WebAppCore", "render process dead");

                FrameLayout holder = findViewById(R.id.wvHolder);
                holder.removeView(webView);

                webView.destroy();
                webView = null;

                // The analytics label is the detail object's text when it is available, and
                // otherwise a fixed fallback label.
                if (analytics != null)
                {
                    String extraDetail = "Low Mem?";
                    String versionInfo = null;

                    try
                    {
                        if (detail != null)
                            versionInfo = detail.toString();
                    }
                    catch (Exception e) { }

                    if (versionInfo != null)
                        extraDetail = versionInfo;

                    analytics.trackEvent("Android WAC Error", "WebView Crash", extraDetail, false);
                }
            }

            // The rebuilt view gets a new bridge made from the current ad and billing objects, so
            // ads set up earlier stay attached.
            setUpWebView();
            runJavascriptUrl(startUrl);
            return true;
        }
    }

    /**
     * Client for the chat view. Links to the chat host open inside the view, and any other link is
     * handed to another app through an ACTION_VIEW intent, so the chat view never leaves the chat
     * site.
     */
    private class ExternalLinkClient extends WebViewClient
    {
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            if (url.contains("chat.hillside-soft.example"))
            {
                view.loadUrl(url);
                return true;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
        }
    }

    private static boolean wasStarted = false;
}
