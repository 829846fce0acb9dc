/*
 * Checks, under Robolectric, the navbar entries that open library dialogs: signing in and out, the
 * Premium button, the About links, the feedback mail, the category page, page-set badges and the
 * rating prompt. Each test starts the app through the inherited helpers, then drives a row, a
 * dialog button or the bridge. It checks the navbar views, the billing helper's pending request or
 * the intent started next. Several tests call startAndLoadPage again to check that the sign-in,
 * the launch count and the rated state carry over into the next start.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bravimex.apps.library.LoginManager;
import com.bravimex.apps.library.NativeListItem;
import com.bravimex.apps.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The navbar's library entries: account, About, Feedback, categories, and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class NavbarDialogsTest extends AppTestSupport
{
    /**
     * Looked up again on every call from the current navbar fragment's view, so no label is held
     * across a later startAndLoadPage.
     */
    private TextView loginText()
    {
        return activity.getNavbarFragment().getView().findViewById(R.id.tvApeAppsLoginText);
    }

    @Test
    public void signInShowsTheAccountAndSignsOut()
    {
        startAndLoadPage();
        // Signing in with a name shows that name as the navbar's login text.
        typeAndSignIn(signInDialog(), "Alex");
        LoginManager account = activity.getPurchaseInfo();
        assertTrue(account.isLoggedIn());
        assertEquals("Alex", loginText().getText().toString());

        // A second start must keep the sign-in: the label still shows the name, and the login icon
        // is clipped to its outline.
        startAndLoadPage();
        assertEquals("Alex", loginText().getText().toString());
        assertTrue(activity.getNavbarFragment().getView().findViewById(R.id.ivApeAppsLoginIcon).getClipToOutline());

        // Tapping the login holder while signed in opens the "account" dialog, whose message names
        // the user.
        activity.getNavbarFragment().getView().findViewById(R.id.llApeAppsLoginButtonHolder).performClick();
        idle();
        DialogFragment accountDialog = dialog("account");
        assertTrue(((TextView) accountDialog.getView().findViewById(R.id.ndf_message)).getText().toString().contains("Alex"));

        // Signing out clears the login at once, and after the next start the label still reads
        // "Sign in".
        clickButton(accountDialog.getView(), "Sign out");
        assertFalse(activity.getPurchaseInfo().isLoggedIn());
        assertEquals("Sign in", loginText().getText().toString());

        startAndLoadPage();
        assertEquals("Sign in", loginText().getText().toString());
    }

    @Test
    public void anEmptyNameIsRefused()
    {
        startAndLoadPage();
        AlertDialog dialog = signInDialog();
        // A name of only spaces counts as empty, so the sign-in dialog stays open and no one is
        // signed in.
        typeAndSignIn(dialog, "   ");

        assertTrue(dialog.isShowing());
        assertFalse(activity.getPurchaseInfo().isLoggedIn());
        assertEquals("Sign in", loginText().getText().toString());
    }

    @Test
    public void premiumFromTheAccountDialogStartsThePurchase()
    {
        startAndLoadPage();
        typeAndSignIn(signInDialog(), "Alex");
        activity.getNavbarFragment().getView().findViewById(R.id.llApeAppsLoginButtonHolder).performClick();
        idle();

        clickButton(dialog("account").getView(), "Premium");

        // The billing helper is read from the activity's private "billing" field. Premium only
        // records a pending purchase whose text carries the account id, and premium stays off
        // because nothing completes it.
        String pending = ((com.billing.helper.PurchaseHelper) org.robolectric.util.ReflectionHelpers
                .getField(activity, "billing")).getPendingRequest();
        assertTrue(pending, pending.contains(activity.getPurchaseInfo().getAccountId()));
        assertFalse(activity.isPremium());
    }

    @Test
    public void aboutListsItsRowsAndOpensTheirLinks()
    {
        startAndLoadPage();
        chooseRow("About Halloween Slot Machine");
        ListView rows = dialog("dialog").getView().findViewById(R.id.nlv_list);
        NativeListItem first = (NativeListItem) rows.getAdapter().getItem(0);
        assertEquals("Halloween Slot Machine v1.0", first.getTitle());

        // The two rows are found by their link keys rather than by fixed positions, so the test
        // doesn't depend on the order of the About rows.
        int twitter = -1;
        int support = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
        {
            String link = ((NativeListItem) rows.getAdapter().getItem(i)).getLink();
            if (link.equals("apetwit")) twitter = i;
            if (link.equals("support")) support = i;
        }

        // Choosing the "support" row opens the studio page and closes the About dialog, so the
        // dialog must be opened again before the Twitter row is tried.
        rows.performItemClick(null, support, support);
        idle();
        assertEquals("https://studio.example", nextStartedActivity().getDataString());
        assertNull(dialog("dialog"));

        chooseRow("About Halloween Slot Machine");
        // The list is looked up again because the earlier ListView belonged to the dialog that was
        // closed.
        rows = dialog("dialog").getView().findViewById(R.id.nlv_list);
        rows.performItemClick(null, twitter, twitter);
        idle();
        assertEquals("https://twitter.com/examplestudio", nextStartedActivity().getDataString());
    }

    @Test
    public void feedbackSendsAnEmailNamingPackageFlavorAndUser()
    {
        startAndLoadPage();
        typeAndSignIn(signInDialog(), "Alex");
        chooseRow("Send Feedback");
        DialogFragment feedback = dialog("feedbackdialog");
        assertTrue(((TextView) feedback.getView().findViewById(R.id.fd_message)).getText().toString()
                .startsWith("I am always looking for ways to expand and improve Halloween Slot Machine"));

        ((EditText) feedback.getView().findViewById(R.id.fd_text)).setText("More pumpkins please");
        feedback.getView().findViewById(R.id.fd_send).performClick();
        idle();

        // Subject and body are joined so that each expected piece may appear in either one: the
        // package name, the signed-in name, the typed text and "2".
        Intent mail = nextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String all = mail.getStringExtra(Intent.EXTRA_SUBJECT) + " " + mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(all, all.contains("com.bravimex.halloween.slotmachine") && all.contains("Alex")
                && all.contains("More pumpkins please") && all.contains("2"));
    }

    @Test
    public void categoriesOpenTheStudioPage()
    {
        startAndLoadPage();
        chooseRow("Latest Updates");
        DialogFragment categories = dialog("categories");
        assertEquals("Latest Updates", ((TextView) categories.getView().findViewById(R.id.ndf_title)).getText().toString());

        // Open starts a view intent for a studio page whose address carries the package name.
        clickButton(categories.getView(), "Open");

        String url = nextStartedActivity().getDataString();
        assertTrue(url, url.startsWith("https://studio.example/") && url.contains("com.bravimex.halloween.slotmachine"));
    }

    @Test
    public void pageCategoryNamesNeedAtLeastFourCharacters()
    {
        startAndLoadPage();
        // A three-letter name such as "Bat" leaves the default Latest Updates row in place. The
        // four-letter "Moon" removes that row and shows up as its own row, with the badge text as
        // its subtitle.
        bridge().setNavbarBadge("Bat", "3");
        idle();
        assertNotNull(row("Latest Updates"));

        bridge().setNavbarBadge("Moon", "Gold");
        idle();
        assertNull(row("Latest Updates"));
        assertEquals("Gold", row("Moon").getSubtitle());
    }

    @Test
    public void ratingPromptShowsAfterEnoughLaunchesAndRateOpensTheStore()
    {
        // Launches one to four must show no rating prompt; the fifth start after the loop shows
        // it.
        for (int launch = 1; launch < 5; launch++)
        {
            startAndLoadPage();
            assertNull(dialog("rateprompt"));
        }

        startAndLoadPage();
        // Rate opens the store page for the package, and once the app is rated the prompt stays
        // away on the next start.
        clickButton(dialog("rateprompt").getView(), "Rate");

        assertEquals("https://play.google.com/store/apps/details?id=com.bravimex.halloween.slotmachine",
                nextStartedActivity().getDataString());
        startAndLoadPage();
        assertNull(dialog("rateprompt"));
    }
}
