/*
 * Shows a single url in a full-screen WebView of its own. The url, the landscape flag and the
 * title all come from the starting intent's extras. The WebView is created in onCreate, follows
 * the activity through pause and resume, and is destroyed with it.
 */
package com.dallero.demo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Full-screen WebView for a game opened by MegaAppBridge.openGame2. */
public class GameActivity extends Activity {

    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        String url = in.getStringExtra("url");
        // An empty url has nothing to show.
        if (url == null || url.trim().length() == 0) {
            finish();
            return;
        }
        // Landscape is requested only when the extra is true; without the extra the default
        // orientation stays.
        if (in.getBooleanExtra("landscape", false)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setTitle(in.getStringExtra("title"));
        // FLAG_FULLSCREEN is added before setContentView, so the window is full screen before the
        // WebView first shows.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        webView = new WebView(this);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // The game's own navigation stays inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // The page loads only after the client and settings are in place, so JavaScript and DOM
        // storage apply to its first document.
        webView.loadUrl(url);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // webView stays null when onCreate finished early on an empty url, so every lifecycle
        // method checks it first.
        if (webView != null) webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
            // Clearing the field after destroy keeps any later lifecycle call away from the
            // destroyed WebView.
            webView = null;
        }
        super.onDestroy();
    }
}
