// Plain stand-in for the remote cloud service, written for this project; it is not the real
// service. It answers the requests the plug-in's HttpCloudApi sends (HTTPS on 127.0.0.1), takes
// dashboard-like commands from standard input and prints what the plug-in sends.
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInCloud {
    private static final Duration LINK_CODE_TTL = Duration.ofMinutes(10);
    private static final Duration COMMAND_TTL = Duration.ofMinutes(10);
    private static final int HEARTBEAT_SECONDS = 30;
    private static final int MAX_REQUEST_BYTES = 1 << 20;
    private static final String CODE_ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final String HELP = """
            Commands (they go to the most recently linked server):
              claim <code>                                  claim a link code, as the dashboard user would
              stop <playerUuid|all> <challengeId> <revision> queue STOP_CHALLENGE for one player or all online players
              start <challengeVersionId>                    queue START_CHALLENGE
              status                                        queue STATUS_REQUEST
              servers                                       list linked servers
              help | quit""";

    /** A link code created by the plug-in, waiting for a claim and then for the exchange. */
    private static final class Link {
        String linkId, code, exchangeToken, serverName, pluginVersion;
        Instant expiresAt;
        boolean claimed, used, pendingShown;
    }

    /** A linked server with its credential, its command queue and the result ids it uploaded. */
    private static final class Server {
        String id, name, pluginVersion, credential;
        Instant linkedAt, lastHeartbeat;
        Object players, maxPlayers;
        final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
        final Set<String> resultIds = new HashSet<>();
    }

    private record Reply(int status, Object body) { }

    private final SecureRandom random = new SecureRandom();
    private final String dashboardUser = UUID.randomUUID().toString();
    private final Map<String, Link> links = new HashMap<>();
    private final Map<String, Server> servers = new LinkedHashMap<>();
    private final Map<String, Server> activeCredentials = new HashMap<>();
    private final Set<String> revokedCredentials = new HashSet<>();
    private Server latest;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        Path keyStorePath = Path.of(args.length > 1 ? args[1] : "stubs/target/cloud-keystore.p12");
        char[] password = (args.length > 2 ? args[2] : "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(keyStorePath)) { keyStore.load(input, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        StandInCloud cloud = new StandInCloud();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", cloud::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("Stand-in cloud (not the real service) listening on https://localhost:" + port);
        System.out.println(HELP);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = console.readLine(); line != null; line = console.readLine()) {
            if (line.trim().equals("quit")) {
                server.stop(0);
                System.exit(0);
            }
            cloud.command(line.trim());
        }
        log("standard input closed; still serving until the process is stopped");
    }

    // ---- standard input -------------------------------------------------------------------

    private synchronized void command(String line) {
        String[] words = line.isEmpty() ? new String[0] : line.split("\\s+");
        if (words.length == 0) return;
        switch (words[0]) {
            case "claim" -> { if (words.length == 2) claim(words[1].toUpperCase()); else usage(); }
            case "stop" -> { if (words.length == 4) queueStop(words[1], words[2], words[3]); else usage(); }
            case "start" -> {
                if (words.length == 2) queue("START_CHALLENGE", new LinkedHashMap<>(), words[1], "version " + words[1]);
                else usage();
            }
            case "status" -> queue("STATUS_REQUEST", new LinkedHashMap<>(), null, "");
            case "servers" -> listServers();
            default -> usage();
        }
    }

    private static void usage() { System.out.println(HELP); }

    private void claim(String code) {
        Link link = links.get(code);
        if (link == null) log("claim: unknown code " + code);
        else if (link.used) log("claim: code " + code + " was already used");
        else if (!Instant.now().isBefore(link.expiresAt)) log("claim: code " + code + " has expired");
        else if (link.claimed) log("claim: code " + code + " is already claimed");
        else {
            link.claimed = true;
            log("claimed " + code + " for '" + link.serverName + "'; its next exchange receives the credential");
        }
    }

    private void queueStop(String player, String challengeId, String revisionText) {
        Map<String, Object> payload = new LinkedHashMap<>();
        if (!player.equals("all")) {
            try {
                if (!UUID.fromString(player).toString().equalsIgnoreCase(player)) throw new IllegalArgumentException();
            } catch (IllegalArgumentException exception) {
                log("stop: '" + player + "' is neither a player UUID nor 'all'");
                return;
            }
            // Without playerUuid in the payload the plug-in stops the challenge for all online players.
            payload.put("playerUuid", player.toLowerCase());
        }
        long revision;
        try { revision = Long.parseLong(revisionText); } catch (NumberFormatException exception) { revision = 0; }
        if (revision < 1 || revision > Integer.MAX_VALUE) {
            log("stop: revision must be a positive whole number");
            return;
        }
        payload.put("challengeId", challengeId);
        payload.put("challengeRevision", revision);
        queue("STOP_CHALLENGE", payload, null,
                (player.equals("all") ? "all online players" : "player " + player) + ", challenge " + challengeId + "#" + revision);
    }

    private void queue(String type, Map<String, Object> payload, String challengeVersionId, String what) {
        if (latest == null || latest.credential == null) {
            log(type + " not queued: no linked server");
            return;
        }
        Instant now = now();
        Map<String, Object> command = new LinkedHashMap<>();
        command.put("id", UUID.randomUUID().toString());
        command.put("serverId", latest.id);
        command.put("createdByUserId", dashboardUser);
        command.put("type", type);
        command.put("payload", payload);
        command.put("challengeVersionId", challengeVersionId);
        command.put("idempotencyKey", UUID.randomUUID().toString());
        command.put("status", "PENDING");
        command.put("createdAt", now.toString());
        command.put("expiresAt", now.plus(COMMAND_TTL).toString());
        command.put("claimedAt", null);
        command.put("completedAt", null);
        command.put("result", null);
        latest.commands.put((String) command.get("id"), command);
        log("queued " + type + " " + command.get("id") + " for server " + latest.id + (what.isEmpty() ? "" : " (" + what + ")"));
    }

    private void listServers() {
        if (servers.isEmpty()) log("no linked servers");
        for (Server server : servers.values()) {
            long queued = server.commands.values().stream().filter(StandInCloud::open).count();
            log(server.id + " '" + server.name + "' plugin " + server.pluginVersion + " linked " + server.linkedAt
                    + (server.credential == null ? " [credential revoked]" : " [active]")
                    + " last heartbeat " + (server.lastHeartbeat == null ? "-" : server.lastHeartbeat + " players " + server.players)
                    + ", open commands " + queued + (server == latest ? "  <- commands go here" : ""));
        }
    }

    // ---- HTTPS ----------------------------------------------------------------------------

    private void handle(HttpExchange exchange) {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readNBytes(MAX_REQUEST_BYTES + 1);
            Reply reply;
            if (body.length > MAX_REQUEST_BYTES) reply = error(413, "REQUEST_TOO_LARGE");
            else {
                synchronized (this) {
                    try {
                        reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                                exchange.getRequestHeaders().getFirst("Authorization"),
                                body.length == 0 ? Map.of() : Json.parse(new String(body, StandardCharsets.UTF_8)));
                    } catch (IllegalArgumentException | ClassCastException exception) {
                        log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": bad request (" + exception.getMessage() + ")");
                        reply = error(400, "INVALID_REQUEST");
                    }
                }
            }
            if (reply.body() == null) {
                exchange.sendResponseHeaders(reply.status(), -1);
                return;
            }
            byte[] bytes = Json.write(reply.body()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(reply.status(), bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (IOException exception) {
            log("connection failed: " + exception.getMessage());
        }
    }

    private Reply route(String method, String path, String authorization, Object body) {
        Map<String, Object> request = map(body);
        if (path.equals("/api/v1/server-links/codes")) return method.equals("POST") ? createLink(request) : error(405, "METHOD_NOT_ALLOWED");
        if (path.equals("/api/v1/server-links/exchange")) return method.equals("POST") ? exchangeLink(request) : error(405, "METHOD_NOT_ALLOWED");
        if (!path.startsWith("/api/v1/server/")) return error(404, "NOT_FOUND");
        String credential = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        Server server = activeCredentials.get(credential);
        if (server == null && revokedCredentials.contains(credential) && path.equals("/api/v1/server/credential/revoke")) {
            log("revoke repeated for an already revoked credential");
            return new Reply(204, null);
        }
        if (server == null) {
            log(method + " " + path + ": rejected, " + (revokedCredentials.contains(credential) ? "revoked" : "unknown") + " credential");
            return error(401, revokedCredentials.contains(credential) ? "CREDENTIAL_REVOKED" : "UNAUTHORIZED");
        }
        String rest = path.substring("/api/v1/server/".length());
        String[] parts = rest.split("/");
        if (method.equals("POST") && rest.equals("heartbeat")) return heartbeat(server, request);
        if (method.equals("GET") && rest.equals("commands")) return poll(server);
        if (method.equals("POST") && parts.length == 3 && parts[0].equals("commands") && parts[2].equals("ack"))
            return acknowledge(server, parts[1], request);
        if (method.equals("POST") && rest.equals("results")) return results(server, request);
        if (method.equals("POST") && rest.equals("credential/rotate")) return rotate(server);
        if (method.equals("POST") && rest.equals("credential/revoke")) return revoke(server);
        if (method.equals("GET") && parts.length == 2 && parts[0].equals("challenge-versions")) {
            log("challenge download " + parts[1] + " for " + server.id + ": not offered by the stand-in (404)");
            return error(404, "CHALLENGE_VERSION_NOT_FOUND");
        }
        return error(404, "NOT_FOUND");
    }

    private Reply createLink(Map<String, Object> request) {
        Link link = new Link();
        link.linkId = UUID.randomUUID().toString();
        do link.code = randomCode(); while (links.containsKey(link.code));
        link.exchangeToken = token();
        link.serverName = String.valueOf(request.get("serverName"));
        link.pluginVersion = String.valueOf(request.get("pluginVersion"));
        link.expiresAt = now().plus(LINK_CODE_TTL);
        links.put(link.code, link);
        log("link request from '" + link.serverName + "' (plugin " + link.pluginVersion + "): code " + link.code
                + " valid until " + link.expiresAt + "; type: claim " + link.code);
        return ok(201, data("linkId", link.linkId, "code", link.code, "exchangeToken", link.exchangeToken,
                "expiresAt", link.expiresAt.toString()));
    }

    private Reply exchangeLink(Map<String, Object> request) {
        Link link = links.get(String.valueOf(request.get("code")));
        if (link == null || !link.exchangeToken.equals(request.get("exchangeToken"))) {
            log("exchange for code " + request.get("code") + ": invalid code or exchange token");
            return error(400, "LINK_CODE_INVALID");
        }
        if (link.used) {
            log("exchange for code " + link.code + ": code already used");
            return error(409, "LINK_CODE_USED");
        }
        if (!now().isBefore(link.expiresAt)) {
            log("exchange for code " + link.code + ": code expired");
            return error(400, "LINK_CODE_INVALID");
        }
        if (!link.claimed) {
            if (!link.pendingShown) log("exchange for code " + link.code + ": not claimed yet (further pending polls are not shown)");
            link.pendingShown = true;
            return error(409, "LINK_NOT_CLAIMED");
        }
        link.used = true;
        Server server = new Server();
        server.id = UUID.randomUUID().toString();
        server.name = link.serverName;
        server.pluginVersion = link.pluginVersion;
        server.linkedAt = now();
        server.credential = token();
        servers.put(server.id, server);
        activeCredentials.put(server.credential, server);
        latest = server;
        log("exchange for code " + link.code + ": linked server " + server.id + " ('" + server.name + "')");
        return ok(200, data("serverId", server.id, "credential", server.credential, "issuedAt", server.linkedAt.toString()));
    }

    private Reply heartbeat(Server server, Map<String, Object> request) {
        server.lastHeartbeat = now();
        server.players = request.get("players");
        server.maxPlayers = request.get("maxPlayers");
        server.pluginVersion = String.valueOf(request.get("pluginVersion"));
        log("heartbeat " + server.id + ": players " + server.players + "/" + (server.maxPlayers == null ? "-" : server.maxPlayers)
                + ", challenge version " + orDash(request.get("currentChallengeVersionId"))
                + ", started " + orDash(request.get("currentChallengeStartedAt"))
                + ", remaining " + orDash(request.get("remainingSeconds")) + " s");
        return ok(200, data("acknowledgedAt", server.lastHeartbeat.toString(), "heartbeatIntervalSeconds", HEARTBEAT_SECONDS));
    }

    private Reply poll(Server server) {
        Instant now = now();
        List<Object> delivered = new ArrayList<>();
        for (Map<String, Object> command : server.commands.values()) {
            if (!open(command)) continue;
            if (!now.isBefore(Instant.parse((String) command.get("expiresAt")))) {
                command.put("status", "EXPIRED");
                log("command " + command.get("id") + " (" + command.get("type") + ") expired undelivered/unacknowledged");
                continue;
            }
            boolean again = command.get("claimedAt") != null;
            command.put("status", "CLAIMED");
            if (!again) command.put("claimedAt", now.toString());
            delivered.add(new LinkedHashMap<>(command));
            log("poll " + server.id + ": delivered " + command.get("type") + " " + command.get("id") + (again ? " again" : ""));
            break;
        }
        return ok(200, data("commands", delivered, "polledAt", now.toString()));
    }

    private Reply acknowledge(Server server, String commandId, Map<String, Object> request) {
        Map<String, Object> command = server.commands.get(commandId);
        if (command == null) {
            log("acknowledgement for unknown command " + commandId);
            return error(404, "COMMAND_NOT_FOUND");
        }
        Object status = request.get("status");
        if (!"COMPLETED".equals(status) && !"REJECTED".equals(status)) return error(400, "INVALID_STATUS");
        boolean duplicate = !open(command);
        Map<String, Object> result = map(request.get("result"));
        if (!duplicate) {
            command.put("status", status);
            command.put("completedAt", now().toString());
            command.put("result", result);
        }
        log("ack " + command.get("type") + " " + commandId + ": " + status + " " + result.get("code")
                + (status.equals(result.get("pluginStatus")) ? "" : " (plug-in status " + result.get("pluginStatus") + ")")
                + (duplicate ? " [duplicate]" : ""));
        return ok(200, data("command", new LinkedHashMap<>(command), "duplicate", duplicate));
    }

    private Reply results(Server server, Map<String, Object> request) {
        if (!(request.get("results") instanceof List<?> items)) return error(400, "INVALID_RESULTS");
        List<Object> accepted = new ArrayList<>();
        List<Object> duplicates = new ArrayList<>();
        for (Object raw : items) {
            Map<String, Object> item = map(raw);
            if (!(item.get("eventId") instanceof String eventId)) return error(400, "INVALID_RESULTS");
            boolean fresh = server.resultIds.add(eventId);
            (fresh ? accepted : duplicates).add(eventId);
            Map<String, Object> meta = map(item.get("metadata"));
            log("result " + eventId + " from " + server.id + ": player " + item.get("participantUuid")
                    + (item.get("participantDisplayName") == null ? "" : " (" + item.get("participantDisplayName") + ")")
                    + ", challenge " + meta.get("challengeId") + "#" + meta.get("challengeRevision")
                    + " (version " + item.get("challengeVersionId") + "), outcome " + item.get("outcome")
                    + ", score " + item.get("score") + (item.get("durationMs") == null ? "" : ", " + item.get("durationMs") + " ms")
                    + (fresh ? "" : " [duplicate]"));
        }
        return ok(200, data("accepted", accepted, "duplicates", duplicates));
    }

    private Reply rotate(Server server) {
        revokedCredentials.add(server.credential);
        activeCredentials.remove(server.credential);
        server.credential = token();
        activeCredentials.put(server.credential, server);
        Instant issued = now();
        log("credential rotated for " + server.id + " (the old one no longer works)");
        return ok(200, data("serverId", server.id, "credential", server.credential, "issuedAt", issued.toString()));
    }

    private Reply revoke(Server server) {
        revokedCredentials.add(server.credential);
        activeCredentials.remove(server.credential);
        server.credential = null;
        log("revoke: credential of " + server.id + " ('" + server.name + "') revoked, server unlinked");
        return new Reply(204, null);
    }

    // ---- helpers --------------------------------------------------------------------------

    private static boolean open(Map<String, Object> command) {
        return command.get("status").equals("PENDING") || command.get("status").equals("CLAIMED");
    }

    private static Reply ok(int status, Map<String, Object> data) {
        return new Reply(status, data("data", data, "meta", data("requestId", UUID.randomUUID().toString())));
    }

    private static Reply error(int status, String code) {
        return new Reply(status, data("error", data("code", code)));
    }

    private static Map<String, Object> data(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int index = 0; index < keysAndValues.length; index += 2) map.put((String) keysAndValues[index], keysAndValues[index + 1]);
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        if (value instanceof Map<?, ?> map) return (Map<String, Object>) map;
        if (value == null) return Map.of();
        throw new IllegalArgumentException("expected a JSON object");
    }

    private String randomCode() {
        StringBuilder code = new StringBuilder();
        for (int index = 0; index < 8; index++) {
            if (index == 4) code.append('-');
            code.append(CODE_ALPHABET.charAt(random.nextInt(CODE_ALPHABET.length())));
        }
        return code.toString();
    }

    private String token() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static Instant now() { return Instant.now().truncatedTo(ChronoUnit.MILLIS); }

    private static String orDash(Object value) { return value == null ? "-" : value.toString(); }

    private static void log(String message) {
        System.out.println(LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + " " + message);
    }
}
