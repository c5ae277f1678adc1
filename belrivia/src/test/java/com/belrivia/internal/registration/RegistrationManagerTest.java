/*
 * Each test starts a backend whose configuration sets keepUserAnonymous, builds a VerveSession and
 * polls until its RegistrationManager holds a registration. It then triggers more registrations
 * and inspects what the backend recorded. setUp grants fine location and fakes a GPS fix, so a
 * registration that is not anonymous can carry a location. tearDown drains AsyncTasks before
 * stopping the backend.
 */
package com.belrivia.internal.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.belrivia.SdkTestHost;
import com.belrivia.api.VerveOptions;
import com.belrivia.internal.VerveSession;
import com.belrivia.stubs.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The registration rules that jobs 3 to 5 rest on. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationManagerTest {
  private BackendServer backend;

  @Before
  public void setUp() {
    System.setProperty("ADVERTISING_ID", "ad-123");
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    Location location = new Location(LocationManager.GPS_PROVIDER);
    // 48.1 is the latitude expected later in the second registration's userInfo.
    location.setLatitude(48.1);
    location.setLongitude(11.5);
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
        .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
  }

  @After
  public void tearDown() throws InterruptedException {
    SdkTestHost.drainAsyncTasks();
    backend.stop();
    SdkTestHost.clearProperties();
  }

  /** A session whose first registration, anonymous as none is stored yet, has been answered. */
  private VerveSession registeredSession(boolean keepUserAnonymous) throws Exception {
    backend = SdkTestHost.startBackend("{\"keepUserAnonymous\":" + keepUserAnonymous
        + ",\"ttlInMinutes\":60,\"roam\":{\"r\":1}}");
    VerveSession session = new VerveSession(RuntimeEnvironment.getApplication(), SdkTestHost.APP_ID,
        SdkTestHost.SECRET, new VerveOptions());
    // configurationManager is a VerveSession field that this package can read; await idles the
    // main looper while polling.
    SdkTestHost.await(() -> session.configurationManager.getRegistration() != null);
    return session;
  }

  private JSONObject userInfoOfRegistration(int index) throws Exception {
    String request = backend.registrations.get(index);
    // A recorded request is path, a space, then the body; these paths hold no space, so the text
    // after the first space is the JSON body.
    return new JSONObject(request.substring(request.indexOf(' ') + 1)).getJSONObject("userInfo");
  }

  @Test
  public void aSavedRegistrationIsReusedUntilItsTtlRunsOutAndInvalidateRegistersAgain() throws Exception {
    VerveSession session = registeredSession(false);
    RegistrationManager manager = session.configurationManager;

    manager.register();
    SdkTestHost.drainAsyncTasks();
    // A fresh saved registration makes register send nothing, so the count stays 1.
    assertEquals(1, backend.registrations.size());

    // 60 * 60000 ms is the 60-minute TTL, and one more millisecond puts the saved registration
    // just past it.
    manager.getRegistration().timestamp = System.currentTimeMillis() - 60 * 60000L - 1;
    manager.register();
    SdkTestHost.await(() -> backend.registrations.size() == 2);
    // Because the configuration was not anonymous, the second request names the device ad-123 and
    // carries an identifier and a location.
    assertTrue(backend.registrations.get(1).startsWith("/v2/application/app-1/device/ad-123/register "));
    assertEquals("ad-123", userInfoOfRegistration(1).getString("identifier"));
    assertEquals(48.1, userInfoOfRegistration(1).getJSONObject("location").getDouble("latitude"), 0);
    assertEquals("ad-123", session.getRoamConfiguration().getUserIdentifier());

    manager.invalidate();
    // invalidate alone triggers the third request, with no further register call.
    SdkTestHost.await(() -> backend.registrations.size() == 3);
  }

  @Test
  public void anAnonymousConfigurationSendsNoIdentifierOrLocationAndGivesNoUserId() throws Exception {
    VerveSession session = registeredSession(true);
    // The first registration is anonymous either way, so only this second one shows the
    // configuration's effect.
    session.invalidateConfigurationData();
    SdkTestHost.await(() -> backend.registrations.size() == 2);

    assertTrue(backend.registrations.get(1).startsWith("/v2/application/app-1/register "));
    assertFalse(userInfoOfRegistration(1).has("identifier"));
    assertFalse(userInfoOfRegistration(1).has("location"));
    assertNull(session.getRoamConfiguration().getUserIdentifier());
  }
}
