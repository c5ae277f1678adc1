/*
 * Holds a user identifier, a limit-ad-tracking flag and a JSON object, all set in the constructor
 * and read only through getters.
 */
package com.belrivia.internal.api;

import org.json.JSONObject;

public class Configuration
{
  private String userIdentifier;
  private boolean limitAdTrackingEnabled;
  private JSONObject json;

  public Configuration(String userIdentifier, boolean limitAdTrackingEnabled, JSONObject json)
  {
    this.userIdentifier = userIdentifier;
    this.limitAdTrackingEnabled = limitAdTrackingEnabled;
    this.json = json;
  }

  public String getUserIdentifier() {
    return userIdentifier;
  }

  public boolean isLimitAdTrackingEnabled() {
    return limitAdTrackingEnabled;
  }

  /**
   * Returns the stored reference itself, so changes a caller makes to it show through this
   * instance.
   */
  public JSONObject getJson() {
    return json;
  }
}
