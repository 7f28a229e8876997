// Stand-in for Google+ (a sign-in service, not served here): names the Plus service that a
// GoogleApiClient is built for.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public final class Plus {
    public static final Api API = new Api("Plus.API");

    private Plus() {
    }
}
