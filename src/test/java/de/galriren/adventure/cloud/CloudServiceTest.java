/*
 * Tests the cloud service against a scripted local cloud. It links by polling the exchange until
 * it succeeds, warns once when a heartbeat fails, and polls commands. Commands are rejected in the
 * ack body, and their outcomes are kept in an action ledger on disk. A second test reopens the
 * ledger and the result outbox from their files after each change. It checks claim, completion and
 * acknowledgement, and for the outbox retry times, dead letters and sequence numbering.
 */
package de.galriren.adventure.cloud;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static de.galriren.adventure.cloud.FakeCloud.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

class CloudServiceTest {
    private final Clock clock = Clock.systemUTC();
    @TempDir
    Path folder;

    @Test
    void linksThenRejectsStatusAndStartCommands() throws Exception {
        try (FakeCloud cloud = new FakeCloud()) {
            // Replies per route run in order and the last repeats: the first exchange is refused
            // as not yet claimed, the first heartbeat returns 503, and the command polls give a
            // status request, then a start, then empty lists.
            cloud.on("POST /api/v1/server-links/codes", 201, ok("{\"linkId\": \"link-1\", \"code\": \"ABCD-EFGH\", "
                            + "\"exchangeToken\": \"tok\", \"expiresAt\": \"" + Instant.now().plusSeconds(600) + "\"}"))
                    .on("POST /api/v1/server-links/exchange", 409, FakeCloud.error("LINK_NOT_CLAIMED"))
                    .on("POST /api/v1/server-links/exchange", 200, ok("{\"serverId\": \"srv-1\", \"credential\": \"secret-1\", "
                            + "\"issuedAt\": \"" + Instant.now() + "\"}"))
                    .on("POST /api/v1/server/heartbeat", 503, FakeCloud.error("UNAVAILABLE"))
                    .on("POST /api/v1/server/heartbeat", 200,
                            ok("{\"acknowledgedAt\": \"" + Instant.now() + "\", \"heartbeatIntervalSeconds\": 30}"))
                    .on("GET /api/v1/server/commands?limit=1", 200, commands(FakeCloud.command("cmd-s", "STATUS_REQUEST", "{}", "null")))
                    .on("GET /api/v1/server/commands?limit=1", 200, commands(FakeCloud.command("cmd-t", "START_CHALLENGE",
                            "{}", "\"" + UUID.randomUUID() + "\"")))
                    .on("GET /api/v1/server/commands?limit=1", 200, commands(""))
                    .on("POST /api/v1/server/commands/cmd-s/ack", 200, FakeCloud.ackReceipt("cmd-s"))
                    .on("POST /api/v1/server/commands/cmd-t/ack", 200, FakeCloud.ackReceipt("cmd-t"));
            // Every action type is listed as allowed.
            CloudConfig config = new CloudConfig(true, Optional.of(cloud.uri()), Duration.ofSeconds(1), Duration.ofSeconds(5),
                    Duration.ofMillis(50), Duration.ofMillis(50), Duration.ofMillis(50), Duration.ofMillis(100), false, false,
                    1 << 20, EnumSet.allOf(RemoteActionType.class));
            CloudCredentialStore store = new CloudCredentialStore(folder.resolve("credentials.dat"));
            Logger logger = Logger.getAnonymousLogger();
            List<String> warnings = new CopyOnWriteArrayList<>();
            // The filter records each message, and because add returns true the records are still
            // logged.
            logger.setFilter(record -> warnings.add(record.getMessage()));
            CloudService service = new CloudService(config, cloud.api(), store, store.loadOrCreate(),
                    new RemoteActionValidator(clock, "1.0.0", config.allowedActions()),
                    new ActionLedger(folder.resolve("action-ledger.json"), clock),
                    new ResultOutbox(folder.resolve("result-outbox.json")),
                    new CloudChallengeInstaller(folder.resolve("content")),
                    (action, prepared) -> CompletableFuture.completedFuture(ActionOutcome.completed("ran")),
                    clock, logger);
            try {
                service.start();
                CompletableFuture<CloudController.LinkStart> link = new CompletableFuture<>();
                // The callback receives the link start, whose code is the one the cloud issued.
                service.beginLink(link::complete);
                assertEquals(Optional.of("ABCD-EFGH"), link.get(5, TimeUnit.SECONDS).code());
                // The service keeps retrying the exchange past the 409 until it reaches LINKED.
                await(() -> service.status().mode() == CloudStatus.Mode.LINKED);
                // The server id issued by the exchange is written to the credential store.
                assertEquals("srv-1", store.loadOrCreate().credentials().orElseThrow().serverId());
                await(() -> cloud.requests.stream().anyMatch(request -> request.contains("cmd-t/ack")));
                await(() -> !warnings.isEmpty());
                // The first warning comes from the 503 heartbeat.
                assertTrue(warnings.getFirst().startsWith("Quickly Cloud voruebergehend nicht erreichbar"));
            } finally {
                // Shutdown runs in finally, so the service's background polling stops even when an
                // assertion fails.
                service.shutdown();
            }
            // The status request is acked as REJECTED with code action-not-allowed.
            assertTrue(cloud.requests.stream().anyMatch(request -> request.startsWith("POST /api/v1/server/commands/cmd-s/ack")
                    && request.contains("\"code\":\"action-not-allowed\"") && request.contains("\"status\":\"REJECTED\"")));
            assertTrue(cloud.requests.stream().anyMatch(request -> request.startsWith("POST /api/v1/server/commands/cmd-t/ack")
                    && request.contains("\"code\":\"remote-activation-temporarily-disabled\"")));
            // The ledger reopened from its file still holds the rejection, and nothing waits for
            // an ack.
            ActionLedger reopened = new ActionLedger(folder.resolve("action-ledger.json"), clock);
            assertEquals(Optional.of(ActionOutcome.rejected("action-not-allowed")), reopened.completedOutcome("cmd-s"));
            assertTrue(reopened.pendingAcknowledgements(10).isEmpty());
        }
    }

    @Test
    void ledgerAndOutboxKeepTheirStateWhenReopened() throws Exception {
        Path ledgerFile = folder.resolve("ledger.json");
        RemoteAction stop = new RemoteAction("cmd-1", "srv-1", RemoteActionType.STOP_CHALLENGE, UUID.randomUUID(), "",
                "x:y", 1, 1, "", Instant.now(), Instant.now().plusSeconds(60), "cmd-1", Optional.empty());
        ActionLedger ledger = new ActionLedger(ledgerFile, clock);
        // A claim alone gives no completed outcome, even after reopening.
        ledger.markClaimed(stop);
        assertEquals(Optional.empty(), new ActionLedger(ledgerFile, clock).completedOutcome("cmd-1"));
        ledger.markCompleted(stop, ActionOutcome.completed("stopped"));
        ledger = new ActionLedger(ledgerFile, clock);
        // A completed action keeps its outcome after reopening and waits for acknowledgement until
        // markAcknowledged.
        assertEquals(Optional.of(ActionOutcome.completed("stopped")), ledger.completedOutcome("cmd-1"));
        assertEquals("cmd-1", ledger.pendingAcknowledgements(10).getFirst().actionId());
        ledger.markAcknowledged("cmd-1");
        assertTrue(new ActionLedger(ledgerFile, clock).pendingAcknowledgements(10).isEmpty());

        Path outboxFile = folder.resolve("outbox.json");
        ResultOutbox outbox = new ResultOutbox(outboxFile);
        UUID[] ids = {UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID()};
        for (UUID id : ids) outbox.enqueue(result(id));
        // Of the three results, the first is acknowledged, the second is retryable after an hour,
        // and the third fails without retry.
        outbox.acknowledge(Set.of(ids[0]));
        outbox.deliveryFailed(Set.of(ids[1]), true, Instant.now().plusSeconds(3600), "busy");
        outbox.deliveryFailed(Set.of(ids[2]), false, Instant.now(), "bad");
        outbox = new ResultOutbox(outboxFile);
        // One result waits for retry and one is a dead letter, and the batch is empty because the
        // retry time lies an hour ahead.
        assertEquals(1, outbox.pendingSize());
        assertEquals(1, outbox.deadLetterSize());
        assertTrue(outbox.batch(10, "srv-1").isEmpty());
        // Moving the retry time into the past makes the second result due; it keeps its sequence
        // number 2.
        outbox.deliveryFailed(Set.of(ids[1]), true, Instant.now().minusSeconds(1), "busy");
        assertEquals(2, new ResultOutbox(outboxFile).batch(10, "srv-1").getFirst().sequence());
        UUID later = UUID.randomUUID();
        outbox.enqueue(result(later));
        // A result enqueued after three others gets sequence 4, even though the first was
        // acknowledged.
        assertEquals(4, new ResultOutbox(outboxFile).batch(10, "srv-1").getLast().sequence());
        outbox.clear();
        // clear empties both the pending queue and the dead letters, as reloading from the file
        // shows.
        assertEquals(0, new ResultOutbox(outboxFile).pendingSize() + new ResultOutbox(outboxFile).deadLetterSize());
    }

    /**
     * Wraps commands in the poll response envelope; an empty string gives an empty list.
     */
    private static String commands(String command) {
        return ok("{\"commands\": [" + command + "], \"polledAt\": \"" + Instant.now() + "\"}");
    }

    private static CloudResult result(UUID id) {
        return new CloudResult(id, "srv-1", 0, UUID.randomUUID().toString(), "x:y", 1, UUID.randomUUID(),
                CloudResult.Outcome.WIN, OptionalLong.empty(), "", Instant.now());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks every 20 ms until the condition holds, with 5_000_000_000 ns giving a 5 s limit.
        for (long deadline = System.nanoTime() + 5_000_000_000L; System.nanoTime() < deadline; Thread.sleep(20)) {
            if (condition.getAsBoolean()) return;
        }
        fail("condition not reached within 5 s");
    }
}
