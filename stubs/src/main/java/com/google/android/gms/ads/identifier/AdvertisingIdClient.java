/*
 * STAND-IN for Play services' advertising-id client (com.google.android.gms:play-services-ads-identifier),
 * which Maven Central serves only as AARs that talk to the Play services app of a real device.
 * It reports the device's settings from the system properties ADVERTISING_ID and LIMIT_AD_TRACKING
 * and, when neither is set, fails as a device without Play services does.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public final class AdvertisingIdClient {
    /**
     * This stub ignores the context and the calling thread, unlike Play services, which throws
     * IllegalStateException when called on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        String id = System.getProperty("ADVERTISING_ID");
        String limitAdTracking = System.getProperty("LIMIT_AD_TRACKING");
        if (id == null && limitAdTracking == null) {
            throw new IOException("Google Play services not available");
        }
        return new Info(id, Boolean.parseBoolean(limitAdTracking));
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
