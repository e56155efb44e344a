// Stand-in for Google Play services' com.google.android.gms.common.api.Api (base library). Only
// its use as LocationServices.API, which GoogleApiClient.Builder.addApi takes.
package com.google.android.gms.common.api;

public final class Api {
    private final String _name;

    public Api(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }
}
