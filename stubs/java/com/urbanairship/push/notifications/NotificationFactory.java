// Stand-in for Urban Airship's com.urbanairship.push.notifications.NotificationFactory (the Urban
// Airship Android SDK is not served). Only what the app calls: setLargeIcon, which it keeps.
package com.urbanairship.push.notifications;

import android.content.Context;

public class NotificationFactory {
    private int _largeIcon;

    /**
     * The context is dropped here; the SDK's factory keeps it.
     */
    public NotificationFactory(Context context) {
    }

    public void setLargeIcon(int largeIcon) {
        _largeIcon = largeIcon;
    }
}
