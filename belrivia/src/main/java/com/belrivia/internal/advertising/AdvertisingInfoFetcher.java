/*
 * Reads the advertising id and tracking flag from Play Services' AdvertisingIdClient, returning
 * null if the call throws anything; AdvertisingIdTask calls it from doInBackground.
 */
package com.belrivia.internal.advertising;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public final class AdvertisingInfoFetcher {
    public static AdvertisingInfo fetch(Context context) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return new AdvertisingInfo(info.getId(), info.isLimitAdTrackingEnabled());
        } catch (Exception e) {
            return null;
        }
    }
}
