// Stand-in for Localytics' com.localytics.android.MessagingListenerAdapter (the Localytics Android
// SDK is not served). Only the hook the app overrides, localyticsWillShowPushNotification, which
// by default leaves the notification builder as it is.
package com.localytics.android;

import android.support.v4.app.NotificationCompat;

public class MessagingListenerAdapter {
    public NotificationCompat.Builder localyticsWillShowPushNotification(NotificationCompat.Builder builder, PushCampaign campaign) {
        return builder;
    }
}
