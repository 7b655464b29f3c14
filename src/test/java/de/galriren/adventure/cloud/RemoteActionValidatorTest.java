package de.galriren.adventure.cloud;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RemoteActionValidatorTest {
    private static final Instant NOW = Instant.parse("2025-01-01T10:00:00Z");
    /**
     * The plug-in version 1.9.3 is compared with each action's minimum version, and only STOP and
     * START actions are allowed.
     */
    private final RemoteActionValidator validator = new RemoteActionValidator(Clock.fixed(NOW, ZoneOffset.UTC), "1.9.3",
            Set.of(RemoteActionType.STOP_CHALLENGE, RemoteActionType.START_CHALLENGE));

    @Test
    void rejectionsCarryTheirCode() {
        assertEquals("accepted", code(stop("x:y", 1, 0, 60, "1.9"), "srv-1"));
        assertEquals("action-server-mismatch", code(stop("x:y", 1, 0, 60, null), "srv-2"));
        assertEquals("action-expired", code(stop("x:y", 1, -120, -1, null), "srv-1"));
        // An action issued 300 s ahead of the validator's clock is refused.
        assertEquals("action-issued-in-future", code(stop("x:y", 1, 300, 600, null), "srv-1"));
        // Versions compare numerically, so a minimum of 1.10 is above 1.9.3, while 1.9 passes.
        assertEquals("plugin-version-too-old", code(stop("x:y", 1, 0, 60, "1.10"), "srv-1"));
        assertEquals("missing-challenge-reference", code(stop("", 0, 0, 60, null), "srv-1"));
        RemoteAction status = new RemoteAction("a", "srv-1", RemoteActionType.STATUS_REQUEST, UUID.randomUUID(), "", "", 0,
                0, "", NOW, NOW.plusSeconds(60), "a", Optional.empty());
        assertEquals("action-not-allowed", validator.validate(status, "srv-1").code());
        RemoteAction downloaded = stop("", 0, 0, 60, null).resolved("x:y", 1, 1, "ab".repeat(32));
        assertTrue(validator.validateDownloaded(downloaded).accepted());
        // A downloaded action must carry a content hash; an empty one is refused.
        assertEquals("missing-content-hash", validator.validateDownloaded(downloaded.resolved("x:y", 1, 1, "")).code());
    }

    @Test
    void retryDelayGrowsFromMinimumToMaximum() {
        RetryPolicy policy = new RetryPolicy(Duration.ofSeconds(2), Duration.ofSeconds(60), new Random(7));
        for (int failures = 1; failures <= 40; failures++) {
            // expected = min(60 s, 2 s × 2^(failures-1)), e.g. failure 4 gives 16_000 and failure
            // 6 is capped to 60_000. Capping the shift at 30 keeps the long from overflowing.
            long expected = Math.min(60_000, 2_000L << Math.min(30, failures - 1));
            long delay = policy.delay(failures).toMillis();
            // Jitter may shorten a delay to three quarters of expected, but never below the 2 s
            // minimum.
            assertTrue(delay >= Math.max(2_000, expected * 3 / 4) && delay <= expected, failures + ": " + delay);
        }
    }

    private String code(RemoteAction action, String serverId) {
        return validator.validate(action, serverId).code();
    }

    /**
     * issuedIn and expiresIn are seconds relative to NOW; a null minimum means no plug-in version
     * is required.
     */
    private static RemoteAction stop(String challenge, int revision, int issuedIn, int expiresIn, String minimum) {
        return new RemoteAction("a", "srv-1", RemoteActionType.STOP_CHALLENGE, UUID.randomUUID(), "", challenge, revision,
                1, "", NOW.plusSeconds(issuedIn), NOW.plusSeconds(expiresIn), "a", Optional.ofNullable(minimum));
    }
}
