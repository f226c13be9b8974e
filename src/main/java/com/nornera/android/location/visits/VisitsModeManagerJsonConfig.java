/*
 * Carries visits-mode-manager settings in nullable fields tagged with JSON keys. It copies them
 * from a VisitsModeManagerConfig and rebuilds one through that config's Builder. clear and the
 * no-argument constructor both leave every field null.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import java.util.List;

import com.nornera.android.core.private_.JsonConfig;

public class VisitsModeManagerJsonConfig extends JsonConfig
{
  @JsonKey(key = "enabled")
  private Boolean enabled;

  @JsonKey(key = "home_work_radius")
  private Integer homeWorkRadius;

  @JsonKey(key = "home_work_latency")
  private Long homeWorkLatency;

  @JsonKey(key = "shopping_malls_latency")
  private Long shoppingMallsLatency;

  /**
   * The JSON key "grocery_stores_similarity" differs from the field name grocerySimilarity; JSON
   * uses the key, not the field name.
   */
  @JsonKey(key = "grocery_stores_similarity")
  private Float grocerySimilarity;

  @JsonKey(key = "shopping_names")
  private List<String> shoppingNames;

  @JsonKey(key = "grocery_names")
  private List<String> groceryNames;

  @JsonKey(key = "velocity_threshold")
  private Double velocityThreshold;

  public VisitsModeManagerJsonConfig()
  {
  }

  /**
   * Every field is filled here, including both name lists, which are assigned from the config's
   * getters directly.
   */
  public VisitsModeManagerJsonConfig(@NonNull VisitsModeManagerConfig config)
  {
    enabled = config.isEnabled();
    grocerySimilarity = config.getGroceryStoresSimilarity();
    groceryNames = config.getGroceryNames();
    homeWorkRadius = config.getHomeWorkRadius();
    homeWorkLatency = config.getHomeWorkLatency();
    shoppingMallsLatency = config.getShoppingMallsLatency();
    shoppingNames = config.getShoppingNames();
    velocityThreshold = config.getVelocityThreshold();
  }

  public void clear()
  {
    enabled = null;
    grocerySimilarity = null;
    groceryNames = null;
    homeWorkRadius = null;
    homeWorkLatency = null;
    shoppingMallsLatency = null;
    shoppingNames = null;
    velocityThreshold = null;
  }

  /**
   * Every field, including null ones and both name lists, goes to its builder setter unchanged, so
   * absent JSON keys reach the builder as null.
   */
  public VisitsModeManagerConfig toSettings()
  {
    return new VisitsModeManagerConfig.Builder()
      .setEnabled(enabled)
      .setHomeWorkRadius(homeWorkRadius)
      .setHomeWorkLatency(homeWorkLatency)
      .setShoppingMallsLatency(shoppingMallsLatency)
      .setGroceryStoresSimilarity(grocerySimilarity)
      .setShoppingNames(shoppingNames)
      .setGroceryNames(groceryNames)
      .setVelocityThreshold(velocityThreshold)
      .build();
  }
}
