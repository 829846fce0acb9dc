/*
 * Starts WebAppActivity with various intents and checks what the page can read through the bridge.
 * A viewed file becomes the pending file. A link's last path segment becomes the launch parameter,
 * unless a param or shortcut extra supplies one. An .amk file becomes a restore request to billing
 * instead. The file folder chosen at first start depends on whether write permission to external
 * storage was granted.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.billing.helper.PurchaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** What the app was opened with, and where it keeps its files. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestSupport
{
    private static Intent view(String uri)
    {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void aFileItWasOpenedWithReachesThePage()
    {
        start(view("file:///sdcard/Download/slots.sav"));
        assertEquals("file:///sdcard/Download/slots.sav", bridge().getPendingFile());

        // After clearing, the pending file reads as the empty string, not null.
        bridge().clearPendingFile();
        assertEquals("", bridge().getPendingFile());
    }

    @Test
    public void aLinkOrShortcutBecomesTheLaunchParameter()
    {
        // From a link alone, the launch parameter is its last path segment, and no pending file is
        // set.
        start(view("https://studio.example/slots/level7"));
        assertEquals("level7", bridge().getLaunchParam());
        assertEquals("", bridge().getPendingFile());

        // A param extra wins over the link's path.
        start(view("https://studio.example/slots/level7").putExtra("param", "bonus-round"));
        assertEquals("bonus-round", bridge().getLaunchParam());

        // Each start builds a new activity, so the earlier intents do not carry over.
        start(new Intent(Intent.ACTION_MAIN).putExtra("wac_shortcut_intent", "daily"));
        assertEquals("daily", bridge().getLaunchParam());
    }

    @Test
    public void anAmkFileAsksToRestoreThePurchaseButGrantsNothing()
    {
        start(view("file:///sdcard/Download/premium.amk"));

        // billing is a private field, so its pending request is read by reflection.
        String pending = ((PurchaseHelper) ReflectionHelpers.getField(activity, "billing")).getPendingRequest();
        assertTrue(pending, pending.startsWith("restore") && pending.contains("premium.amk"));
        assertEquals("", bridge().getPendingFile());
        // The restore request alone does not make the app premium.
        assertFalse(activity.isPremium());
    }

    @Test
    public void filesGoToExternalStorageOnlyWithPermission()
    {
        start(new Intent(Intent.ACTION_MAIN));
        // Without the permission the folder is the app's internal files directory.
        String folder = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("init_folder_path", null);
        assertEquals(activity.getFilesDir().getPath(), folder);

        // Clearing the preferences makes the next start choose the folder again rather than keep
        // the stored internal path.
        activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().clear().commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(new Intent(Intent.ACTION_MAIN));
        folder = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("init_folder_path", null);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Halloween Slot Machine").getPath(), folder);
        // With the permission the folder is a named folder on external storage, and a cache
        // directory is created inside it.
        assertTrue(new File(folder, "cache").isDirectory());
    }
}
