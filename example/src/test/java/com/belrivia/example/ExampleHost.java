/*
 * Casts the Robolectric application to ExampleApplication, which throws ClassCastException if
 * another application class is configured, then polls its result every 50 ms.
 */
package com.belrivia.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of the example, not a test: Robolectric creates ExampleApplication and calls its
 * onCreate; this runs the main looper until the SDK has told the app, or 20 s have passed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
  @Test
  public void run() throws InterruptedException {
    ExampleApplication app = (ExampleApplication) RuntimeEnvironment.getApplication();
    long end = System.currentTimeMillis() + 20000;
    // The loop just stops at the deadline and asserts nothing, so a timeout does not fail the run.
    while (app.initializationResult == null && System.currentTimeMillis() < end) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
