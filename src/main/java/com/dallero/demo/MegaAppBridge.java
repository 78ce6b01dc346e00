package com.dallero.demo;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * JavaScript bridge exposing device, invite, sharing, game and HTTP helpers
 * to the WebView.
 *
 * HTTP requests run on a background thread and their status and body are
 * posted back into the WebView under the caller's request id.
 */
public class MegaAppBridge {

    private final Activity activity;
    private final WebView webView;
    private final Handler main = new Handler(Looper.getMainLooper());

    public MegaAppBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /** Always true inside the app. */
    @JavascriptInterface
    public boolean isApp() { return true; }

    /** Stored invite code, or "". */
    @JavascriptInterface
    public String getInviteCode() {
        return activity.getSharedPreferences(Mega777App.PREFS, Context.MODE_PRIVATE)
            .getString("invite_code", "");
    }

    /** Stored install referrer, or "". */
    @JavascriptInterface
    public String getInstallReferrer() {
        return activity.getSharedPreferences(Mega777App.PREFS, Context.MODE_PRIVATE)
            .getString("install_referrer", "");
    }

    /** Stable device id, created once and kept in preferences. */
    @JavascriptInterface
    public String getDeviceId() { return deviceId(activity); }

    /**
     * A stored non-empty id always wins, so the id is derived only once. The random fallback gives
     * "A-" followed by 32 hex characters.
     */
    public static String deviceId(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(Mega777App.PREFS, Context.MODE_PRIVATE);
        String existing = sp.getString("device_id", null);
        if (existing != null && existing.length() > 0) return existing;
        String id = null;
        try { id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID); }
        catch (Exception ignored) { id = null; }
        // A missing, too short or known shared android_id falls back to a random hex id.
        if (id == null || id.length() < 8 || "9774d56d682e549c".equals(id))
            id = UUID.randomUUID().toString().replace("-", "");
        // The prefix is applied to both the android_id form and the random form.
        id = "A-" + id;
        sp.edit().putString("device_id", id).apply();
        return id;
    }

    /** Open a URL outside the app, on the main thread. */
    @JavascriptInterface
    public void openExternal(final String url) {
        // JavaScript interface calls arrive on a WebView background thread, so UI work and
        // activity starts are posted to the main thread.
        main.post(new Runnable() {
            @Override public void run() { ExternalLinks.open(activity, url); }
        });
    }

    /** Older entry point; always opens the game in GameActivity. */
    @JavascriptInterface
    public void openGame(String url, String title, boolean keepAppForeground) {
        openGame2(url, title, 1);
    }

    /** Opens the game URL in GameActivity; the mode argument is not used. */
    @JavascriptInterface
    public void openGame2(final String url, final String title, final int mode) {
        main.post(new Runnable() {
            @Override public void run() {
                try {
                    Intent i = new Intent(activity, GameActivity.class);
                    i.putExtra("url", url);
                    i.putExtra("title", title);
                    i.putExtra("landscape", false);
                    activity.startActivity(i);
                } catch (Exception ignored) {}
            }
        });
    }

    /** Copy text to the Android clipboard. */
    @JavascriptInterface
    public void copyText(final String text) {
        main.post(new Runnable() {
            @Override public void run() {
                try {
                    ClipboardManager cm = (ClipboardManager)
                        activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("Mega777", text));
                } catch (Exception ignored) {}
            }
        });
    }

    /** Share text directly to a known app named by the channel, otherwise via the chooser. */
    @JavascriptInterface
    public void share(final String text, final String channel) {
        main.post(new Runnable() {
            @Override public void run() {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, text);
                // Channels are matched by substring, and the first name in this order wins.
                String c = channel == null ? "" : channel.toLowerCase();
                String pkg = null;
                if (c.contains("whatsapp")) pkg = "com.whatsapp";
                else if (c.contains("telegram")) pkg = "org.telegram.messenger";
                else if (c.contains("facebook")) pkg = "com.facebook.katana";
                else if (c.contains("instagram")) pkg = "com.instagram.android";
                else if (c.contains("twitter")) pkg = "com.twitter.android";
                // If the app is not installed, startActivity throws and the code falls through to
                // the chooser.
                if (pkg != null) {
                    Intent direct = new Intent(send).setPackage(pkg);
                    try { activity.startActivity(direct); return; }
                    catch (Exception ignored) {}
                }
                try { activity.startActivity(Intent.createChooser(send, "Bagikan")); }
                catch (Exception ignored) {}
            }
        });
    }

    /**
     * Whitelisted HTTP request. JS supplies a correlation id; Java performs the
     * request on a worker thread and posts the (statusCode, body) pair back into
     * the WebView.
     */
    @JavascriptInterface
    public void http(final String rid, final String method, final String url,
                     final String headersJson, final String bodyText) {
        // A missing or malformed rid is dropped without any callback, because there is no id to
        // deliver the result under.
        if (rid == null || !rid.matches("[A-Za-z0-9]{8,40}")) return;
        // Each request gets its own new thread.
        new Thread(new Runnable() { @Override public void run() {
            byte[] body = null;
            try { if (bodyText != null) body = bodyText.getBytes("UTF-8"); }
            catch (Exception ignored) { body = null; }
            MegaHttpCore.Outcome out = MegaHttpCore.exchange(
                method, url, headerMap(headersJson), body, MegaHttpCore.URL_OPENER);
            // The result is always delivered, even on rejection or failure. Those cases arrive as
            // status 0 with a reason string such as "io" or "timeout".
            deliver(rid, out.status, out.body);
        }}, "m777-http").start();
    }

    /**
     * Malformed JSON keeps whatever was parsed before the error. Header names are filtered later
     * in copyHeaders.
     */
    private static Map<String, String> headerMap(String headersJson) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        if (headersJson == null || headersJson.length() == 0) return out;
        try {
            JSONObject obj = new JSONObject(headersJson);
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                String key = it.next();
                out.put(key, obj.optString(key, ""));
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * JSONObject.quote turns rid and body into string literals, so quotes and newlines in the body
     * stay inside the call. If window.M777NativeHttp is absent, the script does nothing.
     */
    private void deliver(final String rid, final int status, final String body) {
        main.post(new Runnable() { @Override public void run() {
            if (webView == null) return;
            String js = "window.M777NativeHttp&&window.M777NativeHttp.done(" +
                JSONObject.quote(rid) + "," + status + "," + JSONObject.quote(body) + ")";
            webView.evaluateJavascript(js, null);
        }});
    }

    /** Share text and a URL to the given channel. */
    @JavascriptInterface
    public void shareTo(final String channel, final String text, final String url) {
        main.post(new Runnable() {
            @Override public void run() {
                try {
                    ShareHelper.shareTo(activity, channel, text, url);
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Query keys are tried in this order and the first valid one wins. The last path segment is
     * used only when the path contains "invite". For example, ".../invite/ab12cd" gives "AB12CD",
     * while "?code=abc" is too short and gives null.
     */
    static String parseInvite(Uri uri) {
        if (uri == null) return null;
        for (String k : new String[]{"invite_code", "code", "ic", "ref"}) {
            try {
                String v = uri.getQueryParameter(k);
                if (v != null && v.matches("[A-Za-z0-9]{4,20}")) return v.toUpperCase();
            } catch (Exception ignored) {}
        }
        String seg = uri.getLastPathSegment();
        if (seg != null && seg.matches("[A-Za-z0-9]{6,20}") && uri.getPath() != null && uri.getPath().contains("invite"))
            return seg.toUpperCase();
        return null;
    }

    /**
     * The referrer is decoded and parsed as a query string, so the same keys apply. For example,
     * "invite_code%3DXY12" gives "XY12".
     */
    static String parseInviteFromReferrer(String referrer) {
        if (referrer == null || referrer.length() == 0) return null;
        return parseInvite(Uri.parse("mega777://r?" + Uri.decode(referrer)));
    }

    @JavascriptInterface
    public String getAppVersion() {
        return "1.3.3 (34)";
    }
}
