package com.nornera.android.ads.private_;

/**
 * Holds the viewability thresholds. Defaults are 1000 ms for display ads, 2000 ms for video, and
 * 50 percent of the view visible.
 */
public class ViewabilityConfig
{

  private int defaultIntervalMs;
  private int videoIntervalMs;
  private float viewableRatio;

  public ViewabilityConfig()
  {
    reset();
  }

  public ViewabilityConfig(ViewabilityConfigBuilder builder)
  {
    // A null builder value falls back to the same default that reset sets.
    this.defaultIntervalMs = builder.defaultIntervalMs != null ?
        builder.defaultIntervalMs :
        1000;
    this.videoIntervalMs = builder.videoIntervalMs != null ?
        builder.videoIntervalMs :
        2000;
    this.viewableRatio = builder.viewableRatio != null ?
        builder.viewableRatio :
        0.5f;
  }

  public void reset()
  {
    this.defaultIntervalMs = 1000;
    this.videoIntervalMs = 2000;
    this.viewableRatio = 0.5f;
  }

  public int getDefaultIntervalMs()
  {
    return defaultIntervalMs;
  }

  public int getVideoIntervalMs()
  {
    return videoIntervalMs;
  }

  public int getViewablePercent()
  {
    // Truncates, e.g. 0.5f gives 50 and 0.333f gives 33.
    return (int) (viewableRatio * 100f);
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }

    ViewabilityConfig that = (ViewabilityConfig) o;

    if (defaultIntervalMs != that.defaultIntervalMs)
    {
      return false;
    }
    if (videoIntervalMs != that.videoIntervalMs)
    {
      return false;
    }
    // Float.compare treats NaN as equal to NaN, which keeps equals consistent with hashCode.
    return Float.compare(that.viewableRatio, viewableRatio) == 0;
  }

  @Override
  public int hashCode()
  {
    int result = defaultIntervalMs;
    result = 31 * result + videoIntervalMs;
    // Maps +0.0f to 0, so both zeros, which compare as equal, hash the same.
    result = 31 * result + (viewableRatio != +0.0f ? Float.floatToIntBits(viewableRatio) : 0);
    return result;
  }

  public static class ViewabilityConfigBuilder
  {
    private Integer defaultIntervalMs;
    private Integer videoIntervalMs;
    private Float viewableRatio;

    public ViewabilityConfigBuilder setDefaultIntervalMs(Integer defaultIntervalMs)
    {
      this.defaultIntervalMs = defaultIntervalMs;
      return this;
    }

    public ViewabilityConfigBuilder setVideoIntervalMs(Integer videoIntervalMs)
    {
      this.videoIntervalMs = videoIntervalMs;
      return this;
    }

    public ViewabilityConfigBuilder setViewableRatio(Float viewableRatio)
    {
      this.viewableRatio = viewableRatio;
      return this;
    }

    public ViewabilityConfig build()
    {
      return new ViewabilityConfig(this);
    }

  }
}
