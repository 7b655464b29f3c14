/*
 * Declares the operations the plugin uses to drive the Cloud link (lifecycle, linking and
 * unlinking, pausing, syncing, server snapshots and result reporting) plus the LinkStart value
 * passed to beginLink's callback.
 */
package de.galriren.adventure.cloud;

import de.galriren.adventure.engine.EngineResult;
import de.galriren.adventure.registry.ActivityRegistry;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

/** Public facade of the Cloud integration. */
public interface CloudController {
    void start();
    void shutdown();
    CloudStatus status();
    void beginLink(Consumer<LinkStart> callback);
    boolean unlink();
    boolean pause();
    boolean resume();
    void requestSync();
    void updateSnapshot(CloudServerSnapshot snapshot);
    void recordResults(UUID playerUuid, Optional<String> participantDisplayName,
            EngineResult result,
            ActivityRegistry registry);

    /** Immediate result of starting a link; an accepted start carries a code and its expiry. */
    record LinkStart(
            boolean accepted,
            Optional<String> code,
            Optional<Instant> expiresAt,
            String statusCode
    ) {
        public LinkStart {
            code = Objects.requireNonNull(code, "code");
            expiresAt = Objects.requireNonNull(expiresAt, "expiresAt");
            statusCode = Objects.requireNonNull(statusCode, "statusCode");
            // A start is accepted exactly when both a code and an expiry are present; a rejected
            // start carries neither, only its status code.
            if (accepted != code.isPresent() || accepted != expiresAt.isPresent()) {
                throw new IllegalArgumentException("accepted link starts require code and expiry");
            }
        }

        /**
         * Accepted starts share the fixed status code link-started.
         */
        public static LinkStart accepted(String code, Instant expiresAt) {
            return new LinkStart(true, Optional.of(code), Optional.of(expiresAt), "link-started");
        }

        /**
         * The caller supplies the status code that describes the rejection.
         */
        public static LinkStart rejected(String statusCode) {
            return new LinkStart(false, Optional.empty(), Optional.empty(), statusCode);
        }
    }
}
