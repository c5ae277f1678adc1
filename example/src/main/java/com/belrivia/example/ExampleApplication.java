/*
 * Builds VerveOptions with a listener that turns either outcome into a message, then calls
 * Verve.initialize from onCreate so the SDK starts with the app process. tell prints the message
 * and stores it where ExampleHost polls it.
 */
package com.belrivia.example;

import android.app.Application;

import com.belrivia.api.Verve;
import com.belrivia.api.VerveException;
import com.belrivia.api.VerveInitializationListener;
import com.belrivia.api.VerveOptions;

/**
 * An app that starts the SDK when it starts, with the app id and secret its backend gave it.
 */
public class ExampleApplication extends Application {
  /** What the SDK told the app; null until it has. */
  public volatile String initializationResult;

  @Override
  public void onCreate() {
    super.onCreate();
    VerveOptions options = new VerveOptions();
    options.setInitializationListener(new VerveInitializationListener() {
      @Override
      public void initialized(VerveOptions verveOptions) {
        tell("Verve initialized");
      }

      @Override
      public void failedToInitialize(VerveException exception) {
        tell("Verve failed to initialize: " + exception.getMessage());
      }
    });
    Verve.initialize(this, "example-app", "example-secret", options);
  }

  private void tell(String result) {
    System.out.println(result);
    // The field is volatile, so ExampleHost's polling thread sees this write whichever thread runs
    // the listener.
    initializationResult = result;
  }
}
