/*
 * Gives its holder the Android Context, the application ID and secret, two Configuration objects,
 * and an EventLogManager.
 */
package com.belrivia.internal.api;

import android.content.Context;

import com.belrivia.internal.api.events.EventLogManager;

public interface VerveContext
{
  Context getContext();

  String getApplicationID();
  String getApplicationSecret();

  Configuration getRoamConfiguration();
  Configuration getAdConfiguration();
  void invalidateConfigurationData();

  EventLogManager getEventLogManager();
}
