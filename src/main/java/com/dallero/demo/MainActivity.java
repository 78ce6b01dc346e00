/*
 * Hosts a full-screen WebView that loads a bundled HTML page over a bottom-anchored splash banner,
 * which stays visible until the page finishes loading or 2.5 seconds pass. Navigation is filtered
 * through WebNav, with some main-frame targets handed to ExternalLinks. File inputs are served
 * through a system chooser, and two JavaScript bridges are registered. An invite code from a deep
 * link or a one-time install-referrer read is stored in shared preferences and pushed into the
 * page through window.MegaOnInvite once pageReady is set. Back presses go to the page first and
 * fall back to a double-press exit.
 */
package com.dallero.demo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

/** Activity WebView untuk aplikasi demo Adjust. */
public class MainActivity extends Activity {

    /**
     * Loaded only on a fresh start; when saved state exists, onCreate restores the WebView history
     * instead.
     */
    private static final String START_URL = "file:///android_asset/www/index.html";
    /**
     * Request code that lets onActivityResult match the result to the chooser started in
     * onShowFileChooser.
     */
    private static final int REQ_FILE = 7001;
    private WebView webView;
    /**
     * Pending file-chooser callback; at most one is held, and it is cleared as soon as it has been
     * answered.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * elapsedRealtime of the last unhandled back press, which opens the two-second window for
     * exiting.
     */
    private long lastBackAt = 0;
    /**
     * Set in onPageFinished. Every native call into page JavaScript checks it, so scripts only run
     * against a loaded document.
     */
    private boolean pageReady = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window w = getWindow();
        w.setStatusBarColor(Color.parseColor("#1A0608"));
        w.setNavigationBarColor(Color.parseColor("#1A0608"));

        WebView.setWebContentsDebuggingEnabled(false);
        webView = new WebView(this);
        webView.setBackgroundColor(Color.parseColor("#1A0608"));
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Hidden so the splash behind it shows; it becomes visible through onPageFinished or the
        // 2500 ms fallback, whichever runs first.
        webView.setVisibility(View.INVISIBLE);

        FrameLayout root = new FrameLayout(this);
        final ImageView splash = new ImageView(this);
        splash.setImageResource(com.win.mega777.R.drawable.splash_license_banner);
        splash.setAdjustViewBounds(true);
        // Biar aset banner besarnya apa pun, tampil full width di tepi bawah
        // tanpa cropping.
        splash.setScaleType(ImageView.ScaleType.FIT_CENTER);
        splash.setContentDescription(null);
        splash.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        final FrameLayout.LayoutParams splashLp =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM);
        splash.setLayoutParams(splashLp);
        // Window insets become margins, so the banner sits above the navigation bar and clear of
        // side insets; the same params object is mutated and reapplied.
        splash.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                splashLp.leftMargin = insets.getSystemWindowInsetLeft();
                splashLp.rightMargin = insets.getSystemWindowInsetRight();
                splashLp.bottomMargin = insets.getSystemWindowInsetBottom();
                v.setLayoutParams(splashLp);
                return insets;
            }
        });
        // The splash is added before the WebView, so the WebView covers it once it becomes
        // visible.
        root.addView(splash);
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // Fallback reveal after 2.5 s if the page is slow to finish; the null check covers the
        // activity being destroyed first, since onDestroy nulls webView.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (webView != null) webView.setVisibility(View.VISIBLE);
            }
        }, 2500);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Isi UI dimuat dari aset lokal. Akses file tetap on; akses konten dan
        // akses file lintas-origin dimatikan. Konten tercampur tidak diizinkan.
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setTextZoom(100);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setSupportMultipleWindows(false);
        // Keeps the default user agent and appends the app suffix to it.
        String ua = s.getUserAgentString();
        s.setUserAgentString(ua + " Mega777App/1.3.3");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A null request is treated as a main-frame navigation with no URL.
                boolean mainFrame = request == null || request.isForMainFrame();
                Uri uri = request == null ? null : request.getUrl();
                return route(uri, mainFrame);
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return route(Uri.parse(url), true);
            }

            // Returns false, so the WebView loads the URL, only for URLs WebNav accepts as app
            // documents; every other URL is cancelled. Sub-frame URLs are cancelled silently, and
            // main-frame ones are first passed to ExternalLinks when WebNav marks them as system
            // navigation. A null URI is checked as an empty string.
            private boolean route(Uri uri, boolean mainFrame) {
                String url = uri == null ? "" : uri.toString();
                if (WebNav.appDocument(url)) return false;
                if (!mainFrame) return true;
                if (WebNav.systemNavigation(url)) ExternalLinks.open(MainActivity.this, uri);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Set before pushing the invite, because pushInviteToWeb returns early while
                // pageReady is false.
                pageReady = true;
                view.setVisibility(View.VISIBLE);
                pushInviteToWeb();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb, FileChooserParams params) {
                // An earlier callback that is still pending is answered with null before being
                // replaced, so the page is not left waiting on it.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = cb;
                try {
                    Intent i = params.createIntent();
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    // Falls back to images when the page's request yields no MIME type.
                    if (i.getType() == null || i.getType().length() == 0) i.setType("image/*");
                    startActivityForResult(Intent.createChooser(i, "Pilih gambar"), REQ_FILE);
                } catch (Exception e) {
                    fileCallback = null;
                    return false;
                }
                return true;
            }
        });

        // Both bridges are registered before the first load, so page scripts can reach them under
        // these names.
        webView.addJavascriptInterface(new MegaAdjustBridge(this), "MegaAdjust");
        webView.addJavascriptInterface(new MegaAppBridge(this, webView), "MegaApp");

        // The deep link is stored before the page loads; onPageFinished later pushes it to the
        // page.
        handleDeepLink(getIntent());
        readInstallReferrerOnce();

        if (savedInstanceState != null) webView.restoreState(savedInstanceState);
        else webView.loadUrl(START_URL);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one.
        setIntent(intent);
        handleDeepLink(intent);
        // Pushes at once if the page is already loaded; otherwise onPageFinished does it.
        pushInviteToWeb();
    }

    private void handleDeepLink(Intent intent) {
        if (intent == null || intent.getData() == null) return;
        String code = MegaAppBridge.parseInvite(intent.getData());
        if (code != null) saveInvite(code, "deeplink");
    }

    /**
     * A deep link always overwrites the stored code, while other sources only fill an empty slot.
     * Example: a stored install_referrer code is replaced by deep link code "ABC", but a stored
     * "ABC" is kept when an install_referrer code arrives.
     */
    void saveInvite(String code, String source) {
        SharedPreferences p = getSharedPreferences(Mega777App.PREFS, MODE_PRIVATE);
        if (p.getString("invite_code", "").length() > 0 && !"deeplink".equals(source)) return;
        p.edit().putString("invite_code", code).putString("invite_source", source).apply();
    }

    private void pushInviteToWeb() {
        if (!pageReady || webView == null) return;
        SharedPreferences p = getSharedPreferences(Mega777App.PREFS, MODE_PRIVATE);
        String invite = p.getString("invite_code", "");
        if (invite.length() == 0) return;
        // The code is reduced to ASCII letters and digits before jsString wraps it in single
        // quotes, so the literal cannot contain a quote or backslash; "ab-12'x" becomes 'ab12x'.
        // The && guard does nothing when the page defines no MegaOnInvite.
        String js = "window.MegaOnInvite&&window.MegaOnInvite(" + jsString(invite.replaceAll("[^A-Za-z0-9]", "")) + ")";
        webView.evaluateJavascript(js, null);
    }

    private static String jsString(String s) {
        return "'" + s + "'";
    }

    /** Android Install Referrer: dibaca sekali saja. */
    private void readInstallReferrerOnce() {
        final SharedPreferences p = getSharedPreferences(Mega777App.PREFS, MODE_PRIVATE);
        // referrer_read is set only after an OK or FEATURE_NOT_SUPPORTED response, so any other
        // outcome or exception leads to another attempt on the next launch.
        if (p.getBoolean("referrer_read", false)) return;
        try {
            final InstallReferrerClient client = InstallReferrerClient.newBuilder(this).build();
            client.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    try {
                        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                            String ref = client.getInstallReferrer().getInstallReferrer();
                            // The raw referrer (empty if null) and the read flag are written in
                            // one edit.
                            p.edit().putString("install_referrer", ref == null ? "" : ref)
                                    .putBoolean("referrer_read", true).apply();
                            String code = MegaAppBridge.parseInviteFromReferrer(ref);
                            if (code != null) {
                                saveInvite(code, "install_referrer");
                                // WebView must be driven from the UI thread, so the push is posted
                                // there from the listener.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        pushInviteToWeb();
                                    }
                                });
                            }
                        } else if (responseCode == InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED) {
                            p.edit().putBoolean("referrer_read", true).apply();
                        }
                    } catch (Exception ignored) {
                    } finally {
                        // The connection is ended whatever the response, and any error while
                        // ending it is ignored.
                        try {
                            client.endConnection();
                        } catch (Exception ignored) {
                        }
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_FILE && fileCallback != null) {
            // parseResult yields null for a cancelled pick, which tells the page that nothing was
            // chosen.
            Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            fileCallback.onReceiveValue(results);
            fileCallback = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && pageReady) {
            // The script yields the page handler's return value, or 'exit' when the handler is
            // missing or returns a falsy value. evaluateJavascript delivers the result
            // JSON-encoded, hence the contains check for "handled".
            webView.evaluateJavascript(
                    "(window.MegaNativeBack&&window.MegaNativeBack())||'exit'",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String result) {
                            if (result != null && result.contains("handled")) return;
                            long now = SystemClock.elapsedRealtime();
                            // A second unhandled press within 2000 ms finishes the activity. For
                            // example, presses at 10000 and 11500 exit, while presses at 10000 and
                            // 12500 only re-arm the toast.
                            if (now - lastBackAt < 2000) finish();
                            else {
                                lastBackAt = now;
                                Toast.makeText(MainActivity.this, "Tekan sekali lagi untuk keluar", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            return;
        }
        // Before the page is ready, back uses the default behaviour.
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate.
        if (webView != null) webView.saveState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            // The page hook is called only when the page is loaded, and the guard in the script
            // skips it when the page does not define it.
            if (pageReady) webView.evaluateJavascript("window.MegaOnResume&&window.MegaOnResume()", null);
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
            // Nulled so the delayed reveal and other null-checked paths skip the destroyed view.
            webView = null;
        }
        super.onDestroy();
    }
}
