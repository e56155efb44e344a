package com.quavaren.wallaby;

import android.Manifest;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The user's and the device's part in the social jobs' tests: starts the launcher activity and
 * taps a menu item, waits for the screen, fills in a service's sign-in page as a user does in the
 * device's WebView, and finds views.
 */
final class SocialHost {
    /**
     * Only static helpers; no instances.
     */
    private SocialHost() {
    }

    /**
     * The device as the Facebook SDK finds it: the app has its INTERNET permission (a normal
     * permission, granted on install) and there are no Google Play services to bind to.
     */
    static void facebookDevice() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // Binding to that action fails, as on a device without Google Play services.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    /** Starts the launcher activity with the example config and taps the menu item of that name. */
    static MainActivity open(String featureName) throws Exception {
        MainActivity activity = Host.start();
        Host.tapMenu(activity, featureName);
        return activity;
    }

    /** Waits for the list of the screen to fill and gives it. */
    static ListView list(final MainActivity activity) throws Exception {
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) activity.findViewById(android.R.id.list);
                // An empty adapter keeps the wait going: the list counts only once it has a row.
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /** Waits for an alert (or list) dialog other than the given one and gives it. */
    static AlertDialog nextDialog(final AlertDialog previous) throws Exception {
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
                // Compared by identity; a null previous accepts any showing dialog, and a
                // dismissed one never counts.
                return latest != null && latest != previous && latest.isShowing();
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The user on a service's sign-in page (shown in a WebView): fills in the form and sends it;
     * gives where the service then sends the WebView, or null when it refuses.
     */
    static String signIn(String page, String username, String password) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so the Location reaches the caller to hand to the WebView.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        // Only a 302 counts as a sign-in; any other status, including other redirects, gives null.
        return connection.getResponseCode() == 302 ? connection.getHeaderField("Location") : null;
    }

    /** The first view of that type in the tree. */
    static <T extends View> T find(View view, Class<T> type) {
        // Depth first, the view itself before its children; null when nothing in the tree matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static WebView webViewOf(android.app.Dialog dialog) {
        return find(dialog.getWindow().getDecorView(), WebView.class);
    }
}
