/*
 * Callback that receives the advertising info result, which may be null.
 */
package com.belrivia.internal.advertising;

public interface AdvertisingIdListener {
    void onAdvertisingIdResult(AdvertisingInfo info);
}
