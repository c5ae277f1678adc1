/*
 * Process-wide singleton that holds the application context and the current session. The first
 * context passed in is kept, and later calls reuse that same instance.
 */
package com.belrivia.internal;

import android.content.Context;

public final class VerveInitializer {
  private static VerveInitializer instance;
  public VerveSession verveContext;
  public Context appContext;

  public static synchronized VerveInitializer getInstance(Context context) {
    if (instance == null) {
      instance = new VerveInitializer(context);
    }
    return instance;
  }

  private VerveInitializer(Context context) {
    // Keeps the application context rather than the caller's own context.
    appContext = context.getApplicationContext();
  }

}
