/* Stand-in for the Adjust SDK (ad attribution service), which needs its server and a real app token. */
package com.adjust.sdk;

import android.net.Uri;

public interface OnDeferredDeeplinkResponseListener {
    /** Returns whether the SDK should open the deep link itself. */
    boolean launchReceivedDeeplink(Uri deeplink);
}
