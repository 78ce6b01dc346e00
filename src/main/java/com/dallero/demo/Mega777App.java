/*
 * Configures and starts the Adjust SDK in production mode at process start, and records the
 * outcome of tracked events per callback ID. The success and failure listeners first offer each
 * callback ID to RegisterOutbox. IDs it does not claim that are 64 lowercase hex characters are
 * stored by noteReceipt as JSON under "cb_" keys in the shared PREFS file, and readReceipt later
 * returns them only on matching user, order and event. Deferred deep links can seed the invite
 * code used by MainActivity, and a saved user ID is reapplied as global parameters after init.
 */
package com.dallero.demo;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAdidReadListener;
import com.adjust.sdk.OnDeferredDeeplinkResponseListener;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnGoogleAdIdReadListener;

import org.json.JSONObject;

/**
 * Mega777 demo Adjust — inisialisasi SDK + callback event.
 */
public class Mega777App extends Application {

    public static final String APP_TOKEN = "YOUR_ADJUST_APP_TOKEN";
    // Event token dari dashboard Adjust.
    public static final String EVENT_REGISTER = "7nyh4b";
    public static final String EVENT_LOGIN = "q3k1af";
    public static final String EVENT_FIRST_PURCHASE = "o0j4mf";
    public static final String EVENT_FIRST_PURCHASE_DAY1 = "qyhpza";

    /**
     * Preferences file shared with MainActivity, which keeps invite and referrer keys in it too.
     */
    public static final String PREFS = "mega777_adjust_prod";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_FIRST_PURCHASE = "first_purchase_sent";

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

        AdjustConfig config = new AdjustConfig(this, APP_TOKEN, AdjustConfig.ENVIRONMENT_PRODUCTION);

        config.setLogLevel(LogLevel.SUPPRESS);
        config.setEventDeduplicationIdsMaxSize(32);

        config.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() {
            @Override
            public void onEventTrackingSucceeded(AdjustEventSuccess s) {
                if (s == null || s.callbackId == null) return;
                // RegisterOutbox gets first claim; a true result means it handled the callback ID,
                // and no receipt is written here.
                if (RegisterOutbox.receipt(Mega777App.this, s.callbackId, "confirmed")) return;
                if (!s.callbackId.matches("[a-f0-9]{64}")) return;
                noteReceipt(Mega777App.this, s.callbackId, "confirmed");
                Log.i("Adjust", "Mega777 purchase confirmed");
            }
        });
        config.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() {
            @Override
            public void onEventTrackingFailed(AdjustEventFailure f) {
                if (f == null || f.callbackId == null) return;
                // willRetry=true → "sdk_retry", willRetry=false → "rejected".
                boolean retry = f.willRetry;
                String state = retry ? "sdk_retry" : "rejected";
                if (RegisterOutbox.receipt(Mega777App.this, f.callbackId, state)) return;
                // Receipts are kept only for IDs of this exact shape; noteReceipt repeats the
                // check.
                if (!f.callbackId.matches("[a-f0-9]{64}")) return;
                noteReceipt(Mega777App.this, f.callbackId, state);
                Log.i("Adjust", retry ? "Mega777 purchase sdk-retry" : "Mega777 purchase rejected");
            }
        });
        config.setOnDeferredDeeplinkResponseListener(new OnDeferredDeeplinkResponseListener() {
            @Override
            public boolean launchReceivedDeeplink(Uri deeplink) {
                String code = MegaAppBridge.parseInvite(deeplink);
                if (code != null) {
                    SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
                    // Unlike saveInvite, this only fills an empty slot, so an existing code from
                    // any source is kept.
                    if (p.getString("invite_code", "").length() == 0) {
                        p.edit().putString("invite_code", code)
                                .putString("invite_source", "adjust_deferred").apply();
                    }
                    Log.i("Adjust", "Mega777 deferred deeplink invite_code=" + code);
                }
                // Returning false stops the SDK from opening the link; only the invite code is
                // taken from it.
                return false;
            }
        });

        Adjust.initSdk(config);

        // Called after initSdk, so RegisterOutbox runs with the SDK already started.
        RegisterOutbox.sdkStarted(this);

        String uid = prefs.getString(KEY_USER_ID, null);
        // A stored user ID is reapplied on each process start, because the global parameters are
        // set only by applyUserId.
        if (uid != null && uid.length() > 0) applyUserId(uid);

        // Log ADID (Adjust) + GAID (Google).
        Adjust.getAdid(new OnAdidReadListener() {
            @Override
            public void onAdidRead(String adid) {
                Log.i("Adjust", "Mega777 ADID (Adjust ID): " + adid);
            }
        });
        Adjust.getGoogleAdId(this, new OnGoogleAdIdReadListener() {
            @Override
            public void onGoogleAdIdRead(String gaid) {
                Log.i("Adjust", "Mega777 GPS ADID (Advertising ID): " + gaid);
            }
        });
    }

    /**
     * Rekam status event per callbackId sebagai JSON. "confirmed" tidak pernah ditimpa.
     */
    public static void noteReceipt(Context c, String callbackId, String state) {
        // Passes no expected values, so any uid, order and event already stored are kept.
        noteReceipt(c, callbackId, state, null, null, null);
    }

    public static void noteReceipt(Context c, String callbackId, String state,
                                   String expUserId, String expTxId, String expEvent) {
        // Bad input is dropped silently, and only the four listed states are accepted.
        if (c == null || callbackId == null || state == null) return;
        if (!callbackId.matches("[a-f0-9]{64}")) return;
        if (!"handed".equals(state) && !"confirmed".equals(state)
                && !"sdk_retry".equals(state) && !"rejected".equals(state)) return;
        SharedPreferences p = c.getSharedPreferences(PREFS, MODE_PRIVATE);
        String key = "cb_" + callbackId;
        String uid = expUserId == null ? "" : expUserId;
        String tx = expTxId == null ? "" : expTxId;
        String ev = expEvent == null ? "" : expEvent;
        String prev = p.getString(key, "");
        // A previous value is parsed only if it looks like JSON; anything else counts as no prior
        // state and is overwritten.
        if (prev.startsWith("{")) {
            try {
                JSONObject po = new JSONObject(prev);
                prev = po.optString("state", "");
                // Nilai yang tidak diberikan (null) diambil dari rekaman tersimpan.
                if (expUserId == null) uid = po.optString("uid", "");
                if (expTxId == null) tx = po.optString("order", "");
                if (expEvent == null) ev = po.optString("event", "");
            } catch (Exception ignored) {
            }
        } else prev = "";
        // "confirmed" terminal: tidak pernah ditimpa.
        if ("confirmed".equals(prev)) return;
        // Example: a record in state sdk_retry with uid "u1", updated to "rejected" with null
        // expectations, keeps uid "u1". A later "confirmed" overwrites it, and after that the
        // record never changes.
        try {
            JSONObject o = new JSONObject();
            o.put("state", state);
            o.put("uid", uid);
            o.put("order", tx);
            o.put("event", ev);
            p.edit().putString(key, o.toString()).apply();
        } catch (Exception ex) {
            Log.i("Adjust", "Mega777 purchase receipt skipped");
        }
    }

    /**
     * Kembalikan state HANYA bila uid, order dan event cocok; selain itu "".
     */
    public static String readReceipt(Context c, String callbackId, String uid, String tx, String ev) {
        // All three expectations must match exactly, and fields missing from the record read as
        // "". A receipt saved without a uid therefore matches only uid "".
        if (c == null || callbackId == null || uid == null || tx == null || ev == null) return "";
        if (!callbackId.matches("[a-f0-9]{64}")) return "";
        String raw = c.getSharedPreferences(PREFS, MODE_PRIVATE).getString("cb_" + callbackId, "");
        // A missing or non-JSON value yields "", the same answer as a mismatch.
        if (raw.length() == 0 || raw.charAt(0) != '{') return "";
        try {
            JSONObject o = new JSONObject(raw);
            if (!uid.equals(o.optString("uid")) || !tx.equals(o.optString("order"))
                    || !ev.equals(o.optString("event"))) return "";
            return o.optString("state", "");
        } catch (Exception ex) {
            return "";
        }
    }

    /** Terapkan identitas dengan callback parameter + partner parameter. */
    public static void applyUserId(String userId) {
        // The same value goes under the same key as both a callback and a partner parameter.
        if (userId == null || userId.length() == 0) return;
        Adjust.addGlobalCallbackParameter(KEY_USER_ID, userId);
        Adjust.addGlobalPartnerParameter(KEY_USER_ID, userId);
    }
}
