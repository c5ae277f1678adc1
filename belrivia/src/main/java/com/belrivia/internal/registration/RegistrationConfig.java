/*
 * Holds the server's registration response: separate roam and ad configurations plus anonymity,
 * lifetime and timestamp values. The constructor reads each key only if it is present, so missing
 * keys keep their defaults. toJson writes the same keys back, so the object can be persisted and
 * rebuilt from its own output.
 */
package com.belrivia.internal.registration;

import com.belrivia.internal.api.Configuration;

import org.json.JSONException;
import org.json.JSONObject;

public final class RegistrationConfig {
    public Configuration roamConfiguration;
    public Configuration adConfiguration;
    /**
     * Lifetime in minutes. RegistrationManager treats the registration as fresh until timestamp
     * plus ttlMinutes*60000 ms.
     */
    int ttlMinutes = 1800;
    Boolean keepUserAnonymous = true;
    /**
     * Milliseconds since the epoch. It defaults to construction time when the response has no
     * timestamp.
     */
    long timestamp = System.currentTimeMillis();

    public RegistrationConfig(String userId, boolean limitAdTracking, JSONObject jsonResult) throws JSONException {

        if (jsonResult.has("keepUserAnonymous")) {
            keepUserAnonymous = jsonResult.getBoolean("keepUserAnonymous");
        }

        // With anonymity on, which is the default, both configurations are built with a null user
        // id whatever the caller passed.
        if (keepUserAnonymous) {
            userId = null;
        }

        // A key that is present but JSON null leaves the configuration null, and toJson then omits
        // it.
        if (jsonResult.has("roam") && !jsonResult.isNull("roam")) {
            roamConfiguration = new Configuration(userId, limitAdTracking, jsonResult.getJSONObject("roam"));
        }

        if (jsonResult.has("ad") && !jsonResult.isNull("ad")) {
            adConfiguration = new Configuration(userId, limitAdTracking, jsonResult.getJSONObject("ad"));
        }

        if (jsonResult.has("ttlInMinutes")) {
            ttlMinutes = jsonResult.getInt("ttlInMinutes");
        }

        if (jsonResult.has("timestamp")) {
            timestamp = jsonResult.getLong("timestamp");
        }

    }

    public final JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();

            json.put("keepUserAnonymous", keepUserAnonymous);
            json.put("ttlInMinutes", ttlMinutes);
            json.put("timestamp", timestamp);

            if (adConfiguration != null) {
                json.put("ad", adConfiguration.getJson());
            }

            if (roamConfiguration != null) {
                json.put("roam", roamConfiguration.getJson());
            }

            return json;
        } catch (JSONException e) {
            return null;
        }
    }
}
