/*
 * Keeps the VerveContext from initialize, and on each onDidFetchConfiguration the roam and ad
 * configurations, in static fields that the tests read and reset.
 */
package com.belrivia.roam.internal;

import com.belrivia.internal.api.Configuration;
import com.belrivia.internal.api.VerveContext;
import com.belrivia.internal.api.VerveModule;

/** A module as an app brings it on its class path, under a name the SDK looks for. */
public class RoamModule implements VerveModule {
  public static VerveContext context;
  public static Configuration roam;
  public static Configuration ad;

  @Override
  public void initialize(VerveContext verveContext) {
    context = verveContext;
  }

  @Override
  public void onDidFetchConfiguration() {
    // Reads the static context, so a call before initialize would throw NullPointerException.
    roam = context.getRoamConfiguration();
    ad = context.getAdConfiguration();
  }
}
