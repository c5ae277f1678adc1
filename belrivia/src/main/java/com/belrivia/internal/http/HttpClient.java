/*
 * Sends one HTTP request and returns its JSON reply, or returns null after reporting the failure
 * to an error listener. A request first needs an active Wi-Fi or mobile connection. It then gets
 * fixed timeouts, default and signed headers, and an optional body taken from a stream or from a
 * value's string form. The response is read only for the accepted success codes. When both
 * credentials are set, Authorization carries a timestamp, the app ID and an HMAC-SHA512 signature
 * over those two values and the URL path.
 */
package com.belrivia.internal.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belrivia.internal.thirdparty.Base64Utils;
import com.belrivia.internal.util.JsonUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class HttpClient {
  private Context context;
  private String userAgent;
  private String appId;
  private String appSecret;

  public HttpClient(Context context, String userAgent) {
    this.context = context;
    this.userAgent = userAgent;
  }

  public void setCredentials(String appId, String appSecret) {
    this.appId = appId;
    this.appSecret = appSecret;
  }

  public interface ErrorListener {
    void onError(int statusCode, String statusMessage);
  }

  /**
   * extraProperties are header name and value pairs; errorListener must be non-null because every
   * failure path calls it.
   */
  public JSONObject sendRequest(String path, String method,
      Object data, ErrorListener errorListener, String... extraProperties) {
    NetworkInfo info =
        (this.context != null) ? ((ConnectivityManager) this.context
            .getSystemService(Context.CONNECTIVITY_SERVICE))
            .getActiveNetworkInfo() : null;
    // Only Wi-Fi and mobile networks count; any other type counts as offline.
    if (info == null || !info.isConnected()
        || !(info.getType() == ConnectivityManager.TYPE_WIFI
            || info.getType() == ConnectivityManager.TYPE_MOBILE)) {
      errorListener.onError(-1, "No Network");
      return null;
    }

    OutputStream os = null;
    OutputStreamWriter osw = null;
    HttpURLConnection conn = null;
    try {
      // A null or malformed path throws here, and the catch below reports it with status -1.
      URL url = new URL(path);
      conn = (HttpURLConnection) url.openConnection();

      // Thirty-second limits for connecting and for reading, in milliseconds.
      conn.setConnectTimeout(30000);
      conn.setReadTimeout(30000);

      conn.setRequestMethod(method);
      applyHeaders(conn, url, extraProperties);

      if (data != null) {
        conn.setDoOutput(true);
        if (data instanceof InputStream) {
          // Replaces the JSON content type set by applyHeaders; stream bodies are sent as raw
          // bytes.
          conn.setRequestProperty("Content-Type", "text/plain");
          os = conn.getOutputStream();
          copyStream((InputStream) data, os);
          os.flush();
        } else {
          // Other bodies are written as their toString text in the platform default charset.
          conn.setRequestProperty("Content-Type", "application/json");
          osw = new OutputStreamWriter(conn.getOutputStream());
          osw.write(data.toString());
          osw.flush();
        }
      }

      int responseCode = conn.getResponseCode();

      // Only 200, 201, 202 and 206 are read as success; any other code, such as 204, goes to the
      // listener and yields null.
      switch (responseCode) {
      case HttpURLConnection.HTTP_ACCEPTED:
      case HttpURLConnection.HTTP_CREATED:
      case HttpURLConnection.HTTP_OK:
      case HttpURLConnection.HTTP_PARTIAL:
        // The finally block still runs after this return, but readJsonResponse has already read
        // the body by the time it disconnects.
        return readJsonResponse(conn);
      default:
        errorListener.onError(responseCode, conn.getResponseMessage());
        break;
      }
    } catch (Exception e) {
      // Any exception, from a bad URL to a timeout, is reported with status -1, the same code used
      // for no network.
      errorListener.onError(-1, e.getMessage());
    } finally {
      closeQuietly(osw);
      closeQuietly(os);
      if (conn != null) {
        conn.disconnect();
      }
    }

    return null;
  }

  private void applyHeaders(HttpURLConnection conn, URL url, String... headers) {
    // Default content type; sendRequest overrides it by body kind when there is data.
    conn.setRequestProperty("Content-Type", "application/json");
    if (userAgent != null) {
      conn.setRequestProperty("User-Agent", userAgent);
    }

    // Authorization is sent only when a secret is set; with an ID and a secret it reads, for
    // example, Roam 12345:app1:<signature>.
    if (appSecret != null) {
      String authHeader;
      if (appId == null || appSecret == null) {
        authHeader = "no_credentials";
      } else {
        // Milliseconds since the epoch; the same value is both signed and sent, so the two match.
        long timestamp = System.currentTimeMillis();
        String signature =
            computeSignature(url.getPath(), timestamp, appId, appSecret);
        authHeader =
            String.format("%s %d:%s:%s", "Roam", timestamp, appId, signature);
      }
      conn.setRequestProperty("Authorization", authHeader);
    }

    conn.setRequestProperty("Accept-Encoding", "gzip");

    // Describes the device's current zone in seconds. For example, a UTC+1 zone in summer time
    // with one hour of savings gives utc_offset=7200,dst_offset=3600,is_dst=1.
    GregorianCalendar calendar = new GregorianCalendar();
    TimeZone timeZone = calendar.getTimeZone();
    boolean dst = timeZone.inDaylightTime(calendar.getTime());
    String timeZoneInfo =
        String.format(
            "%s;utc_offset=%d,dst_offset=%d,is_dst=%d",
            timeZone.getID(),
            timeZone.getOffset(calendar.getTimeInMillis()) / 1000,
            timeZone.getDSTSavings() / 1000,
            dst ? 1 : 0
            );
    conn.setRequestProperty("X-Time-Zone", timeZoneInfo);

    // Extras are read as a name followed by a value, after the defaults, so they can replace them.
    // With an odd count the last name is dropped: three entries set only the first header.
    if (headers != null && headers.length > 1) {
      for (int i = 0; i <= headers.length - 2; i += 2) {
        conn.setRequestProperty(headers[i], headers[i + 1]);
      }
    }
  }

  /**
   * Reads only the first line of the body, unwrapping gzip when Content-Encoding says gzip, since
   * Accept-Encoding asks for it.
   */
  private static JSONObject readJsonResponse(HttpURLConnection response) throws IOException {
    InputStream in = response.getInputStream();
    if ((response.getHeaderField("Content-Encoding") != null)
        && response.getHeaderField("Content-Encoding")
            .equalsIgnoreCase("gzip")) {
      in = new GZIPInputStream(in);
    }

    BufferedReader input =
        new BufferedReader(new InputStreamReader(in));
    try {
      String line = input.readLine();
      JSONObject responseJSON = JsonUtils.parseJson(line);
      // A first line that parseJson rejects is passed to wrapValue instead of being dropped.
      if (responseJSON == null && line != null) {
        responseJSON = JsonUtils.wrapValue(line);
      }
      return responseJSON;
    } finally {
      input.close();
    }
  }

  /**
   * Copies in 4096-byte chunks until the end of the stream and returns the byte count, which
   * sendRequest doesn't use.
   */
  private static long copyStream(InputStream is, OutputStream os) throws IOException {
    long total = 0;
    byte[] buf = new byte[4096];
    for (int len; -1 != (len = is.read(buf));) {
      os.write(buf, 0, len);
      total += len;
    }
    return total;
  }

  private static void closeQuietly(Closeable c) {
    try {
      if (c != null) {
        c.close();
      }
    } catch (IOException e) {
      // ignore
    }
  }

  /**
   * Feeds the timestamp, then the username, then the path into the MAC in that order with no
   * separators, keyed by the password. The result is empty when either credential is null.
   */
  private static String computeSignature(String path, long timestamp, String username, String password)
  {
    String result = "";
    if (username != null && password != null)
    {
      try
      {
        Mac mac = Mac.getInstance("HmacSHA512");
        // The key bytes use the platform default charset, while the message parts use UTF-8.
        SecretKeySpec secretKey = new SecretKeySpec(password.getBytes(), "HmacSHA512");
        mac.init(secretKey);
        mac.update(String.valueOf(timestamp).getBytes(Charset.forName("UTF-8")));
        mac.update(username.getBytes(Charset.forName("UTF-8")));
        mac.update(path.getBytes(Charset.forName("UTF-8")));
        result = Base64Utils.encodeBytes(mac.doFinal());
        mac.reset();
      }
      catch (Exception e)
      {
        // On failure this returns an error text in place of the signature, so the header is still
        // sent.
        return "error: " + e.getMessage();
      }
    }
    return result;
  }
}
