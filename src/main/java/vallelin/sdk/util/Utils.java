/*
 * Static helpers for cache sizing, opening web URLs and small null-safe checks. openUrl first
 * looks for the in-app WebViewActivity by explicit intent. If that activity is not present, it
 * falls back to createBrowserIntent, which picks the system default browser, then Chrome, then
 * Firefox, then the first handler found. Launch failures are logged and reported as false, not
 * thrown.
 */
package vallelin.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.webkit.URLUtil;

import java.io.File;
import java.util.List;

import vallelin.sdk.inappbrowser.WebViewActivity;

public final class Utils
{
    /**
     * Get the cache size to use, a fiftieth of the total storage of the file system holding the given file,
     * kept between 5 MB and 50 MB.
     *
     * @return the cache size to use
     */
    @SuppressWarnings("deprecation")
    public static long getCacheSize(final File file)
    {
        // Fallback of 5 MB, used when StatFs rejects the path.
        long totalCacheSize = 1024 * 1024 * 5;
        try
        {
            final StatFs statFs = new StatFs(file.getAbsolutePath());
            final long totalStorage;
            // The int-returning block methods are used below API 18, where the long variants do
            // not exist.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                final long sdAvailSize = statFs.getBlockCount();
                final long blockSize = statFs.getBlockSize();
                totalStorage = sdAvailSize * blockSize;
            }
            else
            {
                final long sdAvailSize = statFs.getBlockCountLong();
                final long blockSize = statFs.getBlockSizeLong();
                totalStorage = sdAvailSize * blockSize;
            }

            // Example: 32 GiB of storage gives about 687 MB, which the clamp below cuts to 50 MB.
            // 100 MB of storage gives 2 MB, which is raised to 5 MB.
            totalCacheSize = totalStorage / 50;
        }
        catch (IllegalArgumentException e)
        {
            Logger2.logError("XappUtil",
                    "The file path for the provided file \"" + file.getAbsolutePath()
                            + "\" was invalid.", e);
        }

        return Math.max(Math.min(totalCacheSize, 1024 * 1024 * 50), 1024 * 1024 * 5);
    }

    // Creates an intent that opens the uri in the preferred available browser.
    private static Intent createBrowserIntent(final Context context, final Uri uri)
    {
        // Used for intent selection.
        ResolveInfo defaultActivity = null;
        ResolveInfo matchedDefault = null;
        ResolveInfo chromeActivity = null;
        ResolveInfo firefoxActivity = null;
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
        // Query default activity, used when there is a default set for the platform.
        final PackageManager packageManager = context.getPackageManager();
        // The default activity is the one the system would use without asking. When no default is
        // set it can be the chooser, which matches no entry in the list.
        defaultActivity = packageManager.resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
        final List<ResolveInfo> availableActivities = AndroidUtils.queryActivities(context, browserIntent);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!availableActivities.isEmpty())
        {
            // The loop stops on the default match. Otherwise it keeps scanning, and a later Chrome
            // or Firefox entry overwrites an earlier one.
            for (final ResolveInfo activity : availableActivities)
            {
                // Checks for the default browser.
                if (defaultActivity != null && defaultActivity.activityInfo != null
                        && isEqual(activity.activityInfo.packageName, defaultActivity.activityInfo.packageName)
                        && isEqual(activity.activityInfo.name, defaultActivity.activityInfo.name))
                {
                    matchedDefault = defaultActivity;
                    break;
                }
                // Attempts to choose either chrome or firefox if available.
                if (activity.activityInfo.packageName != null)
                {
                    if (activity.activityInfo.packageName.contains("chrome"))
                    {
                        chromeActivity = activity;
                    }
                    else if (activity.activityInfo.packageName.contains("mozilla"))
                    {
                        firefoxActivity = activity;
                    }
                }
            }
            // Example: handlers [org.mozilla.x, com.android.chrome] with no default set gives an
            // intent bound to com.android.chrome. A matched default leaves the intent unbound, so
            // the system's default opens it. An empty list returns the bare ACTION_VIEW intent.
            intent = matchedDefault != null ? intent :
                    chromeActivity != null ? intent.setPackage(chromeActivity.activityInfo.packageName) :
                            firefoxActivity != null ? intent.setPackage(firefoxActivity.activityInfo.packageName) :
                                    // Otherwise use the first available browser.
                                    intent.setPackage(availableActivities.get(0).activityInfo.packageName);
        }
        return intent;
    }

    public static String trimString(final String source)
    {
        // Null passes through as null instead of throwing.
        return source != null ? source.trim() : null;
    }

    public static void requireNonNull(final Object object, final String message)
    {
        if (object == null)
        {
            // Throws IllegalArgumentException rather than NullPointerException, so callers
            // catching the former see null arguments too.
            throw new IllegalArgumentException(message);
        }
    }

    public static boolean openUrl(final Context context, final String url)
    {
        boolean urlValid = false;

        // Strings that URLUtil does not recognise as URLs return false without trying any intent.
        if (URLUtil.isValidUrl(url))
        {
            try
            {
                final Uri uri = Uri.parse(url);
                // Attempts to create a web intent.
                Intent webActionIntent = new Intent(context, WebViewActivity.class);

                // An explicit intent resolves only if WebViewActivity is declared in the host
                // app's manifest.
                final List<ResolveInfo> resolvedActivities = AndroidUtils.queryActivities(context, webActionIntent);

                final boolean isAppInstalled = !resolvedActivities.isEmpty();
                // If the in-app browser is available, pass the url in the extras.
                if (isAppInstalled)
                {
                    webActionIntent.putExtra(WebViewActivity.URL_KEY, url);
                }
                else
                {
                    // Otherwise open the url in an external browser.
                    webActionIntent = createBrowserIntent(context, uri);
                }

                // Starting an activity from a non-Activity context requires a new task.
                if (!(context instanceof Activity))
                {
                    webActionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // launch the web activity.
                if (webActionIntent.resolveActivity(context.getPackageManager()) != null)
                {
                    context.startActivity(webActionIntent);
                    urlValid = true;
                }
            }
            catch (Exception exception)
            {
                Logger2.logError("Action", "Error open web url for " + url + "\n" + exception.getMessage());
            }
        }
        return urlValid;
    }

    public static boolean isEqual(final Object left, final Object right)
    {
        // Null-safe equality: two nulls are equal, and a single null is never equal to a non-null
        // value.
        return (left == null && right == null) || (left != null && left.equals(right));
    }

    public static boolean isNumeric(final String numberString)
    {
        boolean result = true;
        int decimal = 0;

        if (numberString != null)
        {
            final char[] characters = numberString.toCharArray();

            // Accepts only the digits 0–9 and at most one '.'. "12.5" is true; "1.2.3" becomes
            // false at the second dot and stops; "-1" and "1e5" are false. An empty string, or a
            // lone ".", leaves result true.
            for (int index = 0; index < characters.length && result; ++index)
            {
                if (characters[index] == '.')
                {
                    decimal++;
                    if (decimal > 1)
                    {
                        result = false;
                    }
                }
                else if (characters[index] < '0' || characters[index] > '9')
                {
                    result = false;
                }
            }
        }
        else
        {
            result = false;
        }

        return result;
    }
}
