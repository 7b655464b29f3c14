/*
 * Keeps an on-disk queue of cloud results and mirrors it in two in-memory lists. enqueue stamps
 * each result with the next sequence number and appends it. batch picks the due results of one
 * server, and acknowledge or deliveryFailed then removes those results, reschedules them or moves
 * them to the dead letters. Every change rewrites the whole state as one canonical JSON document,
 * which the constructor reads back, so the sequence continues across restarts. The mutating
 * methods and batch hold the object's lock, while the two size getters read volatile copies
 * refreshed on load and on each save.
 */
package de.galriren.adventure.cloud;

import de.galriren.adventure.json.SafeJson;
import de.galriren.adventure.storage.AtomicFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;

/**
 * Persisted queue of results waiting for upload. Each result gets the next sequence number when it
 * is queued; a result the cloud refused for good moves to the dead letters.
 */
public final class ResultOutbox {
    /**
     * Made absolute and normalized in the constructor; the same file is read at start and
     * rewritten on every save.
     */
    private final Path path;
    /**
     * The sequence the next enqueued result receives; it starts at 1 for a new file, is restored
     * from the file otherwise, and is only ever incremented here, clear included.
     */
    private long nextSequence = 1;
    /**
     * Kept in enqueue order, which is sequence order; deliveryFailed rebuilds it without
     * reordering, so rescheduled results keep their place.
     */
    private final List<Queued> pending = new ArrayList<>();
    /**
     * Results refused without retry, each with the code of that failure; only clear takes them out
     * again.
     */
    private final List<Queued> deadLetters = new ArrayList<>();
    // Gespiegelte Zähler, damit status() auf dem Main-Thread nie auf einen Dateischreiber wartet.
    private volatile int pendingCount;
    private volatile int deadLetterCount;

    /**
     * A missing file gives an empty outbox starting at sequence 1, and nothing is written until
     * the first change.
     */
    public ResultOutbox(Path path) throws IOException {
        this.path = Objects.requireNonNull(path, "path").toAbsolutePath().normalize();
        if (!Files.exists(this.path)) return;
        try {
            // A missing key or a wrong type shows up below as a NullPointerException or
            // ClassCastException, which the catch turns into an IOException naming the file.
            Map<String, Object> root = SafeJson.parseObject(Files.readString(this.path), ActionLedger.FILE_LIMITS);
            // SafeJson returns whole numbers in long range as Long; casting to Number also accepts
            // a BigDecimal.
            nextSequence = ((Number) root.get("nextSequence")).longValue();
            read((List<?>) root.get("pending"), pending);
            read((List<?>) root.get("deadLetters"), deadLetters);
        } catch (SafeJson.JsonException | RuntimeException exception) {
            throw new IOException("Cloud-Result-Outbox ist ungueltig: " + this.path, exception);
        }
        // Only reached after a successful load; for a new file the counters already hold their
        // zero defaults.
        updateCounts();
    }

    public synchronized void enqueue(CloudResult result) throws IOException {
        // Instant.EPOCH makes the new result due at once, and the empty lastError stays until a
        // failure records a code.
        pending.add(new Queued(result.withSequence(nextSequence), Instant.EPOCH, ""));
        nextSequence++;
        save();
    }

    /** Up to limit results of that server that are due now, in sequence order. */
    public synchronized List<CloudResult> batch(int limit, String serverId) {
        // One clock reading for the whole scan, so every entry is compared against the same
        // instant.
        Instant now = Instant.now();
        // An entry is due when nextAttemptAt is at or before now. Example with limit 2 for server
        // A: pending holds 1 (A, due), 2 (B, due), 3 (A, retry in a minute) and 4 (A, due), so the
        // result is 1 and 4.
        return pending.stream()
                .filter(queued -> queued.result().serverId().equals(serverId) && !queued.nextAttemptAt().isAfter(now))
                .limit(limit)
                .map(Queued::result)
                .toList();
    }

    public synchronized void acknowledge(Collection<UUID> resultIds) throws IOException {
        // Ids not in pending are ignored, and the file is rewritten only when at least one entry
        // was removed.
        if (pending.removeIf(queued -> resultIds.contains(queued.result().resultId()))) save();
    }

    /** Retryable failures are due again at nextAttemptAt; the others become dead letters with the code. */
    public synchronized void deliveryFailed(Collection<UUID> resultIds, boolean retryable, Instant nextAttemptAt,
            String code) throws IOException {
        // Both checks run before pending is touched, so a null argument leaves the queue as it
        // was.
        Objects.requireNonNull(nextAttemptAt, "nextAttemptAt");
        Objects.requireNonNull(code, "code");
        // Builds the new pending list in one pass, so kept and rescheduled entries stay in their
        // old order.
        List<Queued> kept = new ArrayList<>();
        for (Queued queued : pending) {
            if (!resultIds.contains(queued.result().resultId())) {
                kept.add(queued);
            } else if (retryable) {
                // Only the due time and lastError change; the result, with its sequence, stays the
                // same.
                kept.add(new Queued(queued.result(), nextAttemptAt, code));
            } else {
                // The dead letter keeps its last due time and records this failure's code.
                deadLetters.add(new Queued(queued.result(), queued.nextAttemptAt(), code));
            }
        }
        pending.clear();
        pending.addAll(kept);
        // Saved even when none of the ids matched.
        save();
    }

    public int pendingSize() {
        // Reads the mirror set by the last load or save, without taking the lock.
        return pendingCount;
    }

    public int deadLetterSize() {
        return deadLetterCount;
    }

    /** Drops every queued and dead result; the sequence keeps counting. */
    public synchronized void clear() throws IOException {
        pending.clear();
        deadLetters.clear();
        save();
    }

    /**
     * Called on load and at the start of each save, so the getters see the new sizes even if the
     * write that follows throws.
     */
    private void updateCounts() {
        pendingCount = pending.size();
        deadLetterCount = deadLetters.size();
    }

    private void save() throws IOException {
        updateCounts();
        // The whole state is serialized on every save, not just the changed entry.
        List<Map<String, Object>> pendingJson = pending.stream().map(ResultOutbox::toJson).toList();
        List<Map<String, Object>> deadJson = deadLetters.stream().map(ResultOutbox::toJson).toList();
        // writeCanonical sorts keys, so the file layout does not depend on map order; the complete
        // document replaces the file through AtomicFiles.writeAtomically.
        AtomicFiles.writeAtomically(path, SafeJson.writeCanonical(
                Map.of("format-version", 1, "nextSequence", nextSequence, "pending", pendingJson, "deadLetters", deadJson)));
    }

    /**
     * Flattens one entry into a JSON object that read turns back into an equal Queued; absent
     * optionals become JSON null.
     */
    private static Map<String, Object> toJson(Queued queued) {
        CloudResult result = queued.result();
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("resultId", result.resultId().toString());
        json.put("serverId", result.serverId());
        json.put("sequence", result.sequence());
        json.put("challengeVersionId", result.challengeVersionId());
        json.put("challengeId", result.challengeId());
        json.put("challengeRevision", result.challengeRevision());
        json.put("playerUuid", result.playerUuid().toString());
        json.put("scheduledEventId", result.scheduledEventId().map(UUID::toString).orElse(null));
        json.put("participantDisplayName", result.participantDisplayName().orElse(null));
        json.put("outcome", result.outcome().name());
        json.put("score", result.score());
        // An empty OptionalLong is written as null and read back as empty.
        json.put("durationMillis", result.durationMillis().isPresent() ? result.durationMillis().getAsLong() : null);
        json.put("result", result.result());
        json.put("timestamp", result.timestamp().toString());
        // Instant.toString gives ISO-8601 text, which read parses back with Instant.parse.
        json.put("nextAttemptAt", queued.nextAttemptAt().toString());
        json.put("lastError", queued.lastError());
        return json;
    }

    /**
     * Inverse of toJson. Numbers arrive as Number and are narrowed with intValue where CloudResult
     * takes an int; a missing key or wrong type throws a RuntimeException that the constructor
     * wraps.
     */
    private static void read(List<?> source, List<Queued> target) {
        for (Object raw : source) {
            Map<?, ?> json = (Map<?, ?>) raw;
            Object duration = json.get("durationMillis");
            target.add(new Queued(new CloudResult(
                    UUID.fromString((String) json.get("resultId")),
                    (String) json.get("serverId"),
                    ((Number) json.get("sequence")).longValue(),
                    (String) json.get("challengeVersionId"),
                    (String) json.get("challengeId"),
                    ((Number) json.get("challengeRevision")).intValue(),
                    UUID.fromString((String) json.get("playerUuid")),
                    Optional.ofNullable((String) json.get("scheduledEventId")).map(UUID::fromString),
                    Optional.ofNullable((String) json.get("participantDisplayName")),
                    CloudResult.Outcome.valueOf((String) json.get("outcome")),
                    ((Number) json.get("score")).intValue(),
                    duration == null ? OptionalLong.empty() : OptionalLong.of(((Number) duration).longValue()),
                    (String) json.get("result"),
                    Instant.parse((String) json.get("timestamp"))),
                    Instant.parse((String) json.get("nextAttemptAt")),
                    (String) json.get("lastError")));
        }
    }

    /**
     * Pairs a result with the time it may next be sent and the code of its last failure, empty
     * before any failure.
     */
    private record Queued(CloudResult result, Instant nextAttemptAt, String lastError) {
    }
}
