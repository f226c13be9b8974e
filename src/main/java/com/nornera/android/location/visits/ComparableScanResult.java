/*
 * Copies the fields of an Android Wi-Fi ScanResult into a plain value object whose equals and
 * hashCode compare every copied field, so two scan results can be compared by content. Objects are
 * made only through fromScanResult. It fills a private Builder and passes it to the private
 * constructor, so no other class can create or change an instance. Fields that the version checks
 * leave out stay null and still take part in comparison, where two nulls count as equal.
 */
package com.nornera.android.location.visits;

import android.net.wifi.ScanResult;

import androidx.annotation.NonNull;

import com.nornera.android.core.util.Validator;

public class ComparableScanResult
{
  private String ssid;
  private String bssid;
  private String capabilities;
  private int level;
  private int frequency;
  private CharSequence venueName;
  private Long timestamp;
  private Integer channelWidth;

  /**
   * Reads SSID, BSSID, capabilities, level and frequency on every platform. When Validator's check
   * fails, timestamp, venueName and channelWidth are set to null rather than read, so on such
   * devices two copies differ only if the five common fields differ.
   */
  public static ComparableScanResult fromScanResult (ScanResult scanResult)
  {
    return new Builder()
        .setSsid(scanResult.SSID)
        .setBssid(scanResult.BSSID)
        .setCapabilities(scanResult.capabilities)
        .setLevel(scanResult.level)
        .setFrequency(scanResult.frequency)
        .setTimestamp(Validator.isAboveOrEqualsAndroid17() ? scanResult.timestamp : null)
        .setVenueName(Validator.isAboveOrEqualsAndroid23() ? scanResult.venueName : null)
        .setChannelWidth(Validator.isAboveOrEqualsAndroid23() ? scanResult.channelWidth : null)
        .build();
  }

  /**
   * Copies every builder field once; the class has no setters, so an instance keeps these values
   * for its whole life.
   */
  private ComparableScanResult (Builder builder)
  {
    ssid = builder.ssid;
    bssid = builder.bssid;
    capabilities = builder.capabilities;
    level = builder.level;
    frequency = builder.frequency;
    venueName = builder.venueName;
    timestamp = builder.timestamp;
    channelWidth = builder.channelWidth;
  }

  /**
   * Compares the primitives first, then each nullable field null-safely: a null field equals only
   * another null, otherwise that field's own equals decides.
   */
  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ComparableScanResult that = (ComparableScanResult) o;

    if (level != that.level) return false;
    if (frequency != that.frequency) return false;
    if (ssid != null ? !ssid.equals(that.ssid) : that.ssid != null) return false;
    if (bssid != null ? !bssid.equals(that.bssid) : that.bssid != null) return false;
    if (capabilities != null ? !capabilities.equals(that.capabilities) : that.capabilities != null) return false;
    // venueName is a CharSequence, so equality falls to the runtime class; two equal Strings
    // match, but a String and another CharSequence type with the same text are not guaranteed to.
    if (venueName != null ? !venueName.equals(that.venueName) : that.venueName != null) return false;
    if (timestamp != null ? !timestamp.equals(that.timestamp) : that.timestamp != null) return false;
    return channelWidth != null ? channelWidth.equals(that.channelWidth) : that.channelWidth == null;

  }

  @Override
  public int hashCode()
  {
    // Null fields add 0. For example, with every reference field null and level and frequency both
    // 0, the result stays 0, which keeps hashCode in step with equals.
    int result = ssid != null ? ssid.hashCode() : 0;
    result = 31 * result + (bssid != null ? bssid.hashCode() : 0);
    result = 31 * result + (capabilities != null ? capabilities.hashCode() : 0);
    result = 31 * result + level;
    result = 31 * result + frequency;
    result = 31 * result + (venueName != null ? venueName.hashCode() : 0);
    result = 31 * result + (timestamp != null ? timestamp.hashCode() : 0);
    result = 31 * result + (channelWidth != null ? channelWidth.hashCode() : 0);
    return result;
  }

  @NonNull
  @Override
  public String toString()
  {
    return "ComparableScanResult{" +
        "ssid='" + ssid + '\'' +
        ", bssid='" + bssid + '\'' +
        ", capabilities='" + capabilities + '\'' +
        ", level=" + level +
        ", frequency=" + frequency +
        ", venueName=" + venueName +
        ", timestamp=" + timestamp +
        ", channelWidth=" + channelWidth +
        '}';
  }

  /**
   * Holds the values between fromScanResult and the constructor. Being private with private
   * setters, it is only usable inside this class, and each setter returns the builder so calls
   * chain.
   */
  private static class Builder
  {
    private String ssid;
    private String bssid;
    private String capabilities;
    private int level;
    private int frequency;
    private CharSequence venueName;
    private Long timestamp;
    private Integer channelWidth;

    private Builder setSsid (String ssid)
    {
      this.ssid = ssid;
      return this;
    }

    private Builder setBssid (String bssid)
    {
      this.bssid = bssid;
      return this;
    }

    private Builder setCapabilities (String capabilities)
    {
      this.capabilities = capabilities;
      return this;
    }

    private Builder setLevel (int level)
    {
      this.level = level;
      return this;
    }

    private Builder setFrequency (int frequency)
    {
      this.frequency = frequency;
      return this;
    }

    private Builder setVenueName (CharSequence venueName)
    {
      this.venueName = venueName;
      return this;
    }

    private Builder setTimestamp (Long timestamp)
    {
      this.timestamp = timestamp;
      return this;
    }

    private Builder setChannelWidth (Integer channelWidth)
    {
      this.channelWidth = channelWidth;
      return this;
    }

    /**
     * Performs no validation; any unset field stays null, or 0 for level and frequency.
     */
    private ComparableScanResult build()
    {
      return new ComparableScanResult(this);
    }
  }

}
