/*
 * Pins down the ThemeHelper colour results and the behaviour of NativeDialogFragment and
 * NativeListFragment on a plain AppCompatActivity. The dialog test shows a dark dialog, adds a
 * button, sets an inline JPEG icon and dismisses it, running the main looper after each change
 * that posts work. The list test checks that its dismiss button hands null to the selection
 * listener and removes the fragment.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/** The colour and dialog rules the navbar, dialogs and banner rest on. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest
{
    @Test
    public void colourRules()
    {
        // The expected output lowers green from 0x19 to 0x05 and blue from 0x2a to 0x16, a drop of
        // 20 each, while red goes from 0x10 to zero.
        assertEquals("#000516", ThemeHelper.darkenColor("#10192a"));
        assertEquals("#000000", ThemeHelper.darkenColor("#fff"));
        assertTrue(ThemeHelper.isLightColor("#80ffffff"));
        // The only difference from a light value is the missing leading #, and the expected result
        // is false.
        assertFalse(ThemeHelper.isLightColor("ffffff"));
        assertEquals("#000000", ThemeHelper.contrastTextColor("#eeeeee"));
        // The input carries an alpha byte, but the expected result is six hex digits with no
        // alpha.
        assertEquals("#1f5285", ThemeHelper.adBackgroundColor("#ff336699"));
    }

    /**
     * Native graphics mode makes Bitmap.compress write real JPEG bytes that setIcon can decode
     * back into a bitmap.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void darkDialogsSwapAnAccentThatWouldNotShowTakeAnyDataIconAndTellOfDismissal()
    {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        // The last argument is the dark colour under test.
        final NativeDialogFragment dialog = NativeDialogFragment.newInstance("Title", "Message", true, "#111111");
        final boolean[] dismissed = { false };
        dialog.setDismissListener(() -> dismissed[0] = true);
        dialog.show(activity.getSupportFragmentManager(), "d");
        // Idling runs the pending fragment transaction so the dialog has a view; showing it alone
        // must not fire the dismiss listener.
        ShadowLooper.idleMainLooper();
        assertFalse(dismissed[0]);

        // White button text is expected in place of an accent that would not show on the dark
        // background.
        dialog.addButton("Ok", null, "ok");
        LinearLayout buttons = dialog.getView().findViewById(R.id.ndf_buttons_area);
        assertEquals(Color.WHITE, ((Button) buttons.getChildAt(0)).getCurrentTextColor());

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // A 4x4 JPEG is passed inline as a base64 data URI, and the icon view must end up with a
        // decoded bitmap.
        dialog.setIcon("data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
        assertNotNull(((BitmapDrawable) ((ImageView) dialog.getView().findViewById(R.id.ndf_icon)).getDrawable()).getBitmap());

        // The listener fires only after the looper runs the dismissal.
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(dismissed[0]);
    }

    @Test
    public void dismissingAListTellsTheListenerNothingWasChosen()
    {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        NativeListFragment list = NativeListFragment.newInstance("Pick", "Dismiss", false, null, false);
        // An empty item list is enough, since only the dismiss path is exercised.
        list.setItems(new ArrayList<>());
        // The holder starts non-null, so a null afterwards proves the listener was called with
        // null.
        final NativeListItem[] chosen = { new NativeListItem(0, "x", null, null, null, null, null, null) };
        list.setItemSelectListener(item -> chosen[0] = item);
        list.show(activity.getSupportFragmentManager(), "l");
        ShadowLooper.idleMainLooper();

        list.getView().findViewById(R.id.nlv_dismiss_button).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(chosen[0]);
        // No fragment under the tag shows that dismissal also removed it from the manager.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("l"));
    }
}
