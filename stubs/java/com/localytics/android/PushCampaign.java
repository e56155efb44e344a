// Stand-in for Localytics' com.localytics.android.PushCampaign (the Localytics Android SDK is not
// served). The app only receives it in MessagingListenerAdapter and reads nothing from it.
package com.localytics.android;

public class PushCampaign {
}
