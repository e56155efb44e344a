// Stand-in for Urban Airship's com.urbanairship.push.notifications.DefaultNotificationFactory (the
// Urban Airship Android SDK is not served). Only what the app calls: the (Context) constructor
// and setLargeIcon, inherited from the NotificationFactory stand-in.
package com.urbanairship.push.notifications;

import android.content.Context;

public class DefaultNotificationFactory extends NotificationFactory {
    public DefaultNotificationFactory(Context context) {
        super(context);
    }
}
