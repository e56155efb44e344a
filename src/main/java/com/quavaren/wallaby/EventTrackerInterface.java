package com.quavaren.wallaby;

/**
 * Implemented by the activities that log the app's analytics events (through AnalyticsUtil).
 */
public interface EventTrackerInterface {
    enum EventType {
        AD_CLICK,
        ALARM_SET,
        BUTTON_CLICK,
        DOWNLOAD_CLICK,
        MENU_CLICK,
        PANEL_CLICK,
        IMAGE_CLICK,
        STREAM_RESTART,
        STREAM_START,
        STREAM_STOP,
        REGISTRATION_LOG_IN_EMAIL,
        REGISTRATION_LOG_IN_FACEBOOK,
        REGISTRATION_LOG_IN_TWITTER,
        REGISTRATION_LOG_IN_GOOGLE,
        REGISTRATION_REMIND,
        REGISTRATION_SKIP,
        PLAYER_INFO_BUTTON,
        ANDROID_AUTO_PLAY_STREAM,
        ANDROID_AUTO_PLAY_AUDIO,
        ANDROID_AUTO_CONNECTED,
        ANDROID_AUTO_DISCONNECTED,
        ANDROID_AUTO_CREATED,
        ANDROID_AUTO_DESTROYED
    }

    void logEvent(EventType type, String... params);
}
