/*
 * Runs one registration request over HTTP on a background thread and reports the result on the
 * main thread. doInBackground serializes the request and builds a URL from the application id and,
 * when present, the user id. It then POSTs with the application credentials. A non-null JSON
 * response becomes a RegistrationConfig, and any earlier step that yields null ends with null.
 * onPostExecute turns that null into a failure and picks the error from the HTTP status captured
 * by the error listener.
 */
package com.belrivia.internal.registration;

import android.os.AsyncTask;

import com.belrivia.api.VerveException;
import com.belrivia.internal.advertising.AdvertisingIdManager;
import com.belrivia.internal.api.VerveContext;
import com.belrivia.internal.http.HttpClient;
import com.belrivia.internal.http.RegistrationServer;
import com.belrivia.internal.util.UserAgentBuilder;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class RegisterTask extends AsyncTask<RegistrationRequest, Void, RegistrationConfig> {

    private final VerveContext context;
    private final AdvertisingIdManager identityStore;
    private final RegisterCallback listener;
    /**
     * Written by the HTTP error listener during doInBackground and read in onPostExecute. It stays
     * 0 when no error response arrived, for example after a serialization failure.
     */
    private int statusCode;

    public RegisterTask(VerveContext context, AdvertisingIdManager identityStore, RegisterCallback listener) {

        this.context = context;
        this.identityStore = identityStore;
        this.listener = listener;
    }

    private RegistrationConfig doRegister(RegistrationRequest... params) {

        if (params.length == 0) {
            return null;
        }

        RegistrationRequest reg = params[0];
        JSONObject jsonObject = reg.toJson();
        if (jsonObject == null) {
            return null;
        }

        String input = jsonObject.toString();
        if (input == null) {
            return null;
        }

        String appId = reg.appInfo.applicationId;
        String userId = reg.userInfo.identifier;

        String url;
        // Example: app "A1" with user "U9" gives "<server>/v2/application/A1/device/U9/register".
        // A null or empty user id drops the device segment.
        if (userId != null && userId.length() > 0) {
            url = String.format("%s/v2/application/%s/device/%s/register", RegistrationServer.getRegistrationServer(), appId, userId);
        } else {
            url = String.format("%s/v2/application/%s/register", RegistrationServer.getRegistrationServer(), appId);
        }

        HttpClient client = new HttpClient(context.getContext(), UserAgentBuilder.buildUserAgent(context.getContext()));
        client.setCredentials(context.getApplicationID(), context.getApplicationSecret());

        // A null result covers both transport failures and error responses, but only error
        // responses set statusCode.
        JSONObject jsonResult = client.sendRequest(url, "POST", input, new HttpClient.ErrorListener() {
            @Override
            public void onError(int responseCode, String statusMessage) {
                statusCode = responseCode;
            }
        });
        if (jsonResult == null) {
            return null;
        }

        try {
            // The user id is read from identityStore, not from the request, where it may have
            // been cleared for anonymity.
            return new RegistrationConfig(identityStore.getRegisteredUserId(), reg.userInfo.limitAdTracking, jsonResult);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(RegistrationConfig registration) {
        // Only a 401 is reported as invalid credentials (code 1). Every other failure, including
        // parse errors with statusCode 0, becomes code 2.
        if (listener != null && registration != null) {
            listener.onRegistered(registration);
        } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            listener.onRegistrationFailed(new VerveException(1, "Invalid credentials"));
        } else {
            listener.onRegistrationFailed(new VerveException(2, "Registration failed"));
        }
    }

    @Override
    protected RegistrationConfig doInBackground(RegistrationRequest[] params) {
        return doRegister(params);
    }
}
