// Stand-in for the Nielsen App SDK's com.nielsen.app.sdk.IAppNotifier (the Nielsen App SDK is not
// served): the listener AppSettingsFragment gives AppSdk to hear of its events.
package com.nielsen.app.sdk;

public interface IAppNotifier {
    void onAppSdkEvent(long timestamp, int type, String message);
}
