/*
 * Collects device, network, audio output and identity details, reading them from system services
 * on each call through the application context. The constructor starts an asynchronous request for
 * the Bluetooth headset profile and caches the proxy in a static field shared by all instances.
 * The audio output getters read that cached proxy to name connected Bluetooth devices, so they see
 * none until the proxy connects. The device id is read from private shared preferences and written
 * back to them on every call, so a generated id survives restarts. Phone-state permission is
 * checked once at construction; it gates both the telephony-based id and the phone number check.
 */
package vallelin.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Collection;
import java.util.UUID;

import vallelin.sdk.util.AndroidUtils;

public final class DeviceInfo implements vallelin.sdk.model.DeviceInfo {

    private final Context context;
    private final boolean phoneStatePermitted;

    private String deviceId;
    /**
     * Static, so one proxy serves every instance. The listener sets it when the headset profile
     * connects and clears it when the profile disconnects.
     */
    static BluetoothProfile bluetoothProfile;

    public DeviceInfo(Context context) {

        // cache bluetooth profile for API version 11 or above
        if (Build.VERSION.SDK_INT >= 11) {
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Requests the proxy only when none is cached yet. The result arrives later through
            // the listener, not before the constructor returns.
            if (bluetoothAdapter != null && bluetoothProfile == null) {
                bluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                    @Override
                    public final void onServiceConnected(int profile, BluetoothProfile proxy) {
                        bluetoothProfile = proxy;
                    }

                    @Override
                    public final void onServiceDisconnected(int profile) {
                        bluetoothProfile = null;
                    }
                }, BluetoothProfile.HEADSET);
            }
        }

        // Stores the application context rather than the one passed in, and uses it for all later
        // system-service and preference lookups.
        this.context = context.getApplicationContext();

        // Check phoneState permitted status
        this.phoneStatePermitted = AndroidUtils.hasPermission(this.context, "android.permission.READ_PHONE_STATE");
    }

    /**
     * Get the names of the bonded bluetooth devices currently connected on the cached profile.
     *
     * @param bluetoothAdapter the bluetooth adapter
     * @return comma separated device names, or an empty string when none is connected
     */
    @TargetApi(11)
    private static String getConnectedBluetoothDeviceNames(BluetoothAdapter bluetoothAdapter) {
        String bluetoothDeviceNameString = "";

        Collection<BluetoothDevice> bondedBluetoothDevices = null;
            if (bluetoothAdapter != null) {
                bondedBluetoothDevices = bluetoothAdapter.getBondedDevices();
            }
        // Without a cached proxy or bonded devices the result stays empty. Each bonded device that
        // the proxy reports as connected adds its name, comma separated; for example, connected
        // devices named A and B give "A,B".
        if (bluetoothProfile != null && bondedBluetoothDevices != null) {
            StringBuilder bluetoothDeviceNames = new StringBuilder();

            for (BluetoothDevice device : bondedBluetoothDevices) {
                if (bluetoothProfile.getConnectionState(device) ==
                    BluetoothProfile.STATE_CONNECTED) {
                    if (bluetoothDeviceNames.length() != 0) {
                        bluetoothDeviceNames.append(',');
                    }
                    bluetoothDeviceNames.append(device.getName());
                }
            }

            if (bluetoothDeviceNames.length() != 0) {
                bluetoothDeviceNameString = bluetoothDeviceNames.toString();
                }
            }
        return bluetoothDeviceNameString;
    }

    @Override
    public final String getLanguage() {
        // Returns the three-letter ISO language code of the current configuration's locale.
        return context.getResources().getConfiguration().locale.getISO3Language();
    }

    @Override
    public final String getDeviceId() {
        int version = Build.VERSION.SDK_INT;
        final SharedPreferences preferences = context.getSharedPreferences("XAPP_DEVICE_ID_FILE", Context.MODE_PRIVATE);
        // Loads any id stored by an earlier call. A stored value is reused unless it is missing or
        // equals the ANDROID_ID setting-name constant.
        this.deviceId = preferences.getString("XAPP_DEVICE_ID_PREFS_KEY", null);

        if (this.deviceId == null || this.deviceId.equals(Settings.Secure.ANDROID_ID)) {
            if (version >= Build.VERSION_CODES.GINGERBREAD) {
                // Devices sharing the broken ANDROID_ID 9774d56d682e549c have no unique id, so use the serial for them
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (!"9774d56d682e549c".equals(androidId)) {
                    this.deviceId = androidId;
                } else {
                    // use getSerial
                    this.deviceId = Build.SERIAL;
                }
            } else {
                // Older version, use device id
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // On older releases the telephony device id is used only when phone-state
                // permission was granted. Otherwise the id stays null and falls through to the
                // UUID below.
                if (tm != null && phoneStatePermitted) {
                    if (tm.getDeviceId() != null) {
                        this.deviceId = tm.getDeviceId();
                    }
                }
            }

            // Last fallback when no platform id was found: a random UUID, which is then persisted
            // so later calls return the same value.
            if (this.deviceId == null) {
                this.deviceId = UUID.randomUUID().toString();
            }
        }

        // Store in the Shared Preferences
        final SharedPreferences.Editor edit = preferences.edit();
        // Written back on every call, even when unchanged. apply saves asynchronously, so the
        // write may not be on disk when this returns.
        edit.putString("XAPP_DEVICE_ID_PREFS_KEY", this.deviceId).apply();

        return this.deviceId;
    }

    @Override
    public final String getPackageName() {
        return context.getPackageName();
    }

    @Override
    public final String getNetworkType() {
        // Maps the active network to a label. No active network gives UNKNOWN, and an active but
        // unconnected network gives NO_CONNECTION. Connected types map to WIFI, to WWAN for every
        // mobile variant listed, or to ETHERNET, WIMAX or DUMMY, and any other type gives UNKNOWN.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        String connectionType = "UNKNOWN";

        if (info == null) {
            connectionType = "UNKNOWN";
        } else if (!info.isConnected()) {
            connectionType = "NO_CONNECTION";
        } else {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    connectionType = "WIFI";
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    connectionType = "WWAN";
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    connectionType = "ETHERNET";
                    break;
                case ConnectivityManager.TYPE_WIMAX:
                    connectionType = "WIMAX";
                    break;
                case ConnectivityManager.TYPE_DUMMY:
                    connectionType = "DUMMY";
                    break;
                default:
                    connectionType = "UNKNOWN";
                    break;
            }
        }

        return connectionType;
    }

    @Override
    public final String getOsName() {
        return "Android";
    }


    @Override
    public final String getDeviceName() {
        // Falls back to N/A when the build's device value is null.
        return Build.DEVICE != null ? Build.DEVICE : "N/A";
    }

    @Override
    public final String getModel() {
        return Build.DEVICE != null ? Build.MODEL : "N/A";
    }

    @Override
    public final String getManufacturer() {
        return Build.MANUFACTURER != null ? Build.MANUFACTURER : "N/A";
    }

    @Override
    public final int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    @Override
    public final String getOperatorName() {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String mccMnc = tm.getNetworkOperatorName();
        // A null, empty or whitespace-only operator name is reported as unknown.
        return mccMnc == null || mccMnc.trim().equals("") ? "unknown" : mccMnc;
    }

    @Override
    public final boolean hasMicrophone() {
        // Treats the device as having a microphone when the package manager reports the microphone
        // feature.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    @Override
    public final String getAudioOutputName() {

        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        String audioOutputName = "";
        // A wired headset takes priority over Bluetooth. With A2DP on, the connected Bluetooth
        // device names are used instead, and an empty result from either branch becomes Speaker.
        if (audioManager.isWiredHeadsetOn()) {
            audioOutputName = "Headphones";
        } else if (audioManager.isBluetoothA2dpOn() && Build.VERSION.SDK_INT >= 11) {
            audioOutputName = getConnectedBluetoothDeviceNames(BluetoothAdapter.getDefaultAdapter());
        }

        if (audioOutputName.equals("")) {
            audioOutputName = "Speaker";
        }

        return audioOutputName;
    }

    @Override
    public final String getAudioOutputNameA2dp() {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        String audioOutputName = "";

        // Checks in the same order as getAudioOutputName, but a connected Bluetooth device yields
        // the fixed label BluetoothA2DPOutput instead of device names. A2DP on with no connected
        // device on the cached profile gives Speaker.
        if (audioManager.isWiredHeadsetOn()) {
            audioOutputName = "Headphones";
        } else if (audioManager.isBluetoothA2dpOn() && Build.VERSION.SDK_INT >= 11) {
            String deviceName = getConnectedBluetoothDeviceNames(BluetoothAdapter.getDefaultAdapter());
            if (deviceName != null && deviceName.length() > 0) {
                audioOutputName = "BluetoothA2DPOutput";
            }
        }

        if (audioOutputName.equals("")) {
            audioOutputName = "Speaker";
        }

        return audioOutputName;
    }

    @Override
    public final boolean hasPhoneNumber() {
        String phoneNumberString = null;
        // Without phone-state permission the number stays null and the result is false. With
        // permission, any non-null line number counts as having one, even an empty string.
        if (phoneStatePermitted) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneNumberString = telephonyManager.getLine1Number();
        }
        return phoneNumberString != null;
    }
}
