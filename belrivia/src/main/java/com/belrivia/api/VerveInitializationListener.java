/*
 * Callback pair through which the SDK reports initialization success or failure.
 */
package com.belrivia.api;

public interface VerveInitializationListener {
  public void initialized(VerveOptions verveOptions);

  public void failedToInitialize(VerveException exception);
}
