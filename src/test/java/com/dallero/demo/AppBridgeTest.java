/*
 * Checks the MegaApp bridge from the page's side: app info, device id, invite and referrer,
 * external links, games, clipboard, sharing and native HTTP. MainActivity is launched with an
 * invite deep link, and the bridge is taken from its WebView. Results are read from intents the
 * activity started, from the clipboard, or from the JavaScript last evaluated on the WebView.
 */
package com.dallero.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The MegaApp bridge's jobs, called as the page calls the bridge that MainActivity registered. */
@RunWith(RobolectricTestRunner.class)
public class AppBridgeTest {
    private MainActivity activity;
    private WebView web;
    private MegaAppBridge bridge;

    @Before public void launch() {
        // The invite deep link gives getInviteCode a value to return.
        activity = AppRun.launch("mega777://app/invite/ABC123").get();
        web = AppRun.webView(activity);
        bridge = (MegaAppBridge) shadowOf(web).getJavascriptInterface("MegaApp");
    }

    /**
     * Queued main-looper work runs first, then the next started intent is taken; it is null when
     * nothing was started.
     */
    private Intent started() { AppRun.idle(); return shadowOf(activity).getNextStartedActivity(); }

    @Test public void appInfoGivesVersionAndAStableDeviceId() {
        assertTrue(bridge.isApp());
        assertEquals("1.3.3 (34)", bridge.getAppVersion());
        String id = bridge.getDeviceId();
        assertTrue(id.startsWith("A-"));
        // Changing ANDROID_ID after the first call leaves the id unchanged, so once made it is
        // kept.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "1234abcd5678");
        assertEquals(id, bridge.getDeviceId());
    }

    @Test public void deviceIdFallsBackToRandomForTheSharedAndroidId() {
        // With this ANDROID_ID value deviceId falls back to "A-" followed by 32 random lowercase
        // hex digits.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertTrue(MegaAppBridge.deviceId(activity).matches("A-[0-9a-f]{32}"));
    }

    @Test public void inviteCodeAndInstallReferrerAreRead() {
        assertEquals("ABC123", bridge.getInviteCode());
        // No store is installed in this test, so the referrer reads as "".
        assertEquals("", bridge.getInstallReferrer());
    }

    @Test public void openExternalHandsWebLinksToTheSystemAndDropsOthers() {
        bridge.openExternal("https://example.com/promo");
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/promo", view.getDataString());
        // A javascript: link fails WebNav.systemNavigation and nothing is started.
        bridge.openExternal("javascript:alert(1)");
        assertNull(started());
    }

    @Test public void openGameShowsTheUrlUnderItsTitleAndAnEmptyUrlCloses() {
        // openGame2 and openGame both start GameActivity with the url and title as extras.
        bridge.openGame2("https://games.example/slot", "Slot", 0);
        Intent game = started();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        GameActivity shown = Robolectric.buildActivity(GameActivity.class, game).setup().get();
        assertEquals("Slot", shown.getTitle().toString());
        // GameActivity's WebView is the first child of the content view; its last loaded url is
        // the one passed in.
        assertEquals("https://games.example/slot", shadowOf((WebView) ((android.view.ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());
        bridge.openGame("", "Empty", true);
        // An empty url makes GameActivity finish during creation.
        assertTrue(Robolectric.buildActivity(GameActivity.class, started()).setup().get().isFinishing());
    }

    @Test public void copyTextPutsTheTextOnTheClipboard() {
        bridge.copyText("Kode ABC123");
        AppRun.idle();
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Kode ABC123", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void shareGoesToAKnownAppOrElseTheChooser() {
        // The target "WhatsApp Web" goes straight to the com.whatsapp package with the text as
        // EXTRA_TEXT; "email" names no known app, so the chooser opens.
        bridge.share("Ayo main", "WhatsApp Web");
        Intent direct = started();
        assertEquals("com.whatsapp", direct.getPackage());
        assertEquals("Ayo main", direct.getStringExtra(Intent.EXTRA_TEXT));
        bridge.share("Ayo main", "email");
        assertEquals(Intent.ACTION_CHOOSER, started().getAction());
    }

    @Test public void shareToGoesThroughShareHelper() {
        // shareTo with "telegram" sends an ACTION_SEND aimed directly at the Telegram package.
        bridge.shareTo("telegram", "Ayo main", "https://mega.example/r/ABC123");
        Intent sent = started();
        assertEquals("org.telegram.messenger", sent.getPackage());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
    }

    @Test public void httpRejectedByTheWhitelistReachesThePageWithItsReason() throws Exception {
        // Plain http is refused by the whitelist. The answer comes back asynchronously as a done
        // call with status 0 and reason "rejected-scheme".
        bridge.http("req12345", "GET", "http://primary.example/api", "{}", null);
        // The loop polls up to 500 times at 10 ms, about 5 seconds, idling the main looper each
        // time so the posted JavaScript can run.
        for (int i = 0; i < 500 && AppRun.lastJs(web) == null; i++) { Thread.sleep(10); AppRun.idle(); }
        assertEquals("window.M777NativeHttp&&window.M777NativeHttp.done(\"req12345\",0,\"rejected-scheme\")", AppRun.lastJs(web));
    }
}
