/* Stand-in for the Adjust SDK (ad attribution service), which needs its server and a real app token. */
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_PRODUCTION = "production";

    public final Context context;
    public final String appToken;
    public final String environment;
    public LogLevel logLevel;
    public int eventDeduplicationIdsMaxSize;
    public OnEventTrackingSucceededListener onEventTrackingSucceededListener;
    public OnEventTrackingFailedListener onEventTrackingFailedListener;
    public OnDeferredDeeplinkResponseListener onDeferredDeeplinkResponseListener;

    /**
     * Takes any token and environment, unlike the real config, which checks both and logs when
     * they are invalid.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) { this.logLevel = logLevel; }

    public void setEventDeduplicationIdsMaxSize(int size) { eventDeduplicationIdsMaxSize = size; }

    public void setOnEventTrackingSucceededListener(OnEventTrackingSucceededListener listener) { onEventTrackingSucceededListener = listener; }

    public void setOnEventTrackingFailedListener(OnEventTrackingFailedListener listener) { onEventTrackingFailedListener = listener; }

    public void setOnDeferredDeeplinkResponseListener(OnDeferredDeeplinkResponseListener listener) { onDeferredDeeplinkResponseListener = listener; }
}
