package de.galriren.adventure.cloud;

import de.galriren.adventure.json.SafeJson;
import de.galriren.adventure.storage.AtomicFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Persisted record of remote actions: which were claimed, which finished with which outcome, and
 * which acknowledgements the cloud has not received yet. Because it survives a restart, a
 * redelivered action is acknowledged again with its stored outcome instead of running twice.
 */
public final class ActionLedger {
    /**
     * An entry is kept a day past its action's expiry, so a late redelivery still finds its
     * outcome; after that the validator rejects the action as expired anyway.
     */
    private static final Duration RETENTION_AFTER_EXPIRY = Duration.ofDays(1);
    /**
     * The same limits also guard CloudChallengeInstaller's version file.
     */
    static final SafeJson.Limits FILE_LIMITS = new SafeJson.Limits(64 * 1024 * 1024, 8, 4_000_000, 64 * 1024);

    private final Path path;
    private final Clock clock;
    /**
     * Insertion order is kept, and putting an existing id again keeps its place.
     * pendingAcknowledgements and the file therefore list entries in claim order.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    public ActionLedger(Path path, Clock clock) throws IOException {
        this.path = Objects.requireNonNull(path, "path").toAbsolutePath().normalize();
        this.clock = Objects.requireNonNull(clock, "clock");
        // No file means a fresh ledger with no entries.
        if (!Files.exists(this.path)) return;
        try {
            Map<String, Object> root = SafeJson.parseObject(Files.readString(this.path), FILE_LIMITS);
            // A missing "actions" list or wrong value types throw ClassCastException or
            // NullPointerException, which end up in the catch below.
            for (Object raw : (List<?>) root.get("actions")) {
                Map<?, ?> entry = (Map<?, ?>) raw;
                Map<?, ?> outcome = (Map<?, ?>) entry.get("outcome");
                // If the file repeats an id, the later entry wins.
                entries.put((String) entry.get("id"), new Entry(Instant.parse((String) entry.get("expiresAt")),
                        outcome == null ? null : new ActionOutcome(ActionOutcome.Status.valueOf((String) outcome.get("status")),
                                (String) outcome.get("code")),
                        Acknowledgement.valueOf((String) entry.get("acknowledgement"))));
            }
        } catch (SafeJson.JsonException | RuntimeException exception) {
            // Fail closed: ohne lesbares Ledger könnte eine bereits ausgeführte Aktion erneut laufen.
            throw new IOException("Cloud-Action-Ledger ist ungueltig: " + this.path, exception);
        }
    }

    /** Marks the action as taken before it runs; an outcome already stored stays. */
    public synchronized void markClaimed(RemoteAction action) throws IOException {
        // An existing entry is neither changed nor saved again. A completed outcome and its
        // acknowledgement state survive a second claim, and a repeated claim costs no write.
        Entry previous = entries.get(action.id());
        if (previous == null) {
            entries.put(action.id(), new Entry(action.expiresAt(), null, Acknowledgement.NONE));
            save();
        }
    }

    /** Stores the outcome and owes the cloud its acknowledgement. */
    public synchronized void markCompleted(RemoteAction action, ActionOutcome outcome) throws IOException {
        Objects.requireNonNull(outcome, "outcome");
        // This replaces any earlier entry and sets the acknowledgement back to PENDING, even if it
        // was already DELIVERED or REJECTED.
        entries.put(action.id(), new Entry(action.expiresAt(), outcome, Acknowledgement.PENDING));
        save();
    }

    public synchronized Optional<ActionOutcome> completedOutcome(String actionId) {
        Entry entry = entries.get(actionId);
        return entry == null ? Optional.empty() : Optional.ofNullable(entry.outcome());
    }

    /** Acknowledgements still owed, oldest first. */
    public synchronized List<PendingAcknowledgement> pendingAcknowledgements(int limit) {
        List<PendingAcknowledgement> pending = new ArrayList<>();
        for (Map.Entry<String, Entry> entry : entries.entrySet()) {
            // A limit of 0 or less returns an empty list.
            if (pending.size() >= limit) break;
            if (entry.getValue().acknowledgement() == Acknowledgement.PENDING) {
                // Of the methods here, only markCompleted sets PENDING, and it always stores an
                // outcome with it.
                pending.add(new PendingAcknowledgement(entry.getKey(), entry.getValue().outcome()));
            }
        }
        return List.copyOf(pending);
    }

    public synchronized void markAcknowledged(String actionId) throws IOException {
        settle(actionId, Acknowledgement.DELIVERED);
    }

    /** The cloud refused the acknowledgement for good; it is no longer retried, the outcome stays. */
    public synchronized void markAcknowledgementRejected(String actionId) throws IOException {
        settle(actionId, Acknowledgement.REJECTED);
    }

    private void settle(String actionId, Acknowledgement acknowledgement) throws IOException {
        Entry entry = entries.get(actionId);
        // An unknown id, or an action that is only claimed, is ignored. An acknowledgement cannot
        // be settled before its outcome is stored.
        if (entry != null && entry.outcome() != null) {
            entries.put(actionId, new Entry(entry.expiresAt(), entry.outcome(), acknowledgement));
            save();
        }
    }

    private void save() throws IOException {
        // Pruning happens only when saving. An action that expired at 12:00 is dropped at the
        // first save after 12:00 the next day, unless its acknowledgement is still PENDING.
        Instant cutoff = clock.instant().minus(RETENTION_AFTER_EXPIRY);
        // Offene Quittungen bleiben immer; alles andere verfällt einen Tag nach Ablauf der Aktion.
        entries.values().removeIf(entry -> entry.acknowledgement() != Acknowledgement.PENDING
                && entry.expiresAt().isBefore(cutoff));
        List<Map<String, Object>> actions = new ArrayList<>();
        entries.forEach((id, entry) -> {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", id);
            item.put("expiresAt", entry.expiresAt().toString());
            // Map.of rejects null values, so a claimed-only entry is written through put into the
            // LinkedHashMap and appears as a null outcome in the file.
            item.put("outcome", entry.outcome() == null ? null
                    : Map.of("status", entry.outcome().status().name(), "code", entry.outcome().code()));
            item.put("acknowledgement", entry.acknowledgement().name());
            actions.add(item);
        });
        // Every change rewrites the whole file with all remaining entries.
        AtomicFiles.writeAtomically(path, SafeJson.writeCanonical(Map.of("format-version", 1, "actions", actions)));
    }

    public record PendingAcknowledgement(String actionId, ActionOutcome outcome) {
        public PendingAcknowledgement {
            Objects.requireNonNull(actionId, "actionId");
            Objects.requireNonNull(outcome, "outcome");
        }
    }

    /**
     * NONE is claimed only and PENDING means an outcome is stored and owed to the cloud. DELIVERED
     * and REJECTED are settled. All but PENDING can be pruned.
     */
    private enum Acknowledgement { NONE, PENDING, DELIVERED, REJECTED }

    /** outcome is null while the action is only claimed. */
    private record Entry(Instant expiresAt, ActionOutcome outcome, Acknowledgement acknowledgement) {
    }
}
