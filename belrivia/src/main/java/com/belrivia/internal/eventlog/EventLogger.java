/*
 * Records events as one JSON line each in a private append-only file and uploads them in the
 * background. Each log call adds the device, app, user-agent and ad-tracking fields, appends the
 * line, and schedules an upload check five seconds later on the main thread. An upload moves the
 * pending file's contents onto a staging file, POSTs that file as plain text, and deletes it only
 * after a non-null response. After a failed upload, the next batch is appended to the same staging
 * file. Only one upload task runs at a time, and the two files together are capped near one
 * megabyte.
 */
package com.belrivia.internal.eventlog;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.belrivia.internal.advertising.AdvertisingIdManager;
import com.belrivia.internal.api.VerveContext;
import com.belrivia.internal.api.events.EventLogManager;
import com.belrivia.internal.api.json.JSONSerializable;
import com.belrivia.internal.http.HttpClient;
import com.belrivia.internal.log.TagLogger;
import com.belrivia.internal.util.IoUtils;
import com.belrivia.internal.util.JsonUtils;
import com.belrivia.internal.util.UserAgentBuilder;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.json.JSONObject;

public final class EventLogger implements EventLogManager {
  private static final TagLogger logger = TagLogger.getInstance("NETWORK");
  private final VerveContext verveContext;
  private final AdvertisingIdManager identityStore;
  /**
   * Non-null while an upload is in flight; onPostExecute clears it on the main thread.
   */
  private AsyncTask uploadTask;

  public EventLogger(VerveContext verveContext,
      AdvertisingIdManager identityStore) {
    this.verveContext = verveContext;
    this.identityStore = identityStore;
  }

  public final void log(JSONSerializable serializable) {
    log(serializable.toJSON());
  }

  /**
   * Synchronized so that concurrent callers append whole lines one after another. The common
   * fields are written into the caller's own object, so the passed JSON is modified.
   */
  public final synchronized void log(JSONObject json) {
    JsonUtils.putStringSafely("device_id", identityStore.getRegisteredUserId(),
        json);
    JsonUtils.putStringSafely("app_id", verveContext.getApplicationID(), json);
    JsonUtils.putStringSafely("user_agent",
        UserAgentBuilder.buildUserAgent(verveContext.getContext()), json);
    JsonUtils.putBooleanSafely("limit_ad_tracking",
        identityStore.isLimitAdTrackingEnabled(), json);

    String event = json.toString();

    final Context context = verveContext.getContext();

    BufferedWriter bw = null;
    try {
      bw =
          new BufferedWriter(new OutputStreamWriter(context.openFileOutput(
              "vlogs", Context.MODE_APPEND)));
      bw.write(event);
      bw.newLine();
      
      // Every logged event schedules its own upload check; while a task is running, uploadTask
      // makes the extra checks return at once.
      Handler uiHandler = new Handler(context.getMainLooper());
      uiHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          uploadEventLogIfNeccessary();
        }
      }, 5000L);

    } catch (Exception e) {
      logger.error("ERROR: " + e.getMessage());
    } finally {
      IoUtils.closeQuietly(bw);
    }

    // Discard all stored logs once they exceed the threshold.
    long threshold = 1000000; // bytes
    // Measured after the write, so the event just written counts. For example, 600000 staged bytes
    // plus 400001 pending bytes is 1000001, which is over the limit, so both files are deleted.
    long totalSize =
        context.getFileStreamPath("vlogs_upload").length()
            + context.getFileStreamPath("vlogs").length();
    if (totalSize > threshold) {
      context.deleteFile("vlogs_upload");
      context.deleteFile("vlogs");
      // Recursion records the trim as an error event; the new file then holds only that line, far
      // below the threshold, so the recursion stops after one level.
      log(new Exception("Trimmed logs, threshold = " + threshold));
    }
  }

  public final void log(Exception e) {
    // Converts the exception to JSON and tags it as Error, then sends it through the full stamping
    // and append path.
    JSONObject json = JsonUtils.exceptionToJson(e);
    JsonUtils.putStringSafely("type", "Error", json);
    log(json);
  }

  public final void uploadEventLogIfNeccessary() {
    if (uploadTask != null) {
      return;
    }

    final Context context = verveContext.getContext();

    // Nothing to upload when both files are absent.
    if (!IoUtils.hasStoredFile(context, "vlogs")
        && !IoUtils.hasStoredFile(context, "vlogs_upload")) {
      return;
    }

    uploadTask = new AsyncTask<Void, Void, Void>() {
      private Void uploadLogs() {
        // Folds the pending lines into the staging file, appending so that lines left over from a
        // failed upload are kept.
        if (IoUtils.hasStoredFile(context, "vlogs")) {
          InputStream is = null;
          OutputStream os = null;
          try {
            is = context.openFileInput("vlogs");
            os =
                context.openFileOutput("vlogs_upload", Context.MODE_APPEND);
            byte[] buf = new byte[4096];
            // log() appends under the same lock, so no line lands between the copy and the delete.
            synchronized (EventLogger.this) {
              for (int len; -1 != (len = is.read(buf));) {
                os.write(buf, 0, len);
              }
              context.deleteFile("vlogs");
            }
          } catch (Exception e) {
            logger.error("ERROR: " + e.getMessage());
          } finally {
            IoUtils.closeQuietly(is);
            IoUtils.closeQuietly(os);
          }
        }

        FileInputStream fis = null;
        try {
          // Size is read before the file is opened and is used only in the success log message.
          long fileSize = context.getFileStreamPath("vlogs_upload").length();
          fis = context.openFileInput("vlogs_upload");

          String path = null;
          String appId = verveContext.getApplicationID();
          String deviceId = identityStore.getRegisteredUserId();

          // Without a registered device ID the path stays null, so sendRequest fails and the
          // staged file is kept for a later attempt.
          if (deviceId != null && deviceId.length() > 0) {
            String host;
            // A staging ENVIRONMENT property selects the staging host; otherwise the UPLOAD_SERVER
            // property can override the default host.
            if ("staging".equals(System.getProperty("ENVIRONMENT"))) {
              host = "https://events-staging.sdk.example";
            } else {
              host =
                  System.getProperty("UPLOAD_SERVER",
                      "https://events.sdk.example");
            }
            path =
                String.format("%s/v1/application/%s/device/%s/events", host,
                    appId, deviceId);
          }

          HttpClient httpClient =
              new HttpClient(verveContext.getContext(),
                  UserAgentBuilder.buildUserAgent(verveContext.getContext()));
          httpClient.setCredentials(verveContext.getApplicationID(),
              verveContext.getApplicationSecret());
          JSONObject response =
              httpClient.sendRequest(path, "POST", fis,
                  new HttpClient.ErrorListener() {
                    @Override
                    public void onError(int statusCode, String statusMessage) {
                      logger.error("Error uploading logs: " + statusMessage);
                    }
                  });

          // A null response covers no network, a non-success status and any exception alike; the
          // staged file is deleted only on success.
          if (response == null) {
            logger.error("Error uploading logs. Response was null.");
          } else {
            logger.log("info", "Uploaded logs, size=" + fileSize, null);
            context.deleteFile("vlogs_upload");
          }
        } catch (Exception e) {
          logger.error("Error uploading logs: " + e.getMessage());
        } finally {
          IoUtils.closeQuietly(fis);
        }

        return null;
      }

      @Override
      protected void onPostExecute(Void rval) {
        // Runs on the main thread after the background work, which lets the next check start a new
        // upload.
        uploadTask = null;
      }

      @Override
      protected Void doInBackground(Void... params) {
        return uploadLogs();
      }
    }.execute();

  }
}
