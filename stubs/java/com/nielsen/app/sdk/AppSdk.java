// Stand-in for the Nielsen App SDK's com.nielsen.app.sdk.AppSdk (the Nielsen App SDK is not
// served; no Nielsen measurement server here). Only what MediaService and AppSettingsFragment
// call. It is valid when its app info names an "appid". Measurement calls (play, loadMetadata,
// setPlayheadPosition, stop, close) are logged under the tag "NielsenAppSdk" and told to the
// notifier, unless the user opted out. The opt-out page is a static page of the stand-in server
// (stubs/data/files/nielsen/optout.html), whose links give "nielsenappsdk://1" (opt out) or
// "nielsenappsdk://0" (opt back in) to userOptOut; the choice is kept for the device, in this
// stand-in's own preferences, so every AppSdk honours it.
package com.nielsen.app.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

public class AppSdk {
    private static final String TAG = "NielsenAppSdk";
    private static final String OPT_OUT_URL = "http://localhost/files/nielsen/optout.html";

    private final SharedPreferences _prefs;
    private final IAppNotifier _notifier;
    private final String _appId;
    private String _lastError;

    public AppSdk(Context context, JSONObject appInfo, IAppNotifier notifier) {
        _prefs = context.getSharedPreferences("com.nielsen.app.sdk", Context.MODE_PRIVATE);
        _notifier = notifier;
        _appId = appInfo.optString("appid", null);
        if (TextUtils.isEmpty(_appId)) {
            _lastError = "no appid in the app info";
        }
        event("initialized with " + appInfo);
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(_appId);
    }

    public String getLastError() {
        return _lastError;
    }

    public String userOptOutURLString() {
        return isValid() ? OPT_OUT_URL : "";
    }

    public boolean userOptOut(String optOut) {
        boolean isOptedOut = "nielsenappsdk://1".equals(optOut);
        if (!isOptedOut && !"nielsenappsdk://0".equals(optOut)) {
            _lastError = "unknown opt-out result " + optOut;
            return false;
        }
        _prefs.edit().putBoolean("opted_out", isOptedOut).apply();
        event("user opted " + (isOptedOut ? "out" : "in"));
        return true;
    }

    public void play(JSONObject channelInfo) {
        measure("play " + channelInfo);
    }

    public void loadMetadata(JSONObject metadata) {
        measure("loadMetadata " + metadata);
    }

    public void setPlayheadPosition(long position) {
        measure("playhead " + position);
    }

    public void stop() {
        measure("stop");
    }

    public void close() {
        event("close");
    }

    private void measure(String message) {
        if (!isValid() || _prefs.getBoolean("opted_out", false)) {
            Log.d(TAG, "not measured: " + message);
        } else {
            event(message);
        }
    }

    private void event(String message) {
        Log.d(TAG, message);
        if (_notifier != null) {
            _notifier.onAppSdkEvent(System.currentTimeMillis(), 0, message);
        }
    }
}
