/*
 * Passes links the app does not load itself to other apps. The String overload filters with
 * WebNav.systemNavigation and trims the text. Both overloads then reach the Uri overload, which
 * builds one intent and starts it from the given activity.
 */
package com.dallero.demo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/** Hands links that the app does not load itself to the system. */
final class ExternalLinks {
    private ExternalLinks() {}

    /** Only a link that WebNav.systemNavigation accepts is handed on. */
    static void open(Activity activity, String url) {
        if (WebNav.systemNavigation(url)) open(activity, Uri.parse(url.trim()));
    }

    /**
     * intent: links are parsed as intents; http, https and mega777: links open as ACTION_VIEW, so a
     * mega777: link comes back to MainActivity as a deep link. A link that no app can open is dropped.
     */
    static void open(Activity activity, Uri uri) {
        // Either null makes this a no-op, so callers never need to check first.
        if (activity == null || uri == null) return;
        try {
            // The scheme check ignores case, so "INTENT:" links are parsed as intents too.
            Intent i = "intent".equalsIgnoreCase(uri.getScheme())
                    ? Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(i);
        } catch (Exception ignored) {
        }
    }
}
