/*
 * Turns push messaging on or off and reports which push provider is in use.
 */
package com.quavaren.wallaby;

public interface PushManagerInterface {
    enum PushProvider {
        NONE, URBAN_AIRSHIP, PARSE
    }

    void setPushMessagingEnabled(boolean enabled);
    boolean isPushMessagingEnabled();
    PushProvider getPushMessagingProvider();
}
