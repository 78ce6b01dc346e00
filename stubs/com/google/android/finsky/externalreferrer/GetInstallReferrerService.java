/* Stand-in for the Play Store's install-referrer service, which the real client library binds. */
package com.google.android.finsky.externalreferrer;

import android.os.Bundle;

/** The binder that the service hands the client: it answers the referrer it was given. */
public class GetInstallReferrerService extends IGetInstallReferrerService.Stub {
    private final String referrer;

    public GetInstallReferrerService(String referrer) { this.referrer = referrer; }

    /**
     * Gives only the referrer; the real store adds timestamps.
     */
    @Override public Bundle c(Bundle request) {
        Bundle answer = new Bundle();
        answer.putString("install_referrer", referrer);
        return answer;
    }
}
