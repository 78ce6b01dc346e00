/*
 * Helpers that play the device and WebView side for the Robolectric tests. installStore puts a
 * store package with an install-referrer service into the package manager. launch starts
 * MainActivity as the launcher or a deep link would. webView finds its WebView, and finishPage,
 * lastJs and idle drive and observe it.
 */
package com.dallero.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.finsky.externalreferrer.GetInstallReferrerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Plays the device's and the WebView's parts around the app under Robolectric. */
final class AppRun {
    private AppRun() {}

    /** Installs the stand-in store into Robolectric's package manager, answering this referrer. */
    static void installStore(String referrer) {
        // The package info and the service info must name the same package, or binding to the
        // referrer service finds no component.
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.android.vending";
        pi.setLongVersionCode(80837300);
        ServiceInfo si = new ServiceInfo();
        si.packageName = pi.packageName;
        si.name = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
        pi.services = new ServiceInfo[] { si };
        shadowOf(app.getPackageManager()).installPackage(pi);
        // Binding to this component connects to a GetInstallReferrerService object that answers
        // with the given referrer.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(pi.packageName, si.name), new GetInstallReferrerService(referrer));
    }

    /** Launches MainActivity as the launcher does, or with a deep link when link is not null. */
    static ActivityController<MainActivity> launch(String link) {
        // ACTION_MAIN acts as a launcher start; ACTION_VIEW with the parsed link acts as a deep
        // link.
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup runs create, start and resume, so the activity is ready when returned.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static WebView webView(Activity activity) {
        // The content view holds one layout root, whose child 0 is the splash image and child 1
        // the WebView; LaunchTest relies on the same order.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) root.getChildAt(1);
    }

    /** The WebView's part: the page it was told to load has finished. */
    static void finishPage(WebView web) {
        ShadowWebView shadow = shadowOf(web);
        // Robolectric does not load pages, so the client's onPageFinished is called directly with
        // the last url the WebView was told to load.
        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
    }

    static String lastJs(WebView web) { return shadowOf(web).getLastEvaluatedJavascript(); }

    /**
     * Runs every task already due on the main looper without moving the clock.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
}
