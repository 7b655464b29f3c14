/*
 * Serves scripted JSON replies from an HTTP server on a free local port, for cloud client tests.
 * Each request is recorded as method, URI and body, then answered from the reply queue for its
 * "METHOD uri" route. Queued replies are used in order, and the last one keeps answering. A route
 * with nothing queued gets 404 NOT_FOUND. The static helpers build the response envelope, error
 * bodies, command objects and ack receipts the tests queue.
 */
package de.galriren.adventure.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Tiny cloud on 127.0.0.1: scripted replies per "METHOD path"; the last reply of a route repeats. */
final class FakeCloud implements AutoCloseable {
    static final String SERVER_ID = "srv-1";
    /**
     * Tests read this list after the client runs to check what was sent.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Deque<String[]>> replies = new ConcurrentHashMap<>();
    private final HttpServer server;

    FakeCloud() throws IOException {
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    URI uri() {
        // The URI uses the port actually bound, so it is valid only after the server started.
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort());
    }

    HttpCloudApi api() {
        return new HttpCloudApi(uri(), HttpClient.newHttpClient(), Duration.ofSeconds(5), 1 << 20, Clock.systemUTC(), true);
    }

    /** Queues a reply; status 204 sends no body. */
    FakeCloud on(String route, int status, String body) {
        // Replies are appended, so several calls for one route answer in the order they were
        // queued.
        replies.computeIfAbsent(route, key -> new ArrayDeque<>()).add(new String[] {String.valueOf(status), body});
        return this;
    }

    static String ok(String data) {
        return "{\"data\": " + data + ", \"meta\": {\"requestId\": \"req-1\"}}";
    }

    static String error(String code) {
        return "{\"error\": {\"code\": \"" + code + "\"}}";
    }

    static String command(String id, String type, String payload, String versionId) {
        Instant now = Instant.now();
        // versionId is inserted raw, so callers pass either the literal null or a quoted string.
        return "{\"id\": \"" + id + "\", \"serverId\": \"" + SERVER_ID + "\", \"createdByUserId\": \"user-1\", \"type\": \""
                + type + "\", \"payload\": " + payload + ", \"challengeVersionId\": " + versionId
                + ", \"idempotencyKey\": \"key-" + id + "\", \"status\": \"PENDING\", \"createdAt\": \"" + now.minusSeconds(5)
                + "\", \"expiresAt\": \"" + now.plusSeconds(600) + "\", \"claimedAt\": null, \"completedAt\": null, \"result\": null}";
    }

    static String ackReceipt(String id) {
        return ok("{\"command\": {\"id\": \"" + id + "\"}, \"duplicate\": false}");
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The URI includes any query string, so "GET /api/v1/server/commands?limit=1" is a route
        // of its own.
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        requests.add(route + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Deque<String[]> queue = replies.get(route);
        // With more than one reply queued the head is removed; the last is only peeked, so it
        // repeats.
        String[] reply = queue == null ? new String[] {"404", error("NOT_FOUND")}
                : queue.size() > 1 ? queue.poll() : queue.peek();
        int status = Integer.parseInt(reply[0]);
        if (status == 204) {
            // A length of -1 sends the 204 with no body.
            exchange.sendResponseHeaders(204, -1);
        } else {
            byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    @Override
    public void close() {
        // Stops with no delay, ending any exchange still open.
        server.stop(0);
    }
}
