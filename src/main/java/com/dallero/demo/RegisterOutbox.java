/*
 * Keeps a small JSON ledger of registration rows in app-private storage and queues matching Adjust
 * register events from it. Each row is keyed by a SHA-256 hash of its tuple and moves from
 * prepared to queued to submitted_unknown, then to confirmed, sdk_retry or rejected as receipts
 * arrive. evidence() checks the caller's tuple and auth context, creates or advances the row, then
 * calls flush(). flush() first writes any receipts buffered in pendingReceipts, and only once
 * sdkStarted() has run and Adjust reports itself enabled does it let submitQueued() send the
 * queued rows. Every write goes through store(), and load() refuses oversized or malformed
 * ledgers.
 */
package com.dallero.demo;

import android.content.Context;
import android.util.AtomicFile;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Atomic register ledger and Adjust event queue. */
final class RegisterOutbox {
  /**
   * Row cap: evidence() refuses a new row once the count reaches this, and load() treats a file
   * holding more rows as corrupt.
   */
  private static final int MAX_ROWS = 128;
  /**
   * Byte limit applied both while reading the ledger and before writing it, so neither side
   * buffers more than 512 KiB.
   */
  private static final int MAX_BYTES = 512 * 1024;
  private static final String MER = "Mega777";
  private static final String CALLBACK = "reg1_";
  /**
   * Receipt statuses keyed by row hash, held only in memory until a store succeeds; keys whose row
   * is missing stay here.
   */
  private static final Map<String, String> pendingReceipts = new HashMap<>();
  /**
   * Process-lifetime failure counters, reported in every result() string.
   */
  private static long storageErrors, corruptErrors, fullErrors, sdkErrors;
  /**
   * Set by sdkStarted(); until then flush() writes receipts but submits nothing.
   */
  private static boolean started;

  private static AtomicFile file(Context context) { return new AtomicFile(new File(context.getFilesDir(), "register-v1.json")); }
  private static List<String> keys(JSONObject object) { List<String> values = new ArrayList<>(); Iterator<String> iterator = object.keys(); while (iterator.hasNext()) values.add(iterator.next()); return values; }

  private static JSONObject load(Context context) throws Exception {
    AtomicFile store = file(context);
    // With neither the base file nor its .bak present, returns an empty ledger without writing it.
    // The .bak is checked because AtomicFile.openRead restores from it after an interrupted write.
    if (!store.getBaseFile().exists() && !new File(store.getBaseFile().getPath() + ".bak").exists()) return new JSONObject().put("v", 1).put("rows", new JSONObject()).put("full", 0);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (InputStream input = store.openRead()) {
      byte[] buffer = new byte[4096]; int read;
      while ((read = input.read(buffer)) != -1) {
        // The size is checked before each chunk is appended, so a file over the limit fails with
        // ledger_too_large, outside the corrupt counter.
        if (bytes.size() + read > MAX_BYTES) throw new IOException("ledger_too_large");
        bytes.write(buffer, 0, read);
      }
    }
    try {
      JSONObject object = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
      if (object.optInt("v") != 1 || !(object.opt("rows") instanceof JSONObject)) throw new Exception("schema");
      JSONObject rows = object.getJSONObject("rows"); if (rows.length() > MAX_ROWS) throw new Exception("capacity");
      for (String key : keys(rows)) {
        JSONObject row = rows.getJSONObject(key);
        // Any single bad row rejects the whole ledger: keys must be 64 lowercase hex characters
        // (hash() output), uid 6 to 20 digits, sourceGeneration at least 0, and state one of the
        // six known values.
        if (!key.matches("[a-f0-9]{64}") || !MER.equals(row.optString("mer")) || !row.optString("uid").matches("[0-9]{6,20}")
          || row.optString("cid").isEmpty() || !row.optString("sourceRequestId").matches("[A-Za-z0-9.-]{1,120}")
          || row.optLong("sourceGeneration", -1) < 0 || !Arrays.asList("prepared", "queued", "submitted_unknown", "confirmed", "sdk_retry", "rejected").contains(row.optString("state"))) throw new Exception("row_schema");
      }
      return object;
    } catch (Exception corrupt) { corruptErrors++; throw new IOException("corrupt_ledger", corrupt); }
  }

  private static void store(Context context, JSONObject object) throws Exception {
    // The size check comes before startWrite, so an oversized ledger leaves the existing file
    // untouched.
    byte[] bytes = object.toString().getBytes(StandardCharsets.UTF_8); if (bytes.length > MAX_BYTES) throw new IOException("ledger_too_large");
    AtomicFile store = file(context); FileOutputStream output = null;
    try {
      // The descriptor is synced before finishWrite commits the file, and output is nulled
      // afterwards so a later readback failure cannot call failWrite on a finished stream.
      output = store.startWrite(); output.write(bytes); output.flush(); output.getFD().sync(); store.finishWrite(output); output = null;
      ByteArrayOutputStream verify = new ByteArrayOutputStream(); try (InputStream input = store.openRead()) { byte[] buffer = new byte[4096]; int read; while ((read = input.read(buffer)) != -1) { if (verify.size() + read > MAX_BYTES) throw new IOException("ledger_too_large"); verify.write(buffer, 0, read); } }
      // The committed file is read back and compared byte for byte, so a write that did not land
      // as sent counts as a storage failure.
      if (!Arrays.equals(bytes, verify.toByteArray())) throw new IOException("durable_readback_mismatch");
    } catch (Exception ex) { if (output != null) store.failWrite(output); storageErrors++; throw ex; }
  }
  /**
   * Lowercase hex of each digest byte (0x0a gives "0a"), 64 characters in all, matching the key
   * pattern that load() enforces.
   */
  private static String hash(String value) throws Exception { byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)); StringBuilder out = new StringBuilder(); for (byte one : bytes) out.append(String.format(Locale.US, "%02x", one & 0xff)); return out.toString(); }
  /**
   * If building the JSON fails, a fixed error string without counters is returned instead.
   */
  private static String result(boolean ok, String state, String reason) { try { return new JSONObject().put("ok", ok).put("state", state).put("reason", reason).put("storage_errors", storageErrors).put("corrupt_errors", corruptErrors).put("full_errors", fullErrors).put("sdk_errors", sdkErrors).put("receipt_pending", pendingReceipts.size()).toString(); } catch (Exception ex) { return "{\"ok\":false,\"state\":\"error\",\"reason\":\"result_error\"}"; } }

  static synchronized String evidence(Context context, String mer, String cid, String uid, String authJson, boolean confirmed) {
    // store() and load() count their own failures, so the catch counts only a failure they did not.
    long counted = storageErrors + corruptErrors;
    try {
      // The cid must equal the current device id, so rows can only be created for this device.
      if (!MER.equals(mer) || cid == null || !cid.equals(MegaAppBridge.deviceId(context)) || uid == null || !uid.matches("[0-9]{6,20}")) return result(false, "invalid", "tuple");
      // A missing authGeneration defaults to -1 and is then rejected as an invalid context.
      JSONObject auth = new JSONObject(authJson); String requestId = auth.optString("requestId"); long generation = auth.optLong("authGeneration", -1);
      if (!requestId.matches("[A-Za-z0-9.-]{1,120}") || generation < 0) return result(false, "invalid", "context");
      JSONObject object = load(context); JSONObject rows = object.getJSONObject("rows");
      // The same tuple always hashes to the same key. Encoding the fields as a JSON array keeps
      // their boundaries distinct, so ("ab","c") and ("a","bc") give different keys.
      String key = hash(new JSONArray().put("register-v1").put("YOUR_ADJUST_APP_TOKEN").put(mer).put(cid).put(uid).toString());
      JSONObject row = rows.optJSONObject(key);
      if (row == null) {
        // A confirmation with no earlier row creates nothing but still runs flush(), so pending
        // receipts and queued rows are processed.
        if (confirmed) { flush(context); return result(true, "no_candidate", ""); }
        // The overflow is also persisted as a running total, which diagnostics() reports as
        // full_total.
        if (rows.length() >= MAX_ROWS) { fullErrors++; object.put("full", object.optLong("full") + 1); store(context, object); return result(false, "full", "capacity"); }
        row = new JSONObject().put("mer", mer).put("cid", cid).put("uid", uid).put("sourceRequestId", requestId).put("sourceGeneration", auth.getLong("authGeneration")).put("state", "prepared"); rows.put(key, row); store(context, object);
      }
      // Only a prepared row moves to queued, so repeated confirmations leave queued, submitted or
      // receipted rows unchanged.
      if (confirmed && "prepared".equals(row.optString("state"))) { row.put("verifiedRequestId", requestId).put("verifiedGeneration", auth.getLong("authGeneration")).put("state", "queued"); store(context, object); }
      if (confirmed) flush(context);
      // The state is read back from the stored ledger rather than from row, so anything flush()
      // wrote is reflected.
      return result(true, load(context).getJSONObject("rows").getJSONObject(key).getString("state"), "");
    } catch (Exception ex) { if (storageErrors + corruptErrors == counted) storageErrors++; return result(false, "blocked", "corrupt_ledger".equals(ex.getMessage()) ? ex.getMessage() : "storage_or_context_error"); }
  }
  /**
   * Tallies rows per state: two queued rows and one confirmed row give {"queued":2,"confirmed":1}.
   */
  static synchronized String diagnostics(Context context) { try { JSONObject object = load(context); JSONObject rows = object.getJSONObject("rows"); JSONObject counts = new JSONObject(); for (String key : keys(rows)) { String state = rows.getJSONObject(key).getString("state"); counts.put(state, counts.optInt(state) + 1); } return new JSONObject(result(true, "diagnostics", "")).put("counts", counts).put("full_total", object.optLong("full")).toString(); } catch (Exception ex) { return result(false, "blocked", "corrupt_ledger".equals(ex.getMessage()) ? ex.getMessage() : "storage_or_context_error"); } }
  /**
   * The application context is what the asynchronous isEnabled callback holds on to.
   */
  static void sdkStarted(Context context) { synchronized (RegisterOutbox.class) { started = true; } flush(context.getApplicationContext()); }
  /**
   * Receipts are applied even before the SDK starts. The lock is released before calling into
   * Adjust.
   */
  private static void flush(Context context) { synchronized (RegisterOutbox.class) { retryReceipts(context); if (!started) return; }
    // submitQueued() runs only if the isEnabled callback reports true. An exception thrown by the
    // call itself is counted as an SDK error.
    try { Adjust.isEnabled(context, enabled -> { if (enabled) submitQueued(context); }); } catch (Exception ex) { synchronized (RegisterOutbox.class) { sdkErrors++; } } }
  private static synchronized void submitQueued(Context context) { try { JSONObject object = load(context); JSONObject rows = object.getJSONObject("rows");
      // Rows that are not queued, or that were recorded under a different device id, are skipped.
      for (String key : keys(rows)) { JSONObject row = rows.getJSONObject(key); if (!"queued".equals(row.optString("state")) || !MegaAppBridge.deviceId(context).equals(row.optString("cid"))) continue;
        // The callback id is the prefix plus the row key, so receipt() can map an Adjust callback
        // back to its row; the key also serves as the deduplication id.
        AdjustEvent event = new AdjustEvent(Mega777App.EVENT_REGISTER); event.setCallbackId(CALLBACK + key); event.setDeduplicationId(key); event.addCallbackParameter("user_id", row.getString("uid")); event.addPartnerParameter("user_id", row.getString("uid"));
        // store() already counts its own failure
        row.put("state", "submitted_unknown"); try { store(context, object); } catch (Exception ex) { return; } try { Adjust.trackEvent(event); } catch (Exception ex) { sdkErrors++; } }
    } catch (Exception ex) { storageErrors++; } }
  /**
   * Returns false only for null ids or ids without the prefix. Any prefixed id returns true, even
   * if it is then ignored.
   */
  static boolean receipt(Context context, String callbackId, String status) { return callbackId != null && callbackId.startsWith(CALLBACK) ? registerReceipt(context, callbackId, status) : false; }
  /**
   * A malformed key or an unknown status is silently dropped.
   */
  private static synchronized boolean registerReceipt(Context context, String callbackId, String status) { String key = callbackId.substring(CALLBACK.length()); if (!key.matches("[a-f0-9]{64}") || !Arrays.asList("confirmed", "sdk_retry", "rejected").contains(status)) return true;
    // A buffered confirmed status is never replaced, and a buffered rejected status is not
    // downgraded to sdk_retry.
    String existing = pendingReceipts.get(key); if (!"confirmed".equals(existing) && !("rejected".equals(existing) && "sdk_retry".equals(status))) pendingReceipts.put(key, status); retryReceipts(context); return true; }
  /**
   * Applies the same precedence against the stored state. Keys with a row are cleared only after
   * the single store succeeds; otherwise everything stays buffered for the next flush().
   */
  private static void retryReceipts(Context context) { if (pendingReceipts.isEmpty()) return; long counted = storageErrors + corruptErrors; try { JSONObject object = load(context); JSONObject rows = object.getJSONObject("rows"); List<String> cleared = new ArrayList<>(); for (Map.Entry<String, String> one : pendingReceipts.entrySet()) { JSONObject row = rows.optJSONObject(one.getKey()); if (row == null) continue; String state = row.optString("state"); if (!"confirmed".equals(state) && !("rejected".equals(state) && "sdk_retry".equals(one.getValue()))) row.put("state", one.getValue()); cleared.add(one.getKey()); } store(context, object); for (String key : cleared) pendingReceipts.remove(key); } catch (Exception ex) { if (storageErrors + corruptErrors == counted) storageErrors++; } }
}
