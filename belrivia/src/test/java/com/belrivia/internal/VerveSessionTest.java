/*
 * Builds VerveSession directly, with no listener and REGISTER_SERVER pointed at a closed port,
 * then drains AsyncTasks and reads the "Verve" preferences or the vlogs files. Each test chooses
 * the advertising-id client's answer through the ADVERTISING_ID and LIMIT_AD_TRACKING properties,
 * and tearDown clears them.
 */
package com.belrivia.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrivia.SdkTestHost;
import com.belrivia.api.VerveOptions;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 2, the device id that AdvertisingIdManager keeps for the session, and the event log's size. */
@RunWith(RobolectricTestRunner.class)
public class VerveSessionTest {
  private Context context;
  private SharedPreferences prefs;

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    prefs = context.getSharedPreferences("Verve", Context.MODE_PRIVATE);
    // Nothing listens there: registrations started by a new id fail to connect.
    System.setProperty("REGISTER_SERVER", "http://127.0.0.1:9");
  }

  @After
  public void tearDown() throws InterruptedException {
    SdkTestHost.drainAsyncTasks();
    SdkTestHost.clearProperties();
  }

  /**
   * The drain ensures that work on the serial AsyncTask queue has finished before the test reads
   * preferences.
   */
  private VerveSession startSession() throws InterruptedException {
    VerveSession session = new VerveSession(context, "app-1", "secret-1", new VerveOptions());
    SdkTestHost.drainAsyncTasks();
    return session;
  }

  @Test
  public void advertisingIdIsStoredAndInvalidatesTheRegistration() throws Exception {
    // A registration saved now with a 60-minute TTL would still count as valid if nothing changed
    // it.
    JSONObject fresh = new JSONObject().put("ttlInMinutes", 60)
        .put("timestamp", System.currentTimeMillis());
    prefs.edit().putString("registration", fresh.toString()).commit();
    System.setProperty("ADVERTISING_ID", "ad-123");

    startSession();

    assertEquals("ad-123", prefs.getString("registered_user_id", null));
    assertEquals(false, prefs.getBoolean("limit_ad_tracking", true));
    // A timestamp of 0 puts the registration far past its 60-minute TTL, marking it expired.
    assertEquals(0, new JSONObject(prefs.getString("registration", null)).getLong("timestamp"));

    // The same id with tracking now limited is a change too.
    prefs.edit().putString("registration", fresh.toString()).commit();
    System.setProperty("LIMIT_AD_TRACKING", "true");
    startSession();
    assertTrue(prefs.getBoolean("limit_ad_tracking", false));
    assertEquals(0, new JSONObject(prefs.getString("registration", null)).getLong("timestamp"));
  }

  @Test
  public void noIdWithTrackingLimitedGivesAUuidOnce() throws Exception {
    // With only this property set, the client returns a null id with tracking limited.
    System.setProperty("LIMIT_AD_TRACKING", "true");

    startSession();
    String first = prefs.getString("registered_user_id", null);
    // UUID.fromString throws IllegalArgumentException on anything not in UUID form, so this checks
    // the stored id's format.
    assertNotNull(UUID.fromString(first));
    assertTrue(prefs.getBoolean("limit_ad_tracking", false));

    startSession();
    assertEquals(first, prefs.getString("registered_user_id", null));
  }

  @Test
  public void unreadableInfoGivesAUuidOnlyWhenNothingIsStored() throws Exception {
    // Neither property is set, so the client throws IOException and no id can be read.
    startSession();
    String generated = prefs.getString("registered_user_id", null);
    assertNotNull(UUID.fromString(generated));
    assertEquals(false, prefs.getBoolean("limit_ad_tracking", true));

    // Once an id is stored, a failing lookup leaves it as it is.
    prefs.edit().putString("registered_user_id", "ad-old").commit();
    startSession();
    assertEquals("ad-old", prefs.getString("registered_user_id", null));
  }

  @Test
  public void anAppWithNoLabelIsLoggedUnderItsPackageName() throws Exception {
    VerveSession session = startSession();
    // The label is cleared only after the session exists, yet the test expects the package name,
    // so the label must be read at log time.
    context.getApplicationInfo().nonLocalizedLabel = null;

    session.getEventLogManager().log(new JSONObject().put("name", "opened"));

    String line = Files.readAllLines(context.getFileStreamPath("vlogs").toPath()).get(0);
    assertTrue(new JSONObject(line).getString("user_agent").startsWith("com.belrivia.testhost/2.3 "));
  }

  @Test
  public void logFilesAreTrimmedPastAMillionBytes() throws Exception {
    VerveSession session = startSession();
    try (FileOutputStream out = context.openFileOutput("vlogs_upload", Context.MODE_PRIVATE)) {
      // One million zero bytes put vlogs_upload at the threshold named in the expected trim
      // message.
      out.write(new byte[1000000]);
    }

    session.getEventLogManager().log(new JSONObject().put("name", "opened"));

    // Logging past the threshold deletes vlogs_upload and leaves vlogs holding only the trim
    // notice, not the opened event.
    assertFalse(context.getFileStreamPath("vlogs_upload").exists());
    List<String> lines = Files.readAllLines(context.getFileStreamPath("vlogs").toPath());
    assertEquals(1, lines.size());
    assertEquals("Trimmed logs, threshold = 1000000", new JSONObject(lines.get(0)).getString("message"));
  }
}
