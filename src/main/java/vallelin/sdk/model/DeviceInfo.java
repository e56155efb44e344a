package vallelin.sdk.model;

/**
 * Facts about the device, its locale, network and audio output that go into the requests sent to
 * the ad servers.
 */
public interface DeviceInfo {
    String getLanguage();

    String getDeviceId();

    String getPackageName();

    String getNetworkType();

    String getOsName();

    String getDeviceName();

    String getModel();

    String getManufacturer();

    /**
     * The one numeric fact; the others are strings or yes/no flags.
     */
    int getSdkVersion();

    String getOperatorName();

    boolean hasMicrophone();

    String getAudioOutputName();

    String getAudioOutputNameA2dp();

    boolean hasPhoneNumber();
}
