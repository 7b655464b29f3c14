/*
 * Client for a remote cloud service that links a server installation through a code exchange, then
 * rotates or revokes its credential, sends heartbeats, polls commands, downloads challenge
 * versions, acknowledges commands and uploads results. Each public operation goes through send,
 * which builds the request on the validated base URI, adds the bearer token and idempotency key,
 * reads a size-bounded body and checks its content type. The operation then checks the status with
 * requireStatus, unwraps the data/meta envelope, demands an exact key set with requireFields, and
 * reads typed fields through helpers that throw CloudApiException. Protocol errors carry status 0
 * and are not retryable, while network failures carry status 0 and are retryable. The only state
 * is the immutable configuration set in the constructor.
 */
package de.galriren.adventure.cloud;

import de.galriren.adventure.json.ChallengeWireJson;
import de.galriren.adventure.json.SafeJson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class HttpCloudApi implements CloudApi {
    private static final String JSON = "application/json";
    /**
     * A category starts with a lowercase letter and is at most 64 characters of lowercase letters,
     * digits, underscore or hyphen.
     */
    private static final Pattern CATEGORY = Pattern.compile("[a-z][a-z0-9_-]{0,63}");
    /**
     * A tag starts with a lowercase letter or digit and is at most 32 characters long.
     */
    private static final Pattern TAG = Pattern.compile("[a-z0-9][a-z0-9_-]{0,31}");
    private final URI baseUri; private final HttpClient client; private final Duration requestTimeout;
    private final int maxResponseBytes; private final Clock clock;

    /**
     * Fails with IllegalArgumentException when no endpoint is configured. Redirects are never
     * followed, so a 3xx reply reaches requireStatus and is rejected there. Plain-http loopback is
     * always refused on this path.
     */
    public HttpCloudApi(CloudConfig config, Clock clock) {
        this(config.baseUri().orElseThrow(() -> new IllegalArgumentException("cloud endpoint is not configured")),
            HttpClient.newBuilder().connectTimeout(config.connectTimeout()).followRedirects(HttpClient.Redirect.NEVER).build(),
            config.requestTimeout(), config.maxResponseBytes(), clock, false);
    }
    HttpCloudApi(URI baseUri, HttpClient client, Duration requestTimeout, int maxResponseBytes, Clock clock,
                 boolean allowInsecureLoopback) {
        this.baseUri = validateBaseUri(baseUri, allowInsecureLoopback); this.client = Objects.requireNonNull(client, "client");
        this.requestTimeout = Objects.requireNonNull(requestTimeout, "requestTimeout");
        this.maxResponseBytes = maxResponseBytes; this.clock = Objects.requireNonNull(clock, "clock");
    }

    @Override
    public LinkAttempt createLink(String serverName, String pluginVersion) throws IOException, InterruptedException {
        // A fresh random idempotency key is used on every call, so two createLink calls never
        // share a key. Only 201 is accepted.
        Response response = send("POST", "/api/v1/server-links/codes",
            object("serverName", serverName, "pluginVersion", pluginVersion), null, UUID.randomUUID().toString());
        requireStatus(response, Set.of(201)); Map<String, Object> data = data(response);
        requireFields(data, Set.of("linkId", "code", "exchangeToken", "expiresAt"));
        return new LinkAttempt(string(data, "linkId"), string(data, "code"), string(data, "exchangeToken"), instant(data, "expiresAt"));
    }
    @Override
    public LinkPoll exchangeLink(UUID installationId, LinkAttempt attempt) throws IOException, InterruptedException {
        // The attempt id is the idempotency key, so repeated polls of one attempt all carry the
        // same key.
        Response response = send("POST", "/api/v1/server-links/exchange",
            object("code", attempt.code(), "exchangeToken", attempt.exchangeToken()), null, attempt.id());
        // A 409 with LINK_NOT_CLAIMED means no one has claimed the code yet, so PENDING is
        // returned and the caller can poll again.
        if (response.statusCode() == 409 && response.errorCode().filter(code -> "LINK_NOT_CLAIMED".equals(code)).isPresent()) {
            return new LinkPoll(LinkPoll.Status.PENDING, Optional.empty());
        }
        // A code the server calls invalid (400) or already used (409) ends the attempt as EXPIRED.
        // Any other non-200 reply falls through to requireStatus and throws.
        if ((response.statusCode() == 400 && response.errorCode().filter(code -> "LINK_CODE_INVALID".equals(code)).isPresent()) ||
            (response.statusCode() == 409 && response.errorCode().filter(code -> "LINK_CODE_USED".equals(code)).isPresent())) {
            return new LinkPoll(LinkPoll.Status.EXPIRED, Optional.empty());
        }
        requireStatus(response, Set.of(200)); Map<String, Object> linked = data(response);
        requireFields(linked, Set.of("serverId", "credential", "issuedAt"));
        // The installation id comes from the caller, not from the response. The server supplies
        // only serverId, credential and issuedAt.
        return new LinkPoll(LinkPoll.Status.LINKED, Optional.of(new ServerCredentials(installationId,
            string(linked, "serverId"), string(linked, "credential"), instant(linked, "issuedAt"))));
    }
    @Override
    public ServerCredentials rotate(ServerCredentials credentials) throws IOException, InterruptedException {
        // The key has no extra context, so retries with the same credential reuse it. A credential
        // with a different issuedAt yields a different key.
        Response response = send("POST", "/api/v1/server/credential/rotate", Map.of(), bearer(credentials),
            operationKey("credential-rotate", credentials)); requireStatus(response, Set.of(200));
        Map<String, Object> rotated = data(response);
        requireFields(rotated, Set.of("serverId", "credential", "issuedAt"));
        // The server must echo the same serverId. Only the credential string and issuedAt are
        // replaced.
        requireEqual("serverId", credentials.serverId(), string(rotated, "serverId"));
        return new ServerCredentials(credentials.installationId(), credentials.serverId(),
            string(rotated, "credential"), instant(rotated, "issuedAt"));
    }
    @Override
    public void heartbeat(ServerCredentials credentials, CloudServerSnapshot snapshot) throws IOException, InterruptedException {
        // Earliest start time among active challenges, or null when there are none. For example,
        // starts of 5000 and 3000 give 3000.
        Long startedAt = snapshot.activeChallenges().stream().mapToLong(CloudServerSnapshot.ActiveChallenge::startedAtEpochMillis).min()
            .stream().boxed().findFirst().orElse(null);
        // Smallest non-negative remaining time, rounded up to whole seconds. For example, 1500 ms
        // gives (1500 + 999) / 1000 = 2 and 1000 ms gives 1. Negative values are skipped, and null
        // results when none remain.
        Long remainingSeconds = snapshot.activeChallenges().stream().mapToLong(CloudServerSnapshot.ActiveChallenge::remainingMillis)
            .filter(value -> value >= 0).min().stream().map(value -> (value + 999) / 1000).boxed().findFirst().orElse(null);
        // A maximum of 0 is sent as null. object allows null values, which Map.of would refuse.
        Map<String, Object> body = object("pluginVersion", snapshot.pluginVersion(), "players", snapshot.onlinePlayers(),
            "maxPlayers", snapshot.maximumPlayers() == 0 ? null : snapshot.maximumPlayers(),
            "currentChallengeVersionId", snapshot.currentChallengeVersionId().orElse(null),
            "currentChallengeStartedAt", startedAt == null ? null : Instant.ofEpochMilli(startedAt).toString(),
            "remainingSeconds", remainingSeconds);
        // The capture time is part of the key, so resending the same snapshot reuses its key and
        // each new snapshot gets its own.
        Response response = send("POST", "/api/v1/server/heartbeat", body, bearer(credentials),
            operationKey("heartbeat", credentials, snapshot.capturedAt().toString()));
        requireStatus(response, Set.of(200)); Map<String, Object> receipt = data(response);
        requireFields(receipt, Set.of("acknowledgedAt", "heartbeatIntervalSeconds"));
        // Both receipt values are parsed only to check their format, and neither is returned.
        instant(receipt, "acknowledgedAt"); integer(receipt, "heartbeatIntervalSeconds");
    }
    @Override
    public List<RemoteAction> pollActions(ServerCredentials credentials) throws IOException, InterruptedException {
        // GET requests carry no idempotency key. limit=1 matches the one-command check below.
        Response response = send("GET", "/api/v1/server/commands?limit=1", null, bearer(credentials), null);
        requireStatus(response, Set.of(200)); Map<String, Object> polled = data(response);
        requireFields(polled, Set.of("commands", "polledAt")); instant(polled, "polledAt");
        // A missing or non-list commands value, or more than one command, is rejected. An empty
        // list yields an empty result.
        if (!(polled.get("commands") instanceof List<?> commands) || commands.size() > 1) throw protocol("invalid-command-list");
        List<RemoteAction> actions = new ArrayList<>();
        // Each command must name the same serverId as the authenticated credentials.
        for (Object command : commands) actions.add(action(command, credentials.serverId()));
        return List.copyOf(actions);
    }
    @Override
    public ChallengeDownload downloadChallenge(ServerCredentials credentials, RemoteAction action)
        throws IOException, InterruptedException {
        // segment percent-encodes the id so it stays a single path segment. send still checks that
        // scheme and authority did not change.
        Response response = send("GET", "/api/v1/server/challenge-versions/" + segment(action.challengeVersionId()),
            null, bearer(credentials), null); requireStatus(response, Set.of(200));
        // ChallengeWireJson is used here instead of SafeJson so that the canonical bytes of the
        // nested data can be taken from this same parse later.
        ChallengeWireJson.ParsedObject document = response.challengeObject();
        Map<String, Object> wrapper = data(document.value());
        requireFields(wrapper, Set.of("version")); Map<String,Object> version = map(wrapper, "version");
        // Any missing or extra field in the version object rejects the whole download.
        requireFields(version, Set.of("id", "challengeId", "versionNumber", "schemaVersion", "data", "contentHash",
            "name", "description", "category", "tags", "createdBy", "createdAt", "publishedAt"));
        // The id must be a canonical-form UUID equal to the version the action asked for.
        String versionId = uuid(version, "id").toString(); requireEqual("challengeVersionId", action.challengeVersionId(), versionId);
        // challengeId is checked only for UUID form. versionNumber must be at least 1, and
        // schemaVersion may be any int.
        uuid(version, "challengeId"); positiveInteger(version, "versionNumber"); int schemaVersion = integer(version, "schemaVersion");
        // Name and description must be non-blank and at most 120 and 2000 code points.
        boundedString(version, "name", 120); boundedString(version, "description", 2000);
        if (!CATEGORY.matcher(boundedString(version, "category", 64)).matches()) throw protocol("invalid-category");
        boundedTags(version.get("tags")); uuid(version, "createdBy"); Instant createdAt = instant(version, "createdAt");
        Instant publishedAt = instant(version, "publishedAt");
        // A publishedAt equal to createdAt is allowed. Only an earlier one fails.
        if (publishedAt.isBefore(createdAt)) throw protocol("invalid-publishedAt");
        // data must be a JSON object before it is canonicalized.
        map(version, "data");
        byte[] canonical;
        try {
            // The hash covers the canonical bytes of the nested version.data object, not the raw
            // response text.
            canonical = document.canonicalUtf8("data", "version", "data");
        } catch (ChallengeWireJson.JsonException exception) {
            throw protocol("invalid-challenge-payload");
        }
        // The cap is 1 MiB of canonical bytes, checked after canonicalizing.
        if (canonical.length > 1048576) throw protocol("challenge-too-large");
        String declaredHash = string(version, "contentHash");
        // The sha256: prefix is optional. Comparison is byte-exact against lowercase hex from
        // HexFormat.of(), so an uppercase declared hash fails.
        if (declaredHash.startsWith("sha256:")) declaredHash = declaredHash.substring("sha256:".length());
        String actualHash = HexFormat.of().formatHex(sha256(canonical));
        requireEqual("contentHash", declaredHash, actualHash);
        // The computed hash is returned, and it has already been proven equal to the declared one.
        return new ChallengeDownload(action.challengeVersionId(), schemaVersion, actualHash, canonical);
    }
    @Override
    public void acknowledge(ServerCredentials credentials, String actionId, ActionOutcome outcome) throws IOException, InterruptedException {
        // Every outcome other than COMPLETED is reported as REJECTED, while the plugin's own enum
        // name is kept in result.pluginStatus.
        String status = outcome.status() == ActionOutcome.Status.COMPLETED ? "COMPLETED" : "REJECTED";
        Map<String, Object> body = object("status", status, "result", object("code", outcome.code(), "pluginStatus", outcome.status().name()));
        // The key actionId:status makes repeated identical acknowledgements share one key.
        Response response = send("POST", "/api/v1/server/commands/" + segment(actionId) + "/ack", body, bearer(credentials),
            actionId + ":" + status); requireStatus(response, Set.of(200));
        Map<String, Object> receipt = data(response); requireFields(receipt, Set.of("command", "duplicate"));
        // duplicate must be present but is not read. The echoed command id must match the
        // acknowledged one.
        Map<String, Object> command = map(receipt, "command"); requireEqual("commandId", actionId, string(command, "id"));
    }
    @Override
    public Set<UUID> uploadResults(ServerCredentials credentials, List<CloudResult> results) throws IOException, InterruptedException {
        // An empty batch sends no request.
        if (results.isEmpty()) return Set.of();
        List<Map<String, Object>> items = results.stream().map(result -> {
            // The switch has no default, so a new outcome constant stops compilation until it is
            // mapped here.
            String outcome = switch (result.outcome()) { case WIN -> "COMPLETED"; case LOSS -> "FAILED"; case CANCELLED -> "ABANDONED"; };
            Map<String, Object> item = object("eventId", result.resultId().toString(), "sequence", result.sequence(),
                "challengeVersionId", result.challengeVersionId(), "participantUuid", result.playerUuid().toString(),
                "outcome", outcome, "score", result.score(), "completedAt", result.timestamp().toString(), "metadata",
                object("challengeId", result.challengeId(), "challengeRevision", result.challengeRevision(), "result", result.result()));
            // Optional fields are left out of the item entirely rather than sent as null.
            result.scheduledEventId().ifPresent(value -> item.put("scheduledEventId", value.toString()));
            result.participantDisplayName().ifPresent(value -> item.put("participantDisplayName", value));
            if (result.durationMillis().isPresent()) item.put("durationMs", result.durationMillis().getAsLong());
            return item;
        }).toList();
        // The key joins the first and last result ids of the batch. Both 200 and 202 count as
        // success.
        Response response = send("POST", "/api/v1/server/results", object("results", items), bearer(credentials),
            results.getFirst().resultId() + ":" + results.getLast().resultId()); requireStatus(response, Set.of(200, 202));
        Map<String, Object> receipt = data(response); requireFields(receipt, Set.of("accepted", "duplicates"));
        // The requested ids bound which ids the receipt may name.
        Set<UUID> requested = results.stream().map(CloudResult::resultId).collect(Collectors.toUnmodifiableSet());
        Set<UUID> acknowledged = new LinkedHashSet<>();
        // Every id across both lists must have been requested and appear only once. Requested ids
        // absent from both lists are left out of the result.
        collectResultIds(receipt.get("accepted"), requested, acknowledged);
        collectResultIds(receipt.get("duplicates"), requested, acknowledged);
        // Set.copyOf returns an unmodifiable set, and its iteration order need not follow the
        // LinkedHashSet.
        return Set.copyOf(acknowledged);
    }
    @Override
    public void unlink(ServerCredentials credentials) throws IOException, InterruptedException {
        // Revocation must answer 204 with an empty body. Any body at all is a protocol error.
        Response response = send("POST", "/api/v1/server/credential/revoke", Map.of(), bearer(credentials),
            operationKey("credential-revoke", credentials)); requireStatus(response, Set.of(204)); if (response.body().length != 0) throw protocol("unexpected-revoke-response-body");
    }

    private Response send(String method, String path, Map<String, Object> body, String authorization, String idempotencyKey)
        throws IOException, InterruptedException {
        // The base URI has no trailing slash, so a path starting with '/' joins with exactly one
        // slash. The check below rejects any result whose scheme or authority differs from the
        // base.
        URI uri = URI.create(baseUri + path);
        if (!Objects.equals(uri.getScheme(), baseUri.getScheme()) || !Objects.equals(uri.getAuthority(), baseUri.getAuthority())) {
            throw protocol("request-uri-escaped-base");
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(uri).timeout(requestTimeout).header("Accept", JSON)
            .header("User-Agent", "QuicklyChallenges-Cloud/1");
        if (authorization != null) request.header("Authorization", authorization);
        if (idempotencyKey != null) request.header("Idempotency-Key", idempotencyKey);
        // Requests without a body, such as the GET calls here, send no body and no Content-Type.
        if (body == null) request.method(method, HttpRequest.BodyPublishers.noBody());
        else request.header("Content-Type", JSON).method(method, HttpRequest.BodyPublishers.ofByteArray(
            SafeJson.writeCanonical(body).getBytes(StandardCharsets.UTF_8)));
        HttpResponse<InputStream> response;
        // Any IOException while sending, including HttpTimeoutException, becomes a retryable
        // network-unavailable error. InterruptedException propagates unchanged.
        try { response = client.send(request.build(), HttpResponse.BodyHandlers.ofInputStream()); }
        catch (IOException exception) { throw new CloudApiException(0, true, "network-unavailable"); }
        byte[] responseBody;
        // The stream is closed even when the size limit is exceeded. IOException thrown while
        // reading is not wrapped.
        try (InputStream input = response.body()) { responseBody = readBounded(input, maxResponseBytes); }
        // Content-Type is checked only when there is a body, and by prefix, so a charset parameter
        // passes. This check runs before any status check, so even an error reply with another
        // type fails as invalid-content-type.
        if (responseBody.length > 0) {
            String contentType = response.headers().firstValue("Content-Type").orElse("");
            if (!contentType.toLowerCase(Locale.ROOT).startsWith(JSON)) throw protocol("invalid-content-type");
        }
        return new Response(response.statusCode(), responseBody);
    }
    /**
     * Converts one raw command object into a RemoteAction, requiring the exact command field set
     * and the authenticated serverId.
     */
    private static RemoteAction action(Object raw, String authenticatedServerId) throws CloudApiException {
        if (!(raw instanceof Map<?, ?> source)) throw protocol("invalid-command"); Map<String, Object> command = stringMap(source);
        Set<String> expected = Set.of("id", "serverId", "createdByUserId", "type", "payload", "challengeVersionId",
            "idempotencyKey", "status", "createdAt", "expiresAt", "claimedAt", "completedAt", "result");
        requireFields(command, expected); requireEqual("serverId", authenticatedServerId, string(command, "serverId"));
        // When the payload has no playerUuid, the action targets all online players.
        Map<String, Object> payload = map(command, "payload"); UUID player = RemoteAction.ALL_ONLINE_PLAYERS;
        // A playerUuid key holding null, a non-string or blank text is rejected rather than
        // treated as absent.
        if (payload.containsKey("playerUuid")) {
            Object rawPlayer = payload.get("playerUuid");
            if (!(rawPlayer instanceof String value) || value.isBlank()) throw protocol("invalid-playerUuid");
            player = parseUuid(value, "playerUuid");
        }
        RemoteActionType type;
        // The type must spell an enum constant exactly, including case.
        try { type = RemoteActionType.valueOf(string(command, "type")); }
        catch (IllegalArgumentException exception) { throw protocol("invalid-command-type"); }
        // A missing or null challengeVersionId becomes an empty string. Blank text is accepted,
        // and the limit counts UTF-16 units.
        String versionId = optionalStringValue(command.get("challengeVersionId"));
        String challengeId = optionalStringValue(payload.get("challengeId"));
        // A missing revision becomes 0, while a fractional value such as 1.5 is rejected.
        int revision = optionalInteger(payload.get("challengeRevision"));
        // STOP_CHALLENGE gets schema version 1 and every other type gets 0.
        int schemaVersion = type == RemoteActionType.STOP_CHALLENGE ? 1 : 0;
        Optional<String> minimum = optionalString(payload, "minimumPluginVersion");
        return new RemoteAction(string(command, "id"), authenticatedServerId, type, player, versionId, challengeId, revision,
            schemaVersion, "", instant(command, "createdAt"), instant(command, "expiresAt"), string(command, "id"), minimum);
    }
    private static Map<String, Object> data(Response response) throws CloudApiException { return data(response.object()); }
    /**
     * The envelope must hold exactly data and meta, and meta exactly one non-blank requestId. Only
     * data is returned.
     */
    private static Map<String, Object> data(Map<String, Object> envelope) throws CloudApiException {
        requireFields(envelope, Set.of("data", "meta")); Map<String, Object> meta = map(envelope, "meta");
        requireFields(meta, Set.of("requestId")); string(meta, "requestId"); return map(envelope, "data");
    }
    private static void collectResultIds(Object raw, Set<UUID> requested, Set<UUID> acknowledged)
        throws CloudApiException {
        // A list longer than the request is rejected before any element is read.
        if (!(raw instanceof List<?> list) || list.size() > requested.size()) throw protocol("invalid-result-receipt");
        for (Object value : list) {
            // Non-string entries are converted with String.valueOf, so a number fails UUID
            // parsing.
            UUID id; try { id = UUID.fromString(String.valueOf(value)); }
            catch (IllegalArgumentException exception) { throw protocol("invalid-result-id"); }
            if (!requested.contains(id) || !acknowledged.add(id)) throw protocol("unexpected-result-id");
        }
    }
    // Reads the whole stream, failing as soon as more than maximum bytes arrive.
    private static byte[] readBounded(InputStream input, int maximum) throws IOException {
        // Exactly maximum bytes are allowed. For example, with maximum 10000, the second 8192-byte
        // read brings total to 16384 and throws before that chunk is written.
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(maximum, 16 * 1024)); byte[] buffer = new byte[8192]; int total = 0;
        while (true) { int read = input.read(buffer); if (read < 0) return output.toByteArray(); total += read;
            if (total > maximum) throw new CloudApiException(0, false, "response-too-large"); output.write(buffer, 0, read); }
    }
    private static void requireStatus(Response response, Set<Integer> allowed) throws CloudApiException {
        if (allowed.contains(response.statusCode())) return; int status = response.statusCode();
        // Only 408, 429 and 5xx are retryable, and other statuses, including 3xx, are not. The
        // code comes from the body's error.code, or unexpected-status when there is none.
        boolean retryable = status == 408 || status == 429 || status >= 500;
        throw new CloudApiException(status, retryable, response.errorCode().orElse("unexpected-status"));
    }
    private static URI validateBaseUri(URI uri, boolean allowInsecureLoopback) {
        // https is accepted for any host, and http only with the flag and a loopback host. A
        // missing host, user info, query or fragment is rejected with the same message.
        Objects.requireNonNull(uri, "uri"); boolean secure = "https".equalsIgnoreCase(uri.getScheme());
        boolean testLoopback = allowInsecureLoopback && "http".equalsIgnoreCase(uri.getScheme()) &&
            ("127.0.0.1".equals(uri.getHost()) || "localhost".equalsIgnoreCase(uri.getHost()));
        if ((!secure && !testLoopback) || uri.getHost() == null || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null)
            throw new IllegalArgumentException("cloud base URI must be HTTPS");
        String normalized = uri.toString().endsWith("/") ? uri.toString().substring(0, uri.toString().length() - 1) : uri.toString();
        return URI.create(normalized);
    }
    private static String bearer(ServerCredentials credentials) { return "Bearer " + credentials.credential(); }
    // Idempotency key derived from the credential identity and the operation context, without exposing the credential itself.
    private static String operationKey(String operation, ServerCredentials credentials, String... context) {
        // Material is installationId:serverId:issuedAt: followed by the context joined with
        // colons. The key is the operation name plus the 64-character hex SHA-256 of that
        // material.
        String material = credentials.installationId() + ":" + credentials.serverId() + ":" + credentials.issuedAt() + ":" + String.join(":", context);
        return operation + ":" + HexFormat.of().formatHex(sha256(material.getBytes(StandardCharsets.UTF_8)));
    }
    /**
     * URLEncoder form-encodes spaces as '+', and those are turned into %20. A literal '+' has
     * already become %2B, so it is unaffected. For example, "a b/c" becomes a%20b%2Fc.
     */
    private static String segment(String value) { return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20"); }
    /**
     * Every Java platform must provide SHA-256, so the catch covers a case the platform rules out.
     */
    private static byte[] sha256(byte[] bytes) { try { return MessageDigest.getInstance("SHA-256").digest(bytes); } catch (NoSuchAlgorithmException exception) { throw new IllegalStateException(exception); } }
    private static void requireFields(Map<String, Object> map, Set<String> expected) throws CloudApiException {
        // The key sets must be equal, so a missing key and an extra key both fail.
        if (!map.keySet().equals(expected)) throw protocol("unexpected-response-fields"); }
    private static void requireEqual(String field, String expected, String actual) throws CloudApiException {
        // MessageDigest.isEqual compares the UTF-8 bytes in full instead of stopping at the first
        // difference.
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), actual.getBytes(StandardCharsets.UTF_8)))
            throw protocol("response-" + field + "-mismatch"); }
    private static String string(Map<String, Object> map, String field) throws CloudApiException {
        // The value must be a non-blank string of at most 8192 code points. The error code names
        // the field, for example invalid-code.
        Object value = map.get(field); if (!(value instanceof String string) || string.isBlank() ||
            string.codePointCount(0, string.length()) > 8192) throw protocol("invalid-" + field); return string;
    }
    private static String boundedString(Map<String,Object> map, String field, int maximum) throws CloudApiException {
        String value = string(map, field); if (value.codePointCount(0, value.length()) > maximum) throw protocol("invalid-" + field); return value;
    }
    private static void boundedTags(Object raw) throws CloudApiException {
        // Allows at most 10 tags, each matching TAG, and none repeated.
        if (!(raw instanceof List<?> tags) || tags.size() > 10) throw protocol("invalid-tags"); Set<String> unique = new LinkedHashSet<>();
        for (Object tag : tags) if (!(tag instanceof String value) || !TAG.matcher(value).matches() || !unique.add(value)) throw protocol("invalid-tags");
    }
    private static Optional<String> optionalString(Map<String, Object> map, String field) throws CloudApiException {
        // An absent or null value yields empty. A present value must be non-blank and at most 256
        // code points.
        Object value = map.get(field); if (value == null) return Optional.empty(); if (!(value instanceof String string) ||
            string.isBlank() || string.codePointCount(0, string.length()) > 256) throw protocol("invalid-" + field); return Optional.of(string);
    }
    private static String optionalStringValue(Object value) throws CloudApiException {
        if (value == null) return ""; if (value instanceof String string && string.length() <= 8192) return string; throw protocol("invalid-string");
    }
    private static int optionalInteger(Object value) throws CloudApiException {
        if (value == null) return 0; if (!(value instanceof Number number)) throw protocol("invalid-integer");
        // Goes through BigDecimal of the number's text, so 3.0 gives 3, while 2.5 or 2147483648
        // throws ArithmeticException and is rejected.
        try { return new BigDecimal(number.toString()).intValueExact(); }
        catch (ArithmeticException exception) { throw protocol("invalid-integer"); }
    }
    private static int integer(Map<String, Object> map, String field) throws CloudApiException {
        Object value = map.get(field); if (!(value instanceof Number number)) throw protocol("invalid-" + field);
        try { return new BigDecimal(number.toString()).intValueExact(); } catch (ArithmeticException exception) { throw protocol("invalid-" + field); }
    }
    private static int positiveInteger(Map<String, Object> map, String field) throws CloudApiException {
        int value = integer(map, field); if (value < 1) throw protocol("invalid-" + field); return value;
    }
    private static UUID uuid(Map<String, Object> map, String field) throws CloudApiException {
        return parseUuid(string(map, field), field); }
    private static UUID parseUuid(String value, String field) throws CloudApiException {
        // The round-trip check refuses short forms that UUID.fromString accepts, such as
        // 1-2-3-4-5, but allows uppercase through the case-insensitive compare.
        try { UUID parsed = UUID.fromString(value); if (!parsed.toString().equalsIgnoreCase(value)) throw protocol("invalid-" + field); return parsed; }
        catch (IllegalArgumentException exception) { throw protocol("invalid-" + field); }
    }
    private static Instant instant(Map<String, Object> map, String field) throws CloudApiException {
        // The text must be an ISO-8601 instant in UTC that Instant.parse accepts.
        try { return Instant.parse(string(map, field)); } catch (DateTimeParseException exception) { throw protocol("invalid-" + field); }
    }
    private static Map<String, Object> map(Map<String, Object> source, String field) throws CloudApiException {
        // A missing or non-object value fails as invalid-<field>. The returned map is a fresh
        // String-keyed copy.
        if (source.get(field) instanceof Map<?, ?> map) return stringMap(map); throw protocol("invalid-" + field); }
    private static Map<String, Object> stringMap(Map<?, ?> source) throws CloudApiException {
        Map<String, Object> result = new LinkedHashMap<>();
        // Any non-string key rejects the whole object.
        for (Map.Entry<?, ?> entry : source.entrySet()) if (!(entry.getKey() instanceof String key) || result.put(key, entry.getValue()) != null)
            throw protocol("invalid-object-key");
        return result;
    }
    private static Map<String, Object> object(Object... values) {
        Map<String, Object> result = new LinkedHashMap<>();
        // Arguments alternate key and value, so an even count is required. Null values are kept.
        for (int index = 0; index < values.length; index += 2) result.put(String.valueOf(values[index]), values[index + 1]);
        return result;
    }
    /**
     * Protocol failures use status 0 and are never retryable.
     */
    private static CloudApiException protocol(String code) { return new CloudApiException(0, false, code); }

    private record Response(int statusCode, byte[] body) {
        /**
         * The array is cloned, so later changes to the caller's array do not reach the response.
         */
        Response { body = body.clone(); }
        Map<String, Object> object() throws CloudApiException {
            if (body.length == 0) throw protocol("missing-response-body");
            try {
                // An empty body is an error here, unlike errorCode. Parse limits scale with the
                // body length, and any parse failure becomes invalid-json-response.
                return SafeJson.parseObject(new String(body, StandardCharsets.UTF_8), new SafeJson.Limits(Math.max(2, body.length), 24, 30_000, 8192));
            } catch (SafeJson.JsonException exception) { throw protocol("invalid-json-response"); }
        }
        ChallengeWireJson.ParsedObject challengeObject() throws CloudApiException {
            if (body.length == 0) throw protocol("missing-response-body");
            try { return ChallengeWireJson.parseObject(body, ChallengeWireJson.TRANSPORT_LIMITS); }
            catch (ChallengeWireJson.JsonException exception) { throw protocol("invalid-json-response"); }
        }
        /**
         * Best effort: an empty or unparsable body, or a missing, non-string or blank error.code,
         * yields empty instead of throwing. Both requireStatus and exchangeLink rely on it.
         */
        Optional<String> errorCode() {
            if (body.length == 0) return Optional.empty();
            try {
                Map<String, Object> root = SafeJson.parseObject(new String(body, StandardCharsets.UTF_8),
                    new SafeJson.Limits(Math.max(2, body.length), 8, 1_000, 8_192));
                if (!(root.get("error") instanceof Map<?, ?> error)) return Optional.empty();
                Object code = error.get("code");
                return code instanceof String string && !string.isBlank() ? Optional.of(string) : Optional.empty();
            } catch (SafeJson.JsonException ignored) { return Optional.empty(); }
        }
    }
}
