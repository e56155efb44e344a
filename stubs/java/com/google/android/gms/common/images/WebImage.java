// Stand-in for Google Play services' com.google.android.gms.common.images.WebImage (base library,
// used with Cast media metadata). Only what MediaService calls: the (Uri) constructor and getUrl.
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {
    private final Uri _url;

    public WebImage(Uri url) {
        _url = url;
    }

    public Uri getUrl() {
        return _url;
    }
}
