/*
 * Carries one advertising lookup result: the id and the limit-ad-tracking flag.
 */
package com.belrivia.internal.advertising;

public final class AdvertisingInfo {
    String id;
    boolean limitAdTracking;

    public AdvertisingInfo(String id, boolean limitAdTracking) {
        this.id = id;
        this.limitAdTracking = limitAdTracking;
    }
}
