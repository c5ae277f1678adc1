/*
 * Models the registration request body as four groups of details (user, app, device and
 * connection) that RegistrationManager fills in through package-private fields. toJson nests each
 * group under its own key, and UserInfo serializes itself. A JSON error makes either toJson return
 * null instead of throwing.
 */
package com.belrivia.internal.registration;

import org.json.JSONException;
import org.json.JSONObject;

public final class RegistrationRequest {
    UserInfo userInfo;
    AppInfo appInfo;
    DeviceInfo deviceInfo;
    ConnectionInfo connectionInfo;

    public static final class AppInfo {
        String packageName;
        String appVersion;
        String sdkVersion;
        String applicationId;
        String environment;
    }

    public static final class DeviceInfo {
        String manufacturer;
        String model;
        String systemName;
        String systemVersion;
        String systemApi;
        String screenSize;
        String screenDpi;
        /**
         * Null when the device has no Bluetooth adapter, as returned by DeviceUtils.isBluetoothOn.
         */
        Boolean bluetoothOn;
    }

    public static final class ConnectionInfo {
        String ipAddress;
        String carrier;
        String connectionType;
    }

    public static final class UserInfo {
        LocationAuthorization locationAuthorization;
        String identifier;
        String languageCode;
        Boolean limitAdTracking;
        LocationInfo location;

        public enum LocationAuthorization {notDetermined, denied, whileInUse, always}

        public static final class LocationInfo {
            Double latitude;
            Double longitude;
            /**
             * Epoch milliseconds at which the location was read, not when the fix was taken.
             */
            Long timestamp;
        }

        /**
         * locationAuthorization must be non-null, because its toString is called. The location
         * object is added only when present, so an anonymous request omits it.
         */
        public final JSONObject toJson() {
            try {
                JSONObject json = new JSONObject();

                // org.json's put removes the key when the value is null, so a cleared identifier
                // is left out of the output rather than sent as null.
                json.put("identifier", identifier);
                json.put("languageCode", languageCode);
                json.put("limitAdTracking", limitAdTracking);
                json.put("locationAuthorization", locationAuthorization.toString());

                if (location != null) {
                    JSONObject locationJson = new JSONObject();
                    locationJson.put("latitude", location.latitude);
                    locationJson.put("longitude", location.longitude);
                    locationJson.put("timestamp", location.timestamp);

                    json.put("location", locationJson);
                }

                return json;
            } catch (JSONException e) {
                return null;
            }
        }


    }

    /**
     * Output shape: {"userInfo":{...},"appInfo":{...},"deviceInfo":{...},"connectionInfo":{...}}.
     * Each of the four group fields must be non-null before this is called.
     */
    public final JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();

            // UserInfo.toJson returns null on error, and putting null drops the "userInfo" key
            // rather than failing.
            json.put("userInfo", userInfo.toJson());

            JSONObject appInfoJson = new JSONObject();

            appInfoJson.put("packageName", appInfo.packageName);
            appInfoJson.put("appVersion", appInfo.appVersion);
            appInfoJson.put("sdkVersion", appInfo.sdkVersion);
            appInfoJson.put("applicationId", appInfo.applicationId);
            appInfoJson.put("environment", appInfo.environment);

            json.put("appInfo", appInfoJson);

            JSONObject deviceInfoJson = new JSONObject();

            deviceInfoJson.put("manufacturer", deviceInfo.manufacturer);
            deviceInfoJson.put("model", deviceInfo.model);
            deviceInfoJson.put("systemName", deviceInfo.systemName);
            deviceInfoJson.put("systemVersion", deviceInfo.systemVersion);
            deviceInfoJson.put("systemApi", deviceInfo.systemApi);
            deviceInfoJson.put("screenSize", deviceInfo.screenSize);
            deviceInfoJson.put("screenDpi", deviceInfo.screenDpi);
            deviceInfoJson.put("bluetoothOn", deviceInfo.bluetoothOn);

            json.put("deviceInfo", deviceInfoJson);

            JSONObject connectionInfoJson = new JSONObject();

            connectionInfoJson.put("ipAddress", connectionInfo.ipAddress);
            connectionInfoJson.put("carrier", connectionInfo.carrier);
            connectionInfoJson.put("connectionType", connectionInfo.connectionType);

            json.put("connectionInfo", connectionInfoJson);

            return json;
        } catch (JSONException e) {
            return null;
        }
    }

}
