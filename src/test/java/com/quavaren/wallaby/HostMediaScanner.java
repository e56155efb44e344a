package com.quavaren.wallaby;

import android.content.Context;
import android.media.MediaScannerConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's media scanner: the host keeps no media store, so it answers each scan as a device
 * does for a file it does not index, with a null uri.
 */
@Implements(MediaScannerConnection.class)
public class HostMediaScanner {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        // A null callback reports nothing. Otherwise every path is reported in order, before
        // scanFile returns.
        for (int i = 0; callback != null && i < paths.length; i++) {
            callback.onScanCompleted(paths[i], null);
        }
    }
}
