/*
 * Stand-in for the content and preview service the client libraries call: binaries from the data file
 * binaries.json and preview sessions, both in memory, served over HTTP under /content.svc.
 */
package com.jaldeza.stubs.contentservice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves BinaryContents by key, the bytes at each binary's BinaryContentPath, and the preview operations: the
 * first item of a new session id creates the session, which expires a set time later.
 */
public final class ContentServiceServer {

    private static final String ROOT = "/content.svc/";

    private static final String BINARY_PATH = "Binaries/";

    private final HttpServer server;

    private final long sessionExpiryMillis;

    private final boolean sessionWrappersAvailable;

    private final Map<String, JsonObject> binaries = new HashMap<>();

    private final Map<String, byte[]> contents = new HashMap<>();

    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();

    private final Map<String, Long> sessionExpiries = new ConcurrentHashMap<>();

    private ContentServiceServer(int port, long sessionExpiryMillis, boolean sessionWrappersAvailable) throws IOException {
        this.sessionExpiryMillis = sessionExpiryMillis;
        this.sessionWrappersAvailable = sessionWrappersAvailable;
        try (InputStream data = getClass().getClassLoader().getResourceAsStream("binaries.json")) {
            for (JsonElement element : new JsonParser().parse(new InputStreamReader(data, StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject binary = element.getAsJsonObject();
                String key = key(binary.get("PublicationId").getAsString(), binary.get("BinaryId").getAsString(),
                        binary.get("VariantId").getAsString());
                contents.put(BINARY_PATH + key, Base64.getDecoder().decode(binary.remove("Content").getAsString()));
                binary.addProperty("NamespaceId", 1);
                binary.addProperty("BinaryContentPath", BINARY_PATH + URLEncoder.encode(key, "UTF-8"));
                binaries.put(key, binary);
            }
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(ROOT, this::handle);
        server.start();
    }

    /**
     * Starts a server on localhost.
     *
     * @param port                     the port, or 0 for any free one
     * @param sessionExpiryMillis      how long a preview session lives after its first item
     * @param sessionWrappersAvailable what the preview server configuration tells
     */
    public static ContentServiceServer start(int port, long sessionExpiryMillis, boolean sessionWrappersAvailable)
            throws IOException {
        return new ContentServiceServer(port, sessionExpiryMillis, sessionWrappersAvailable);
    }

    /**
     * Arguments: port (8081), session expiry in seconds (60), session wrappers available (true).
     */
    public static void main(String[] args) throws IOException {
        ContentServiceServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081,
                1000L * (args.length > 1 ? Long.parseLong(args[1]) : 60), args.length <= 2 || Boolean.parseBoolean(args[2]));
        System.out.println("Content service stand-in at http://localhost:" + server.getPort() + "/content.svc");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String key(String publicationId, String binaryId, String variantId) {
        return publicationId + "/" + binaryId + "/" + variantId;
    }

    /**
     * Requests are routed by path alone, so any HTTP method reaches any branch below, while an
     * OData service such as this one accepts functions only with GET and actions only with POST.
     */
    private void handle(HttpExchange exchange) throws IOException {
        // Only the path is read and the query string is dropped, so OData query options such as
        // $select, $filter or $format have no effect here, though an OData service applies them.
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(ROOT.length()), "UTF-8");
        Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
        String body = scanner.hasNext() ? scanner.next() : "";
        try {
            if (path.startsWith("BinaryContents(") && path.endsWith(")")) {
                answer(exchange, binaries.get(binaryKey(path.substring("BinaryContents(".length(), path.length() - 1))));
            } else if (path.startsWith(BINARY_PATH)) {
                byte[] content = contents.get(path);
                send(exchange, content == null ? 404 : 200, content == null ? new byte[0] : content);
            } else if ("GetPreviewServerConfigurationFunctionImport".equals(path)) {
                JsonObject configuration = new JsonObject();
                configuration.addProperty("sessionWrappersAvailable", sessionWrappersAvailable);
                answer(exchange, value(configuration.toString()));
            } else if ("GetExpiredPreviewSessionsFunctionImport".equals(path)) {
                answer(exchange, value(expiredSessions().toString()));
            } else if ("CreateOrUpdatePreviewSessionItemActionImport".equals(path)) {
                JsonObject parameters = new JsonParser().parse(body).getAsJsonObject();
                answer(exchange, createOrUpdate(new JsonParser().parse(parameters.get("PreviewSessionItem").getAsString())
                        .getAsJsonObject(), parameters.get("PreviewSessionItemIsCreateCall").getAsBoolean()));
            } else if ("PerformExpiredSessionsCleanupActionImport".equals(path)) {
                JsonObject parameters = new JsonParser().parse(body).getAsJsonObject();
                answer(exchange, value(String.valueOf(cleanup(parameters.get("MachineName").getAsString(),
                        new JsonParser().parse(parameters.get("ExpiredPreviewSessionItems").getAsString()).getAsJsonArray()))));
            } else {
                // Every other path, including the service document at the root and $metadata that
                // an OData service always serves, gets 404 with an empty JSON object.
                answer(exchange, null);
            }
        } catch (RuntimeException e) {
            // A failure is sent as one "error" string holding the exception text. OData instead
            // sends an "error" object with "code" and "message" members, and the quotes are not
            // escaped here.
            send(exchange, 400, ("{\"error\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * @param keyText PublicationId=5,BinaryId=7,VariantId='x' (other key values are ignored)
     */
    private static String binaryKey(String keyText) {
        Map<String, String> values = new HashMap<>();
        for (String part : keyText.split(",(?=(?:[^']*'[^']*')*[^']*$)")) {
            String[] nameAndValue = part.split("=", 2);
            String value = nameAndValue.length > 1 ? nameAndValue[1].trim() : "";
            if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                value = value.substring(1, value.length() - 1).replace("''", "'");
            }
            values.put(nameAndValue[0].trim(), value);
        }
        return key(values.get("PublicationId"), values.get("BinaryId"), values.get("VariantId"));
    }

    private static JsonObject value(String text) {
        JsonObject value = new JsonObject();
        value.addProperty("value", text);
        return value;
    }

    private JsonArray expiredSessions() {
        JsonArray expired = new JsonArray();
        long now = System.currentTimeMillis();
        sessionExpiries.forEach((id, expiry) -> {
            if (expiry <= now) {
                expired.add(sessions.get(id));
            }
        });
        return expired;
    }

    private static boolean sameItem(JsonObject item, JsonObject other) {
        return item.get("previewSessionObjectKey").equals(other.get("previewSessionObjectKey"))
                && item.get("instanceName").equals(other.get("instanceName"));
    }

    /**
     * Adds the item to its session, creating the session for a new id, or replaces the stored item of the same
     * key and instance; an update of an unknown item is refused.
     */
    private synchronized JsonObject createOrUpdate(JsonObject item, boolean isCreate) {
        String sessionId = item.get("previewSessionId").getAsString();
        if (!sessions.containsKey(sessionId)) {
            if (!isCreate) {
                return null;
            }
            JsonObject session = new JsonObject();
            session.addProperty("previewSessionId", sessionId);
            session.add("previewSessionItems", new JsonArray());
            sessions.put(sessionId, session);
            sessionExpiries.put(sessionId, System.currentTimeMillis() + sessionExpiryMillis);
        }
        JsonArray items = sessions.get(sessionId).getAsJsonArray("previewSessionItems");
        for (int i = 0; i < items.size(); i++) {
            if (sameItem(items.get(i).getAsJsonObject(), item)) {
                items.set(i, item);
                return value(item.toString());
            }
        }
        if (!isCreate) {
            return null;
        }
        items.add(item);
        return value(item.toString());
    }

    /**
     * Removes the machine's items of the given sessions, and each session left without items.
     *
     * @return milliseconds until the next session expires, or -1 when none is left
     */
    private synchronized long cleanup(String machineName, JsonArray expiredSessions) {
        for (JsonElement expired : expiredSessions) {
            String sessionId = expired.getAsJsonObject().get("previewSessionId").getAsString();
            JsonObject session = sessions.get(sessionId);
            if (session != null) {
                JsonArray remaining = new JsonArray();
                for (JsonElement item : session.getAsJsonArray("previewSessionItems")) {
                    if (!machineName.equals(item.getAsJsonObject().get("instanceName").getAsString())) {
                        remaining.add(item);
                    }
                }
                session.add("previewSessionItems", remaining);
                if (remaining.size() == 0) {
                    sessions.remove(sessionId);
                    sessionExpiries.remove(sessionId);
                }
            }
        }
        long now = System.currentTimeMillis();
        return sessionExpiries.values().stream().mapToLong(expiry -> Math.max(0, expiry - now)).min().orElse(-1);
    }

    private static void answer(HttpExchange exchange, JsonObject json) throws IOException {
        send(exchange, json == null ? 404 : 200, (json == null ? "{}" : new Gson().toJson(json)).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
