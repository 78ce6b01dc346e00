/*
 * Checks MainActivity from launch to recreation: splash and reveal, invites from a deep link, the
 * install referrer and an Adjust deferred link, and navigation handling. It also covers file
 * upload, back presses and resume. Each test launches through AppRun and then plays the page's or
 * the system's part directly. It calls client callbacks, answers evaluated JavaScript and advances
 * the main looper clock, then reads the WebView, prefs, toasts and started intents.
 */
package com.dallero.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.adjust.sdk.Adjust;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's jobs: launch, invites, navigation, file upload, back, resume and recreation. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences(Mega777App.PREFS, 0); }

    @Test public void launchShowsSplashUnderStartPageWithBothBridges() {
        // The application class and Adjust config are set up before any activity exists.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Mega777App);
        assertNotNull(Adjust.config);
        MainActivity a = AppRun.launch(null).get();
        WebView web = AppRun.webView(a);
        // The splash image is the WebView's sibling at index 0 of the same parent.
        ImageView splash = (ImageView) ((ViewGroup) web.getParent()).getChildAt(0);
        assertEquals(com.win.mega777.R.drawable.splash_license_banner, shadowOf(splash.getDrawable()).getCreatedFromResId());
        assertEquals("file:///android_asset/www/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("MegaAdjust") instanceof MegaAdjustBridge);
        assertTrue(shadowOf(web).getJavascriptInterface("MegaApp") instanceof MegaAppBridge);
        // The WebView stays invisible under the splash until the page finishes.
        assertEquals(View.INVISIBLE, web.getVisibility());
        AppRun.finishPage(web);
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test public void webViewShowsAfterTwoAndAHalfSecondsWithoutPageFinish() {
        WebView web = AppRun.webView(AppRun.launch(null).get());
        // At 2400 ms the WebView is still hidden; 100 ms more reaches 2500 ms, and the fallback
        // timer shows it without any page finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertEquals(View.INVISIBLE, web.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test public void deepLinkInviteIsStoredAndPushedAfterPageFinishAndOnNewIntent() {
        ActivityController<MainActivity> c = AppRun.launch("mega777://app/invite/abc123");
        WebView web = AppRun.webView(c.get());
        // No invite is pushed before the page finishes, because it would have no handler yet.
        assertNull(AppRun.lastJs(web));
        AppRun.finishPage(web);
        // The deep link held "abc123" and the page receives it upper-cased as "ABC123".
        assertEquals("window.MegaOnInvite&&window.MegaOnInvite('ABC123')", AppRun.lastJs(web));
        assertEquals("deeplink", prefs().getString("invite_source", ""));
        // The page has already finished, so an invite from a new intent, here given as a code
        // query parameter, is pushed at once.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mega777://app?code=NEW777")));
        assertEquals("window.MegaOnInvite&&window.MegaOnInvite('NEW777')", AppRun.lastJs(web));
    }

    @Test public void installReferrerInviteIsReadOnceStoredAndPushed() {
        // The referrer holds the invite URL-encoded inside another value. The app decodes it to
        // XY12, stores the source and sets referrer_read so it is read only once.
        AppRun.installStore("utm_source=ads%26invite_code%3DXY12");
        WebView web = AppRun.webView(AppRun.launch(null).get());
        AppRun.finishPage(web);
        assertEquals("window.MegaOnInvite&&window.MegaOnInvite('XY12')", AppRun.lastJs(web));
        assertEquals("install_referrer", prefs().getString("invite_source", ""));
        assertTrue(prefs().getBoolean("referrer_read", false));
    }

    @Test public void installReferrerNeverReplacesADeepLinkInvite() {
        AppRun.installStore("invite_code%3DXY12");
        // The deep-link invite is kept, while the raw referrer is still stored under
        // install_referrer.
        AppRun.launch("mega777://app?invite_code=ABC123");
        assertEquals("ABC123", prefs().getString("invite_code", ""));
        assertEquals("invite_code%3DXY12", prefs().getString("install_referrer", ""));
    }

    @Test public void withoutTheStoreTheReferrerCountsAsRead() {
        // Without the store service the referrer is still marked read, so a later start does not
        // try again.
        AppRun.launch(null);
        assertTrue(prefs().getBoolean("referrer_read", false));
        assertEquals("", prefs().getString("install_referrer", ""));
    }

    @Test public void adjustDeferredDeepLinkFillsOnlyAnEmptyInvite() {
        // The listener returns false, so the SDK does not launch the link. The empty invite is
        // filled from it; a second deferred link does not replace the first.
        assertFalse(Adjust.config.onDeferredDeeplinkResponseListener.launchReceivedDeeplink(Uri.parse("mega777://app?invite_code=DEF456")));
        assertEquals("DEF456", prefs().getString("invite_code", ""));
        assertEquals("adjust_deferred", prefs().getString("invite_source", ""));
        Adjust.config.onDeferredDeeplinkResponseListener.launchReceivedDeeplink(Uri.parse("mega777://app?invite_code=OTHER1"));
        assertEquals("DEF456", prefs().getString("invite_code", ""));
    }

    @Test public void navigationKeepsAppDocumentsInsideAndHandsOtherLinksOut() {
        MainActivity a = AppRun.launch(null).get();
        WebView web = AppRun.webView(a);
        WebViewClient client = shadowOf(web).getWebViewClient();
        ShadowActivity shadow = shadowOf(a);
        // false keeps the app's own document inside the WebView. true means the app handled the
        // url: an https link and an intent: link with its package are started, and the rest are
        // blocked.
        assertFalse(client.shouldOverrideUrlLoading(web, request("file:///android_asset/www/games.html", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/promo", true)));
        assertEquals("https://example.com/promo", shadow.getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://scan/#Intent;scheme=zxing;package=com.example.scan;end", true)));
        assertEquals("com.example.scan", shadow.getNextStartedActivity().getPackage());
        // A non-main-frame load, a javascript: link and a file outside the app root all return
        // true yet start nothing, so only two activities were started.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://ads.example.com/frame", false)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("javascript:alert(1)", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("file:///data/data/secret", true)));
        assertNull(shadow.getNextStartedActivity());
    }

    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /** The WebView provider's part, which Robolectric lacks. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        /**
         * parseResult answers RESULT_OK with data as a one-element array and any other result as
         * null.
         */
        @Implementation protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] { data.getData() } : null;
        }
    }

    @Test @Config(shadows = ShadowFileChooserParams.class)
    public void fileChooserAsksForImagesAndAnswersThePageOrNullOnCancel() {
        MainActivity a = AppRun.launch(null).get();
        WebView web = AppRun.webView(a);
        final List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> page = answers::add;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, params));
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri photo = Uri.parse("content://media/photo/1");
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] { photo }, answers.get(0));
        // The second request is cancelled, and the page is still answered, with null, so each
        // request gets exactly one answer.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, params);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test public void backAsksThePageFirstThenTwoPressesWithinTwoSecondsExit() {
        MainActivity a = AppRun.launch(null).get();
        WebView web = AppRun.webView(a);
        AppRun.finishPage(web);
        // Three seconds pass the 2.5-second reveal timer, so only back-press toasts can follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The page answering "handled" consumes the press, so no toast appears.
        pressBack(a, web, "\"handled\"");
        assertNull(ShadowToast.getLatestToast());
        pressBack(a, web, "\"exit\"");
        assertEquals("Tekan sekali lagi untuk keluar", ShadowToast.getTextOfLatestToast());
        // After 2100 ms the two-second window has passed, so this press shows the toast again
        // instead of exiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        pressBack(a, web, "\"exit\"");
        assertFalse(a.isFinishing());
        // This press comes 1000 ms after the last one, inside the window, so the activity
        // finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        pressBack(a, web, "\"exit\"");
        assertTrue(a.isFinishing());
    }

    /** A back press, answered by the page's MegaNativeBack as the WebView would. */
    private static void pressBack(MainActivity a, WebView web, String pageAnswer) {
        // onBackPressed asks the page through evaluated JavaScript, and the test answers through
        // that call's callback with a JSON string.
        a.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    @Test public void resumeTellsThePageAndRecreationRestoresTheWebView() {
        ActivityController<MainActivity> c = AppRun.launch(null);
        WebView web = AppRun.webView(c.get());
        AppRun.finishPage(web);
        // A pause and resume after page finish makes the activity call MegaOnResume on the page.
        c.pause().resume();
        assertEquals("window.MegaOnResume&&window.MegaOnResume()", AppRun.lastJs(web));
        shadowOf(web).pushEntryToHistory("file:///android_asset/www/games.html");
        Bundle state = new Bundle();
        // The saved state carries the WebView history with games.html as its current entry.
        c.saveInstanceState(state);
        WebView again = AppRun.webView(Robolectric.buildActivity(MainActivity.class).setup(state).get());
        // A new activity built from that state restores the WebView to games.html rather than
        // loading the start page.
        assertEquals("file:///android_asset/www/games.html", shadowOf(again).getLastLoadedUrl());
    }
}
