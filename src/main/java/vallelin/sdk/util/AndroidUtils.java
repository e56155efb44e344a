/*
 * Static helpers that read the app's own package data: manifest permissions, runtime grants,
 * application meta-data and the activities that handle an intent. getRequestedPermissions is the
 * shared base; it returns an empty array instead of null, so hasPermission and
 * getGoogleAccountName can iterate the result directly. getMetaData turns lookup failures into a
 * null result plus an error log.
 */
package vallelin.sdk.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Patterns;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public final class AndroidUtils
{
    // Returns the first Google account name that looks like an e-mail address, or null.
    public static String getGoogleAccountName(final Context context)
    {
        String accountName = null;
        // The manifest check is for READ_PHONE_STATE, but on API 23 and above GET_ACCOUNTS must
        // also be granted at runtime, so both are needed for a non-null result.
        if (Arrays.asList(getRequestedPermissions(context)).contains(Manifest.permission.READ_PHONE_STATE)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasPermission(context, Manifest.permission.GET_ACCOUNTS)))
        {
            final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            final AccountManager manager = AccountManager.get(context);
            // Accounts are checked in the order returned, and the first name that matches the
            // e-mail pattern wins; names that don't match are skipped.
            final Account[] accounts = manager.getAccountsByType("com.google");
            for (final Account account : accounts)
            {
                if (emailPattern.matcher(account.name).matches())
                {
                    accountName = account.name;
                    break;
                }
            }
        }
        return accountName;
    }

    public static String getMetaData(final Context context, final String metaDataName)
    {
        String value = null;
        try
        {
            final PackageItemInfo packageInfo =
                    context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // If the app declares no meta-data, metaData is null; the resulting
            // NullPointerException is caught below and null is returned.
            value = packageInfo.metaData.getString(metaDataName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Logger2.logError("Util", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        }
        catch (NullPointerException e)
        {
            Logger2.logError("Util", "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        return value;
    }

    // Lists the activities that can handle the given intent.
    public static List<ResolveInfo> queryActivities(final Context context, final Intent intent)
    {
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the same set that
        // startActivity can resolve implicitly.
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    // Checks for the existence of a permission
    @SuppressLint("NewApi")
    public static boolean hasPermission(final Context context, final String permission)
    {
        boolean permissionAvailable = false;
        final String[] permissions = getRequestedPermissions(context);
        // The permission must appear in the manifest; on any API level an unlisted permission
        // gives false.
        for (int i = 0; i < permissions.length; i++)
        {
            if (permissions[i].equals(permission))
            {
                permissionAvailable = true;
                break;
            }
        }

        // In API level >= 23 the permission must also have been granted at runtime.
        if (permissionAvailable)
        {
            // Below API 23 a permission listed in the manifest counts as granted, since grants
            // happen at install.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // The runtime check is made against the requested permission.
                permissionAvailable = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }
        }
        return permissionAvailable;
    }

    private static String[] getRequestedPermissions(final Context context)
    {
        String[] requestedPermissions;
        try
        {
            final PackageInfo info =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // A package that requests no permissions yields null here, so an empty array is
            // substituted.
            if (info != null && info.requestedPermissions != null)
            {
                requestedPermissions = info.requestedPermissions;
            }
            else
            {
                requestedPermissions = new String[]{};
            }

        }
        catch (PackageManager.NameNotFoundException e)
        {
            requestedPermissions = new String[]{};
        }
        return requestedPermissions;
    }
}
