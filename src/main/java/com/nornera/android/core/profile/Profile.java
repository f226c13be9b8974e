package com.nornera.android.core.profile;

/**
 * What the SDK tells its backend about the app and the device it runs on, as a
 * {@link ProfileCreator} fills it. The advertising ids are not read by this SDK: they stay null
 * and ad tracking off.
 */
public class Profile {

    /**
     * Package-private, so only code in this package, such as ProfileCreator, fills the fields;
     * outside code only reads them.
     */
    String appId;
    String packageName;
    String sdkCodeVersion;
    String ilmId;
    String os;
    String osVersion;
    String model;
    String manufacturer;

    public String getAppId() {
        return appId;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * These three getters give fixed values, null and false, unless a subclass overrides them.
     */
    public String getMadId() {
        return null;
    }

    public String getSdkCodeVersion() {
        return sdkCodeVersion;
    }

    /**
     * The id of this installation of the SDK.
     */
    public String getIlmId() {
        return ilmId;
    }

    public String getDeviceAdId() {
        return null;
    }

    public boolean isAdTrackingEnabled() {
        return false;
    }

    public String getOs() {
        return os;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getModel() {
        return model;
    }

    public String getManufacturer() {
        return manufacturer;
    }
}
