/*
 * STAND-IN for the SDK's backend, its registration and events server, which can't be had here.
 * A small HTTP server on 127.0.0.1: it checks each request's signature against the app's secret from
 * its data file (apps.properties beside it), answers a registration with that app's configuration
 * from the same file, and keeps the uploaded event lines.
 * Run: java -cp stubs/target/classes com.belrivia.stubs.BackendServer <port> [apps.properties]
 */
package com.belrivia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class BackendServer {
    private static final Pattern REGISTER = Pattern.compile("/v2/application/([^/]+)(?:/device/[^/]+)?/register");
    private static final Pattern EVENTS = Pattern.compile("/v1/application/([^/]+)/device/([^/]+)/events");
    private static final Pattern AUTHORIZATION = Pattern.compile("Roam (\\d+):([^:]+):(.+)");

    private final Properties apps;
    private final HttpServer server;
    /** Each answered registration as its path, a space and the request's body. */
    public final List<String> registrations = Collections.synchronizedList(new ArrayList<String>());
    /** The uploaded event lines, in the order they came. */
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    /**
     * apps holds "appId.secret" and "appId.config" (the JSON a registration is answered with) for each
     * app; port 0 picks a free one.
     */
    public BackendServer(Properties apps, int port) throws IOException {
        this.apps = apps;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
    }

    public static void main(String[] args) throws IOException {
        Properties apps = new Properties();
        try (InputStream in = args.length > 1 ? new FileInputStream(args[1])
                : BackendServer.class.getResourceAsStream("apps.properties")) {
            apps.load(in);
        }
        BackendServer backend = new BackendServer(apps, Integer.parseInt(args[0]));
        backend.start();
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + backend.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher register = REGISTER.matcher(path);
        Matcher upload = EVENTS.matcher(path);
        Matcher app = register.matches() ? register : upload.matches() ? upload : null;
        if (app == null || !"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        String appId = app.group(1);
        if (!isSigned(exchange.getRequestHeaders().getFirst("Authorization"), appId, path)) {
            reply(exchange, 401, "{\"error\":\"invalid credentials\"}");
            return;
        }

        List<String> lines = new ArrayList<String>();
        BufferedReader body = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
        for (String line; (line = body.readLine()) != null;) {
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }

        if (app == register) {
            registrations.add(path + " " + String.join("\n", lines));
            System.out.println("answered registration " + path + " with the configuration of app " + appId);
            reply(exchange, 200, apps.getProperty(appId + ".config", "{}"));
        } else {
            for (String line : lines) {
                events.add(line);
                System.out.println("event from app " + appId + ", device " + upload.group(2) + ": " + line);
            }
            reply(exchange, 200, "{\"received\":" + lines.size() + "}");
        }
    }

    /** Authorization is "Roam <millis>:<appId>:<base64 HMAC-SHA512 of millis, appId and path>". */
    private boolean isSigned(String authorization, String appId, String path) {
        String secret = apps.getProperty(appId + ".secret");
        Matcher header = AUTHORIZATION.matcher(authorization == null ? "" : authorization);
        if (secret == null || !header.matches()) {
            return false;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA512");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
            byte[] expected = mac.doFinal((header.group(1) + header.group(2) + path).getBytes(StandardCharsets.UTF_8));
            return MessageDigest.isEqual(expected, Base64.getDecoder().decode(header.group(3)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
