/*
 * Runs a JDK HttpServer on a free local port that records the Authorization header and answers
 * {"ok":true}. It sends one POST through HttpClient with credentials set, then recomputes the
 * expected HMAC-SHA512 signature from the header's own millis.
 */
package com.belrivia.internal.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The request signature that the SDK's servers check. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
  @Test
  public void signsTheMillisTheAppIdAndThePathWithTheSecret() throws Exception {
    AtomicReference<String> authorization = new AtomicReference<>();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      authorization.set(exchange.getRequestHeaders().getFirst("Authorization"));
      byte[] reply = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, reply.length);
      exchange.getResponseBody().write(reply);
      exchange.close();
    });
    server.start();
    long before = System.currentTimeMillis();
    JSONObject reply;
    try {
      HttpClient client = new HttpClient(RuntimeEnvironment.getApplication(), "agent");
      client.setCredentials("app-1", "secret-1");
      String url = "http://127.0.0.1:" + server.getAddress().getPort()
          + "/v2/application/app-1/register?q=1";
      // The failure callback throws, so any error reply fails the test instead of returning a
      // value.
      reply = client.sendRequest(url, "POST", "{}", (code, message) -> {
        throw new AssertionError(code + " " + message);
      });
    } finally {
      server.stop(0);
    }

    assertEquals(true, reply.getBoolean("ok"));
    String[] header = authorization.get().split(" ", 2);
    assertEquals("Roam", header[0]);
    // A limit of 3 keeps everything after the second colon as the signature.
    String[] parts = header[1].split(":", 3);
    long millis = Long.parseLong(parts[0]);
    // Before and the current time bracket the signed millis, so a stale or future timestamp fails
    // the test.
    assertTrue(millis >= before && millis <= System.currentTimeMillis());
    assertEquals("app-1", parts[1]);
    Mac mac = Mac.getInstance("HmacSHA512");
    mac.init(new SecretKeySpec("secret-1".getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
    // The fields are joined without separators and the query ?q=1 is left out; for millis 42 the
    // message is 42app-1/v2/application/app-1/register.
    String message = millis + "app-1" + "/v2/application/app-1/register";
    // The signature is the raw HMAC bytes in standard Base64 with padding.
    String expected = Base64.getEncoder().encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
    assertEquals(expected, parts[2]);
  }
}
