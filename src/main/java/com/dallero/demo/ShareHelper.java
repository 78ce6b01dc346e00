/*
 * Shares text to a named channel by trying a direct text send to the channel's known app packages,
 * then, for some channels, simply launching the app. If neither works, it opens a web share page
 * through ExternalLinks, and it returns a short string naming the path taken. Several channels
 * copy the text to the clipboard first so it can be pasted once the app or site opens. SMS and
 * copy have their own branches, and any other channel value falls through to the system share
 * sheet.
 */
package com.dallero.demo;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.net.URLEncoder;

/** Social/system share and clipboard helper. */
public final class ShareHelper {
  private ShareHelper() {}

  /**
   * UTF-8 form encoding, so spaces become '+'. Null and encoding failures both yield "".
   */
  private static String enc(String s) { try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); } catch (Exception e) { return ""; } }

  public static void copy(Context c, String text) {
    try { ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
          // Clipboard failures are swallowed, so callers that report a clipboard result cannot
          // tell whether the copy worked.
          if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("Mega777", text)); } catch (Exception e) {}
  }
  private static boolean send(Activity a, String pkg, String text) {
    Intent i = new Intent(Intent.ACTION_SEND); i.setType("text/plain"); i.putExtra(Intent.EXTRA_TEXT, text); i.setPackage(pkg);
    // startActivity throws when the package is missing or cannot take the send, and the false
    // return lets sendAny try the next package.
    try { a.startActivity(i); return true; } catch (Exception e) { return false; }
  }
  /**
   * Packages are tried in the given order, and the first one that accepts the send wins.
   */
  private static boolean sendAny(Activity a, String[] pkgs, String text) { for (String p : pkgs) if (send(a, p, text)) return true; return false; }
  private static boolean launch(Activity a, String[] pkgs) {
    for (String p : pkgs) { try { Intent i = a.getPackageManager().getLaunchIntentForPackage(p);
      // getLaunchIntentForPackage returns null for packages that are not installed, so the loop
      // moves on to the next one.
      if (i != null) { i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); a.startActivity(i); return true; } } catch (Exception e) {} }
    return false;
  }
  private static void web(Activity a, String url) { ExternalLinks.open(a, url); }

  /** Returns: "app" (direct to app), "web" (browser fallback), "chooser" (share sheet), "clipboard[+app|+web]", "copy", "sms". */
  public static String shareTo(Activity a, String channel, String text, String link) {
    // Null text or link become "" so that the replace and enc calls below never see null.
    if (text == null) text = ""; if (link == null) link = "";
    // A null channel becomes "null" and reaches the chooser branch. Lowercasing uses the default
    // locale.
    switch (String.valueOf(channel).toLowerCase()) {
      case "whatsapp":
        if (sendAny(a, new String[]{"com.whatsapp", "com.whatsapp.w4b"}, text)) return "app";
        web(a, "https://wa.me/?text=" + enc(text)); return "web";
      case "telegram":
        if (sendAny(a, new String[]{"org.telegram.messenger", "org.telegram.messenger.web", "org.thunderdog.challegram"}, text)) return "app";
        // The link is removed from the text because it is sent in its own url parameter: with text
        // "Join L" and link L, the text parameter is "Join".
        web(a, "https://t.me/share/url?url=" + enc(link) + "&text=" + enc(text.replace(link, "").trim())); return "web";
      case "instagram":
        copy(a, text);
        if (launch(a, new String[]{"com.instagram.android"})) return "clipboard+app";
        web(a, "https://www.instagram.com/"); return "clipboard+web";
      case "facebook":
        copy(a, text);
        // After a failed send, a plain launch is tried before falling back to the web sharer.
        if (sendAny(a, new String[]{"com.facebook.katana", "com.facebook.lite"}, text)) return "clipboard+app";
        if (launch(a, new String[]{"com.facebook.katana", "com.facebook.lite"})) return "clipboard+app";
        web(a, "https://www.facebook.com/sharer/sharer.php?u=" + enc(link) + "&quote=" + enc(text)); return "clipboard+web";
      case "tiktok":
        copy(a, text);
        if (launch(a, new String[]{"com.zhiliaoapp.musically", "com.ss.android.ugc.trill"})) return "clipboard+app";
        web(a, "https://www.tiktok.com/"); return "clipboard+web";
      case "line":
        if (sendAny(a, new String[]{"jp.naver.line.android"}, text)) return "app";
        web(a, "https://line.me/R/msg/text/?" + enc(text)); return "web";
      case "twitter": case "x":
        if (sendAny(a, new String[]{"com.twitter.android"}, text)) return "app";
        web(a, "https://twitter.com/intent/tweet?text=" + enc(text.replace(link, "").trim()) + "&url=" + enc(link)); return "web";
      case "sms":
        try { Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")); i.putExtra("sms_body", text);
              // With no handler for smsto:, the text is copied, a toast is shown and "copy" is
              // returned.
              a.startActivity(i); return "sms"; } catch (Exception e) { copy(a, text); Toast.makeText(a, "Tidak ada aplikasi SMS", Toast.LENGTH_SHORT).show(); return "copy"; }
      case "copy":
        copy(a, text); return "copy";
      default: {
        Intent i = new Intent(Intent.ACTION_SEND); i.setType("text/plain"); i.putExtra(Intent.EXTRA_TEXT, text);
        // A failure to show the chooser is ignored, and "chooser" is still returned.
        try { a.startActivity(Intent.createChooser(i, "Bagikan")); } catch (Exception e) {}
        return "chooser";
      }
    }
  }
}
