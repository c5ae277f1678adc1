/*
 * Keeps the current registration and renews it when it expires. register returns early while the
 * cached registration is fresh or no registered user id exists. Otherwise it gathers app,
 * connection, device and user details into a request and starts a RegisterTask with itself as the
 * callback. On success the new configuration is cached and persisted under the "registration"
 * preference key before the listener is told. getRegistration loads lazily from preferences, so
 * the cached value survives restarts.
 */
package com.belrivia.internal.registration;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.belrivia.api.VerveException;
import com.belrivia.internal.advertising.AdvertisingIdManager;
import com.belrivia.internal.api.VerveContext;
import com.belrivia.internal.prefs.VervePreferences;
import com.belrivia.internal.util.AppInfoUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class RegistrationManager implements RegisterCallback {
    private final AdvertisingIdManager identityStore;
    private final VervePreferences settings;
    private final VerveContext context;
    private final RegistrationListener registrationListener;
    /**
     * In-memory copy, null until it is loaded from preferences or set by a successful
     * registration.
     */
    private RegistrationConfig registration;
    private RegisterTask registerTask;

    public RegistrationManager(VerveContext context, AdvertisingIdManager identityStore, VervePreferences vervePreferences, RegistrationListener registrationListener) {
        this.context = context;
        this.identityStore = identityStore;
        this.settings = vervePreferences;
        this.registrationListener = registrationListener;
    }

    /**
     * Setting the timestamp to 0 makes the freshness check in register fail, which forces a new
     * request. The change is persisted, so a reloaded copy is stale too.
     */
    public final void invalidate() {
        if (getRegistration() != null) {
            getRegistration().timestamp = 0;
            saveRegistration(registration);
        }

        register();
    }

    public final void register() {
        // Freshness is timestamp plus ttlMinutes*60000 ms. With the default 1800 minutes, a
        // registration stamped at time t is reused until t plus 108,000,000 ms, which is 30 hours.
        if (getRegistration() != null && System.currentTimeMillis() < getRegistration().timestamp + getRegistration().ttlMinutes * 60000) {
            return;
        } else if (identityStore.getRegisteredUserId() == null) {
            return;
        }

        Context appContext = context.getContext();

        RegistrationRequest.AppInfo appInfo = new RegistrationRequest.AppInfo();
        appInfo.applicationId = context.getApplicationID();
        appInfo.appVersion = String.format("%s-%s", AppInfoUtils.getVersionName(appContext),
                AppInfoUtils.getVersionCode(appContext));
        appInfo.packageName = context.getContext().getPackageName();
        // A fixed sdk version string, formatted as "1.0-1".
        appInfo.sdkVersion = String.format("%s-%s", "1.0", 1);
        appInfo.environment = "Production";

        RegistrationRequest.ConnectionInfo connectionInfo = new RegistrationRequest.ConnectionInfo();
        TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        connectionInfo.carrier = telephonyManager == null ? null : telephonyManager.getNetworkOperatorName();
        connectionInfo.connectionType = DeviceUtils.getNetworkType(appContext);

        DisplayMetrics displayMetrics = appContext.getResources().getDisplayMetrics();
        RegistrationRequest.DeviceInfo deviceInfo = new RegistrationRequest.DeviceInfo();
        deviceInfo.bluetoothOn = DeviceUtils.isBluetoothOn(appContext);
        deviceInfo.manufacturer = Build.MANUFACTURER;
        deviceInfo.model = Build.MODEL;
        deviceInfo.systemName = "Android";
        deviceInfo.systemVersion = Build.VERSION.RELEASE;
        deviceInfo.screenDpi = String.format("%d", displayMetrics.densityDpi);
        // Height comes first, so a 1080-pixel-wide portrait screen 1920 pixels tall gives
        // "1920x1080".
        deviceInfo.screenSize = String.format("%dx%d", displayMetrics.heightPixels,
                displayMetrics.widthPixels);

        RegistrationRequest.UserInfo userInfo = new RegistrationRequest.UserInfo();
        // Fine-location permission is reported as "always". The other authorization states are
        // never chosen here.
        userInfo.locationAuthorization = DeviceUtils.hasLocationPermission(appContext)
                ? RegistrationRequest.UserInfo.LocationAuthorization.always
                : RegistrationRequest.UserInfo.LocationAuthorization.denied;
        userInfo.languageCode = Locale.getDefault().getLanguage();
        RegistrationRequest.UserInfo.LocationInfo location = DeviceUtils.getLastKnownLocation(appContext);
        if (location != null) {
            userInfo.location = location;
        }

        RegistrationRequest request = new RegistrationRequest();
        request.appInfo = appInfo;
        request.connectionInfo = connectionInfo;
        request.deviceInfo = deviceInfo;
        request.userInfo = userInfo;
        request.userInfo.identifier = identityStore.getRegisteredUserId();
        request.userInfo.limitAdTracking = identityStore.isLimitAdTrackingEnabled();

        // Anonymous users are registered without identifier and location
        if (getRegistration() == null || getRegistration().keepUserAnonymous) {
            if (request.userInfo != null) {
                request.userInfo.identifier = null;
                request.userInfo.location = null;
            }
        }

        // Each call replaces the task reference. Earlier tasks are not cancelled and still deliver
        // their callbacks.
        registerTask = new RegisterTask(context, identityStore, this);
        registerTask.execute(request);
    }

    @Override
    public final void onRegistered(RegistrationConfig registration) {
        saveRegistration(registration);

        if (registrationListener != null) {
            registrationListener.onRegistered();
        }
    }

    @Override
    public final void onRegistrationFailed(VerveException e) {
        if (registrationListener != null) {
            registrationListener.onRegistrationFailed(e);
        }
    }

    /**
     * With a null argument, getRegistration reloads the stored copy, which is then written back
     * unchanged.
     */
    private void saveRegistration(RegistrationConfig registration) {
        this.registration = registration;

        if (getRegistration() != null) {
            String json = getRegistration().toJson().toString();
            settings.putString("registration", json);
        }
    }

    /**
     * The stored JSON is rebuilt with the current user id and ad-tracking flag, so the
     * configurations reflect the present identity rather than the one at registration time.
     * Unreadable JSON leaves the result null.
     */
    public final RegistrationConfig getRegistration() {
        if (registration == null) {
            String json = settings.getString("registration");
            if (json != null) {
                try {

                    String userId = identityStore.getRegisteredUserId();
                    boolean limitAdTracking = identityStore.isLimitAdTrackingEnabled();

                    registration = new RegistrationConfig(userId, limitAdTracking, new JSONObject(json));
                } catch (JSONException e) {
                    // ignore
                }
            }
        }

        return registration;
    }
}
