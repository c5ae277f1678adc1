package com.belrivia;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Lets a test wait for the SDK's background work the way the app's main thread would see it.
 */
public final class SdkTestHost {
  private SdkTestHost() {
  }

  /** Waits until the AsyncTasks queued so far have run, then runs what they posted to the main looper. */
  public static void drainAsyncTasks() throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
    if (!done.await(20, TimeUnit.SECONDS)) {
      throw new AssertionError("background tasks did not finish");
    }
    shadowOf(Looper.getMainLooper()).idle();
  }
}
