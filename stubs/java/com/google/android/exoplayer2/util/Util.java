// Stand-in for ExoPlayer 2.0/2.1's com.google.android.exoplayer2.util.Util: the user agent and
// the content type inferred from a file name, as the app calls them.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.exoplayer2.C;

import java.util.Locale;

public final class Util {

    private Util() {
    }

    /**
     * "applicationName/versionName (Linux;Android release) ExoPlayerLib/2.1.1".
     */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE
                + ") ExoPlayerLib/2.1.1";
    }

    /**
     * C.TYPE_HLS for a name ending in ".m3u8" (any case), else C.TYPE_OTHER (also for null). The
     * app plays no DASH or SmoothStreaming.
     */
    public static int inferContentType(String fileName) {
        // ExoPlayer's version also gives C.TYPE_DASH for ".mpd" names and C.TYPE_SS for ".ism"
        // names.
        return fileName != null && fileName.toLowerCase(Locale.US).endsWith(".m3u8")
                ? C.TYPE_HLS : C.TYPE_OTHER;
    }
}
