package com.bravimex.webapp.core;

import android.app.Application;

import com.bravimex.apps.library.AnalyticsTracker;
import com.bravimex.apps.library.AppInfo;
import com.bravimex.halloween.slotmachine.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The app's Application: once at start it initialises the image loader and builds the app's
 * configuration (AppInfo, from the app's resources) and its analytics tracker, which
 * WebAppActivity fetches.
 */
public class WebAppApplication
    extends Application
{
    private AppInfo appConfig;
    private AnalyticsTracker analytics;

    @Override
    public void onCreate()
    {
        super.onCreate();

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        appConfig = new AppInfo(this, getString(R.string.app_name), getString(R.string.store_type),
                getString(R.string.app_id), getString(R.string.market_key), getString(R.string.analytics_id),
                getString(R.string.login_mode));

        analytics = new AnalyticsTracker(this, appConfig.getAnalyticsId(), getString(R.string.app_name),
                appConfig.getVersion(), appConfig.getStoreType());
    }

    public AppInfo getAppConfig() { return appConfig; }
    public AnalyticsTracker getAnalytics() { return analytics; }
}
