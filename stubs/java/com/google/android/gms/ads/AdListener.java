// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener (Google Play services ads).
// Only the callbacks the AdView stand-in makes: onAdLoaded after each loadAd and onAdOpened when
// the ad is tapped, which BannerAdFragment overrides to log an ad click.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
