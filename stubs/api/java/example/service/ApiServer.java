package example.service;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the provider's API server (api.service.example) and its address echo
 * (myip.service.example), which can't be had here. It serves both over TLS on 127.0.0.1:443 with
 * the certificate in tls.jks; the JVM that runs the app maps those host names here through the
 * hosts file beside it and trusts that certificate. Accounts, servers and DNS addresses come
 * from data.json beside it.
 */
public final class ApiServer {
    private static final Path DIR = Paths.get("stubs", "api");
    private static final String MYIP_HOST = "myip.service.example";
    private static final char[] STORE_PASSWORD = "standin".toCharArray();

    private static HttpsServer server;

    private final JsonObject data;
    private final String expectedAuth;
    // Session token -> account.
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();

    private ApiServer(JsonObject data) {
        this.data = data;
        String credentials = data.get("api_user").getAsString() + ":" + data.get("api_password").getAsString();
        expectedAuth = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Starts the server once per JVM; a later call, from this class loader or another, finds the
     * port taken and leaves the running server alone.
     */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        JsonObject data = new Gson().fromJson(Files.readString(DIR.resolve("data.json")), JsonObject.class);
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(DIR.resolve("tls.jks").toFile())) {
            keys.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https;
        try {
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException alreadyServed) {
            return;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        ApiServer api = new ApiServer(data);
        https.createContext("/", exchange -> {
            try {
                api.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        https.start();
        server = https;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        if (host != null && host.split(":")[0].equals(MYIP_HOST)) {
            String address = exchange.getRemoteAddress().getAddress().getHostAddress();
            send(exchange, 200, "text/plain", address);
            return;
        }
        if (path.startsWith("/icons/")) {
            Path icon = DIR.resolve("icons").resolve(Paths.get(path).getFileName().toString());
            if (Files.isRegularFile(icon)) {
                send(exchange, 200, "image/png", Files.readAllBytes(icon));
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
            return;
        }
        if (!expectedAuth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"api\"");
            send(exchange, 401, "text/plain", "Unauthorized");
            return;
        }
        String token = sessionToken(exchange);
        JsonObject account = token == null ? null : sessions.get(token);
        switch (path) {
            case "/login":
                login(exchange);
                break;
            case "/account":
                if (account == null) {
                    sendJson(exchange, status("failed", "No session"));
                } else {
                    JsonObject info = new JsonObject();
                    for (String key : new String[]{"user_email", "user_membership", "user_registered"}) {
                        info.add(key, account.get(key));
                    }
                    sendJson(exchange, info);
                }
                break;
            case "/serverlist":
                sendJson(exchange, account == null ? status("failed", "No session") : data.get("servers"));
                break;
            case "/serverlistClean":
                sendJson(exchange, data.get("dns"));
                break;
            case "/logout":
                if (token != null) {
                    sessions.remove(token);
                }
                exchange.getResponseHeaders().add("Set-Cookie", "session=; Path=/; Max-Age=0");
                sendJson(exchange, status("success", "Logged out"));
                break;
            default:
                send(exchange, 404, "text/plain", "Not found");
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        for (JsonElement element : data.getAsJsonArray("accounts")) {
            JsonObject account = element.getAsJsonObject();
            if (account.get("user_email").getAsString().equalsIgnoreCase(form.getOrDefault("email", ""))
                    && account.get("password").getAsString().equals(form.get("password"))) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, account);
                exchange.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
                sendJson(exchange, status("success", token));
                return;
            }
        }
        sendJson(exchange, status("failed", "Wrong email or password"));
    }

    private static String sessionToken(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
            for (String cookie : header.split(";")) {
                String[] nameValue = cookie.trim().split("=", 2);
                if (nameValue.length == 2 && nameValue[0].equals("session") && !nameValue[1].isEmpty()) {
                    return nameValue[1];
                }
            }
        }
        return null;
    }

    private static JsonObject status(String status, String message) {
        JsonObject object = new JsonObject();
        object.addProperty("status", status);
        object.addProperty("message", message);
        return object;
    }

    private static void sendJson(HttpExchange exchange, JsonElement json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.toString());
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
