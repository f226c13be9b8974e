/*
 * Holds scan settings as a value object: per-source timeouts in milliseconds, plus on/off switches
 * for GPS, network, Wi-Fi, Bluetooth, activity recognition, fused location and foreground
 * scanning. Instances come either from the public no-argument constructor, which calls
 * resetToDefaults, or from ScanConfigBuilder.build, which hands the builder to the private
 * constructor. Both routes give the same defaults for any setting not supplied, so new
 * ScanConfig() equals new ScanConfigBuilder().build(). There are getters but no setters, and
 * equals, hashCode and toString cover all eleven settings.
 */
package com.nornera.android.location.visits;

import java.util.concurrent.TimeUnit;

public final class ScanConfig {

  /**
   * Defaults are converted to milliseconds through TimeUnit: GPS 30,000, Wi-Fi 15,000, Bluetooth
   * 10,000 and activity recognition 30,000. The matching getters return values in that unit
   * whenever the default applies.
   */
  public static final long DEFAULT_GPS_SCAN_TIMEOUT =
      TimeUnit.SECONDS.toMillis(30);
  public static final long DEFAULT_WIFI_SCAN_TIMEOUT =
      TimeUnit.SECONDS.toMillis(15);
  public static final long DEFAULT_BLUETOOTH_SCAN_TIMEOUT =
      TimeUnit.SECONDS.toMillis(10);
  public static final long DEFAULT_ACTIVITY_RECOGNITION_SCAN_TIMEOUT =
      TimeUnit.SECONDS.toMillis(30);

  /**
   * Primitive copies of the builder's nullable settings; construction resolves every null to a
   * default, and after that only resetToDefaults changes them.
   */
  private long gpsScanTimeout;
  private boolean gpsProviderEnabled;
  private boolean networkProviderEnabled;
  private long wifiScanTimeout;
  private long bluetoothScanTimeout;
  private boolean bluetoothEnabled;
  private boolean wifiLocationEnabled;
  private boolean activityRecognitionEnabled;
  private long activityRecognitionScanTimeout;
  private boolean fusedLocationEnabled;
  private boolean foregroundScanEnabled;

  /**
   * Resolves each builder field on its own: a non-null value wins, and null falls back to the same
   * default resetToDefaults uses. networkProviderEnabled and fusedLocationEnabled default to true,
   * every other switch to false. The null test runs before unboxing, so an unset or explicitly
   * null setting never throws, and passing null to a setter restores that field's default.
   */
  private ScanConfig(ScanConfigBuilder builder) {
    this.gpsScanTimeout =
        builder.gpsScanTimeout != null ? builder.gpsScanTimeout : DEFAULT_GPS_SCAN_TIMEOUT;
    this.gpsProviderEnabled =
        builder.gpsProviderEnabled != null ? builder.gpsProviderEnabled : false;
    this.networkProviderEnabled =
        builder.networkProviderEnabled != null ? builder.networkProviderEnabled : true;
    this.wifiScanTimeout =
        builder.wifiScanTimeout != null ? builder.wifiScanTimeout : DEFAULT_WIFI_SCAN_TIMEOUT;
    this.bluetoothScanTimeout =
        builder.bluetoothScanTimeout != null
            ? builder.bluetoothScanTimeout
            : DEFAULT_BLUETOOTH_SCAN_TIMEOUT;
    this.bluetoothEnabled = builder.bluetoothEnabled != null ? builder.bluetoothEnabled : false;
    this.wifiLocationEnabled =
        builder.wifiLocationEnabled != null ? builder.wifiLocationEnabled : false;
    this.activityRecognitionEnabled =
        builder.activityRecognitionEnabled != null ? builder.activityRecognitionEnabled : false;
    this.activityRecognitionScanTimeout =
        builder.activityRecognitionScanTimeout != null
            ? builder.activityRecognitionScanTimeout : DEFAULT_ACTIVITY_RECOGNITION_SCAN_TIMEOUT;
    this.fusedLocationEnabled =
        builder.fusedLocationEnabled != null ? builder.fusedLocationEnabled : true;
    this.foregroundScanEnabled =
        builder.foregroundScanEnabled != null ? builder.foregroundScanEnabled : false;
  }

  /**
   * Starts from the defaults, equal in content to a builder with nothing set.
   */
  public ScanConfig() {
    resetToDefaults();
  }

  public boolean isGpsProviderEnabled() {
    return gpsProviderEnabled;
  }

  public boolean isNetworkProviderEnabled() {
    return networkProviderEnabled;
  }

  public boolean isBluetoothEnabled() {
    return bluetoothEnabled;
  }

  public long getWifiScanTimeout() {
    return wifiScanTimeout;
  }

  public long getBluetoothScanTimeout() {
    return bluetoothScanTimeout;
  }

  public long getGpsScanTimeout() {
    return gpsScanTimeout;
  }

  public boolean isWifiLocationEnabled() {
    return wifiLocationEnabled;
  }

  public boolean isActivityRecognitionEnabled() {
    return activityRecognitionEnabled;
  }

  public long getActivityRecognitionScanTimeout() {
    return activityRecognitionScanTimeout;
  }

  public boolean isFusedLocationEnabled() {
    return fusedLocationEnabled;
  }

  public boolean isForegroundScanEnabled() {
    return foregroundScanEnabled;
  }

  /**
   * Restores every setting to its default. These values must stay in step with the fallbacks in
   * the private constructor, or the two creation routes stop producing equal objects. It is
   * protected in a final class, so only code in this package can call it.
   */
  protected void resetToDefaults() {
    this.wifiScanTimeout = DEFAULT_WIFI_SCAN_TIMEOUT;
    this.gpsScanTimeout = DEFAULT_GPS_SCAN_TIMEOUT;
    this.networkProviderEnabled = true;
    this.gpsProviderEnabled = false;
    this.wifiLocationEnabled = false;
    this.bluetoothScanTimeout = DEFAULT_BLUETOOTH_SCAN_TIMEOUT;
    this.bluetoothEnabled = false;
    this.activityRecognitionEnabled = false;
    this.activityRecognitionScanTimeout = DEFAULT_ACTIVITY_RECOGNITION_SCAN_TIMEOUT;
    this.fusedLocationEnabled = true;
    this.foregroundScanEnabled = false;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Exact class comparison; because the class is final this behaves like an instanceof check.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    ScanConfig that = (ScanConfig) o;

    // Compares every setting by value; any single difference makes the configs unequal.
    if (gpsScanTimeout != that.gpsScanTimeout) {
      return false;
    }
    if (gpsProviderEnabled != that.gpsProviderEnabled) {
      return false;
    }
    if (networkProviderEnabled != that.networkProviderEnabled) {
      return false;
    }
    if (wifiScanTimeout != that.wifiScanTimeout) {
      return false;
    }
    if (bluetoothScanTimeout != that.bluetoothScanTimeout) {
      return false;
    }
    if (bluetoothEnabled != that.bluetoothEnabled) {
      return false;
    }
    if (wifiLocationEnabled != that.wifiLocationEnabled) {
      return false;
    }
    if (activityRecognitionEnabled != that.activityRecognitionEnabled) {
      return false;
    }
    if (activityRecognitionScanTimeout != that.activityRecognitionScanTimeout) {
      return false;
    }
    if (fusedLocationEnabled != that.fusedLocationEnabled) {
      return false;
    }
    return foregroundScanEnabled == that.foregroundScanEnabled;
  }

  @Override
  public int hashCode() {
    // Folds each 64-bit timeout into 32 bits by XOR of its high and low halves; 30,000 has a zero
    // high half and folds to 30,000. Booleans add 1 or 0, and each step first multiplies the
    // running total by 31, so field order affects the result. Every field compared in equals is
    // used, so equal configs get equal hashes.
    int result = (int) (gpsScanTimeout ^ (gpsScanTimeout >>> 32));
    result = 31 * result + (gpsProviderEnabled ? 1 : 0);
    result = 31 * result + (networkProviderEnabled ? 1 : 0);
    result = 31 * result + (int) (wifiScanTimeout ^ (wifiScanTimeout >>> 32));
    result = 31 * result + (int) (bluetoothScanTimeout ^ (bluetoothScanTimeout >>> 32));
    result = 31 * result + (bluetoothEnabled ? 1 : 0);
    result = 31 * result + (wifiLocationEnabled ? 1 : 0);
    result = 31 * result + (activityRecognitionEnabled ? 1 : 0);
    result = 31 * result + (int) (activityRecognitionScanTimeout ^ (activityRecognitionScanTimeout >>> 32));
    result = 31 * result + (fusedLocationEnabled ? 1 : 0);
    result = 31 * result + (foregroundScanEnabled ? 1 : 0);
    return result;
  }

  @Override
  public String toString() {
    return "ScanConfig{" +
      "gpsScanTimeout=" + gpsScanTimeout +
      ", gpsProviderEnabled=" + gpsProviderEnabled +
      ", networkProviderEnabled=" + networkProviderEnabled +
      ", wifiScanTimeout=" + wifiScanTimeout +
      ", bluetoothScanTimeout=" + bluetoothScanTimeout +
      ", bluetoothEnabled=" + bluetoothEnabled +
      ", wifiLocationEnabled=" + wifiLocationEnabled +
      ", activityRecognitionEnabled=" + activityRecognitionEnabled +
      ", activityRecognitionScanTimeout=" + activityRecognitionScanTimeout +
      ", fusedLocationEnabled=" + fusedLocationEnabled +
      ", foregroundScanEnabled=" + foregroundScanEnabled +
      '}';
  }

  /**
   * Collects optional settings in boxed fields that start null, meaning use the default. Each
   * setter returns the builder for chaining, and build may be called repeatedly, each call giving
   * a new ScanConfig from the current state.
   */
  public static class ScanConfigBuilder {

    private Long gpsScanTimeout;
    private Boolean gpsProviderEnabled;
    private Boolean networkProviderEnabled;
    private Long wifiScanTimeout;
    private Long bluetoothScanTimeout;
    private Boolean bluetoothEnabled;
    private Boolean wifiLocationEnabled;
    private Boolean activityRecognitionEnabled;
    private Long activityRecognitionScanTimeout;
    private Boolean fusedLocationEnabled;
    private Boolean foregroundScanEnabled;

    public ScanConfigBuilder setGpsScanTimeout(Long gpsScanTimeout) {
      this.gpsScanTimeout = gpsScanTimeout;
      return this;
    }

    public ScanConfigBuilder setGpsProviderEnabled(Boolean gpsProviderEnabled) {
      this.gpsProviderEnabled = gpsProviderEnabled;
      return this;
    }

    public ScanConfigBuilder setNetworkProviderEnabled(Boolean networkProviderEnabled) {
      this.networkProviderEnabled = networkProviderEnabled;
      return this;
    }

    public ScanConfigBuilder setWifiScanTimeout(Long wifiScanTimeout) {
      this.wifiScanTimeout = wifiScanTimeout;
      return this;
    }

    public ScanConfigBuilder setBluetoothScanTimeout(Long bluetoothScanTimeout) {
      this.bluetoothScanTimeout = bluetoothScanTimeout;
      return this;
    }

    public ScanConfigBuilder setBluetoothEnabled(Boolean bluetoothEnabled) {
      this.bluetoothEnabled = bluetoothEnabled;
      return this;
    }

    public ScanConfigBuilder setWifiLocationEnabled(Boolean wifiLocationEnabled) {
      this.wifiLocationEnabled = wifiLocationEnabled;
      return this;
    }

    public ScanConfigBuilder setActivityRecognitionEnabled(Boolean activityRecognitionEnabled) {
      this.activityRecognitionEnabled = activityRecognitionEnabled;
      return this;
    }

    public ScanConfigBuilder setActivityRecognitionScanTimeout(Long activityRecognitionScanTimeout) {
      this.activityRecognitionScanTimeout = activityRecognitionScanTimeout;
      return this;
    }

    public ScanConfigBuilder setFusedLocationEnabled(Boolean fusedLocationEnabled) {
      this.fusedLocationEnabled = fusedLocationEnabled;
      return this;
    }

    public ScanConfigBuilder setForegroundScanEnabled(Boolean foregroundScanEnabled) {
      this.foregroundScanEnabled = foregroundScanEnabled;
      return this;
    }

    /**
     * Defaults are applied here at build time, not when the setters run.
     */
    public ScanConfig build() {
      return new ScanConfig(this);
    }
  }
}
