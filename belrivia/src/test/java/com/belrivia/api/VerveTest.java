/*
 * Each test clears the static SDK and RoamModule state, optionally starts a BackendServer, and
 * calls Verve.initialize. It then waits for the sdk-initialize thread and for the listener to be
 * told. Only then does it check the told list, the backend's recorded requests, shared preferences
 * or what RoamModule captured. tearDown drains AsyncTasks before stopping the backends, so work
 * still queued finishes while its server is up.
 */
package com.belrivia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.belrivia.SdkTestHost;
import com.belrivia.internal.api.events.EventLogManager;
import com.belrivia.roam.internal.RoamModule;
import com.belrivia.stubs.BackendServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 and 3 to 6, started from Verve.initialize as an app starts it. */
@RunWith(RobolectricTestRunner.class)
public class VerveTest {
  private static final String CONFIG =
      "{\"keepUserAnonymous\":false,\"ttlInMinutes\":60,\"roam\":{\"r\":1},\"ad\":{\"a\":2}}";
  /**
   * Listener outcomes in order: either the failure message, or "initialized on main", which is
   * recorded only when the same options object arrives on the main looper.
   */
  private final List<String> told = new ArrayList<>();
  private final List<BackendServer> backends = new ArrayList<>();
  private Context context;
  private VerveOptions options;

  @Before
  public void setUp() throws Exception {
    context = RuntimeEnvironment.getApplication();
    // The SDK's fields and RoamModule's are static and survive the per-test application, so each
    // test clears them first.
    SdkTestHost.resetSdk();
    RoamModule.context = null;
    RoamModule.roam = null;
    // Makes the advertising-id client return ad-123, the id that is later expected in
    // registrations and events.
    System.setProperty("ADVERTISING_ID", "ad-123");
    options = new VerveOptions();
    options.setInitializationListener(new VerveInitializationListener() {
      @Override
      public void initialized(VerveOptions verveOptions) {
        told.add(verveOptions == options && Looper.myLooper() == Looper.getMainLooper()
            ? "initialized on main" : "initialized");
      }

      @Override
      public void failedToInitialize(VerveException exception) {
        told.add(exception.getMessage());
      }
    });
  }

  @After
  public void tearDown() throws InterruptedException {
    SdkTestHost.drainAsyncTasks();
    for (BackendServer backend : backends) {
      backend.stop();
    }
    SdkTestHost.clearProperties();
  }

  private BackendServer startBackend() throws Exception {
    BackendServer backend = SdkTestHost.startBackend(CONFIG);
    backends.add(backend);
    return backend;
  }

  private void initialize(String secret) throws InterruptedException {
    Verve.initialize(context, SdkTestHost.APP_ID, secret, options);
    SdkTestHost.awaitInitializeThread();
    // Success is expected on the main looper, which await idles; joining the thread alone would
    // leave that callback queued.
    SdkTestHost.await(() -> !told.isEmpty());
  }

  /** Runs the upload that logging schedules 5 s later. */
  private static void runScheduledUpload() throws InterruptedException {
    // idleFor advances Robolectric's clock by 5 s so the delayed post fires; the drain then waits
    // for queued AsyncTasks such as the upload.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    SdkTestHost.drainAsyncTasks();
  }

  @Test
  public void aNullArgumentStartsNothing() throws Exception {
    Verve.initialize(null, "app-1", "secret-1", options);
    Verve.initialize(context, null, "secret-1", options);
    Verve.initialize(context, "app-1", null, options);
    // No thread is joined here, so the sleep gives any work that was started by mistake time to
    // show before the checks.
    Thread.sleep(200);
    shadowOf(Looper.getMainLooper()).idle();

    Field initializer = Verve.class.getDeclaredField("initializer");
    initializer.setAccessible(true);
    assertNull(initializer.get(null));
    assertEquals(new ArrayList<String>(), told);
  }

  @Test
  public void registersAndTellsTheAppOnceOnTheMainThread() throws Exception {
    BackendServer backend = startBackend();
    initialize(SdkTestHost.SECRET);

    assertEquals(Arrays.asList("initialized on main"), told);
    assertTrue(backend.registrations.get(0).startsWith("/v2/application/app-1/register {"));
    JSONObject saved = new JSONObject(context.getSharedPreferences("Verve", Context.MODE_PRIVATE)
        .getString("registration", null));
    assertEquals(60, saved.getInt("ttlInMinutes"));
    assertEquals(1, saved.getJSONObject("roam").getInt("r"));

    // Invalidating starts a second registration, yet told still holds one entry: the listener is
    // told only for the first.
    RoamModule.context.invalidateConfigurationData();
    SdkTestHost.await(() -> backend.registrations.size() == 2);
    SdkTestHost.drainAsyncTasks();
    assertEquals(Arrays.asList("initialized on main"), told);
  }

  @Test
  public void aWrongSecretIsReportedAsInvalidCredentials() throws Exception {
    BackendServer backend = startBackend();
    initialize("wrong-secret");

    // The backend answers a bad signature with 401 and records only signed registrations, so the
    // list stays empty.
    assertEquals(Arrays.asList("Invalid credentials"), told);
    assertTrue(backend.registrations.isEmpty());
  }

  @Test
  public void aServerThatCannotBeReachedIsReported() throws Exception {
    // The test expects nothing to listen on port 9 of localhost, so the registration cannot
    // connect.
    System.setProperty("REGISTER_SERVER", "http://127.0.0.1:9");
    initialize(SdkTestHost.SECRET);

    assertEquals("Registration failed", told.get(0));
  }

  @Test
  public void modulesGetTheSessionAndTheConfiguration() throws Exception {
    startBackend();
    initialize(SdkTestHost.SECRET);

    assertEquals(SdkTestHost.APP_ID, RoamModule.context.getApplicationID());
    assertEquals(SdkTestHost.SECRET, RoamModule.context.getApplicationSecret());
    // r and a come from the roam and ad sections of CONFIG, so each configuration is shown to
    // carry its own section.
    assertEquals(1, RoamModule.roam.getJson().getInt("r"));
    assertEquals(2, RoamModule.ad.getJson().getInt("a"));
    assertEquals("ad-123", RoamModule.roam.getUserIdentifier());
  }

  @Test
  public void loggedEventsAreUploadedAndKeptWhileTheServerIsDown() throws Exception {
    BackendServer backend = startBackend();
    initialize(SdkTestHost.SECRET);
    EventLogManager eventLog = RoamModule.context.getEventLogManager();

    eventLog.log(new JSONObject().put("name", "opened"));
    runScheduledUpload();
    JSONObject event = new JSONObject(backend.events.get(0));
    assertEquals("opened", event.getString("name"));
    assertEquals("ad-123", event.getString("device_id"));
    assertEquals(SdkTestHost.APP_ID, event.getString("app_id"));
    // The expected prefix has the form label/version (package; build:code; ...), here with Host,
    // 2.3, com.belrivia.testhost and 7.
    assertTrue(event.getString("user_agent").startsWith("Host/2.3 (com.belrivia.testhost; build:7;"));
    assertFalse(event.getBoolean("limit_ad_tracking"));
    assertFalse(context.getFileStreamPath("vlogs_upload").exists());

    backend.stop();
    eventLog.log(new JSONObject().put("name", "closed"));
    runScheduledUpload();
    // With the server down, the failed upload leaves the event in vlogs_upload instead of dropping
    // it.
    String kept = new String(Files.readAllBytes(context.getFileStreamPath("vlogs_upload").toPath()));
    assertTrue(kept.contains("\"closed\""));

    BackendServer restarted = startBackend();
    // The restarted backend has a new port, which startBackend wrote into the server properties;
    // the kept event is expected to arrive there first.
    eventLog.uploadEventLogIfNeccessary();
    SdkTestHost.drainAsyncTasks();
    assertEquals("closed", new JSONObject(restarted.events.get(0)).getString("name"));
  }
}
