/*
 * Decides how the WebView treats URLs, using plain string handling only. appDocument() accepts
 * only file URLs whose percent-decoded, dot-normalized path is the app's asset www folder or lies
 * inside it. systemNavigation() accepts http or https URLs with a non-empty host and no '@', plus
 * any intent: or app-scheme URL.
 */
package com.dallero.demo;

import java.util.ArrayList;

/** Pure, JVM-testable navigation policy. Only one document root is accepted in WebView. */
public final class WebNav {
  private static final String ROOT = "/android_asset/www/";
  private WebNav() {}

  public static boolean appDocument(String url) { return assetPath(url) != null; }
  public static boolean systemNavigation(String url) {
    if (url == null) return false;
    String u = url.trim();
    // Spaces, backslashes and control characters reject the URL before its scheme is even looked
    // at.
    if (u.isEmpty() || hasControls(u) || u.indexOf('\\') >= 0 || u.indexOf(' ') >= 0) return false;
    String lower = u.toLowerCase();
    boolean web = lower.startsWith("https://") || lower.startsWith("http://");
    if (!web && !lower.startsWith("intent:") && !lower.startsWith("mega777:")) return false;
    // Non-web schemes pass with no further parsing.
    if (!web) return true;
    String rest = u.substring(u.indexOf("://") + 3);
    int end = rest.length();
    for (int i = 0; i < rest.length(); i++) { char c = rest.charAt(i); if (c == '/' || c == '?' || c == '#') { end = i; break; } }
    String host = rest.substring(0, end);
    // Rejecting '@' stops a userinfo part from standing in front of the real host.
    return !host.isEmpty() && host.indexOf('@') < 0;
  }
  static String assetPath(String input) {
    if (input == null) return null;
    String u = input.trim();
    if (u.isEmpty() || hasControls(u) || u.indexOf('\\') >= 0) return null;
    // Fragment and query are cut off before the scheme test. A colon at index 0, or no colon at
    // all, means there is no scheme.
    int hash = u.indexOf('#'); if (hash >= 0) u = u.substring(0, hash);
    int question = u.indexOf('?'); if (question >= 0) u = u.substring(0, question);
    int colon = u.indexOf(':'); if (colon <= 0 || !u.substring(0, colon).equalsIgnoreCase("file")) return null;
    String path = u.substring(colon + 1); String host = "";
    if (path.startsWith("//")) {
      String authority = path.substring(2); int end = authority.indexOf('/');
      host = end < 0 ? authority : authority.substring(0, end);
      path = end < 0 ? "" : authority.substring(end);
      if (!host.isEmpty() || host.indexOf('@') >= 0) return null;
    } else if (!path.startsWith("/")) return null;
    // Decoding is repeated so that a double-encoded "%252e%252e" becomes ".." before
    // normalization. The checks below catch '?', '#' or '\' produced by decoding.
    String decoded = decodeRepeated(path);
    if (decoded == null || decoded.indexOf('?') >= 0 || decoded.indexOf('#') >= 0 || decoded.indexOf('\\') >= 0) return null;
    if (!decoded.startsWith("/")) return null;
    String clean = removeDotSegments(decoded);
    // Accepts the root folder itself or anything under ROOT. "/android_asset/www/../x" normalizes
    // to "/android_asset/x" and is rejected.
    if (!clean.equals("/android_asset/www") && !clean.startsWith(ROOT)) return null;
    return clean;
  }
  private static boolean hasControls(String value) {
    for (int index = 0; index < value.length(); index++) { char one = value.charAt(index); if (one <= 31 || one == 127) return true; }
    return false;
  }
  private static String decodeRepeated(String value) {
    String current = value;
    // Runs at most four rounds and stops early once a round changes nothing. A '%' still left
    // after the last round rejects the input.
    for (int round = 0; round < 4; round++) {
      String next = decodeOnce(current); if (next == null) return null; if (next.equals(current)) return next; current = next;
    }
    return current.indexOf('%') >= 0 ? null : current;
  }
  private static String decodeOnce(String value) {
    StringBuilder out = new StringBuilder(value.length());
    for (int index = 0; index < value.length(); index++) {
      // Only raw characters are checked here; characters produced by decoding are checked when the
      // result is decoded again.
      char one = value.charAt(index); if (one != '%') { if (one == '\\' || one <= 31 || one == 127) return null; out.append(one); continue; }
      // A '%' needs two following characters, so a trailing "%4" is rejected, and %00 is rejected
      // below.
      if (index + 2 >= value.length()) return null; int high = hex(value.charAt(++index)), low = hex(value.charAt(++index));
      if (high < 0 || low < 0) return null; int code = (high << 4) | low; if (code == 0) return null; out.append((char) code);
    }
    return out.toString();
  }
  private static int hex(char one) { if (one >= '0' && one <= '9') return one - '0'; if (one >= 'a' && one <= 'f') return one - 'a' + 10; if (one >= 'A' && one <= 'F') return one - 'A' + 10; return -1; }
  private static String removeDotSegments(String path) {
    String[] source = path.split("/", -1); ArrayList<String> items = new ArrayList<>();
    // Empty and "." segments are dropped, and ".." never climbs above the root: "/a/./b/../c/"
    // becomes "/a/c", losing the trailing slash.
    for (int index = 0; index < source.length; index++) { String one = source[index]; if (one.isEmpty() || one.equals(".")) continue; if (one.equals("..")) { if (!items.isEmpty()) items.remove(items.size() - 1); } else items.add(one); }
    StringBuilder clean = new StringBuilder(); for (String one : items) { clean.append('/').append(one); } return clean.length() == 0 ? "/" : clean.toString();
  }
}
