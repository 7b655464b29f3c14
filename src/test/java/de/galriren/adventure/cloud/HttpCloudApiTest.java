package de.galriren.adventure.cloud;

import de.galriren.adventure.json.SafeJson;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static de.galriren.adventure.cloud.FakeCloud.ok;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test queues canned answers on a fresh FakeCloud and drives the real HttpCloudApi client
 * against it.
 */
class HttpCloudApiTest {
    private final FakeCloud cloud = new FakeCloud();
    private final HttpCloudApi api = cloud.api();
    private final UUID installation = UUID.randomUUID();
    private final ServerCredentials credentials =
            new ServerCredentials(installation, FakeCloud.SERVER_ID, "secret-1", Instant.now());

    /**
     * The field initialisers may throw checked exceptions, and Java makes the constructor declare
     * them.
     */
    HttpCloudApiTest() throws Exception {
    }

    @AfterEach
    void stop() {
        // Every test builds its own FakeCloud, so each one is closed after its test.
        cloud.close();
    }

    @Test
    void linkCodeIsExchangedWhilePendingThenLinkedOrExpired() throws Exception {
        String expires = Instant.now().plusSeconds(600).toString();
        cloud.on("POST /api/v1/server-links/codes", 201,
                ok("{\"linkId\": \"link-1\", \"code\": \"ABCD-EFGH\", \"exchangeToken\": \"tok\", \"expiresAt\": \"" + expires + "\"}"));
        // Answers on one route are served in queue order: not claimed yet (PENDING), then
        // credentials, then code used (EXPIRED).
        cloud.on("POST /api/v1/server-links/exchange", 409, FakeCloud.error("LINK_NOT_CLAIMED"))
                .on("POST /api/v1/server-links/exchange", 200,
                        ok("{\"serverId\": \"srv-1\", \"credential\": \"secret-1\", \"issuedAt\": \"2025-01-01T10:00:00Z\"}"))
                .on("POST /api/v1/server-links/exchange", 409, FakeCloud.error("LINK_CODE_USED"));

        CloudApi.LinkAttempt attempt = api.createLink("Test", "1.0.0");
        assertEquals("ABCD-EFGH", attempt.code());
        assertEquals(Instant.parse(expires), attempt.expiresAt());
        assertEquals(CloudApi.LinkPoll.Status.PENDING, api.exchangeLink(installation, attempt).status());
        ServerCredentials linked = api.exchangeLink(installation, attempt).credentials().orElseThrow();
        assertEquals(installation, linked.installationId());
        assertEquals("secret-1", linked.credential());
        // The credential is a secret and must never appear in toString output, for example in
        // logs.
        assertFalse(linked.toString().contains("secret-1"), linked.toString());
        assertEquals(CloudApi.LinkPoll.Status.EXPIRED, api.exchangeLink(installation, attempt).status());
        // Request 1 is the first exchange call. Its body is compact JSON and must carry the token
        // returned at creation.
        assertTrue(cloud.requests.get(1).contains("\"exchangeToken\":\"tok\""), cloud.requests.get(1));
    }

    @Test
    void linkedServerCallsReadTheirReceipts() throws Exception {
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        // One route per call below, each hit once; the test later expects exactly five requests.
        cloud.on("POST /api/v1/server/heartbeat", 200,
                        ok("{\"acknowledgedAt\": \"2025-01-01T10:00:00Z\", \"heartbeatIntervalSeconds\": 30}"))
                .on("GET /api/v1/server/commands?limit=1", 200, ok("{\"commands\": [" + FakeCloud.command("cmd-1",
                        "STOP_CHALLENGE", "{\"challengeId\": \"x:y\", \"challengeRevision\": 2}", "null")
                        + "], \"polledAt\": \"2025-01-01T10:00:00Z\"}"))
                .on("POST /api/v1/server/commands/cmd-1/ack", 200, FakeCloud.ackReceipt("cmd-1"))
                .on("POST /api/v1/server/results", 202, ok("{\"accepted\": [\"" + first + "\"], \"duplicates\": [\"" + second + "\"]}"))
                .on("POST /api/v1/server/credential/revoke", 204, "");

        api.heartbeat(credentials, CloudServerSnapshot.EMPTY);
        // The poll URL asks for limit=1. The command is queued with a null last argument, and
        // targetsAllOnlinePlayers is asserted for it.
        RemoteAction action = api.pollActions(credentials).getFirst();
        assertEquals(RemoteActionType.STOP_CHALLENGE, action.type());
        assertEquals("x:y", action.challengeId());
        assertTrue(action.targetsAllOnlinePlayers());
        api.acknowledge(credentials, "cmd-1", ActionOutcome.rejected("nope"));
        // Ids the server reports as duplicates count as delivered too, so the returned set holds
        // both ids.
        assertEquals(Set.of(first, second), api.uploadResults(credentials, List.of(result(first), result(second))));
        api.unlink(credentials);
        // Requests run heartbeat, poll, ack, so index 2 is the ack; a rejected outcome is sent as
        // status REJECTED.
        assertTrue(cloud.requests.get(2).contains("\"status\":\"REJECTED\""), cloud.requests.get(2));
        assertEquals(5, cloud.requests.size());
    }

    @Test
    void challengeDownloadChecksTheCanonicalHash() throws Exception {
        // Unsorted keys, the number 2.0 and a non-ASCII letter make the canonical form differ from
        // the raw text.
        String data = "{\"b\": [1, 2.0], \"a\": \"\u00e4\"}";
        byte[] canonical = SafeJson.writeCanonical(SafeJson.parseObject(data, ActionLedger.FILE_LIMITS))
                .getBytes(StandardCharsets.UTF_8);
        // The hash covers the canonical bytes, not the raw text. The response carries it with a
        // "sha256:" prefix, but contentSha256 returns bare hex.
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(canonical));
        String versionId = UUID.randomUUID().toString();
        String user = UUID.randomUUID().toString();
        cloud.on("GET /api/v1/server/challenge-versions/" + versionId, 200, ok("{\"version\": {\"id\": \"" + versionId
                + "\", \"challengeId\": \"" + user + "\", \"versionNumber\": 1, \"schemaVersion\": 1, \"data\": " + data
                + ", \"contentHash\": \"sha256:" + hash + "\", \"name\": \"N\", \"description\": \"D\", \"category\": \"fun\", "
                + "\"tags\": [], \"createdBy\": \"" + user + "\", \"createdAt\": \"2025-01-01T10:00:00Z\", "
                + "\"publishedAt\": \"2025-01-01T10:00:00Z\"}}"));
        RemoteAction start = new RemoteAction("cmd-2", FakeCloud.SERVER_ID, RemoteActionType.START_CHALLENGE,
                RemoteAction.ALL_ONLINE_PLAYERS, versionId, "", 0, 0, "", Instant.now(), Instant.now().plusSeconds(60),
                "cmd-2", Optional.empty());

        CloudApi.ChallengeDownload download = api.downloadChallenge(credentials, start);
        // Canonical output sorts keys, drops whitespace, writes 2.0 as 2 and keeps ä as raw UTF-8.
        assertArrayEquals("{\"a\":\"\u00e4\",\"b\":[1,2]}".getBytes(StandardCharsets.UTF_8), download.canonicalJson());
        assertEquals(hash, download.contentSha256());
    }

    @Test
    void unexpectedResponseFieldIsAProtocolError() {
        cloud.on("POST /api/v1/server/heartbeat", 200,
                ok("{\"acknowledgedAt\": \"2025-01-01T10:00:00Z\", \"heartbeatIntervalSeconds\": 30, \"extra\": 1}"));
        CloudApiException failure = assertThrows(CloudApiException.class,
                () -> api.heartbeat(credentials, CloudServerSnapshot.EMPTY));
        // A response with any field the client does not know is refused, and the failure is marked
        // as not retryable.
        assertEquals("unexpected-response-fields", failure.code());
        assertFalse(failure.retryable());
    }

    private static CloudResult result(UUID id) {
        return new CloudResult(id, FakeCloud.SERVER_ID, 1, UUID.randomUUID().toString(), "x:y", 1, UUID.randomUUID(),
                CloudResult.Outcome.WIN, OptionalLong.of(1_000), "done", Instant.now());
    }
}
