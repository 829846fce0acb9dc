/*
 * Checks the activity's own jobs under Robolectric: its start state, the banner, toolbar and Up
 * items, the drawer, built-in and page-added navbar rows, premium through the billing helper,
 * recovery from a crashed renderer, and the Back and Menu keys. Each test starts through the
 * inherited helpers and acts through the activity, the bridge or a row. It then reads the last URL
 * loaded into the page, the next intent started, or a view's state. The private "billing" and
 * "appMarket" fields are read by reflection, so a test can complete a purchase and inspect the
 * recorded market entries.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.billing.helper.PurchaseHelper;
import com.bravimex.halloween.slotmachine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The shell's own jobs: start, the page bridge, toolbar, drawer, navbar items, premium, ads. */
@RunWith(RobolectricTestRunner.class)
public class WebAppActivityTest extends AppTestSupport
{
    @Test
    public void startsUnpaidWithLicenceAndDemoChecksInForce()
    {
        startAndLoadPage();

        // A plain start loads the bundled index.html, stays unpaid with the upgrade offered and
        // its row present, and has the splash gone once startAndLoadPage returns.
        assertEquals("file:///android_asset/html5/index.html", shadowOf(page()).getLastLoadedUrl());
        assertFalse(activity.isPremium());
        assertTrue(activity.shouldShowUpgrade());
        assertNotNull(row("Remove Advertising"));
        assertEquals(View.GONE, activity.findViewById(R.id.rlSplashScreen).getVisibility());
    }

    @Test
    public void bannerShowsOnceTheSplashClears()
    {
        // Starting without the page-load helper leaves the splash up, so the ad container stays
        // empty until clearSplashScreen is called and the looper idles.
        start(new Intent(Intent.ACTION_MAIN));
        ViewGroup ads = activity.findViewById(R.id.ad_container);
        assertEquals(0, ads.getChildCount());

        bridge().clearSplashScreen();
        idle();

        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals("Advertisement", ((TextView) ads.getChildAt(0)).getText().toString());
    }

    @Test
    public void toolbarItemsReachThePage()
    {
        startAndLoadPage();
        Toolbar toolbar = activity.findViewById(R.id.toolbarMain);
        assertEquals("Spin", toolbar.getMenu().getItem(0).getTitle().toString());

        // Selecting an item passes its title and id to the page's toolbarItemSelected.
        activity.onOptionsItemSelected(toolbar.getMenu().getItem(0));
        assertEquals("javascript:toolbarItemSelected('Spin','spin')", pageUrl());

        // Once the looper idles, resetMenuItems has emptied the toolbar menu.
        bridge().resetMenuItems();
        idle();
        assertEquals(0, toolbar.getMenu().size());
    }

    @Test
    public void homeOpensTheDrawerAndNavbarItemsReachThePage()
    {
        startAndLoadPage();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);

        // A RoboMenuItem with android.R.id.home acts as the Up button: it opens the drawer and
        // tells the page through onMenuPress.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        idle();
        assertTrue(drawer.isDrawerOpen(activity.getNavbarFragment().getView()));
        assertEquals("javascript:onMenuPress()", pageUrl());

        // Choosing a page row passes its title and key to navItemSelection and closes the drawer.
        chooseRow("New Game");
        assertEquals("javascript:navItemSelection('New Game','newgame')", pageUrl());
        assertFalse(drawer.isDrawerOpen(activity.getNavbarFragment().getView()));
    }

    @Test
    public void aCrashedRendererGetsANewPageThatLoadsTheGameAgain()
    {
        startAndLoadPage();
        WebView crashed = page();

        // With null passed as the detail, the activity must put a different WebView in place of
        // the crashed one and load index.html into it.
        shadowOf(crashed).getWebViewClient().onRenderProcessGone(crashed, null);
        idle();

        assertNotSame(crashed, page());
        assertEquals("file:///android_asset/html5/index.html", pageUrl());
    }

    @Test
    public void premiumIsUnpaidUntilAPurchaseCompletes()
    {
        startAndLoadPage();
        chooseRow("Remove Advertising");
        // Choosing the row only records a request in the billing helper. completePurchase turns
        // premium on and runs the listener on the UI thread, which is why the test idles before
        // checking.
        PurchaseHelper billing = ReflectionHelpers.getField(activity, "billing");
        assertFalse(activity.isPremium());

        billing.completePurchase();
        idle();

        assertTrue(activity.isPremium());
        assertEquals("javascript:finalizePremiumAndRemoveBannerAds()", pageUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.ad_container).getVisibility());
        assertNull(row("Remove Advertising"));
        // Completing the purchase also records a purchase entry at 1.99 in the market helper.
        assertTrue(((com.bravimex.apps.library.AppMarket) ReflectionHelpers.getField(activity, "appMarket"))
                .getRecords().contains("purchase 1.99"));
    }

    @Test
    public void pageItemsThatNeedPremiumAreLeftOutOncePremium()
    {
        startAndLoadPage();
        // With true as the last argument, an item added before purchase shows checked. After
        // purchase, an item added the same way is left out.
        bridge().addNavbarItem("Bonus", "shop", null, "bonus", true);
        idle();
        assertTrue(row("Bonus").isChecked());

        ((PurchaseHelper) ReflectionHelpers.getField(activity, "billing")).completePurchase();
        idle();
        bridge().addNavbarItem("Extra", "shop", null, "extra", true);
        idle();
        assertNull(row("Extra"));
    }

    @Test
    public void shareFanMailAndDonationRowsStartTheirIntents()
    {
        startAndLoadPage();
        chooseRow("Share App");
        Intent share = nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.bravimex.halloween.slotmachine",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // The fanmail and donation keys belong to page-added rows, so these rows are added through
        // the bridge before they can be chosen.
        bridge().addNavbarItem("Write to us", "feedback", null, "fanmail", false);
        bridge().addNavbarItem("Donate", "shop", null, "donation", false);
        idle();
        chooseRow("Write to us");
        Intent mail = nextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Halloween Slot Machine"));

        chooseRow("Donate");
        assertEquals("http://www.hillside-soft.example/donation/", nextStartedActivity().getDataString());
    }

    @Test
    public void sponsorAndPlayGamesRows()
    {
        startAndLoadPage();
        // No row titled Sponsor exists at start. The page adds one titled Our Sponsor, and
        // choosing it shows an alert titled Sponsor.
        assertNull(row("Sponsor"));
        bridge().addNavbarItem("Our Sponsor", "sponsor", null, "sponsor", false);
        idle();
        chooseRow("Our Sponsor");
        assertEquals("Sponsor", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // The Games row toggles sign-in. Signing in sets the row's icon name to "#A4C639" and
        // hides the page's own Play Games button, and choosing the row again signs out.
        assertNull(row("Google Play Games").getIconName());
        chooseRow("Google Play Games");
        assertTrue(activity.getPlayGames().isSignedIn());
        assertEquals("#A4C639", row("Google Play Games").getIconName());
        assertEquals("javascript:setPlayGamesButtonVisible(false)", pageUrl());

        chooseRow("Google Play Games");
        assertFalse(activity.getPlayGames().isSignedIn());
    }

    @Test
    public void keysReachThePage()
    {
        startAndLoadPage();

        // With the drawer closed, Back goes to the page's interfaceBackPress and Menu goes to
        // toggleToolbar.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:interfaceBackPress()", pageUrl());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals("javascript:toggleToolbar()", pageUrl());
    }

    @Test
    public void backClosesTheOpenDrawerBeforeThePageGetsIt()
    {
        startAndLoadPage();
        // With the drawer open, Back only closes the drawer, and the page is not sent
        // interfaceBackPress.
        activity.toggleSidebar();
        idle();

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerOpen(activity.getNavbarFragment().getView()));
        assertFalse(pageUrl().contains("interfaceBackPress"));
    }
}
