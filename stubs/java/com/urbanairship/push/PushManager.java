// Stand-in for Urban Airship's com.urbanairship.push.PushManager (the Urban Airship Android SDK is
// not served). Only what the app calls: setUserNotificationsEnabled, getNotificationFactory,
// setNotificationFactory, getChannelId and editTags. It keeps the enabled flag, the factory and
// the device's tags, and logs each change; with no push server, no channel is registered, so the
// channel id is null.
package com.urbanairship.push;

import android.util.Log;

import com.urbanairship.push.notifications.NotificationFactory;

import java.util.Set;
import java.util.TreeSet;

public class PushManager {
    private static final String TAG = "UAirship";

    private boolean _userNotificationsEnabled;
    private NotificationFactory _notificationFactory;
    private final Set<String> _tags = new TreeSet<>();

    public void setUserNotificationsEnabled(boolean enabled) {
        _userNotificationsEnabled = enabled;
        Log.d(TAG, "user notifications enabled: " + enabled);
    }

    public NotificationFactory getNotificationFactory() {
        return _notificationFactory;
    }

    public void setNotificationFactory(NotificationFactory factory) {
        _notificationFactory = factory;
    }

    /**
     * Always null here; the SDK gives the channel id once registration has succeeded.
     */
    public String getChannelId() {
        return null;
    }

    public TagEditor editTags() {
        return new TagEditor(this);
    }

    synchronized void applyTags(Set<String> add, Set<String> remove) {
        _tags.removeAll(remove);
        _tags.addAll(add);
        Log.d(TAG, "tags: " + _tags);
    }
}
