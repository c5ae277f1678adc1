/*
 * A component given a VerveContext through initialize, with a no-argument configuration callback.
 */
package com.belrivia.internal.api;

public interface VerveModule
{
  void initialize(VerveContext context);

  void onDidFetchConfiguration();
}
