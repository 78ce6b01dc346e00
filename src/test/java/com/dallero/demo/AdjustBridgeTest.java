/*
 * Checks the MegaAdjust bridge from the page's side: user id, plain events, purchases with
 * receipts, register evidence, debug info and reset. Each test launches MainActivity and takes the
 * bridge object registered on its WebView. Tracked events are then read from Adjust.trackedEvents.
 * SDK outcomes are played back through the listeners on Adjust.config, so a test can drive a
 * purchase or register row from handed to confirmed.
 */
package com.dallero.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The MegaAdjust bridge's jobs, called as the page calls the bridge that MainActivity registered. */
@RunWith(RobolectricTestRunner.class)
public class AdjustBridgeTest {
    /**
     * CB is the callback id and DEDUP the deduplication id that the purchase and receipt tests
     * pass. The upper-cased CB is refused, so their case matters.
     */
    static final String CB = "a1b2c3d4e5f60718293a4b5c6d7e8f90a1b2c3d4e5f60718293a4b5c6d7e8f90";
    static final String DEDUP = "0f9e8d7c6b5a49382716f5e4d3c2b1a00f9e8d7c6b5a49382716f5e4d3c2b1a0";
    private MainActivity activity;
    private MegaAdjustBridge bridge;

    @Before public void launch() {
        // A launcher start with no deep link; the bridge under test is the one MainActivity
        // registers, not a new instance.
        activity = AppRun.launch(null).get();
        bridge = (MegaAdjustBridge) shadowOf(AppRun.webView(activity)).getJavascriptInterface("MegaAdjust");
    }

    private static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences(Mega777App.PREFS, 0); }
    /**
     * Reads the newest recorded event; the tests count from an empty list, so each test relies on
     * starting with no events.
     */
    private static AdjustEvent lastEvent() { return Adjust.trackedEvents.get(Adjust.trackedEvents.size() - 1); }
    /**
     * succeed and fail call the listeners the app set on Adjust.config, as the SDK would after
     * sending an event with that callback id.
     */
    static void succeed(String callbackId) { AdjustEventSuccess s = new AdjustEventSuccess(); s.callbackId = callbackId; Adjust.config.onEventTrackingSucceededListener.onEventTrackingSucceeded(s); }
    static void fail(String callbackId, boolean willRetry) { AdjustEventFailure f = new AdjustEventFailure(); f.callbackId = callbackId; f.willRetry = willRetry; Adjust.config.onEventTrackingFailedListener.onEventTrackingFailed(f); }

    @Test public void isAvailable() { assertTrue(bridge.isAvailable()); }

    @Test public void setUserIdIsStoredAppliedAndAppliedAgainAtTheNextStart() {
        bridge.setUserId("12345678");
        assertEquals("12345678", prefs().getString(Mega777App.KEY_USER_ID, ""));
        assertEquals("12345678", Adjust.globalPartnerParameters.get("user_id"));
        // Running Application.onCreate again acts as the next app start: the stored id comes back
        // from prefs and is set as a global callback parameter, where the first call set a partner
        // parameter.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("12345678", Adjust.globalCallbackParameters.get("user_id"));
    }

    @Test public void trackSendsLoginAndPlainTokensButNotPurchaseOrRegister() {
        bridge.setUserId("12345678");
        // "LOGIN" in capitals maps to EVENT_LOGIN. The "undefined" revenue and empty currency
        // still let the event through, and it carries the stored user_id.
        bridge.track("LOGIN", "undefined", "");
        assertEquals(Mega777App.EVENT_LOGIN, lastEvent().eventToken);
        assertEquals("12345678", lastEvent().callbackParameters.get("user_id"));
        // The currency " idr " is trimmed and upper-cased to "IDR".
        bridge.track("abc123", "1500", " idr ");
        assertEquals("IDR", lastEvent().currency);
        // Purchase and register names and their tokens are refused through track. The
        // five-character "abc12" is refused while "abc123" passed, so only the two earlier events
        // are recorded.
        for (String refused : new String[] { "first_purchase", "qyhpza", "register", "abc12" }) bridge.track(refused, "1", "IDR");
        assertEquals(2, Adjust.trackedEvents.size());
    }

    @Test public void purchaseIsHandedThenSettledByAdjustAndConfirmedStaysFinal() throws Exception {
        // The reply is JSON whose status is "handed". The event carries the first-purchase token,
        // revenue 50000 and the given deduplication id.
        JSONObject out = new JSONObject(bridge.trackPurchaseEvent(CB, DEDUP, "50000", "IDR", "first_purchase", "12345678", "ORD1234"));
        assertEquals("handed", out.getString("status"));
        assertEquals(Mega777App.EVENT_FIRST_PURCHASE, lastEvent().eventToken);
        assertEquals(50000.0, lastEvent().revenue, 0);
        assertEquals(DEDUP, lastEvent().deduplicationId);
        assertEquals("handed", bridge.receiptStatus(CB, "12345678", "ORD1234", "first_purchase"));
        // A failure that will retry moves the receipt to "sdk_retry". Success then confirms it,
        // and the later non-retry failure leaves it "confirmed".
        fail(CB, true);
        assertEquals("sdk_retry", bridge.receiptStatus(CB, "12345678", "ORD1234", "first_purchase"));
        succeed(CB);
        fail(CB, false);
        assertEquals("confirmed", bridge.receiptStatus(CB, "12345678", "ORD1234", "first_purchase"));
    }

    @Test public void purchaseWithInvalidInputIsRefusedAndNotHanded() {
        String error = "{\"status\":\"error\"}";
        // Each call breaks one field: upper-case callback id, fractional amount "500.50", currency
        // USD, a non-purchase event, a five-digit user id, and an order id with a hyphen.
        assertEquals(error, bridge.trackPurchaseEvent(CB.toUpperCase(), DEDUP, "50000", "IDR", "first_purchase", "12345678", "ORD1234"));
        assertEquals(error, bridge.trackPurchaseEvent(CB, DEDUP, "500.50", "IDR", "first_purchase", "12345678", "ORD1234"));
        assertEquals(error, bridge.trackPurchaseEvent(CB, DEDUP, "50000", "USD", "first_purchase", "12345678", "ORD1234"));
        assertEquals(error, bridge.trackPurchaseEvent(CB, DEDUP, "50000", "IDR", "login", "12345678", "ORD1234"));
        assertEquals(error, bridge.trackPurchaseEvent(CB, DEDUP, "50000", "IDR", "first_purchase", "12345", "ORD1234"));
        assertEquals(error, bridge.trackPurchaseEvent(CB, DEDUP, "50000", "IDR", "first_purchase", "12345678", "OR-1"));
        // A refused purchase neither tracks an event nor leaves a receipt, so the status lookup
        // answers "".
        assertTrue(Adjust.trackedEvents.isEmpty());
        assertEquals("", bridge.receiptStatus(CB, "12345678", "ORD1234", "first_purchase"));
    }

    @Test public void receiptStatusAnswersOnlyWhenUserOrderAndEventMatch() {
        // The receipt is found by callback id, but it answers only when user id, order id and
        // event name all match; a change to any of the three gives "".
        bridge.trackPurchaseEvent(CB, DEDUP, "50000", "IDR", "first_purchase_day1", "12345678", "ORD1234");
        assertEquals("handed", bridge.receiptStatus(CB, "12345678", "ORD1234", "first_purchase_day1"));
        assertEquals("", bridge.receiptStatus(CB, "87654321", "ORD1234", "first_purchase_day1"));
        assertEquals("", bridge.receiptStatus(CB, "12345678", "ORD9999", "first_purchase_day1"));
        assertEquals("", bridge.receiptStatus(CB, "12345678", "ORD1234", "first_purchase"));
    }

    @Test public void registerEvidenceIsPreparedQueuedHandedAndSettled() throws Exception {
        // The device id is computed as the bridge computes it and handed back, as the page would.
        String device = MegaAppBridge.deviceId(activity);
        String auth = "{\"requestId\":\"req-1\",\"authGeneration\":3}";
        // With the last argument false the evidence is only prepared: state "prepared", nothing
        // tracked.
        assertEquals("prepared", new JSONObject(bridge.registerEvidence("Mega777", device, "12345678", auth, false)).getString("state"));
        assertTrue(Adjust.trackedEvents.isEmpty());
        // Passing true submits it. The state becomes "submitted_unknown" and EVENT_REGISTER is
        // tracked with callback id "reg1_" plus its deduplication id.
        assertEquals("submitted_unknown", new JSONObject(bridge.registerEvidence("Mega777", device, "12345678", auth, true)).getString("state"));
        AdjustEvent event = lastEvent();
        assertEquals(Mega777App.EVENT_REGISTER, event.eventToken);
        assertEquals("reg1_" + event.deduplicationId, event.callbackId);
        succeed(event.callbackId);
        // After the SDK reports success for that callback id, asking again with false reports
        // "confirmed".
        assertEquals("confirmed", new JSONObject(bridge.registerEvidence("Mega777", device, "12345678", auth, false)).getString("state"));
    }

    @Test public void registerDiagnosticsCountsRowsPerState() throws Exception {
        String device = MegaAppBridge.deviceId(activity);
        String auth = "{\"requestId\":\"req-1\",\"authGeneration\":1}";
        // User 111111 stays prepared. User 222222 is prepared and then submitted, and its row
        // moves state rather than adding one, so each state counts 1.
        bridge.registerEvidence("Mega777", device, "111111", auth, false);
        bridge.registerEvidence("Mega777", device, "222222", auth, false);
        bridge.registerEvidence("Mega777", device, "222222", auth, true);
        JSONObject counts = new JSONObject(bridge.registerDiagnostics()).getJSONObject("counts");
        assertEquals(1, counts.getInt("prepared"));
        assertEquals(1, counts.getInt("submitted_unknown"));
    }

    @Test public void debugInfoGivesBothIdsAndShowsThemInAToast() throws Exception {
        JSONObject info = new JSONObject(bridge.getDebugInfo());
        // Both ids come back as empty strings here, but the keys are always present.
        assertEquals("", info.getString("adid"));
        assertEquals("", info.getString("gps_adid"));
        bridge.showDebugInfo();
        // The toast is shown through the main looper, so queued work must run before it can be
        // read.
        AppRun.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Adjust ID:"));
    }

    @Test public void resetTestClearsUserIdAndFirstPurchaseFlag() {
        bridge.setUserId("12345678");
        // invite_code is set too, because resetTest must leave it in place while clearing the user
        // id and first-purchase flag.
        prefs().edit().putBoolean(Mega777App.KEY_FIRST_PURCHASE, true).putString("invite_code", "ABC123").apply();
        bridge.resetTest();
        AppRun.idle();
        assertFalse(prefs().contains(Mega777App.KEY_USER_ID));
        assertFalse(prefs().contains(Mega777App.KEY_FIRST_PURCHASE));
        assertEquals("ABC123", prefs().getString("invite_code", ""));
        assertEquals("Data tes telah direset", ShadowToast.getTextOfLatestToast());
    }

    @Test public void legacyFirstPurchaseEntryIsIgnored() {
        // The legacy entry takes an order id and JSON but tracks nothing.
        bridge.trackFirstPurchase("ORD1234", "{\"amount\":50000}");
        assertTrue(Adjust.trackedEvents.isEmpty());
    }
}
