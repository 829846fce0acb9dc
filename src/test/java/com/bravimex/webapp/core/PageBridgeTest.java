package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bravimex.halloween.slotmachine.R;

import com.bravimex.apps.library.AppMarket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The page's calls through the bridge and what the shell sends back: input, chat, scores, lifecycle, theme. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest extends AppTestSupport
{
    private static final int PAD = 7;

    private void plugInGamepad()
    {
        InputDevice pad = new InputDevice.Builder().setId(PAD).setName("pad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
        ShadowInputManager input = Shadow.extract(activity.getSystemService(InputManager.class));
        input.addInputDevice(pad);
        activity.onResume();
    }

    private static KeyEvent padKey(int action, int code)
    {
        return new KeyEvent(0, 0, action, code, 0, 0, PAD, 0, 0, InputDevice.SOURCE_GAMEPAD);
    }

    @Test
    public void gamepadButtonsReachThePage()
    {
        startAndLoadPage();
        plugInGamepad();

        activity.dispatchKeyEvent(padKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        idle();
        assertEquals("javascript:gamepadDown('a','7')", pageUrl());

        activity.dispatchKeyEvent(padKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        idle();
        assertEquals("javascript:gamepadUp('a','7')", pageUrl());
    }

    @Test
    public void aHeldDirectionIsSentOnceUntilReleased()
    {
        startAndLoadPage();
        plugInGamepad();
        String focus = "javascript:appFrame.contentWindow.focus()";
        activity.dispatchKeyEvent(padKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals("javascript:gamepadDown('up','7')", pageUrl());

        activity.dispatchKeyEvent(padKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(focus, pageUrl());

        activity.dispatchKeyEvent(padKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals("javascript:gamepadUp('up','7')", pageUrl());
        activity.dispatchKeyEvent(padKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(focus, pageUrl());
    }

    @Test
    public void chatOpensItsDrawerAndItsMessagesReachTheGamePage()
    {
        startAndLoadPage();
        bridge().openChatChannel("lobby", "Alex", false);
        idle();

        WebView chat = activity.findViewById(R.id.wvChatBar);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Robolectric's WebView measures 0 wide, so the drawer can only be seen unlocked, not slid open
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(chat));
        assertEquals("https://chat.hillside-soft.example?embed=1&channel=lobby&nametag=Alex", shadowOf(chat).getLastLoadedUrl());

        Object chatBridge = shadowOf(chat).getJavascriptInterface("Android");
        String before = pageUrl();
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(chatBridge, "postMessage",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "newmessage"),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "Boo!"));
        idle();
        assertEquals("signed out: chat messages stay in the chat", before, pageUrl());

        typeAndSignIn(signInDialog(), "Alex");
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(chatBridge, "postMessage",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "newmessage"),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "Boo!"));
        idle();
        assertEquals("javascript:onChatMessageReciever('Boo\\u0021')", pageUrl());

        org.robolectric.util.ReflectionHelpers.callInstanceMethod(chatBridge, "postMessage",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "loadprofile"),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "\"it's me\""));
        idle();
        assertEquals("javascript:wacChatLoadProfile('it\\u0027s me')", pageUrl());
    }

    @Test
    public void scoresAreShownInTheirLeaderboard()
    {
        startAndLoadPage();
        bridge().reportScore("spins", 120);
        bridge().reportScore("spins", 480);
        bridge().reportScore("jackpots", 3);
        bridge().showLeaderboard("spins");
        idle();

        AlertDialog board = ShadowAlertDialog.getLatestAlertDialog();
        String shown = shadowOf(board).getMessage().toString();
        assertTrue(shown, shown.indexOf("480") >= 0 && shown.indexOf("480") < shown.indexOf("120") && !shown.contains(" 3"));
    }

    @Test
    public void achievementsEventsAndMarketEventsAreHandedOn()
    {
        startAndLoadPage();
        bridge().reportPlayGamesAchievement("ach1", "First Spin", "Spin once");
        bridge().reportPlayGamesEvent("ev1", "Spin", "A spin");
        bridge().sendMarketEvent("Slots", "Spin", "Jackpot");

        assertEquals(Arrays.asList("achievement ach1 First Spin: Spin once", "event ev1 Spin: A spin"),
                activity.getPlayGames().getRecords());
        AppMarket market = ReflectionHelpers.getField(activity, "appMarket");
        assertTrue(market.getRecords().contains("event halloween-slot-machine Slots/Spin/Jackpot"));
    }

    @Test
    public void pauseAndResumeReachThePage()
    {
        startAndLoadPage();
        activity.onPause();
        assertEquals("javascript:onPause()", pageUrl());
        activity.onResume();
        assertEquals("javascript:onResume()", pageUrl());
    }

    @Test
    public void themeColourIsKeptAndTheToolbarTextContrasts()
    {
        startAndLoadPage();
        bridge().setThemeColor("#ffffff");
        idle();

        assertEquals("#ffffff", activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("app_theme", null));
        Toolbar toolbar = activity.findViewById(R.id.toolbarMain);
        for (int i = 0; i < toolbar.getChildCount(); i++)
        {
            if (toolbar.getChildAt(i) instanceof TextView)
                assertEquals(Color.BLACK, ((TextView) toolbar.getChildAt(i)).getCurrentTextColor());
        }
    }
}
