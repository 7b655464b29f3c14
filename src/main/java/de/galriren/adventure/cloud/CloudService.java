/*
 * Runs the background client that links this installation to a remote service, executes the
 * actions it hands out, reports heartbeats, uploads game results and revokes credentials it no
 * longer uses. After start, three self-rescheduling loops (action cycle, heartbeat cycle and
 * pending revoke) run on one scheduled executor. Each loop has its own atomic busy flag, so at
 * most one run of each loop body is in progress at a time. Shared state sits in atomic references:
 * current credentials, a credential awaiting revoke, the link attempt, and a generation counter
 * that pause, unlink, shutdown and link changes bump so slow in-flight work can tell it is stale
 * and drop its result. Results are recorded on the caller's thread into a bounded queue, moved
 * into the outbox by a worker, and uploaded in batches by the heartbeat.
 */
package de.galriren.adventure.cloud;

import de.galriren.adventure.content.ContentValidationException;
import de.galriren.adventure.engine.EngineEvent;
import de.galriren.adventure.engine.EngineResult;
import de.galriren.adventure.model.ActivityDefinition;
import de.galriren.adventure.registry.ActivityRegistry;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/** Nicht-blockierender Cloud-Client mit stabiler bidirektionaler Command-Verarbeitung. */
public final class CloudService implements CloudController {
    /**
     * Credentials are rotated by ensureFresh once they are at least this old; for example,
     * credentials issued at 10:00 are rotated on the first cycle at or after 10:00 the following
     * day.
     */
    private static final Duration CREDENTIAL_ROTATION_AGE = Duration.ofHours(24);
    /**
     * Upper bound on results taken from the outbox for one upload call.
     */
    private static final int RESULT_BATCH_SIZE = 100;
    /**
     * Upper bound on pending acknowledgements resent in one action cycle.
     */
    private static final int ACKNOWLEDGEMENT_BATCH_SIZE = 100;
    /**
     * Capacity of the handoff queue between recordResults and the outbox. When the queue is full,
     * offer fails and the result is dropped with an error code instead of blocking the caller.
     */
    static final int INCOMING_RESULT_CAPACITY = 1024;
    /**
     * Rejection code sent for start and load challenge actions, both when the validator refuses
     * them as not allowed and when they pass validation.
     */
    private static final String REMOTE_ACTIVATION_DISABLED =
            "remote-activation-temporarily-disabled";
    private final CloudConfig config;
    private final CloudApi api;
    private final CloudCredentialStore credentialStore;
    /**
     * Fixed for the lifetime of the service; linked and rotated credentials that carry a different
     * installation id are refused.
     */
    private final UUID installationId;
    private final RemoteActionValidator actionValidator;
    private final ActionLedger actionLedger;
    private final ResultOutbox outbox;
    private final CloudChallengeInstaller challengeInstaller;
    private final RemoteActionHandler actionHandler;
    private final Clock clock;
    private final Logger logger;
    private final RetryPolicy retryPolicy;
    private final ScheduledExecutorService workers;
    /**
     * Active credentials, or null when unlinked. Several checks compare this by reference
     * (ensureFresh, success, the handler's stop condition), so storing a new object counts as a
     * change even when it is equal to the old one.
     */
    private final AtomicReference<ServerCredentials> credentials = new AtomicReference<>();
    /**
     * Credentials that were unlinked or superseded and still need a server-side revoke. While this
     * is set, beginLink refuses, installLinkedCredential refuses, and runPendingRevoke keeps
     * retrying.
     */
    private final AtomicReference<ServerCredentials> pendingRevoke =
            new AtomicReference<>();
    /**
     * Latest server state pushed in through updateSnapshot; link requests, heartbeats and
     * stop-action resolution all read it.
     */
    private final AtomicReference<CloudServerSnapshot> serverSnapshot =
            new AtomicReference<>(CloudServerSnapshot.EMPTY);
    /**
     * Code handed out by beginLink. The action cycle exchanges it for credentials until it
     * expires, is linked, or is cleared by unlink or shutdown.
     */
    private final AtomicReference<CloudApi.LinkAttempt> linkAttempt = new AtomicReference<>();
    private final AtomicBoolean linkRequestRunning = new AtomicBoolean();
    private final AtomicBoolean running = new AtomicBoolean();
    private final AtomicBoolean paused = new AtomicBoolean();
    private final AtomicBoolean heartbeatRunning = new AtomicBoolean();
    private final AtomicBoolean actionRunning = new AtomicBoolean();
    private final AtomicBoolean resultDrainRunning = new AtomicBoolean();
    private final AtomicBoolean pendingRevokeRunning = new AtomicBoolean();
    private final AtomicBoolean credentialRotationRunning = new AtomicBoolean();
    /**
     * Bumped by beginLink, unlink, pause, shutdown and a successful link install. Work reads this
     * value before slow I/O and discards its result if the value has changed in the meantime.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Consecutive failure counts fed into retryPolicy.delay; a successful pass of the matching
     * loop resets its count to zero.
     */
    private final AtomicInteger heartbeatFailures = new AtomicInteger();
    private final AtomicInteger actionFailures = new AtomicInteger();
    private final AtomicInteger pendingRevokeFailures = new AtomicInteger();
    /**
     * Status fields that status() exposes. recordFailure and success overwrite them, so only the
     * most recent outcome is visible.
     */
    private final AtomicReference<Instant> lastSuccess = new AtomicReference<>();
    private final AtomicReference<String> lastErrorCode = new AtomicReference<>();
    private final AtomicReference<Instant> nextRetryAt = new AtomicReference<>();
    private final AtomicReference<CloudStatus.Mode> mode = new AtomicReference<>();
    private final ArrayBlockingQueue<CloudResult> incomingResults =
            new ArrayBlockingQueue<>(INCOMING_RESULT_CAPACITY);
    /**
     * Epoch second of the last logged failure warning. The MIN_VALUE start makes the first failure
     * log immediately.
     */
    private final AtomicLong lastLoggedFailureEpochSecond = new AtomicLong(Long.MIN_VALUE);

    /**
     * Creates its own pool of three daemon worker threads from cloudThreadFactory.
     */
    public CloudService(final CloudConfig config, final CloudApi api,
            final CloudCredentialStore credentialStore,
            final CloudCredentialStore.State credentialState,
            final RemoteActionValidator actionValidator, final ActionLedger actionLedger,
            final ResultOutbox outbox, final CloudChallengeInstaller challengeInstaller,
            final RemoteActionHandler actionHandler,
            final Clock clock, final Logger logger) {
        this(config, api, credentialStore, credentialState, actionValidator, actionLedger,
                outbox, challengeInstaller, actionHandler, clock,
                logger, Executors.newScheduledThreadPool(3, cloudThreadFactory()));
    }

    /**
     * Takes the executor as a parameter. Credentials and the pending revoke are restored from the
     * given store state, and the initial mode is derived from config and that state.
     */
    CloudService(final CloudConfig config, final CloudApi api,
            final CloudCredentialStore credentialStore,
            final CloudCredentialStore.State credentialState,
            final RemoteActionValidator actionValidator, final ActionLedger actionLedger,
            final ResultOutbox outbox, final CloudChallengeInstaller challengeInstaller,
            final RemoteActionHandler actionHandler,
            final Clock clock, final Logger logger, final ScheduledExecutorService workers) {
        this.config = Objects.requireNonNull(config, "config");
        this.api = Objects.requireNonNull(api, "api");
        this.credentialStore = Objects.requireNonNull(credentialStore, "credentialStore");
        final CloudCredentialStore.State state = Objects.requireNonNull(credentialState,
                "credentialState");
        this.installationId = state.installationId();
        this.credentials.set(state.credentials().orElse(null));
        this.pendingRevoke.set(state.pendingRevoke().orElse(null));
        this.actionValidator = Objects.requireNonNull(actionValidator, "actionValidator");
        this.actionLedger = Objects.requireNonNull(actionLedger, "actionLedger");
        this.outbox = Objects.requireNonNull(outbox, "outbox");
        this.challengeInstaller = Objects.requireNonNull(challengeInstaller,
                "challengeInstaller");
        this.actionHandler = Objects.requireNonNull(actionHandler, "actionHandler");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.logger = Objects.requireNonNull(logger, "logger");
        // ThreadLocalRandom.current() is read on each draw, so every worker thread uses its own
        // seeded state.
        this.retryPolicy = new RetryPolicy(config.minimumBackoff(), config.maximumBackoff(),
                () -> ThreadLocalRandom.current().nextLong());
        this.workers = Objects.requireNonNull(workers, "workers");
        // A disabled configuration starts paused, so the cycles do nothing until resume or
        // beginLink clears the flag.
        this.paused.set(!config.enabled());
        // Mode precedence is: not configured, then disabled, then whether credentials were
        // restored.
        this.mode.set(!config.configured() ? CloudStatus.Mode.NOT_CONFIGURED
                : !config.enabled() ? CloudStatus.Mode.DISABLED
                : credentials.get() == null ? CloudStatus.Mode.UNLINKED : CloudStatus.Mode.LINKED);
        // A pending revoke restored from disk shows as an error code until runPendingRevoke
        // completes it.
        if (pendingRevoke.get() != null) {
            lastErrorCode.set("credential-revoke-pending");
        }
    }

    /**
     * Runs at most once per instance, and does nothing when the service is unconfigured. A
     * restored pending revoke is scheduled first; all three loops then fire after the 1 ms minimum
     * delay that the schedule helpers apply to zero.
     */
    @Override
    public void start() {
        if (!config.configured() || !running.compareAndSet(false, true)) {
            return;
        }
        if (pendingRevoke.get() != null) {
            schedulePendingRevoke(Duration.ZERO);
        }
        scheduleAction(Duration.ZERO);
        scheduleHeartbeat(Duration.ZERO);
    }

    /**
     * Marks the service stopped, invalidates in-flight work via the generation, and drops any link
     * code. It then submits a final drain so queued results reach the outbox, and waits up to two
     * seconds before interrupting the workers.
     */
    @Override
    public void shutdown() {
        if (!running.getAndSet(false)) {
            return;
        }
        mode.set(CloudStatus.Mode.STOPPED);
        // Laufende Remote-Downloads dürfen nach Shutdown nicht mehr lokale Challenges installieren.
        generation.incrementAndGet();
        linkAttempt.set(null);
        try {
            workers.execute(this::drainIncomingResults);
        } catch (final RejectedExecutionException ignored) {
            // Shutdown wurde bereits von einem anderen Pfad gestartet.
        }
        workers.shutdown();
        try {
            if (!workers.awaitTermination(2, TimeUnit.SECONDS)) {
                workers.shutdownNow();
            }
        } catch (final InterruptedException exception) {
            workers.shutdownNow();
            Thread.currentThread().interrupt();
        } finally {
            // Covers the paths where shutdownNow was skipped or did not finish termination, so the
            // pool is forced down on every exit.
            if (!workers.isTerminated()) {
                workers.shutdownNow();
            }
        }
    }

    /**
     * The queued count adds the in-memory handoff queue to the outbox's pending size, so results
     * not yet persisted are included.
     */
    @Override
    public CloudStatus status() {
        final ServerCredentials current = credentials.get();
        final CloudApi.LinkAttempt pending = linkAttempt.get();
        return new CloudStatus(mode.get(),
                current == null ? Optional.empty() : Optional.of(current.serverId()),
                pending == null ? Optional.empty() : Optional.of(pending.expiresAt()),
                Optional.ofNullable(lastSuccess.get()), Optional.ofNullable(lastErrorCode.get()),
                Optional.ofNullable(nextRetryAt.get()),
                outbox.pendingSize() + incomingResults.size(),
                outbox.deadLetterSize());
    }

    /**
     * Checks run in order: revoke pending or rotation running, not configured, not running,
     * already linked, unexpired code reuse, link request already running. Rejections and reuse
     * call back on the caller's thread; a new request calls back from a worker. For example,
     * asking again at 12:05 for a code that expires at 12:10 returns the same code without HTTP.
     */
    @Override
    public void beginLink(final Consumer<LinkStart> callback) {
        final Consumer<LinkStart> safeCallback = Objects.requireNonNull(callback, "callback");
        if (pendingRevoke.get() != null || credentialRotationRunning.get()) {
            notifyLink(safeCallback,
                    LinkStart.rejected("credential-revoke-pending"));
            return;
        }
        if (!config.configured()) {
            notifyLink(safeCallback, LinkStart.rejected("cloud-not-configured"));
            return;
        }
        if (!running.get()) {
            notifyLink(safeCallback, LinkStart.rejected("cloud-not-running"));
            return;
        }
        if (credentials.get() != null) {
            notifyLink(safeCallback, LinkStart.rejected("already-linked"));
            return;
        }
        final CloudApi.LinkAttempt current = linkAttempt.get();
        if (current != null && current.expiresAt().isAfter(clock.instant())) {
            notifyLink(safeCallback, LinkStart.accepted(current.code(), current.expiresAt()));
            return;
        }
        // HTTP und anschließende Datei-I/O dürfen den Main-Thread nicht blockieren.
        if (!linkRequestRunning.compareAndSet(false, true)) {
            notifyLink(safeCallback, LinkStart.rejected("link-request-in-progress"));
            return;
        }
        // Linking clears the paused flag even when config is disabled, so the cycles run the link
        // exchange.
        paused.set(false);
        mode.set(CloudStatus.Mode.LINKING);
        lastErrorCode.set(null);
        // The new generation lets requestLink discard its answer if unlink, pause or shutdown
        // happen while the HTTP call runs.
        final int requestGeneration = generation.incrementAndGet();
        workers.execute(() -> requestLink(safeCallback, requestGeneration));
    }

    @Override
    public synchronized boolean unlink() {
        final CloudApi.LinkAttempt pendingCode = linkAttempt.getAndSet(null);
        final ServerCredentials previous = credentials.get();
        final boolean pendingRequest = linkRequestRunning.get();
        if (pendingCode == null && previous == null && !pendingRequest) {
            return false;
        }
        // A concurrent runLink that already received credentials sees the new generation in
        // installLinkedCredential and queues them for revoke instead.
        generation.incrementAndGet();
        if (previous != null) {
            try {
                // The revoke record is persisted before the in-memory credentials are dropped. If
                // the write fails, the credentials stay active and unlink reports false.
                credentialStore.moveToPendingRevoke(previous);
            } catch (final IOException exception) {
                // Fail closed: das alte Secret bleibt versiegelt, damit der Revoke später erneut möglich bleibt.
                recordFailure("local-unlink-persistence-failed", false, 1);
                return false;
            }
            credentials.compareAndSet(previous, null);
            pendingRevoke.set(previous);
            lastErrorCode.set("credential-revoke-pending");
            schedulePendingRevoke(Duration.ZERO);
        } else {
            // Nur ein unbestätigter Link wird lokal ohne Revoke verworfen.
            try {
                credentialStore.clearCredentials(installationId);
            } catch (final IOException exception) {
                recordFailure("local-unlink-persistence-failed", false, 1);
            }
        }
        mode.set(paused.get() ? CloudStatus.Mode.DISABLED : CloudStatus.Mode.UNLINKED);
        // Results queued for the old link are discarded on a worker thread, so the caller does not
        // wait on outbox I/O.
        workers.execute(() -> {
            try {
                outbox.clear();
            } catch (final IOException exception) {
                recordFailure("local-unlink-persistence-failed", false, 1);
            }
        });
        return true;
    }

    @Override
    public boolean pause() {
        if (!config.configured() || paused.getAndSet(true)) {
            return false;
        }
        generation.incrementAndGet();
        mode.set(CloudStatus.Mode.DISABLED);
        return true;
    }

    @Override
    public boolean resume() {
        if (!config.configured() || !paused.getAndSet(false)) {
            return false;
        }
        mode.set(linkAttempt.get() != null ? CloudStatus.Mode.LINKING
                : credentials.get() == null ? CloudStatus.Mode.UNLINKED : CloudStatus.Mode.LINKED);
        requestSync();
        workers.execute(this::runActionCycle);
        return true;
    }

    @Override
    public void requestSync() {
        if (running.get() && !paused.get()) {
            workers.execute(this::runHeartbeatCycle);
        }
    }

    @Override
    public void updateSnapshot(final CloudServerSnapshot snapshot) {
        this.serverSnapshot.set(Objects.requireNonNull(snapshot, "snapshot"));
    }

    @Override
    public void recordResults(final UUID playerUuid,
            final Optional<String> participantDisplayName, final EngineResult result,
            final ActivityRegistry registry) {
        Objects.requireNonNull(playerUuid, "playerUuid");
        final Optional<String> safeName =
                Objects.requireNonNull(participantDisplayName, "participantDisplayName");
        Objects.requireNonNull(result, "result");
        Objects.requireNonNull(registry, "registry");
        if (!config.resultSync()) {
            return;
        }
        final ServerCredentials current = credentials.get();
        if (current == null) {
            return;
        }
        for (final EngineEvent event : result.events()) {
            final CloudResult.Outcome outcome = switch (event.type()) {
                case COMPLETED -> CloudResult.Outcome.WIN;
                case FAILED -> CloudResult.Outcome.LOSS;
                case CANCELLED -> CloudResult.Outcome.CANCELLED;
                default -> null;
            };
            if (outcome == null) {
                continue;
            }
            final Optional<ActivityDefinition> activity = registry.find(event.activityId());
            if (activity.isEmpty()) {
                continue;
            }
            final Optional<String> challengeVersionId = challengeInstaller.challengeVersionId(
                    event.activityId(), activity.orElseThrow().revision());
            if (challengeVersionId.isEmpty()) {
                // Manuelle oder lokale Challenges erhalten keine Challenge-ID und bleiben privat.
                continue;
            }
            final OptionalLong duration = event.completion().isPresent()
                    ? OptionalLong.of(event.completion().orElseThrow().durationMillis()) : OptionalLong.empty();
            try {
                // Math.toIntExact raises ArithmeticException for points outside the int range;
                // that exception, and any IllegalArgumentException raised while building the
                // result, becomes an error code instead of propagating.
                final CloudResult cloudResult = new CloudResult(UUID.randomUUID(), current.serverId(), 0,
                        challengeVersionId.orElseThrow(), event.activityId(),
                        activity.orElseThrow().revision(), playerUuid, Optional.empty(),
                        config.includePlayerNames() ? safeName : Optional.empty(), outcome,
                        Math.toIntExact(event.points()), duration, event.reason(),
                        clock.instant());
                if (!incomingResults.offer(cloudResult)) {
                    // Ein voller Puffer darf den Hauptthread nicht blockieren.
                    lastErrorCode.compareAndSet(null, "result-handoff-full");
                }
            } catch (final IllegalArgumentException | ArithmeticException exception) {
                lastErrorCode.compareAndSet(null, "result-handoff-invalid");
            }
        }
        // Checks the whole queue, so results left over from earlier calls also trigger a drain and
        // a heartbeat.
        if (!incomingResults.isEmpty()) {
            scheduleResultDrain();
            requestSync();
        }
    }

    /**
     * Does one pass and then reschedules itself in finally, so each exit path queues the next run.
     * With a pending code it exchanges the link; when linked it refreshes credentials, resends
     * acknowledgements and polls. Success waits the poll interval, failure waits the retry-policy
     * delay, and an interrupt waits the maximum backoff.
     */
    private void runActionCycle() {
        if (!running.get() || paused.get() || !actionRunning.compareAndSet(false, true)) {
            return;
        }
        Duration next = config.actionPollInterval();
        try {
            final CloudApi.LinkAttempt pending = linkAttempt.get();
            if (pending != null) {
                runLink(pending, generation.get());
            } else {
                ServerCredentials current = credentials.get();
                if (current != null) {
                    current = ensureFresh(current);
                    // Actions are polled only when no acknowledgement is left pending, so earlier
                    // outcomes reach the server before new work is claimed. A backlog of 150 needs
                    // two cycles before polling resumes.
                    if (retryAcknowledgements(current)) {
                        final int expectedGeneration = generation.get();
                        final List<RemoteAction> actions = api.pollActions(current);
                        for (final RemoteAction action : actions) {
                            // Eine Pause oder ein Credential-Wechsel dürfen nach dem Poll keine weitere
                            // Action mehr claimen oder auf dem Main-Thread ausführen.
                            if (generation.get() != expectedGeneration || paused.get()) {
                                break;
                            }
                            processAction(current, action, expectedGeneration);
                        }
                    }
                    // Counts as success even when the acknowledgement backlog skipped the poll.
                    success(current);
                }
            }
            actionFailures.set(0);
        } catch (final InterruptedException exception) {
            Thread.currentThread().interrupt();
            next = config.maximumBackoff();
        } catch (final IOException | RuntimeException exception) {
            final int failures = actionFailures.incrementAndGet();
            next = retryPolicy.delay(failures);
            recordFailure(code(exception), true, next.toSeconds());
        } finally {
            actionRunning.set(false);
            scheduleAction(next);
        }
    }

    /**
     * Runs on a worker and holds linkRequestRunning until finally. The returned expiry must be
     * after now and at most 30 minutes ahead: at 12:00, an expiry of 12:30 is accepted and 12:31
     * is refused.
     */
    private void requestLink(final Consumer<LinkStart> callback, final int requestGeneration) {
        try {
            final CloudServerSnapshot snapshot = serverSnapshot.get();
            final CloudApi.LinkAttempt created = api.createLink(
                    snapshot.serverName(), snapshot.pluginVersion());
            // Die Antwort ist untrusted und darf die lokale Gültigkeit nicht beliebig verlängern.
            if (!created.expiresAt().isAfter(clock.instant())
                    || created.expiresAt().isAfter(clock.instant().plus(Duration.ofMinutes(30)))) {
                throw new CloudApiException(0, false, "invalid-link-expiry");
            }
            if (!created.code().matches("[2-9A-HJ-NP-Z]{4}-[2-9A-HJ-NP-Z]{4}")) {
                throw new CloudApiException(0, false, "invalid-link-code");
            }
            // Any generation bump or shutdown during the HTTP call cancels the attempt without
            // storing the code.
            if (generation.get() != requestGeneration || !running.get()) {
                notifyLink(callback, LinkStart.rejected("link-cancelled"));
                return;
            }
            linkAttempt.set(created);
            notifyLink(callback, LinkStart.accepted(created.code(), created.expiresAt()));
            // Starts exchanging the code immediately instead of waiting for the next poll
            // interval.
            workers.execute(this::runActionCycle);
        } catch (final InterruptedException exception) {
            Thread.currentThread().interrupt();
            notifyLink(callback, LinkStart.rejected("link-request-interrupted"));
        } catch (final IOException | RuntimeException exception) {
            final String failure = code(exception);
            // Only this failure path returns the mode to UNLINKED.
            mode.set(CloudStatus.Mode.UNLINKED);
            recordFailure(failure, false, 1);
            notifyLink(callback, LinkStart.rejected(failure));
        } finally {
            linkRequestRunning.set(false);
        }
    }

    /**
     * Exceptions thrown by the callback are swallowed so that link handling on the worker
     * continues.
     */
    private static void notifyLink(final Consumer<LinkStart> callback, final LinkStart result) {
        try {
            callback.accept(result);
        } catch (final RuntimeException ignored) {
            // Plattform-spezifische Nachrichtenfehler dürfen Cloud-Worker nicht anhalten.
        }
    }

    /**
     * A locally expired code is dropped without HTTP. compareAndSet ensures a newer attempt stored
     * meanwhile is not removed. A status other than EXPIRED or LINKED leaves the attempt for the
     * next cycle.
     */
    private void runLink(final CloudApi.LinkAttempt pending, final int expectedGeneration)
            throws IOException, InterruptedException {
        if (!pending.expiresAt().isAfter(clock.instant())) {
            linkAttempt.compareAndSet(pending, null);
            mode.set(CloudStatus.Mode.UNLINKED);
            lastErrorCode.set("link-code-expired");
            return;
        }
        final CloudApi.LinkPoll poll = api.exchangeLink(installationId, pending);
        if (poll.status() == CloudApi.LinkPoll.Status.EXPIRED) {
            linkAttempt.compareAndSet(pending, null);
            mode.set(CloudStatus.Mode.UNLINKED);
            lastErrorCode.set("link-code-expired");
            return;
        }
        if (poll.status() == CloudApi.LinkPoll.Status.LINKED) {
            final ServerCredentials linked = poll.credentials().orElseThrow();
            if (!linked.installationId().equals(installationId)) {
                // Credentials issued for another installation raise a non-retryable error and are
                // not stored.
                throw new CloudApiException(0, false, "installation-mismatch");
            }
            // Ein unlink/revoke darf zwischen der HTTP-Antwort und diesem Speichern keinen Link
            // erneut aktivieren.
            if (!installLinkedCredential(pending, expectedGeneration, linked)) {
                // Credentials that were refused are revoked on the server instead of being dropped
                // silently.
                queuePendingRevoke(linked);
            }
        }
    }

    private synchronized boolean installLinkedCredential(
            final CloudApi.LinkAttempt pending, final int expectedGeneration,
            final ServerCredentials linked) throws IOException {
        if (generation.get() != expectedGeneration || linkAttempt.get() != pending
                || credentials.get() != null || pendingRevoke.get() != null) {
            return false;
        }
        credentialStore.saveCredentials(linked);
        credentials.set(linked);
        linkAttempt.compareAndSet(pending, null);
        generation.incrementAndGet();
        success(linked);
        return true;
    }

    private void processAction(final ServerCredentials current, final RemoteAction action,
            final int expectedGeneration)
            throws IOException, InterruptedException {
        final RemoteActionValidator.Validation validation = actionValidator.validate(action,
                current.serverId());
        if (!validation.accepted()) {
            // Nicht erlaubte Challenge-Aktionen werden als vorübergehend deaktiviert gemeldet.
            if ((action.type() == RemoteActionType.START_CHALLENGE
                    || action.type() == RemoteActionType.LOAD_CHALLENGE)
                    && "action-not-allowed".equals(validation.code())) {
                finishAction(current, action,
                        ActionOutcome.rejected(REMOTE_ACTIVATION_DISABLED));
                return;
            }
            finishAction(current, action, ActionOutcome.rejected(validation.code()));
            return;
        }
        // Status requests pass validation but are still answered as not allowed.
        if (action.type() == RemoteActionType.STATUS_REQUEST) {
            finishAction(current, action, ActionOutcome.rejected("action-not-allowed"));
            return;
        }
        final Optional<ActionOutcome> completedOutcome =
                actionLedger.completedOutcome(action.id());
        // A re-polled action that has already finished gets its stored outcome resent, so the
        // handler never runs it twice.
        if (completedOutcome.isPresent()) {
            deliverAcknowledgement(current, action.id(), completedOutcome.orElseThrow());
            return;
        }
        if (action.type() == RemoteActionType.START_CHALLENGE
                || action.type() == RemoteActionType.LOAD_CHALLENGE) {
            finishAction(current, action, ActionOutcome.rejected(REMOTE_ACTIVATION_DISABLED));
            return;
        }
        RemoteAction effectiveAction = action;
        // A stop aimed at all online players is narrowed to the single active cloud challenge. The
        // rewritten action is then checked again by validateResolvedStop.
        if (action.type() == RemoteActionType.STOP_CHALLENGE && action.targetsAllOnlinePlayers()) {
            final Optional<CloudServerSnapshot.ActiveChallenge> active = resolveSingleCloudChallenge();
            if (active.isEmpty()) {
                finishAction(current, action,
                        ActionOutcome.rejected("no-single-active-cloud-challenge"));
                return;
            }
            final CloudServerSnapshot.ActiveChallenge selected = active.orElseThrow();
            effectiveAction = action.resolved(selected.challengeId(), selected.revision(), 1, "");
            final RemoteActionValidator.Validation resolved =
                    actionValidator.validateResolvedStop(effectiveAction);
            if (!resolved.accepted()) {
                finishAction(current, action, ActionOutcome.rejected(resolved.code()));
                return;
            }
        }
        // Die Aktion wird vor der Ausführung als beansprucht markiert.
        actionLedger.markClaimed(action);
        Optional<CloudChallengeInstaller.PreparedChallenge> prepared =
                Optional.empty();
        try {
            // A start action downloads the content, stages it through prepare, rebuilds the action
            // from the staged activity and content hash, and validates that. A rejection rolls
            // back the staging.
            if (action.type() == RemoteActionType.START_CHALLENGE) {
                final CloudApi.ChallengeDownload downloaded = api.downloadChallenge(current, action);
                if (generation.get() != expectedGeneration || paused.get()) {
                    return;
                }
                prepared = Optional.of(challengeInstaller.prepare(action, downloaded));
                final ActivityDefinition activity =
                        prepared.orElseThrow().activity();
                effectiveAction = action.resolved(activity.id(), activity.revision(),
                        downloaded.schemaVersion(), downloaded.contentSha256());
                final RemoteActionValidator.Validation downloadedValidation =
                        actionValidator.validateDownloaded(effectiveAction);
                if (!downloadedValidation.accepted()) {
                    prepared.orElseThrow().rollback();
                    finishAction(current, action,
                            ActionOutcome.rejected(downloadedValidation.code()));
                    return;
                }
            }
        } catch (final ContentValidationException
                       | IllegalArgumentException exception) {
            finishAction(current, action, ActionOutcome.rejected("challenge-validation-failed"));
            return;
        } catch (final IOException exception) {
            // Retryable API failures propagate to the cycle's backoff without finishing the
            // action; other download failures are answered as rejected.
            if (exception instanceof CloudApiException cloud && cloud.retryable()) {
                throw exception;
            }
            finishAction(current, action, ActionOutcome.rejected("challenge-download-rejected"));
            return;
        }
        // Staged content is rolled back if a pause or credential change happened during the
        // download.
        if (generation.get() != expectedGeneration || paused.get()) {
            if (prepared.isPresent()) {
                prepared.orElseThrow().rollback();
            }
            return;
        }
        ActionOutcome outcome;
        try {
            // The supplier lets the handler re-check, at execution time, that the service is still
            // running, unpaused, in the same generation and holding the same credential object.
            final CompletableFuture<ActionOutcome> future =
                    actionHandler.execute(effectiveAction, prepared, () -> running.get()
                            && !paused.get() && generation.get() == expectedGeneration
                            && credentials.get() == current);
            // Ein blockiertes Paper-Scheduling darf den Cloud-Poller nicht dauerhaft binden.
            outcome = future.get(Math.min(10, config.requestTimeout().toSeconds()),
                    TimeUnit.SECONDS);
        } catch (final TimeoutException exception) {
            // A timeout leaves the action unfinished and makes the whole cycle back off with a
            // retryable error.
            throw new CloudApiException(0, true, "main-thread-action-timeout");
        } catch (final ExecutionException exception) {
            outcome = new ActionOutcome(ActionOutcome.Status.FAILED, "action-handler-failed");
        }
        // Staged content is committed only on COMPLETED; every other status rolls it back before
        // the outcome is acknowledged.
        if (prepared.isPresent()) {
            if (outcome.status() == ActionOutcome.Status.COMPLETED) {
                prepared.orElseThrow().commit();
            } else {
                prepared.orElseThrow().rollback();
            }
        }
        finishAction(current, action, outcome);
    }

    /**
     * A TreeMap keyed by id and revision merges duplicates. The same challenge running twice at
     * revision 3 counts once, while revisions 3 and 4 count as two and give empty. Only challenges
     * with a cloud version id are considered.
     */
    private Optional<CloudServerSnapshot.ActiveChallenge> resolveSingleCloudChallenge() {
        final Map<String, CloudServerSnapshot.ActiveChallenge> unique =
                new TreeMap<>();
        for (final CloudServerSnapshot.ActiveChallenge active
                : serverSnapshot.get().activeChallenges()) {
            if (challengeInstaller.challengeVersionId(active.challengeId(), active.revision())
                    .isPresent()) {
                unique.putIfAbsent(active.challengeId() + '#' + active.revision(), active);
            }
        }
        return unique.size() == 1
                ? Optional.of(unique.values().iterator().next())
                : Optional.empty();
    }

    private void finishAction(final ServerCredentials current, final RemoteAction action,
            final ActionOutcome outcome) throws IOException, InterruptedException {
        // Das Ergebnis wird persistiert, bevor die Quittung an die Cloud geht.
        actionLedger.markCompleted(action, outcome);
        // If the acknowledge call fails, markAcknowledged is not reached, and
        // retryAcknowledgements resends whatever the ledger lists as pending.
        deliverAcknowledgement(current, action.id(), outcome);
    }

    /**
     * Resends up to 100 pending acknowledgements. Retryable errors and 401 abort the cycle and
     * keep the entry pending. Any other API error quarantines that entry and still aborts the
     * cycle. Returns true only when nothing is left pending.
     */
    private boolean retryAcknowledgements(final ServerCredentials current)
            throws IOException, InterruptedException {
        for (final ActionLedger.PendingAcknowledgement pending : actionLedger.pendingAcknowledgements(
                ACKNOWLEDGEMENT_BATCH_SIZE)) {
            try {
                deliverAcknowledgement(current, pending.actionId(), pending.outcome());
            } catch (final CloudApiException exception) {
                if (exception.retryable() || exception.statusCode() == 401) {
                    // 401 bleibt lokal lesbar; klärt sich der Token wieder, darf die Quittung zugestellt werden.
                    throw exception;
                }
                // Ein nicht retrybarer Serverfehler blockiert keine Warteschlange dauerhaft.
                actionLedger.markAcknowledgementRejected(pending.actionId());
                throw new CloudApiException(exception.statusCode(), false,
                        "action-ack-quarantined");
            }
        }
        return actionLedger.pendingAcknowledgements(1).isEmpty();
    }

    private void deliverAcknowledgement(final ServerCredentials current, final String actionId,
            final ActionOutcome outcome) throws IOException, InterruptedException {
        // The ledger is marked only after the server accepted the acknowledgement, so a failure
        // leaves it pending.
        api.acknowledge(current, actionId, outcome);
        actionLedger.markAcknowledged(actionId);
    }

    /**
     * Drains the handoff queue first so the upload sees fresh results, then sends a heartbeat and
     * uploads when result sync is on. Rescheduling follows the same pattern as the action cycle,
     * using its own failure count.
     */
    private void runHeartbeatCycle() {
        if (!running.get() || paused.get() || !heartbeatRunning.compareAndSet(false, true)) {
            return;
        }
        Duration next = config.heartbeatInterval();
        try {
            drainIncomingResults();
            ServerCredentials current = credentials.get();
            if (current != null) {
                current = ensureFresh(current);
                final CloudServerSnapshot snapshot = serverSnapshot.get();
                // When several cloud challenges are active, the first by id and then revision is
                // reported; "alpha" revision 2 beats "beta" revision 1.
                final Optional<CloudServerSnapshot.ActiveChallenge> activeChallenge =
                        snapshot.activeChallenges().stream()
                                .filter(active -> challengeInstaller.challengeVersionId(
                                        active.challengeId(), active.revision()).isPresent())
                                .sorted(Comparator.comparing(
                                                CloudServerSnapshot.ActiveChallenge::challengeId)
                                        .thenComparingInt(
                                                CloudServerSnapshot.ActiveChallenge::revision))
                                .findFirst();
                final Optional<String> activeVersion = activeChallenge.flatMap(
                        active -> challengeInstaller.challengeVersionId(
                                active.challengeId(), active.revision()));
                api.heartbeat(current, snapshot.withCurrentChallenge(activeVersion,
                        activeChallenge));
                if (config.resultSync()) {
                    uploadResults(current);
                }
                success(current);
            }
            heartbeatFailures.set(0);
        } catch (final InterruptedException exception) {
            Thread.currentThread().interrupt();
            next = config.maximumBackoff();
        } catch (final IOException | RuntimeException exception) {
            final int failures = heartbeatFailures.incrementAndGet();
            next = retryPolicy.delay(failures);
            recordFailure(code(exception), true, next.toSeconds());
        } finally {
            heartbeatRunning.set(false);
            scheduleHeartbeat(next);
        }
    }

    /**
     * If another thread already installed newer credentials, those are returned. Rotation starts
     * once the age reaches 24 hours, and a concurrent rotation attempt is answered with a
     * retryable error. After winning the flag, the state is re-checked because it may have changed
     * before the flag was taken.
     */
    private ServerCredentials ensureFresh(final ServerCredentials current)
            throws IOException, InterruptedException {
        ServerCredentials latest = credentials.get();
        if (latest == null) {
            throw new CloudApiException(0, false, "credential-no-longer-active");
        }
        if (latest != current) {
            return latest;
        }
        if (current.issuedAt().plus(CREDENTIAL_ROTATION_AGE).isAfter(clock.instant())) {
            return current;
        }
        // Es läuft höchstens eine Rotation gleichzeitig.
        if (!credentialRotationRunning.compareAndSet(false, true)) {
            throw new CloudApiException(0, true, "credential-rotation-in-progress");
        }
        try {
            latest = credentials.get();
            if (latest == null) {
                throw new CloudApiException(0, false, "credential-no-longer-active");
            }
            if (latest != current) {
                return latest;
            }
            final ServerCredentials refreshed = api.rotate(current);
            // A rotated credential must keep both the installation id and the server id; otherwise
            // it is not stored.
            if (!refreshed.installationId().equals(installationId)
                    || !refreshed.serverId().equals(current.serverId())) {
                throw new CloudApiException(0, false, "credential-rotation-identity-mismatch");
            }
            // Shares the monitor with unlink. If unlink or a revoke happened during the rotate
            // call, the fresh credential is queued for revoke instead of being installed.
            synchronized (this) {
                if (credentials.get() != current || pendingRevoke.get() != null) {
                    queuePendingRevoke(refreshed);
                    throw new CloudApiException(0, false, "credential-no-longer-active");
                }
                // Persisted before it is published, so a store failure keeps the old in-memory
                // credential.
                credentialStore.saveCredentials(refreshed);
                credentials.set(refreshed);
            }
            return refreshed;
        } finally {
            credentialRotationRunning.set(false);
        }
    }

    /**
     * If the same object is already pending, the revoke is just rescheduled. Otherwise the value
     * is persisted as pending revoke before memory changes. Credentials are cleared only when
     * value is the current credential, which leaves them alone for refused link or rotation
     * results.
     */
    private synchronized void queuePendingRevoke(final ServerCredentials value) throws IOException {
        final ServerCredentials existing = pendingRevoke.get();
        if (existing != null && existing == value) {
            schedulePendingRevoke(Duration.ZERO);
            return;
        }
        credentialStore.moveToPendingRevoke(value);
        credentials.compareAndSet(value, null);
        pendingRevoke.set(value);
        lastErrorCode.set("credential-revoke-pending");
        mode.set(paused.get() ? CloudStatus.Mode.DISABLED : CloudStatus.Mode.UNLINKED);
        schedulePendingRevoke(Duration.ZERO);
    }

    /**
     * Defers by the minimum backoff while a rotation runs. Success clears the pending record and
     * the error code. Retryable and I/O errors back off and retry. Non-retryable errors quarantine
     * the record without rescheduling, so it stays pending and linking stays blocked.
     */
    private void runPendingRevoke() {
        if (!pendingRevokeRunning.compareAndSet(false, true)) {
            return;
        }
        final ServerCredentials pending = pendingRevoke.get();
        if (!running.get() || pending == null) {
            pendingRevokeRunning.set(false);
            return;
        }
        // Kein HTTP-Revoke starten, während ein paralleler Refresh evtl. der neue Serverzustand ist.
        if (credentialRotationRunning.get()) {
            pendingRevokeRunning.set(false);
            schedulePendingRevoke(config.minimumBackoff());
            return;
        }
        try {
            api.unlink(pending);
            completePendingRevoke(pending, null);
            pendingRevokeFailures.set(0);
        } catch (final InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (final CloudApiException exception) {
            if (exception.retryable()) {
                schedulePendingRevokeRetry();
            } else {
                // Ein endgültig ungültiges Tombstone wird nie als erfolgreicher Revoke entsperrt.
                recordFailure("credential-revoke-quarantined", false,
                        config.maximumBackoff().toSeconds());
                nextRetryAt.set(null);
                if (exception.statusCode() == 401) {
                    logger.warning("Quickly Cloud Credential-Widerruf erhielt HTTP 401; der versiegelte "
                            + "Pending-Datensatz bleibt quarantiniert und blockiert neues Linking.");
                }
            }
        } catch (final IOException exception) {
            schedulePendingRevokeRetry();
        } finally {
            pendingRevokeRunning.set(false);
            final ServerCredentials replacement = pendingRevoke.get();
            // If a different credential was queued during the call, it is revoked at once instead
            // of waiting.
            if (replacement != null && replacement != pending) {
                schedulePendingRevoke(Duration.ZERO);
            }
        }
    }

    /**
     * Each consecutive failure lengthens the delay through the retry policy, and the count is
     * reset only after a successful revoke.
     */
    private void schedulePendingRevokeRetry() {
        final Duration delay = retryPolicy.delay(pendingRevokeFailures.incrementAndGet());
        recordFailure("credential-revoke-pending", false, delay.toSeconds());
        schedulePendingRevoke(delay);
    }

    /**
     * Acts only if expected is still the pending value. The store is cleared before memory; if
     * clearing fails, the record stays pending and is retried after the maximum backoff, which
     * calls the server unlink again.
     */
    private synchronized void completePendingRevoke(
            final ServerCredentials expected, final String visibleCode) {
        if (pendingRevoke.get() != expected) {
            return;
        }
        try {
            credentialStore.clearPendingRevoke(installationId);
            pendingRevoke.compareAndSet(expected, null);
            lastErrorCode.set(visibleCode);
            nextRetryAt.set(null);
        } catch (final IOException exception) {
            // Ein serverseitig widerrufener Zugang darf nicht als beendet gemeldet werden,
            // solange das lokale Secret wiederkehren und sich angeblich verbinden könnte.
            recordFailure("local-revoke-persistence-failed", false,
                    config.maximumBackoff().toSeconds());
            schedulePendingRevoke(config.maximumBackoff());
        }
    }


    /**
     * Uploads only results for the current server id. Accepted ids leave the outbox, and ids that
     * were not accepted stay for later.
     */
    private void uploadResults(final ServerCredentials current)
            throws IOException, InterruptedException {
        final List<CloudResult> batch = outbox.batch(RESULT_BATCH_SIZE, current.serverId());
        if (batch.isEmpty()) {
            return;
        }
        try {
            final Set<UUID> accepted = api.uploadResults(current, batch);
            if (!accepted.isEmpty()) {
                outbox.acknowledge(accepted);
            }
        } catch (final CloudApiException exception) {
            // Uses the heartbeat failure count plus one; after two prior failures, the delay for
            // attempt three becomes the batch's next-attempt time.
            final int failures = Math.max(1, heartbeatFailures.get() + 1);
            final Duration delay = retryPolicy.delay(failures);
            outbox.deliveryFailed(batch.stream().map(CloudResult::resultId).collect(
                    Collectors.toUnmodifiableSet()), exception.retryable(),
                    clock.instant().plus(delay), exception.code());
            // Retryable errors make the heartbeat back off. Non-retryable ones are recorded, but
            // the heartbeat still counts as a success.
            if (exception.retryable()) {
                throw exception;
            }
            recordFailure("result-upload-rejected", false, delay.toSeconds());
        }
    }

    /**
     * Peek before poll means a failed outbox write leaves the result at the head for the next
     * drain. The busy flag keeps two drains from enqueueing the same head twice.
     */
    private void drainIncomingResults() {
        if (!resultDrainRunning.compareAndSet(false, true)) {
            return;
        }
        try {
            for (CloudResult result = incomingResults.peek(); result != null;
                    result = incomingResults.peek()) {
                try {
                    outbox.enqueue(result);
                    incomingResults.poll();
                } catch (final IOException exception) {
                    recordFailure("result-outbox-write-failed", false, 1);
                    return;
                }
            }
        } finally {
            resultDrainRunning.set(false);
        }
    }

    /**
     * Skipped after shutdown, because shutdown already submits its own final drain.
     */
    private void scheduleResultDrain() {
        if (!running.get()) {
            return;
        }
        try {
            workers.execute(this::drainIncomingResults);
        } catch (final RejectedExecutionException ignored) {
            // Die nächste Heartbeat-Iteration übernimmt den Restpuffer.
        }
    }

    /**
     * The mode becomes LINKED only if the credential used is still current, so an unlink during
     * the cycle keeps UNLINKED.
     */
    private void success(final ServerCredentials current) {
        lastSuccess.set(clock.instant());
        lastErrorCode.set(null);
        nextRetryAt.set(null);
        if (credentials.get() == current) {
            mode.set(CloudStatus.Mode.LINKED);
        }
    }

    /**
     * The retry time is at least one second ahead. OFFLINE is set only for offline failures while
     * linked. The warning is logged at most once per 60 seconds: after a log at second 100, a
     * failure at 130 is silent and one at 160 logs. compareAndSet lets only one of several
     * concurrent failures log.
     */
    private void recordFailure(final String code, final boolean offline, final long retrySeconds) {
        lastErrorCode.set(code);
        nextRetryAt.set(clock.instant().plusSeconds(Math.max(1, retrySeconds)));
        if (offline && credentials.get() != null) {
            mode.set(CloudStatus.Mode.OFFLINE);
        }
        final long now = clock.instant().getEpochSecond();
        final long previous = lastLoggedFailureEpochSecond.get();
        if (now - 60 >= previous && lastLoggedFailureEpochSecond.compareAndSet(previous, now)) {
            logger.warning("Quickly Cloud voruebergehend nicht erreichbar (" + code
                    + "); lokales Gameplay laeuft unveraendert weiter.");
        }
    }

    /**
     * The delay is clamped to at least 1 ms, so Duration.ZERO and negative values run almost
     * immediately.
     */
    private void scheduleAction(final Duration delay) {
        if (!running.get()) {
            return;
        }
        try {
            workers.schedule(this::runActionCycle, Math.max(1, delay.toMillis()),
                    TimeUnit.MILLISECONDS);
        } catch (final RejectedExecutionException ignored) {
            // Ein konkurrierender Shutdown hat die Aktionsschleife bereits abgeschlossen.
        }
    }

    /**
     * Uses the same 1 ms clamp and running check as scheduleAction, for the heartbeat loop.
     */
    private void scheduleHeartbeat(final Duration delay) {
        if (!running.get()) {
            return;
        }
        try {
            workers.schedule(this::runHeartbeatCycle, Math.max(1, delay.toMillis()),
                    TimeUnit.MILLISECONDS);
        } catch (final RejectedExecutionException ignored) {
            // Ein konkurrierender Shutdown hat die Heartbeat-Schleife bereits abgeschlossen.
        }
    }

    /**
     * Schedules nothing when no revoke is pending, so completed revokes end the loop.
     */
    private void schedulePendingRevoke(final Duration delay) {
        if (!running.get() || pendingRevoke.get() == null) {
            return;
        }
        try {
            workers.schedule(this::runPendingRevoke, Math.max(1, delay.toMillis()),
                    TimeUnit.MILLISECONDS);
        } catch (final RejectedExecutionException ignored) {
            // Ein konkurrierender Shutdown behält die versiegelte Pending-Datei für den Neustart.
        }
    }

    /**
     * Errors other than API errors are reported under one generic code.
     */
    private static String code(final Throwable throwable) {
        return throwable instanceof CloudApiException cloud ? cloud.code() : "cloud-worker-error";
    }

    /**
     * Thread names are numbered from 1 per factory. Daemon threads do not keep the JVM alive, and
     * uncaught worker exceptions are discarded by the handler.
     */
    private static ThreadFactory cloudThreadFactory() {
        final AtomicInteger counter = new AtomicInteger();
        return task -> {
            final Thread thread = new Thread(task, "quickly-cloud-" + counter.incrementAndGet());
            thread.setDaemon(true);
            thread.setUncaughtExceptionHandler((ignored, exception) -> {
                // Unbehandelte Worker-Fehler werden verworfen.
            });
            return thread;
        };
    }
}
