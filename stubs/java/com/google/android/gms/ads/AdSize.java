// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdSize (Google Play services ads).
// Only BANNER, a 320x50 dp banner, whose size the AdView stand-in takes.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int _width;
    private final int _height;

    public AdSize(int width, int height) {
        _width = width;
        _height = height;
    }

    public int getWidth() {
        return _width;
    }

    public int getHeight() {
        return _height;
    }
}
