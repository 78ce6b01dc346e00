/*
 * Runs the app once as a device would and prints what it did, driven by the link and referrer
 * system properties. The referrer service is installed before the launch so it is already there
 * when the app starts and asks for its referrer. After launch the page load is completed, so the
 * printed URL, bridges and last evaluated script reflect a finished page. Saved invite code,
 * invite source and install referrer are read back from the app's preferences, with an empty
 * string when nothing was stored.
 */
package com.dallero.demo;

import android.content.SharedPreferences;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the app as a device does (with -Dlink=URL as a deep link, and with the
 * stand-in store answering -Dreferrer=TEXT), lets the page finish and prints what the app did.
 * Run by the README's start command; `mvn -B test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        String referrer = System.getProperty("referrer");
        // Without -Dreferrer no store answers, so the install referrer line prints empty.
        if (referrer != null) AppRun.installStore(referrer);
        MainActivity activity = AppRun.launch(System.getProperty("link")).get();
        WebView web = AppRun.webView(activity);
        AppRun.finishPage(web);
        ShadowWebView shadow = shadowOf(web);
        SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences(Mega777App.PREFS, 0);
        System.out.println("application:      " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("page loaded:      " + shadow.getLastLoadedUrl());
        System.out.println("bridges:          MegaApp=" + (shadow.getJavascriptInterface("MegaApp") != null)
                + " MegaAdjust=" + (shadow.getJavascriptInterface("MegaAdjust") != null));
        System.out.println("invite code:      " + p.getString("invite_code", "") + " (source " + p.getString("invite_source", "") + ")");
        System.out.println("install referrer: " + p.getString("install_referrer", ""));
        System.out.println("sent to the page: " + shadow.getLastEvaluatedJavascript());
    }
}
