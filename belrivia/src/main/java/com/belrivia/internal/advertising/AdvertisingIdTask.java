package com.belrivia.internal.advertising;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Reads the advertising id on a background thread and hands the result to the listener on the main
 * thread.
 */
public final class AdvertisingIdTask extends AsyncTask<Context, Void, AdvertisingInfo> {
    private final AdvertisingIdListener listener;

    public AdvertisingIdTask(AdvertisingIdListener listener) {
        this.listener = listener;
    }

    @Override
    protected final void onPostExecute(AdvertisingInfo result) {
        listener.onAdvertisingIdResult(result);
    }

    @Override
    protected final AdvertisingInfo doInBackground(Context... params) {
        // Without Play Services the listener gets null, which the manager handles as "info
        // unavailable".
        if (hasPlayServices()) {
            // Only the first Context argument is used.
            return AdvertisingInfoFetcher.fetch(params[0]);
        }
        return null;
    }

    /**
     * Check to see if Play Services is on the classpath. If not, the AdId cannot
     * be retrieved, so no point trying.
     */
    private static boolean hasPlayServices() {
        try {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
