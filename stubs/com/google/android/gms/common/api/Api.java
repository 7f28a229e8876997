// Stand-in for Google Play services' Api (the service is not served here): names one service
// that a GoogleApiClient may be built for.
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
