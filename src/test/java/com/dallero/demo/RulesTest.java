/*
 * Robolectric tests call the app's helpers directly against the test application to pin the rules
 * they keep. They cover invite codes read from links and referrers, purchase receipts in the app's
 * shared preferences, and the register ledger kept in register-v1.json in the files directory.
 * They also cover share channels and their fallbacks. Tracking results come in through
 * AdjustBridgeTest's fail and succeed helpers, keyed by callback id. Events the app hands over are
 * read back from Adjust's static list, so a test that takes the first tracked event assumes the
 * list holds only its own events.
 */
package com.dallero.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.adjust.sdk.Adjust;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The rules that the jobs rest on: invites, receipts, the register ledger and share channels. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Borrowed from AdjustBridgeTest so both suites refer to the same purchase callback id and the
     * same receipt record.
     */
    private static final String CB = AdjustBridgeTest.CB;
    /**
     * An auth context that the register ledger accepts; test three shows that a requestId with a
     * space and authGeneration 1 is refused as "context".
     */
    private static final String AUTH = "{\"requestId\":\"req-1\",\"authGeneration\":2}";
    private final Application app = RuntimeEnvironment.getApplication();

    private static JSONObject json(String text) throws Exception { return new JSONObject(text); }

    /**
     * The query-string cases show that the parser's own key order decides, not the order in the
     * URL. In "ref=zz99&code=ab12" the code wins, and the value is upper-cased. An invalid code
     * such as "a-b" falls through to ref, and a 3-character code gives null. A 4-character code
     * passes as a query value but not as an /invite/ path segment, while 6 characters do.
     */
    @Test public void parseInviteTriesTheQueryKeysInOrderThenAnInvitePath() {
        assertEquals("AB12", MegaAppBridge.parseInvite(Uri.parse("mega777://app?ref=zz99&code=ab12")));
        assertEquals("ZZ99", MegaAppBridge.parseInvite(Uri.parse("mega777://app?code=a-b&ref=zz99")));
        assertNull(MegaAppBridge.parseInvite(Uri.parse("mega777://app?code=abc")));
        assertEquals("AB12CD", MegaAppBridge.parseInvite(Uri.parse("https://mega.example/invite/ab12cd")));
        assertNull(MegaAppBridge.parseInvite(Uri.parse("https://mega.example/games/ab12cd")));
        assertNull(MegaAppBridge.parseInvite(Uri.parse("https://mega.example/invite/ab12")));
        // The referrer arrives URL-encoded; decoded it reads utm_source=ads&ic=xy12, and the ic
        // key gives XY12.
        assertEquals("XY12", MegaAppBridge.parseInviteFromReferrer("utm_source%3Dads%26ic%3Dxy12"));
    }

    /**
     * The first call records the purchase ids with state "handed". "sdk_retry" then replaces it,
     * but "lost" and a call with the upper-cased id leave it as it is. A register failure on
     * "reg1_" plus the same id also does not touch the purchase receipt. Raw text stored under the
     * "cb_" key does not stop a later state from being noted, and a read with empty ids still
     * returns it.
     */
    @Test public void purchaseReceiptsKeepTheirRecordAndIgnoreOddIdsAndStates() {
        Mega777App.noteReceipt(app, CB, "handed", "12345678", "ORD1", "first_purchase");
        Mega777App.noteReceipt(app, CB, "sdk_retry");
        Mega777App.noteReceipt(app, CB, "lost");
        Mega777App.noteReceipt(app, CB.toUpperCase(), "rejected");
        assertEquals("sdk_retry", Mega777App.readReceipt(app, CB, "12345678", "ORD1", "first_purchase"));
        AdjustBridgeTest.fail("reg1_" + CB, false);
        assertEquals("sdk_retry", Mega777App.readReceipt(app, CB, "12345678", "ORD1", "first_purchase"));
        // Derives a second id of the same shape, so its record starts from the planted value below
        // and not from the first purchase.
        String other = CB.replace('a', 'b');
        app.getSharedPreferences(Mega777App.PREFS, Context.MODE_PRIVATE).edit().putString("cb_" + other, "garbage").commit();
        Mega777App.noteReceipt(app, other, "rejected");
        assertEquals("rejected", Mega777App.readReceipt(app, other, "", "", ""));
    }

    /**
     * Evidence must match this app's name and the device id, and carry a valid auth context; a
     * confirmation (last argument true) needs earlier evidence. Filling gives a worked capacity:
     * uids 100000 to 100127 are 128 rows, none counted as full since full_total ends at 1, and the
     * 129th uid is refused as "full".
     */
    @Test public void registerEvidenceRefusesOtherTuplesBadContextLoneConfirmationsAndAFullLedger() throws Exception {
        String device = MegaAppBridge.deviceId(app);
        assertEquals("tuple", json(RegisterOutbox.evidence(app, "Mega777", "A-other", "12345678", AUTH, false)).getString("reason"));
        assertEquals("tuple", json(RegisterOutbox.evidence(app, "Other", device, "12345678", AUTH, false)).getString("reason"));
        assertEquals("context", json(RegisterOutbox.evidence(app, "Mega777", device, "12345678", "{\"requestId\":\"r 1\",\"authGeneration\":1}", false)).getString("reason"));
        assertEquals("no_candidate", json(RegisterOutbox.evidence(app, "Mega777", device, "12345678", AUTH, true)).getString("state"));
        for (int uid = 100000; uid < 100128; uid++) RegisterOutbox.evidence(app, "Mega777", device, String.valueOf(uid), AUTH, false);
        assertEquals("full", json(RegisterOutbox.evidence(app, "Mega777", device, "12345678", AUTH, false)).getString("state"));
        assertEquals(1, json(RegisterOutbox.diagnostics(app)).getLong("full_total"));
    }

    /**
     * Evidence followed by a confirmation hands one event to Adjust, whose callback id these calls
     * reuse. A final failure makes the row rejected, and a later retryable failure does not
     * downgrade it. Success still moves it to confirmed, and nothing then moves it back. Dropping
     * the 5-character "reg1_" prefix gives the bare id, whose purchase receipt stays empty, so
     * register rows never write purchase receipts.
     */
    @Test public void registerReceiptsNeverLeaveConfirmedNorDowngradeRejected() throws Exception {
        String device = MegaAppBridge.deviceId(app);
        RegisterOutbox.evidence(app, "Mega777", device, "12345678", AUTH, false);
        RegisterOutbox.evidence(app, "Mega777", device, "12345678", AUTH, true);
        String callbackId = Adjust.trackedEvents.get(0).callbackId;
        AdjustBridgeTest.fail(callbackId, false);
        AdjustBridgeTest.fail(callbackId, true);
        assertEquals(1, json(RegisterOutbox.diagnostics(app)).getJSONObject("counts").getInt("rejected"));
        AdjustBridgeTest.succeed(callbackId);
        AdjustBridgeTest.fail(callbackId, false);
        assertEquals(1, json(RegisterOutbox.diagnostics(app)).getJSONObject("counts").getInt("confirmed"));
        assertEquals("", Mega777App.readReceipt(app, callbackId.substring(5), "", "", ""));
    }

    /**
     * With no config, Adjust reports itself disabled, so the confirmation is queued instead of
     * sent. Running onCreate again then hands the queued row over with the register event token.
     */
    @Test public void aQueuedRowIsHandedToAdjustAtTheNextStart() throws Exception {
        String device = MegaAppBridge.deviceId(app);
        RegisterOutbox.evidence(app, "Mega777", device, "12345678", AUTH, false);
        Adjust.config = null;
        assertEquals("queued", json(RegisterOutbox.evidence(app, "Mega777", device, "12345678", AUTH, true)).getString("state"));
        app.onCreate();
        assertEquals(Mega777App.EVENT_REGISTER, Adjust.trackedEvents.get(0).eventToken);
    }

    /**
     * A ledger file whose "v" is 2 is treated as corrupt, and both evidence and diagnostics refuse
     * with "corrupt_ledger" instead of reading or rewriting it.
     */
    @Test public void aCorruptLedgerBlocksEvidenceAndDiagnostics() throws Exception {
        Files.write(new File(app.getFilesDir(), "register-v1.json").toPath(), "{\"v\":2}".getBytes(StandardCharsets.UTF_8));
        String device = MegaAppBridge.deviceId(app);
        assertEquals("corrupt_ledger", json(RegisterOutbox.evidence(app, "Mega777", device, "12345678", AUTH, false)).getString("reason"));
        assertEquals("corrupt_ledger", json(RegisterOutbox.diagnostics(app)).getString("reason"));
    }

    /**
     * checkActivities(true) makes startActivity fail when nothing resolves the intent, so channels
     * without an installed app must fall back. Only a browser for https VIEW is registered.
     * Telegram opens its web share URL, with the link moved out of the text into the encoded url
     * parameter. Instagram, given no link, copies the text and opens its site. SMS has no web
     * form, so it only copies and shows a toast.
     */
    @Test public void shareChannelsFallBackToTheWebOrTheClipboardWhenTheAppIsMissing() {
        MainActivity a = AppRun.launch(null).get();
        shadowOf(app).checkActivities(true);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        pm.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, web);
        assertEquals("web", ShareHelper.shareTo(a, "Telegram", "Join https://m.example/r", "https://m.example/r"));
        assertEquals("https://t.me/share/url?url=https%3A%2F%2Fm.example%2Fr&text=Join", shadowOf(a).getNextStartedActivity().getDataString());
        assertEquals("clipboard+web", ShareHelper.shareTo(a, "instagram", "Kode ABC123", null));
        assertEquals("https://www.instagram.com/", shadowOf(a).getNextStartedActivity().getDataString());
        assertEquals("Kode ABC123", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("copy", ShareHelper.shareTo(a, "sms", "Kode ABC123", null));
        assertEquals("Tidak ada aplikasi SMS", ShadowToast.getTextOfLatestToast());
    }
}
