/*
 * Base class for the web app tests. start launches WebAppActivity through Robolectric, and the
 * other helpers reach its WebView, the Android JavaScript bridge, the navbar list and its dialogs.
 * The action helpers click rows, dialog buttons and the sign-in holder as a user would, then call
 * idle. idle runs posted work and draws the decor view so animations advance. Every helper reads
 * the activity field that start sets, so start or startAndLoadPage must run first.
 */
package com.bravimex.webapp.core;

import static org.robolectric.Shadows.shadowOf;


import android.app.AlertDialog;
import android.widget.EditText;
import org.robolectric.shadows.ShadowAlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import org.robolectric.RuntimeEnvironment;

import com.bravimex.apps.library.NavItem;
import com.bravimex.halloween.slotmachine.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as Android would and reaches its screen the way a user and the page do. */
public abstract class AppTestSupport
{
    /**
     * Replaced on every start, so helpers always act on the latest activity.
     */
    protected WebAppActivity activity;

    protected WebAppActivity start(Intent intent)
    {
        activity = Robolectric.buildActivity(WebAppActivity.class, intent).setup().get();
        // The extra 600 ms runs delayed work that was posted while the activity was being created.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        return activity;
    }

    /** Starts the app and makes the calls index.html makes on loading. */
    protected WebAppActivity startAndLoadPage()
    {
        start(new Intent(Intent.ACTION_MAIN));
        WebAppBridge android = bridge();
        android.setJsReady(true);
        android.onFrameScriptLoaded();
        android.addToolbarItem("Spin", "spin", "share", false);
        android.addNavbarItem("New Game", "info", null, "newgame", false);
        // The splash is cleared last and idle runs afterwards, so the screen is settled before a
        // test inspects it.
        android.clearSplashScreen();
        idle();
        return activity;
    }

    /** Runs what is posted; drawing the screen moves the drawer's animation on, as frames do. */
    protected void idle()
    {
        View screen = activity.getWindow().getDecorView();

        // Five rounds of 200 ms idling with a draw after each let both delayed posts and
        // frame-driven animation run for about one second.
        for (int i = 0; i < 5; i++)
        {
            ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
            // Each round draws onto a new bitmap the size of the decor view.
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    protected WebView page()
    {
        // The page's WebView is expected to be the first child of the holder frame.
        return (WebView) ((FrameLayout) activity.findViewById(R.id.wvHolder)).getChildAt(0);
    }

    protected WebAppBridge bridge()
    {
        // The bridge is read back through the shadow as the object registered under the JavaScript
        // name Android.
        return (WebAppBridge) shadowOf(page()).getJavascriptInterface("Android");
    }

    protected String pageUrl()
    {
        return shadowOf(page()).getLastLoadedUrl();
    }

    protected ListView navbarRows()
    {
        // The navbar list comes from the library module's layout, hence that module's R class.
        return activity.getNavbarFragment().getView().findViewById(com.bravimex.apps.library.R.id.lv_items);
    }

    protected NavItem row(String title)
    {
        ListView rows = navbarRows();

        for (int i = 0; i < rows.getAdapter().getCount(); i++)
        {
            // Titles must match exactly; the first match is returned, or null when no row has the
            // title.
            if (((NavItem) rows.getAdapter().getItem(i)).getTitle().equals(title))
                return (NavItem) rows.getAdapter().getItem(i);
        }

        return null;
    }

    protected void chooseRow(String title)
    {
        ListView rows = navbarRows();

        for (int i = 0; i < rows.getAdapter().getCount(); i++)
        {
            if (((NavItem) rows.getAdapter().getItem(i)).getTitle().equals(title))
            {
                // Position and id are both the index, and no row view is passed.
                rows.performItemClick(null, i, i);
                idle();
                return;
            }
        }

        throw new AssertionError("no navbar row " + title);
    }

    protected DialogFragment dialog(String tag)
    {
        // Null when no fragment carries the tag, for example after it was dismissed.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Clicks the dialog's button whose text is the label (upper case, as NativeDialogFragment shows it). */
    protected void clickButton(View root, String label)
    {
        Button button = findButton(root, label.toUpperCase());

        if (button == null)
            throw new AssertionError("no button " + label);

        button.performClick();
        idle();
    }

    private static Button findButton(View view, String label)
    {
        // Depth-first search that compares labels ignoring case and returns the first matching
        // button.
        if (view instanceof Button && ((TextView) view).getText().toString().equalsIgnoreCase(label))
            return (Button) view;

        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                Button found = findButton(((ViewGroup) view).getChildAt(i), label);

                if (found != null)
                    return found;
            }
        }

        return null;
    }

    protected static Intent nextStartedActivity()
    {
        // Robolectric hands back each started intent once, so repeated calls move through them in
        // order and return null when none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected AlertDialog signInDialog()
    {
        // Sign-in is opened by clicking the navbar's login holder view.
        activity.getNavbarFragment().getView().findViewById(com.bravimex.apps.library.R.id.llApeAppsLoginButtonHolder).performClick();
        idle();
        // The newest AlertDialog is taken to be the sign-in dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected void typeAndSignIn(AlertDialog dialog, String name)
    {
        ((EditText) shadowOf(dialog).getView()).setText(name);
        // The positive button submits the typed name, and idling lets the result reach the screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
