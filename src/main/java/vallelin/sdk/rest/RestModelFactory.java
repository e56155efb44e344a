/*
 * Turns SDK-side objects (DeviceInfo, AdRequest2, UserData) into the request models that
 * XappRestApi sends as JSON bodies. adRequestCall nests the result of dfpAdRequest, and
 * initializeCall nests device and, when no user is passed, user. Every method is static and keeps
 * no state between calls.
 */
package vallelin.sdk.rest;

import android.content.Context;

import java.util.TimeZone;

import vallelin.sdk.AdRequest2;
import vallelin.sdk.model.AdLength;
import vallelin.sdk.model.DeviceInfo;
import vallelin.sdk.model.UserData;
import vallelin.sdk.rest.models.AdRequestCall;
import vallelin.sdk.rest.models.Device;
import vallelin.sdk.rest.models.DfpAdRequest;
import vallelin.sdk.rest.models.InitializeCall;
import vallelin.sdk.rest.models.InitializeUser;
import vallelin.sdk.util.AndroidUtils;

/**
 * Builds request models, AdRequestCall, get converted to request bodies by Retrofit.
 */
public class RestModelFactory {

    /**
     * A missing adLength falls back to AdLength.TWENTY_SECOND, whose length becomes the duration.
     * A null session gives a null sessionKey. The dfpRequest may be null, which AdRequestCall
     * turns into dfp=false.
     */
    public static AdRequestCall adRequestCall(DeviceInfo deviceInfo, AdRequest2 adRequest) {
        AdLength adLength = (adRequest.adLength == null) ? AdLength.TWENTY_SECOND : adRequest.adLength;
        return new AdRequestCall.Builder()
                       .sessionKey((adRequest.session != null) ? adRequest.session.getSessionKey() : null)
                       .dfpRequest(dfpAdRequest(deviceInfo, adRequest))
                       .adName(adRequest.adName)
                       .duration(adLength.length)
                       .latestAd(adRequest.showingLatest)
                       .build();
    }

    public static Device device(DeviceInfo deviceInfo) {
        return new Device.Builder()
                       .carrier(deviceInfo.getOperatorName())
                       .deviceId(deviceInfo.getDeviceId())
                       .deviceType(deviceInfo.getModel())
                       .deviceName(deviceInfo.getDeviceName())
                       .apiVersion(String.valueOf(deviceInfo.getSdkVersion()))
                       .operatingSystem(deviceInfo.getOsName())
                       .build();
    }

    /**
     * Returns null unless adRequest.isDfpAd(). Otherwise it adds config entries for the version
     * string, the audio route name, and the phone and microphone flags. An email flag is added
     * only when userData is present.
     */
    public static DfpAdRequest dfpAdRequest(DeviceInfo deviceInfo, AdRequest2 adRequest) {
        DfpAdRequest dfpAdRequest = null;
        if (adRequest.isDfpAd()) {
            DfpAdRequest.Builder adRequestBuilder = new DfpAdRequest.Builder()
                                                            .adUnit(adRequest.dfpAdUnit)
                                                            .networkId(adRequest.dfpNetworkId);
            adRequestBuilder.createAndAddConfigValue("version", "4.0.0");
            adRequestBuilder.createAndAddConfigValue("audio_route", deviceInfo.getAudioOutputName());
            adRequestBuilder.createAndAddConfigValue("phone", deviceInfo.hasPhoneNumber());
            adRequestBuilder.createAndAddConfigValue("mic", deviceInfo.hasMicrophone());
            UserData userData = adRequest.userData;
            if (userData != null) {
                // The flag records only whether an email is set, so the address itself never goes
                // into the DFP request.
                adRequestBuilder.createAndAddConfigValue("email", (userData.email() != null));
            }
            dfpAdRequest = adRequestBuilder.build();
        }
        return dfpAdRequest;
    }

    /**
     * Factory method for the initialize call.
     */
    public static InitializeCall initializeCall(Context context,
                                                DeviceInfo deviceInfo,
                                                UserData user,
                                                String apiKey,
                                                String applicationKey) {
        // A null user is replaced by one whose email is the Google account name.
        if (user == null) {
            user = user(context);
        }

        //construct an initialize user, requires a UserData as well as an email string
        InitializeUser.Builder initBuilder = new InitializeUser.Builder().user(user);

        //if the user email is missing we fall back to the Google account email
        String email = user.email();
        // A blank email counts as missing. When user was built just above, this branch runs only
        // if the account lookup itself gave null or blank, and it then repeats that same lookup.
        if(email == null || email.trim().isEmpty()) {
            initBuilder.mEmail = AndroidUtils.getGoogleAccountName(context);
        }

        // A null apiKey or applicationKey is read through AndroidUtils.getMetaData under the
        // xapp.sdk.ApiKey and xapp.sdk.AppKey keys. The debug and ad flags are fixed to true, and
        // the time zone is the device default at call time.
        return new InitializeCall.Builder()
                       .apiKey(apiKey == null ? AndroidUtils.getMetaData(context, "xapp.sdk.ApiKey") : apiKey)
                       .applicationKey(applicationKey == null ? AndroidUtils.getMetaData(context, "xapp.sdk.AppKey") : applicationKey )
                       .debugEnabled(true)
                       .device(device(deviceInfo))
                       .timeZone(TimeZone.getDefault())
                       .pluginVersion("4.0.0")
                       .xappAdsEnabled(true)
                       .user(initBuilder.build())
                       .build();
    }

    public static UserData user(Context context) {
        return new UserData.Builder()
                .email(AndroidUtils.getGoogleAccountName(context))
                .build();
    }
}
