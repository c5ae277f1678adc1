/*
 * Holds the caller's optional initialization listener. It stays null unless set, and the session
 * then skips every callback.
 */
package com.belrivia.api;

public class VerveOptions {
    private VerveInitializationListener initializationListener;

    public void setInitializationListener(VerveInitializationListener initializationListener) {
      this.initializationListener = initializationListener;
    }

    public VerveInitializationListener getInitializationListener() {
      return initializationListener;
    }
}
