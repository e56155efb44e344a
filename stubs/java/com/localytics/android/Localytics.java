// Stand-in for Localytics' com.localytics.android.Localytics (the Localytics Android SDK is not
// served). Only the static calls the app makes (WallabyApplication, AnalyticsUtil, api.Localytics).
// There is no Localytics server (nor push) here: each call is logged under the tag "Localytics",
// events with their attributes.
package com.localytics.android;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.util.Map;

public final class Localytics {
    private static final String TAG = "Localytics";

    private Localytics() {
    }

    public static void integrate(Context context) {
        Log.d(TAG, "integrate " + context.getPackageName());
    }

    public static void integrate(Context context, String appKey) {
        Log.d(TAG, "integrate " + context.getPackageName() + " key " + appKey);
    }

    public static void setOptions(Map<String, Object> options) {
        Log.d(TAG, "options " + options);
    }

    public static void registerPush(String senderId) {
        Log.d(TAG, "registerPush " + senderId);
    }

    public static void setNotificationsDisabled(boolean disabled) {
        Log.d(TAG, "notifications disabled: " + disabled);
    }

    public static void setMessagingListener(MessagingListenerAdapter listener) {
        Log.d(TAG, "messaging listener " + listener.getClass().getName());
    }

    public static void openSession() {
        Log.d(TAG, "openSession");
    }

    public static void closeSession() {
        Log.d(TAG, "closeSession");
    }

    /**
     * Only logged in this stub, where the Localytics SDK sends its stored sessions and events to
     * the Localytics servers.
     */
    public static void upload() {
        Log.d(TAG, "upload");
    }

    public static void setInAppMessageDisplayActivity(FragmentActivity activity) {
        Log.d(TAG, "in-app message activity " + activity.getClass().getSimpleName());
    }

    public static void clearInAppMessageDisplayActivity() {
        Log.d(TAG, "in-app message activity cleared");
    }

    public static void dismissCurrentInAppMessage() {
        Log.d(TAG, "dismissCurrentInAppMessage");
    }

    public static void handlePushNotificationOpened(Intent intent) {
        Log.d(TAG, "handlePushNotificationOpened " + intent);
    }

    public static void handleTestMode(Intent intent) {
        Log.d(TAG, "handleTestMode " + intent);
    }

    /**
     * Only logged here, where the Localytics SDK records the event for a later upload; the
     * attributes overload below does the same.
     */
    public static void tagEvent(String event) {
        Log.d(TAG, "tagEvent " + event);
    }

    public static void tagEvent(String event, Map<String, String> attributes) {
        Log.d(TAG, "tagEvent " + event + " " + attributes);
    }
}
