/* Stand-in for the Adjust SDK (ad attribution service), which needs its server and a real app token. */
package com.adjust.sdk;

public interface OnAdidReadListener {
    void onAdidRead(String adid);
}
