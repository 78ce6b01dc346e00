/* Stand-in for the Adjust SDK (ad attribution service), which needs its server and a real app token. */
package com.adjust.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps what the app hands over (the config with its listeners, the tracked events and the global
 * parameters) where a caller can read it, and answers nothing of its own: the service's answers
 * reach the app only when a caller plays them through the kept listeners.
 */
public final class Adjust {
    public static AdjustConfig config;
    public static final List<AdjustEvent> trackedEvents = new ArrayList<>();
    public static final Map<String, String> globalCallbackParameters = new LinkedHashMap<>();
    public static final Map<String, String> globalPartnerParameters = new LinkedHashMap<>();

    private Adjust() {}

    /** One start per process: what an earlier start was handed is dropped. */
    public static synchronized void initSdk(AdjustConfig adjustConfig) {
        config = adjustConfig;
        trackedEvents.clear();
        globalCallbackParameters.clear();
        globalPartnerParameters.clear();
    }

    /**
     * Only records the event. Unlike the real SDK, it sends nothing, and no success or failure
     * listener is called from here.
     */
    public static synchronized void trackEvent(AdjustEvent event) { trackedEvents.add(event); }

    public static void isEnabled(Context context, OnIsEnabledListener listener) { listener.onIsEnabledRead(config != null); }

    public static synchronized void addGlobalCallbackParameter(String key, String value) { globalCallbackParameters.put(key, value); }

    public static synchronized void addGlobalPartnerParameter(String key, String value) { globalPartnerParameters.put(key, value); }

    /** No id is known without the service. */
    public static void getAdid(OnAdidReadListener listener) { listener.onAdidRead(null); }

    /**
     * Always null here; the real SDK reads the device's Google advertising id.
     */
    public static void getGoogleAdId(Context context, OnGoogleAdIdReadListener listener) { listener.onGoogleAdIdRead(null); }
}
