// Stand-in for Google Play services' GoogleApiClient, a sign-in service client. Google Play
// services are not reachable here, so connect() finds no service and the client never reports
// itself connected.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
    /** Tries to reach the services the client was built for; with no Google Play services none answers. */
    public void connect() {
    }

    public boolean isConnected() {
        return false;
    }

    public void disconnect() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /** Adds a service to ask for; the stand-in reaches none of them. */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
