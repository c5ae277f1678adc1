/*
 * Static helpers for the Robolectric tests: they start a BackendServer, undo JVM-wide state that
 * outlives each test's application, and bridge real background threads with Robolectric's paused
 * main looper. A test resets the SDK, starts a backend, calls Verve.initialize, waits with
 * awaitInitializeThread and await, and drains AsyncTasks in tearDown.
 */
package com.belrivia;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.belrivia.api.Verve;
import com.belrivia.internal.VerveInitializer;
import com.belrivia.stubs.BackendServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Lets a test wait for the SDK's background work the way the app's main thread would see it, and
 * points the SDK at the stand-in backend.
 */
public final class SdkTestHost {
  public static final String APP_ID = "app-1";
  public static final String SECRET = "secret-1";

  private SdkTestHost() {
  }

  /** Starts the stand-in backend, where app-1 is answered with config, and points the SDK at it. */
  public static BackendServer startBackend(String config) throws IOException {
    Properties apps = new Properties();
    apps.setProperty(APP_ID + ".secret", SECRET);
    apps.setProperty(APP_ID + ".config", config);
    BackendServer backend = new BackendServer(apps, 0);
    backend.start();
    String url = "http://127.0.0.1:" + backend.getPort();
    System.setProperty("REGISTER_SERVER", url);
    System.setProperty("UPLOAD_SERVER", url);
    return backend;
  }

  public static void clearProperties() {
    // System properties last for the whole JVM, so without this a later test would inherit the
    // servers or advertising values of an earlier one.
    for (String name : new String[] {"REGISTER_SERVER", "UPLOAD_SERVER", "ADVERTISING_ID", "LIMIT_AD_TRACKING"}) {
      System.clearProperty(name);
    }
  }

  /** Forgets the process-wide SDK state, which outlives each test's application. */
  public static void resetSdk() throws Exception {
    // Both fields are static, so set(null, null) clears them; if either field is renamed,
    // getDeclaredField throws NoSuchFieldException.
    for (Field field : new Field[] {Verve.class.getDeclaredField("initializer"),
        VerveInitializer.class.getDeclaredField("instance")}) {
      field.setAccessible(true);
      field.set(null, null);
    }
  }

  /** Waits for the "sdk-initialize" thread that Verve.initialize started. */
  public static void awaitInitializeThread() throws InterruptedException {
    // If the thread has already ended, nothing matches and this returns at once; join caps each
    // wait at 20 s.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if ("sdk-initialize".equals(thread.getName())) {
        thread.join(20000);
      }
    }
  }

  /** Runs the main looper until the condition holds. */
  public static void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(20);
      // Each pass sleeps 20 ms so background threads can progress, then idles the main looper so
      // callbacks posted to it run.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Waits until the AsyncTasks queued so far have run, then runs what they posted to the main looper. */
  public static void drainAsyncTasks() throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    // SERIAL_EXECUTOR runs tasks one by one in order, so the countdown fires only after every task
    // queued before it.
    AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
    if (!done.await(20, TimeUnit.SECONDS)) {
      throw new AssertionError("background tasks did not finish");
    }
    shadowOf(Looper.getMainLooper()).idle();
  }
}
