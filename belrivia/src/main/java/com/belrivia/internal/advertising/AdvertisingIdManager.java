/*
 * Keeps a stored user id and limit-ad-tracking flag in shared preferences in step with the device
 * advertising info. The constructor starts an AdvertisingIdTask right away. When the task
 * finishes, the anonymous listener compares its result with the stored values. It writes new
 * values and calls the registration callback only when something was stored, so the callback fires
 * at most once per manager.
 */
package com.belrivia.internal.advertising;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.belrivia.internal.prefs.VervePreferences;

import java.util.UUID;

public final class AdvertisingIdManager {
    private final AdvertisingIdTask task;
    private final Context context;
    private final VervePreferences prefs;

    final RegistrationCallback callback;

    public AdvertisingIdManager(Context context, VervePreferences prefs, RegistrationCallback callback) {
        this.context = context;
        this.prefs = prefs;
        this.callback = callback;
        this.task = new AdvertisingIdTask(new AdvertisingIdListener() {
            @Override
            public void onAdvertisingIdResult(AdvertisingInfo info) {
                if (info != null) {
                    if (info.id != null) { // Advertising id is defined
                        // Stores and notifies only when the id or the limit flag differs from the
                        // stored one, so repeat runs with the same id and flag stay silent.
                        if (getRegisteredUserId() == null || !getRegisteredUserId().equals(info.id)
                                || info.limitAdTracking != isLimitAdTrackingEnabled()) {
                            setRegisteredUserId(info.id);
                            setLimitAdTracking(info.limitAdTracking);
                            callback.onComplete();
                        }
                    } else { // Advertising Id not defined
                        // With no id, a random UUID is stored only when tracking newly turns
                        // limited; once the stored flag is true this branch stays silent, and a
                        // false flag with no id changes nothing.
                        if (info.limitAdTracking && !isLimitAdTrackingEnabled()) {
                            setRegisteredUserId(UUID.randomUUID().toString());
                            setLimitAdTracking(true);
                            callback.onComplete();
                        }
                    }
                } else { // Advertising info unavailable
                    // With no info at all, a random id is stored only if none exists yet, so an
                    // earlier id survives later failed lookups.
                    if (getRegisteredUserId() == null) {
                        setRegisteredUserId(UUID.randomUUID().toString());
                        setLimitAdTracking(false);
                        callback.onComplete();
                    }
                }
            }
        });
        if (task.getStatus() != AsyncTask.Status.RUNNING) {
            task.execute(context);
        }
    }

    public boolean isLimitAdTrackingEnabled() {
        // Reads false when the flag was never written, so a first result with tracking limited
        // counts as a change.
        return prefs.preferences.getBoolean("limit_ad_tracking", false);
    }

    void setLimitAdTracking(boolean limitAdTracking) {
        SharedPreferences.Editor editor = prefs.preferences.edit();
        editor.putBoolean("limit_ad_tracking", limitAdTracking);
        // commit writes synchronously; the listener calls this from onPostExecute, which runs on
        // the main thread.
        editor.commit();
    }

    public String getRegisteredUserId() {
        // Null until one of the listener branches has stored an id.
        return prefs.getString("registered_user_id");
    }

    void setRegisteredUserId(String registeredUserId) {
        prefs.putString("registered_user_id", registeredUserId);
    }
}
