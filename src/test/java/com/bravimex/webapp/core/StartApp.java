/*
 * Runs the app once, the way a user would start it, with native graphics so the saved screenshots
 * show real pixels. The steps run in a fixed order. First the activity is built from either a main
 * intent or a view intent, and the looper runs for 600 ms. Next the page's load-time calls are
 * played on the bridge, and the looper is idled again. Only then are the toolbar, the navbar rows,
 * the splash and the last URL read, so each line printed reflects the work those calls queued.
 */
package com.bravimex.webapp.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bravimex.apps.library.NavItem;
import com.bravimex.halloween.slotmachine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start (README): builds WebAppActivity as Android would, makes the calls index.html makes
 * on loading through the "Android" object, prints the screen and saves screenshots under target/.
 * Optional -Dapp.open=path-or-link is what the app is opened with.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String open = System.getProperty("app.open", "");

        if (!open.isEmpty())
            intent = new Intent(Intent.ACTION_VIEW, open.contains(":") ? Uri.parse(open) : Uri.fromFile(new File(open)));

        WebAppActivity activity = Robolectric.buildActivity(WebAppActivity.class, intent).setup().get();
        // Advancing the main looper 600 ms lets delayed work from setup run before the page is
        // read. Work scheduled later than that stays queued.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);

        // The page WebView is taken as the first child of the wvHolder frame rather than found by
        // an id of its own.
        WebView page = (WebView) ((FrameLayout) activity.findViewById(R.id.wvHolder)).getChildAt(0);
        System.out.println("Page loaded:     " + shadowOf(page).getLastLoadedUrl());

        // What index.html does on load, through the object the activity registered as "Android"
        WebAppBridge android = (WebAppBridge) shadowOf(page).getJavascriptInterface("Android");
        // The ready flag is set first, the items are added next, and clearSplashScreen comes last.
        // Idling afterwards runs any UI work these calls queued before the views are read.
        android.setJsReady(true);
        android.onFrameScriptLoaded();
        android.addToolbarItem("Spin", "spin", "share", false);
        android.addNavbarItem("New Game", "info", null, "newgame", false);
        System.out.println("Opened with:     " + android.getPendingFile());
        System.out.println("Launch param:    " + android.getLaunchParam());
        android.clearSplashScreen();
        ShadowLooper.idleMainLooper();

        Toolbar toolbar = activity.findViewById(R.id.toolbarMain);
        Menu menu = toolbar.getMenu();
        System.out.println("Toolbar title:   " + toolbar.getTitle());
        for (int i = 0; i < menu.size(); i++)
            System.out.println("Toolbar item:    " + menu.getItem(i).getTitle());

        ListView rows = activity.getNavbarFragment().getView().findViewById(com.bravimex.apps.library.R.id.lv_items);
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            System.out.println("Navbar row:      " + ((NavItem) rows.getAdapter().getItem(i)).getTitle());

        View splash = activity.findViewById(R.id.rlSplashScreen);
        System.out.println("Splash:          " + (splash.getVisibility() == View.VISIBLE ? "showing " +
                ((TextView) activity.findViewById(R.id.tvSplashLoading)).getText() : "cleared"));
        System.out.println("Last sent URL:   " + shadowOf(page).getLastLoadedUrl());

        // The first shot shows the drawer closed. The drawer is then opened without animation and
        // the looper idled, so the second shot shows the navbar fully open.
        save(activity, "target/screen.png");
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(activity.getNavbarFragment().getView(), false);
        ShadowLooper.idleMainLooper();
        save(activity, "target/screen-drawer.png");
    }

    private static void save(WebAppActivity activity, String path) throws Exception
    {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));

        try (FileOutputStream out = new FileOutputStream(path))
        {
            // PNG is lossless, so the encoder ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screenshot:      " + new File(path).getAbsolutePath());
    }
}
