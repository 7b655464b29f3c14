// Plain stand-in for the remote cloud service, written for this project; it is not the real
// service. It answers the requests the plug-in's HttpCloudApi sends (HTTPS on 127.0.0.1), takes
// dashboard-like commands from standard input and prints what the plug-in sends.
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.Executors;
import javax.net.ssl.*;

public final class StandInCloud {
    private static final Duration LINK_CODE_TTL = Duration.ofMinutes(10);
    private static final Duration COMMAND_TTL = Duration.ofMinutes(10);
    private static final int MAX_REQUEST_BYTES = 1 << 20;
    private static final String CODE_ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final String HELP = """
            Commands (queued commands go to the most recently linked server):
              claim <code>           claim a link code, as the dashboard user would
              stop <playerUuid|all> <challengeId> <revision>
                                     queue STOP_CHALLENGE for one player or all online players
              start <challengeVersionId>   queue START_CHALLENGE
              status                 queue STATUS_REQUEST
              servers                list linked servers
              help | quit""";

    /** A link code the plug-in asked for; claimed on stdin, then exchanged once for a credential. */
    private static final class Link {
        String code, exchangeToken, serverName, pluginVersion;
        Instant expiresAt;
        boolean claimed, used, pendingShown;
    }

    /** A linked server: its credential (null once revoked), command queue and uploaded result ids. */
    private static final class Server {
        final String id = UUID.randomUUID().toString(), name;
        final Instant linkedAt = now();
        String pluginVersion, credential;
        Instant lastHeartbeat;
        Object players;
        final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
        final Set<String> resultIds = new HashSet<>();

        Server(Link link, String credential) {
            name = link.serverName;
            pluginVersion = link.pluginVersion;
            this.credential = credential;
        }
    }

    private record Reply(int status, Object body) { }

    private final SecureRandom random = new SecureRandom();
    private final String dashboardUser = UUID.randomUUID().toString();
    private final Map<String, Link> links = new HashMap<>();
    private final Map<String, Server> servers = new LinkedHashMap<>();
    private final Map<String, Server> activeCredentials = new HashMap<>();
    private final Set<String> revokedCredentials = new HashSet<>();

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
        System.out.println("Stand-in cloud (not the real service) on https://localhost:" + port + "\n" + HELP);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = console.readLine(); line != null; line = console.readLine()) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("quit")) {
                server.stop(0);
                System.exit(0);
            }
            if (!words[0].isEmpty()) cloud.command(words);
        }
        log("standard input closed; still serving until the process is stopped");
    }

    // standard input

    private synchronized void command(String[] words) {
        switch (words[0] + "/" + words.length) {
            case "claim/2" -> claim(words[1].toUpperCase());
            case "stop/4" -> queueStop(words[1], words[2], words[3]);
            case "start/2" -> queue("START_CHALLENGE", Map.of(), words[1]);
            case "status/1" -> queue("STATUS_REQUEST", Map.of(), null);
            case "servers/1" -> listServers();
            default -> System.out.println(HELP);
        }
    }

    private void claim(String code) {
        Link link = links.get(code);
        if (link == null) log("claim: unknown code " + code);
        else if (link.used) log("claim: code " + code + " was already used");
        else if (!now().isBefore(link.expiresAt)) log("claim: code " + code + " has expired");
        else if (link.claimed) log("claim: code " + code + " is already claimed");
        else {
            link.claimed = true;
            log("claimed " + code + " for '" + link.serverName + "'; its next exchange receives the credential");
        }
    }

    private void queueStop(String player, String challengeId, String revision) {
        boolean all = player.equals("all");
        if (!all && !player.matches("\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}") || !revision.matches("[1-9][0-9]{0,8}")) {
            log("stop: needs a player UUID or 'all', a challenge id and a positive revision");
            return;
        }
        // Without playerUuid in the payload the plug-in stops the challenge for all online players.
        Map<String, Object> payload = all ? new LinkedHashMap<>() : data("playerUuid", player.toLowerCase());
        payload.put("challengeId", challengeId);
        payload.put("challengeRevision", Integer.parseInt(revision));
        queue("STOP_CHALLENGE", payload, null);
    }

    private void queue(String type, Map<String, Object> payload, String challengeVersionId) {
        Server target = null;
        for (Server server : servers.values()) if (server.credential != null) target = server;
        if (target == null) {
            log(type + " not queued: no linked server");
            return;
        }
        Instant now = now();
        Map<String, Object> command = data("id", UUID.randomUUID().toString(), "serverId", target.id,
                "createdByUserId", dashboardUser, "type", type, "payload", payload, "challengeVersionId", challengeVersionId,
                "idempotencyKey", UUID.randomUUID().toString(), "status", "PENDING", "createdAt", now.toString(),
                "expiresAt", now.plus(COMMAND_TTL).toString(), "claimedAt", null, "completedAt", null, "result", null);
        target.commands.put((String) command.get("id"), command);
        log("queued " + type + " " + command.get("id") + " for server " + target.id + ": payload " + Json.write(payload)
                + (challengeVersionId == null ? "" : ", challenge version " + challengeVersionId));
    }

    private void listServers() {
        if (servers.isEmpty()) log("no linked servers");
        for (Server server : servers.values()) {
            log(server.id + " '" + server.name + "' plugin " + server.pluginVersion + " linked " + server.linkedAt
                    + (server.credential == null ? " [revoked]" : " [active]") + ", last heartbeat "
                    + (server.lastHeartbeat == null ? "-" : server.lastHeartbeat + " with " + server.players + " players")
                    + ", open commands " + server.commands.values().stream().filter(StandInCloud::open).count());
        }
    }

    // HTTPS

    private void handle(HttpExchange exchange) {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readNBytes(MAX_REQUEST_BYTES + 1);
            String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
            Reply reply;
            synchronized (this) {
                try {
                    reply = body.length > MAX_REQUEST_BYTES ? error(413, "REQUEST_TOO_LARGE")
                            : route(method, path, exchange.getRequestHeaders().getFirst("Authorization"),
                                    map(body.length == 0 ? null : Json.parse(new String(body, StandardCharsets.UTF_8))));
                } catch (IllegalArgumentException | ClassCastException exception) {
                    log(method + " " + path + ": bad request (" + exception.getMessage() + ")");
                    reply = error(400, "INVALID_REQUEST");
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

    private Reply route(String method, String path, String authorization, Map<String, Object> request) {
        String route = method + " " + path;
        if (route.equals("POST /api/v1/server-links/codes")) return createLink(request);
        if (route.equals("POST /api/v1/server-links/exchange")) return exchangeLink(request);
        // Everything below needs the server's credential as a bearer token.
        if (!path.startsWith("/api/v1/server/")) return error(404, "NOT_FOUND");
        String credential = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        Server server = activeCredentials.get(credential);
        if (server == null) {
            boolean revoked = revokedCredentials.contains(credential);
            log(route + ": rejected, " + (revoked ? "revoked" : "unknown") + " credential");
            return error(401, revoked ? "CREDENTIAL_REVOKED" : "UNAUTHORIZED");
        }
        String rest = path.substring(15);
        String[] parts = rest.split("/");
        switch (method + " " + rest.replaceFirst("^commands/[^/]+/ack$", "commands/{id}/ack")
                .replaceFirst("^challenge-versions/[^/]+$", "challenge-versions/{id}")) {
            case "POST heartbeat": return heartbeat(server, request);
            case "GET commands": return poll(server);
            case "POST commands/{id}/ack": return acknowledge(server, parts[1], request);
            case "POST results": return results(server, request);
            case "POST credential/rotate": return rotate(server);
            case "POST credential/revoke": return revoke(server);
            case "GET challenge-versions/{id}":
                log("challenge download " + parts[1] + " by " + server.id + ": not offered by the stand-in (404)");
                return error(404, "CHALLENGE_VERSION_NOT_FOUND");
            default: return error(404, "NOT_FOUND");
        }
    }

    private Reply createLink(Map<String, Object> request) {
        Link link = new Link();
        do link.code = randomCode(); while (links.containsKey(link.code));
        link.exchangeToken = token();
        link.serverName = String.valueOf(request.get("serverName"));
        link.pluginVersion = String.valueOf(request.get("pluginVersion"));
        link.expiresAt = now().plus(LINK_CODE_TTL);
        links.put(link.code, link);
        log("link request from '" + link.serverName + "' (plugin " + link.pluginVersion + "): code " + link.code
                + " valid until " + link.expiresAt + "; type: claim " + link.code);
        return ok(201, data("linkId", UUID.randomUUID().toString(), "code", link.code, "exchangeToken", link.exchangeToken,
                "expiresAt", link.expiresAt.toString()));
    }

    private Reply exchangeLink(Map<String, Object> request) {
        Link link = links.get(String.valueOf(request.get("code")));
        String problem = link == null || !link.exchangeToken.equals(request.get("exchangeToken")) ? "invalid code or token"
                : link.used ? "already used" : !now().isBefore(link.expiresAt) ? "expired" : null;
        if (problem != null) {
            log("exchange for code " + request.get("code") + ": " + problem);
            return problem.equals("already used") ? error(409, "LINK_CODE_USED") : error(400, "LINK_CODE_INVALID");
        }
        if (!link.claimed) {
            if (!link.pendingShown) log("exchange for code " + link.code + ": not claimed yet (further pending polls are not shown)");
            link.pendingShown = true;
            return error(409, "LINK_NOT_CLAIMED");
        }
        link.used = true;
        Server server = new Server(link, token());
        servers.put(server.id, server);
        activeCredentials.put(server.credential, server);
        log("exchange for code " + link.code + ": linked server " + server.id + " ('" + server.name + "')");
        return ok(200, data("serverId", server.id, "credential", server.credential, "issuedAt", server.linkedAt.toString()));
    }

    private Reply heartbeat(Server server, Map<String, Object> request) {
        server.lastHeartbeat = now();
        server.players = request.get("players");
        server.pluginVersion = String.valueOf(request.get("pluginVersion"));
        log("heartbeat " + server.id + ": players " + server.players + "/" + orDash(request.get("maxPlayers"))
                + ", challenge version " + orDash(request.get("currentChallengeVersionId"))
                + ", started " + orDash(request.get("currentChallengeStartedAt"))
                + ", remaining " + orDash(request.get("remainingSeconds")) + " s");
        return ok(200, data("acknowledgedAt", server.lastHeartbeat.toString(), "heartbeatIntervalSeconds", 30));
    }

    private Reply poll(Server server) {
        Instant now = now();
        List<Object> delivered = new ArrayList<>();
        for (Map<String, Object> command : server.commands.values()) {
            if (!open(command)) continue;
            if (!now.isBefore(Instant.parse((String) command.get("expiresAt")))) {
                command.put("status", "EXPIRED");
                log("command " + command.get("type") + " " + command.get("id") + " expired without acknowledgement");
                continue;
            }
            // Delivered again on later polls until it is acknowledged.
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
        Object status = request.get("status");
        if (command == null || (!"COMPLETED".equals(status) && !"REJECTED".equals(status))) {
            log("acknowledgement " + status + " for " + (command == null ? "unknown " : "") + "command " + commandId + " refused");
            return command == null ? error(404, "COMMAND_NOT_FOUND") : error(400, "INVALID_STATUS");
        }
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
        List<Object> accepted = new ArrayList<>(), duplicates = new ArrayList<>();
        if (!(request.get("results") instanceof List<?> items)) throw new IllegalArgumentException("results must be a list");
        for (Object raw : items) {
            Map<String, Object> item = map(raw), meta = map(item.get("metadata"));
            if (!(item.get("eventId") instanceof String eventId)) throw new IllegalArgumentException("eventId must be a string");
            boolean fresh = server.resultIds.add(eventId);
            (fresh ? accepted : duplicates).add(eventId);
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
        retire(server).credential = token();
        activeCredentials.put(server.credential, server);
        log("credential rotated for " + server.id + " (the old one no longer works)");
        return ok(200, data("serverId", server.id, "credential", server.credential, "issuedAt", now().toString()));
    }

    private Reply revoke(Server server) {
        retire(server).credential = null;
        log("revoke: credential of " + server.id + " ('" + server.name + "') revoked, server unlinked");
        return new Reply(204, null);
    }

    private Server retire(Server server) {
        revokedCredentials.add(server.credential);
        activeCredentials.remove(server.credential);
        return server;
    }

    // helpers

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
        if (value == null) return Map.of();
        if (value instanceof Map<?, ?> map) return (Map<String, Object>) map;
        throw new IllegalArgumentException("expected a JSON object");
    }

    private String randomCode() {
        StringBuilder code = new StringBuilder();
        for (int index = 0; index < 9; index++) {
            code.append(index == 4 ? '-' : CODE_ALPHABET.charAt(random.nextInt(CODE_ALPHABET.length())));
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
