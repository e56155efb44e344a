// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest (Google Play services ads,
// which needs the Google Play services app that Robolectric lacks). Only new AdRequest.Builder().build().
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
