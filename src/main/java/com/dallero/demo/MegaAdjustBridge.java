/*
 * Receives calls from page JavaScript and turns them into Adjust events, keeping the user id in
 * shared preferences. Generic events go through track, which maps names to tokens with resolve and
 * sends them with sendEvent, attaching any stored user id; the register token and both
 * first-purchase tokens are never sent on that path. Purchases go only through trackPurchaseEvent,
 * which validates every argument, sends a revenue event carrying callback and deduplication ids,
 * and records a receipt through Mega777App. The constructor starts asynchronous reads of the
 * Adjust and advertising IDs into volatile fields, which the debug methods read.
 */
package com.dallero.demo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.OnAdidReadListener;
import com.adjust.sdk.OnGoogleAdIdReadListener;

import java.util.Locale;

import org.json.JSONObject;

/** JavaScript bridge that forwards selected events and paid purchases to Adjust. */
public class MegaAdjustBridge {
    /**
     * Pairs the Adjust token that is sent with the label used in log lines; for a six-character
     * custom code, both are the code itself.
     */
    private static class Resolved { final String token, label; Resolved(String token, String label) { this.token=token; this.label=label; } }
    private static final String TAG = "Adjust";
    final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Adjust callback threads write these and bridge threads read them, so they are volatile; each
     * stays empty until its callback delivers a non-null id.
     */
    volatile String lastAdid = "", lastGpsAdid = "";
    /**
     * The ID reads start here and finish asynchronously, so debug output right after construction
     * may still show the empty defaults.
     */
    public MegaAdjustBridge(Activity activity) { this.activity = activity; refreshIds(); }
    private SharedPreferences prefs() { return activity.getSharedPreferences(Mega777App.PREFS, Context.MODE_PRIVATE); }
    @JavascriptInterface public boolean isAvailable() { return true; }
    @JavascriptInterface public String getDebugInfo() {
        // If building the JSON throws, the caller gets "{}", so the result is always parseable
        // text.
        try { return new JSONObject().put("adid", lastAdid).put("gps_adid", lastGpsAdid).toString(); } catch (Exception e) { return "{}"; } }
    /**
     * JavaScript interface calls arrive off the main thread, and a toast must be shown on it, so
     * the runnable is posted to the main handler.
     */
    @JavascriptInterface public void showDebugInfo() { main.post(new DebugInfoRunnable(this)); }
    @JavascriptInterface public void setUserId(String userId) {
        // Null or empty ids are ignored, so this method can never clear a stored id.
        if (userId == null || userId.length() == 0) return;
        prefs().edit().putString(Mega777App.KEY_USER_ID, userId).apply();
        Mega777App.applyUserId(userId);
        // The log records only that an id arrived, not its value.
        Log.i(TAG, "Mega777 setUserId present");
    }
    @JavascriptInterface public void resetTest() {
        // Removing the stored user id means later generic events carry no user_id until setUserId
        // runs again.
        prefs().edit().remove(Mega777App.KEY_USER_ID).remove(Mega777App.KEY_FIRST_PURCHASE).apply();
        toast("Data tes telah direset");
    }
    @JavascriptInterface public void track(String event, String amount, String currency) {
        Resolved resolved = resolve(event);
        if (resolved == null) { Log.w(TAG, "Mega777 unknown event"); return; }
        // First-purchase events are refused here whatever spelling resolved them, so a page can
        // report them only through trackPurchaseEvent with its validated ids and amount.
        if (Mega777App.EVENT_FIRST_PURCHASE.equals(resolved.token) || Mega777App.EVENT_FIRST_PURCHASE_DAY1.equals(resolved.token)) {
            Log.i(TAG, "Mega777 purchase event stays on the paid-order gate");
            return;
        }
        // Register events resolve but are dropped without a log line.
        if (Mega777App.EVENT_REGISTER.equals(resolved.token)) return;
        sendEvent(resolved.token, resolved.label, amount, currency, false);
    }
    @JavascriptInterface public String registerEvidence(String mer, String cid, String uid, String authJson, boolean confirmed) {
        return RegisterOutbox.evidence(activity.getApplicationContext(), mer, cid, uid, authJson, confirmed); }
    @JavascriptInterface public String registerDiagnostics() {
        return RegisterOutbox.diagnostics(activity.getApplicationContext()); }
    /**
     * Only logs; nothing passed to this entry point is sent to Adjust.
     */
    @JavascriptInterface public void trackFirstPurchase(String orderKey, String payload) {
        Log.i(TAG, "Mega777 legacy first_purchase entry ignored");
    }
    // Callback and deduplication IDs must be exactly 64 lowercase hex characters.
    @JavascriptInterface public String trackPurchaseEvent(String callbackId, String deduplicationId, String revenue, String currency, String eventKey, String userId, String requestId) {
        try {
            // Every failed check returns the same error JSON, so the caller cannot tell which
            // argument failed; a 63-character or uppercase callback id is rejected before any
            // token lookup.
            if (!hex64(callbackId) || !hex64(deduplicationId)) return "{\"status\":\"error\"}";
            String token = purchaseToken(eventKey);
            Long amount = parseIdr(revenue);
            // Only the two exact first-purchase keys map to a token, and only whole rupiah in IDR
            // pass: revenue "50000" with currency " IDR " is accepted, while "50000.00" or "USD"
            // is rejected.
            if (token == null || amount == null || currency == null || !"IDR".equals(currency.trim())) return "{\"status\":\"error\"}";
            // User ids must be 6 to 20 digits, and request ids 4 to 64 ASCII letters or digits.
            if (userId == null || !userId.matches("[0-9]{6,20}")) return "{\"status\":\"error\"}";
            if (requestId == null || !requestId.matches("[A-Za-z0-9]{4,64}")) return "{\"status\":\"error\"}";
            AdjustEvent event = new AdjustEvent(token);
            // The long converts to a double exactly, because parseIdr caps it at the largest
            // integer a double represents exactly.
            event.setRevenue(amount.doubleValue(), "IDR");
            event.setCallbackId(callbackId);
            // The deduplication id lets Adjust discard a repeated report of the same purchase.
            event.setDeduplicationId(deduplicationId);
            if (userId != null && userId.matches("[0-9]{6,20}")) {
                event.addCallbackParameter("user_id", userId);
                event.addPartnerParameter("user_id", userId);
            }
            Adjust.trackEvent(event);
            // The receipt is marked handed only after trackEvent returns without throwing, and
            // receiptStatus can read it back later.
            Mega777App.noteReceipt(activity.getApplicationContext(), callbackId, "handed", userId, requestId, eventKey);
            Log.i(TAG, "Mega777 purchase handed " + eventKey);
            return new JSONObject().put("status", "handed").toString();
        } catch (Exception e) {
            Log.e(TAG, "Mega777 purchase handoff failed");
            return "{\"status\":\"error\"}";
        }
    }
    @JavascriptInterface public String receiptStatus(String callbackId, String userId, String requestId, String eventKey) { return Mega777App.readReceipt(activity.getApplicationContext(), callbackId, userId, requestId, eventKey); }
    /**
     * Lowercase only, so a 64-character id in uppercase hex fails.
     */
    private static boolean hex64(String value) { return value != null && value.matches("[a-f0-9]{64}"); }
    /**
     * Matches exact, case-sensitive names only, unlike resolve, which also accepts other
     * spellings.
     */
    private static String purchaseToken(String event) { if ("first_purchase".equals(event)) return Mega777App.EVENT_FIRST_PURCHASE; if ("first_purchase_day1".equals(event)) return Mega777App.EVENT_FIRST_PURCHASE_DAY1; return null; }
    // Revenue must be a positive whole IDR amount written as plain digits; decimal or formatted forms are rejected.
    private static Long parseIdr(String amount) { if (amount == null) return null; String value = amount.trim(); if (!value.matches("[0-9]+")) return null; try { long parsed = Long.parseLong(value); return parsed > 0 && parsed <= 9007199254740991L ? parsed : null; } catch (NumberFormatException ignored) { return null; } }
    /**
     * Sends one event and returns false instead of throwing on any failure. Revenue is set only
     * when the amount parses and the currency is non-blank; for example, "12.5" with "usd" becomes
     * 12.5 USD.
     */
    private boolean sendEvent(String token, String label, String amount, String currency, boolean revenue) {
        try {
            AdjustEvent event = new AdjustEvent(token);
            Double parsed = parseRevenue(amount);
            if (parsed != null && currency != null && currency.trim().length() > 0) event.setRevenue(parsed, currency.trim().toUpperCase(Locale.US));
            // The user id comes from preferences rather than from the caller, so it reflects the
            // last setUserId call and is gone after resetTest.
            String storedUserId = prefs().getString(Mega777App.KEY_USER_ID, null);
            if (storedUserId != null && storedUserId.length() > 0) {
                event.addCallbackParameter("user_id", storedUserId);
                event.addPartnerParameter("user_id", storedUserId);
            }
            Adjust.trackEvent(event);
            Log.i(TAG, "Mega777 event sent: " + label + (parsed != null ? " revenue-set" : ""));
            return true;
        } catch (Exception e) { Log.e(TAG, "Mega777 failed to send " + label, e); return false; }
    }
    private void refreshIds() {
        // Each listener keeps the previous value when the SDK reports null, so a known id is never
        // overwritten with nothing.
        Adjust.getAdid(new OnAdidReadListener() { public void onAdidRead(String adid) { if (adid != null) lastAdid = adid; Log.i(TAG, "Mega777 ADID (Adjust ID): " + adid); } });
        Adjust.getGoogleAdId(activity, new OnGoogleAdIdReadListener() { public void onGoogleAdIdRead(String gpsAdid) { if (gpsAdid != null) lastGpsAdid = gpsAdid; Log.i(TAG, "Mega777 GPS ADID (Advertising ID): " + gpsAdid); } });
    }
    /**
     * Lenient counterpart of parseIdr for generic events: decimals and negatives parse as Double
     * allows, while blank text and the JavaScript strings undefined and null count as no revenue.
     */
    private static Double parseRevenue(String amount) {
        if (amount == null) return null;
        String value = amount.trim();
        if (value.length() == 0 || "undefined".equals(value) || "null".equals(value)) return null;
        try { return Double.parseDouble(value); } catch (NumberFormatException ignored) { return null; }
    }

    /**
     * Known names match case-insensitively after trimming, the app's own tokens match exactly, and
     * anything else must itself be a six-character alphanumeric token. For example, " LOGIN "
     * resolves to EVENT_LOGIN labelled login, "ab12CD" passes through unchanged, and "abc" gives
     * null.
     */
    private static Resolved resolve(String event) {
        if (event == null) return null;
        String value = event.trim();
        if (value.length() == 0) return null;
        if ("login".equalsIgnoreCase(value) || Mega777App.EVENT_LOGIN.equals(value)) return new Resolved(Mega777App.EVENT_LOGIN, "login");
        if ("register".equalsIgnoreCase(value) || Mega777App.EVENT_REGISTER.equals(value)) return new Resolved(Mega777App.EVENT_REGISTER, "register");
        if ("first_purchase".equalsIgnoreCase(value) || Mega777App.EVENT_FIRST_PURCHASE.equals(value)) return new Resolved(Mega777App.EVENT_FIRST_PURCHASE, "first_purchase");
        // Accepts both the parenthesised and the underscore spelling of the day-one purchase name.
        if ("first_purchase(day1)".equalsIgnoreCase(value) || "first_purchase_day1".equalsIgnoreCase(value) || Mega777App.EVENT_FIRST_PURCHASE_DAY1.equals(value)) return new Resolved(Mega777App.EVENT_FIRST_PURCHASE_DAY1, "first_purchase(day1)");
        return value.matches("[a-zA-Z0-9]{6}") ? new Resolved(value, value) : null;
    }
    private void toast(final String msg) {
        // Uses the same main-thread hop as showDebugInfo, with a short duration.
        main.post(new Runnable() { @Override public void run() { Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show(); } });
    }
}
