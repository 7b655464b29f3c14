/*
 * Tracks each player's in-progress challenge runs against activity definitions held in a registry.
 * It advances objective progress from reported facts, counts failure triggers, expires wall-clock
 * and online timers, and records completions and points. Every entry point that takes new input,
 * except start and cancel, first settles timers through updateTimers, so elapsed online time and
 * deadlines are applied before the input is. Registry reloads happen in two phases: the prepare
 * phase decides on copied profiles which runs survive, and the commit phase swaps the registry and
 * removes only the aborted runs from the live profiles. Each run's failureCounters map holds
 * failure-rule counters under "run:" and "step:" keys and per-minute rate windows under "rate:"
 * keys.
 */
package de.galriren.adventure.engine;

import de.galriren.adventure.model.ActivityDefinition;
import de.galriren.adventure.model.ActivityKind;
import de.galriren.adventure.model.BlockOrigin;
import de.galriren.adventure.model.FailureAction;
import de.galriren.adventure.model.FailureRule;
import de.galriren.adventure.model.FailureTrigger;
import de.galriren.adventure.model.KillerCredit;
import de.galriren.adventure.model.ObjectiveDefinition;
import de.galriren.adventure.model.ObjectiveTarget;
import de.galriren.adventure.model.ObjectiveType;
import de.galriren.adventure.model.PlayMode;
import de.galriren.adventure.model.RepeatMode;
import de.galriren.adventure.model.RewardDefinition;
import de.galriren.adventure.model.RewardType;
import de.galriren.adventure.model.StepDefinition;
import de.galriren.adventure.model.TimerClock;
import de.galriren.adventure.model.TimerDefinition;
import de.galriren.adventure.registry.ActivityRegistry;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class AdventureEngine {
    /**
     * Only commitRegistryReplacement reassigns this, and only after an identity check against the
     * plan's previous registry.
     */
    private ActivityRegistry registry;
    private final Clock clock;
    /**
     * Keyed by player id; entries are created on first access through profile(), so read-only
     * calls also add empty profiles.
     */
    private final Map<UUID, PlayerProfile> profiles;
    /**
     * Limits how many runs of the same kind a player may hold at once.
     */
    private final int maxActiveChallenges;
    /**
     * Facts reported in any of these play modes are dropped by applyFact before timers are
     * updated.
     */
    private final Set<PlayMode> excludedGameModes;

    public AdventureEngine(ActivityRegistry registry, Clock clock, int maxActiveChallenges) {
        this(registry, clock, maxActiveChallenges, Set.of());
    }

    public AdventureEngine(ActivityRegistry registry, Clock clock,
            int maxActiveChallenges, Set<PlayMode> excludedGameModes) {
        this.registry = Objects.requireNonNull(registry, "registry");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.profiles = new LinkedHashMap<>();
        // Values of zero or below become 1, so a player can always start at least one challenge.
        this.maxActiveChallenges = Math.max(1, maxActiveChallenges);
        this.excludedGameModes = Set.copyOf(
                Objects.requireNonNull(excludedGameModes, "excludedGameModes"));
    }

    /**
     * Runs both phases back to back, so the registry cannot change between them.
     */
    public RegistryReconciliation replaceRegistry(ActivityRegistry replacement) {
        RegistryReloadPlan plan = prepareRegistryReplacement(replacement);
        commitRegistryReplacement(plan);
        return plan.reconciliation();
    }

    /**
     * Works on deep copies of the profiles, so the live state is untouched until
     * commitRegistryReplacement applies the plan's aborted list.
     */
    public RegistryReloadPlan prepareRegistryReplacement(
            ActivityRegistry replacement) {
        ActivityRegistry next = Objects.requireNonNull(replacement, "replacement");
        ActivityRegistry previous = registry;
        Map<UUID, PlayerProfile> reconciledProfiles = copyProfiles(profiles);
        List<RegistryReconciliation.AbortedRun> aborted = new ArrayList<>();
        int continued = 0;
        for (PlayerProfile profile : reconciledProfiles.values()) {
            Iterator<Map.Entry<String, ActiveRun>> iterator =
                    profile.activeRuns().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ActiveRun> entry = iterator.next();
                ActiveRun run = entry.getValue();
                // A null reason means the run is compatible with both the old and the new
                // definition and may continue.
                String reason = reloadIncompatibility(entry.getKey(), run,
                        previous.find(run.activityId()).orElse(null),
                        next.find(run.activityId()).orElse(null));
                if (reason == null) {
                    continued++;
                } else {
                    // Removes the run from the copied profile only; the live profile still holds
                    // it.
                    iterator.remove();
                    aborted.add(new RegistryReconciliation.AbortedRun(
                            profile.playerId(), run.activityId(), reason));
                }
            }
        }
        return new RegistryReloadPlan(previous, next, reconciledProfiles,
                new RegistryReconciliation(continued, aborted));
    }

    public void commitRegistryReplacement(RegistryReloadPlan plan) {
        Objects.requireNonNull(plan, "plan");
        // Identity comparison: if another reload was committed after this plan was prepared, the
        // plan's verdicts were computed against a stale registry, so it is refused.
        if (registry != plan.previousRegistry()) {
            throw new IllegalStateException(
                    "registry changed after reload plan was prepared");
        }
        registry = plan.replacementRegistry();
        // Only the runs the plan aborted leave the live profiles, so progress, points and
        // completions made since the plan was prepared are kept.
        for (RegistryReconciliation.AbortedRun aborted : plan.reconciliation().abortedRuns()) {
            // The profile may have been removed since the plan was prepared, for example by
            // restoreProfile with an empty checkpoint.
            PlayerProfile profile = profiles.get(aborted.playerId());
            if (profile != null) {
                profile.activeRuns().remove(aborted.activityId());
            }
        }
    }

    public ActivityRegistry registry() {
        return registry;
    }

    /**
     * Installs the loaded profile objects as they are and then checks each stored run against the
     * current registry. Checks run in this order: kind, a map key that differs from the run id or
     * a definition that is missing, revision, fingerprint, and finally full state validation.
     * Failing runs are dropped and reported.
     */
    public RegistryReconciliation replaceProfiles(Map<UUID, PlayerProfile> loaded) {
        profiles.clear();
        profiles.putAll(Objects.requireNonNull(loaded, "loaded"));
        long now = clock.millis();
        List<RegistryReconciliation.AbortedRun> aborted = new ArrayList<>();
        int continued = 0;
        for (PlayerProfile profile : profiles.values()) {
            Iterator<Map.Entry<String, ActiveRun>> iterator =
                    profile.activeRuns().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ActiveRun> entry = iterator.next();
                ActiveRun run = entry.getValue();
                ActivityDefinition actual = registry.find(run.activityId()).orElse(null);
                String reason;
                if (run.kind() != ActivityKind.CHALLENGE) {
                    reason = "unsupported-activity-kind";
                } else if (!entry.getKey().equals(run.activityId())
                        || actual == null) {
                    reason = "orphaned-on-load";
                } else if (run.revision() != actual.revision()) {
                    reason = "revision-mismatch";
                } else if (!run.definitionFingerprint()
                        .equals(ActivityFingerprint.of(actual))) {
                    reason = "definition-fingerprint-mismatch";
                } else if (!isValidRunState(run, actual)) {
                    reason = "invalid-run-state";
                } else {
                    reason = null;
                }
                if (reason == null) {
                    // Surviving runs start offline with their tick reset to now, so time spent
                    // unloaded is never charged to online timers; setOnline must be called before
                    // they count down.
                    run.online(false);
                    run.lastOnlineTick(now);
                    continued++;
                } else {
                    iterator.remove();
                    aborted.add(new RegistryReconciliation.AbortedRun(
                            profile.playerId(), run.activityId(), reason));
                }
            }
        }
        return new RegistryReconciliation(continued, aborted);
    }

    public Map<UUID, PlayerProfile> profiles() {
        // Only the map is copied; the PlayerProfile values are the live objects that the engine
        // mutates.
        return Map.copyOf(profiles);
    }

    /**
     * The copy is keyed by each profile's own playerId rather than by the source map key.
     */
    private static Map<UUID, PlayerProfile> copyProfiles(
            Map<UUID, PlayerProfile> source) {
        Map<UUID, PlayerProfile> copy = new LinkedHashMap<>();
        for (PlayerProfile profile : source.values()) {
            copy.put(profile.playerId(), copyProfile(profile));
        }
        return copy;
    }

    /**
     * Rebuilds every run field by field, so removing runs from the copy does not affect the source
     * map; a profile without a last known name gets an empty string.
     */
    private static PlayerProfile copyProfile(PlayerProfile profile) {
        Map<String, ActiveRun> activeRuns = new LinkedHashMap<>();
        for (Map.Entry<String, ActiveRun> entry :
                profile.activeRuns().entrySet()) {
            ActiveRun run = entry.getValue();
            activeRuns.put(entry.getKey(),
                    new ActiveRun(run.activityId(), run.revision(), run.kind(),
                            run.stepIndex(), run.progress(), run.failureCounters(),
                            run.startedAt(), run.stepStartedAt(), run.runDeadline(),
                            run.stepDeadline(), run.runOnlineRemaining(),
                            run.stepOnlineRemaining(), run.lastOnlineTick(),
                            run.online(), run.definitionFingerprint()));
        }
        return new PlayerProfile(profile.playerId(),
                profile.lastKnownName().orElse(""),
                profile.points(), activeRuns, profile.completions());
    }

    /**
     * Returns a detached copy that restoreProfile can later reinstate; an empty result means no
     * profile existed, and restoring that removes the player.
     */
    public Optional<PlayerProfile> snapshotProfile(UUID playerId) {
        PlayerProfile profile = profiles.get(playerId);
        return profile == null ? Optional.empty() : Optional.of(copyProfile(profile));
    }

    public void restoreProfile(UUID playerId, Optional<PlayerProfile> checkpoint) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(checkpoint, "checkpoint");
        if (checkpoint.isPresent()) {
            profiles.put(playerId, copyProfile(checkpoint.orElseThrow()));
        } else {
            profiles.remove(playerId);
        }
    }

    /**
     * Creates and stores an empty profile on first use, so callers never receive null.
     */
    public PlayerProfile profile(UUID playerId) {
        return profiles.computeIfAbsent(playerId, PlayerProfile::new);
    }

    public Optional<ActiveRun> activeRun(UUID playerId, String activityId) {
        return Optional.ofNullable(profile(playerId).activeRuns().get(activityId));
    }

    /**
     * Checks run in this order: an unknown activity, a kind other than CHALLENGE, an already
     * active run, the per-kind limit, then the repeat rules. For example, a run completed at 1,000
     * ms with a 30 s cooldown is rejected until now reaches 31,000 ms. A COOLDOWN mode without a
     * duration counts as zero.
     */
    public EngineResult start(UUID playerId, String activityId, boolean online) {
        long now = clock.millis();
        ActivityDefinition activity = registry.find(activityId).orElse(null);
        if (activity == null) {
            return rejected(activityId, "unknown-activity");
        }
        if (activity.kind() != ActivityKind.CHALLENGE) {
            return rejected(activityId, "unsupported-activity-kind");
        }
        PlayerProfile profile = profile(playerId);
        if (profile.activeRuns().containsKey(activityId)) {
            return rejected(activityId, "already-active");
        }
        // Only CHALLENGE runs pass the checks in start and replaceProfiles, so this in effect
        // counts every active run of the player; with a limit of 3 and three active runs the start
        // is rejected.
        long sameKind = profile.activeRuns().values().stream()
                .filter(candidate -> candidate.kind() == activity.kind()).count();
        if (sameKind >= maxActiveChallenges) {
            return rejected(activityId, "activity-limit");
        }
        CompletionStats previous = profile.completions().get(activityId);
        if (previous != null) {
            if (activity.repeat().mode() == RepeatMode.NEVER) {
                return rejected(activityId, "already-completed");
            }
            if (activity.repeat().mode() == RepeatMode.COOLDOWN) {
                Duration cooldown = activity.repeat().cooldown().orElse(Duration.ZERO);
                if (now < previous.lastCompletedAt() + cooldown.toMillis()) {
                    return rejected(activityId, "cooldown");
                }
            }
        }
        // The run pins the id, revision, kind and fingerprint of the definition so that reloads
        // and profile loads can detect a changed definition later.
        ActiveRun run = new ActiveRun(activity.id(), activity.revision(),
                activity.kind(), 0, now, ActivityFingerprint.of(activity));
        run.online(online);
        run.lastOnlineTick(now);
        // The run timer is armed before the first step, and initializeStep also seeds the
        // objective progress and resets the online tick.
        initializeRunTimer(run, activity.timer(), now);
        initializeStep(run, activity.steps().getFirst(), now);
        profile.activeRuns().put(activity.id(), run);
        return new EngineResult(true, List.of(
                EngineEvent.simple(EngineEventType.STARTED, activity.id(), 0, "started"),
                EngineEvent.simple(
                        EngineEventType.STEP_STARTED, activity.id(), 0, "first-step")));
    }

    public EngineResult cancel(UUID playerId, String activityId) {
        return cancel(playerId, activityId, "player-cancelled");
    }

    /**
     * Cancellation is judged by the current registry definition; a run whose activity is no longer
     * registered cannot be cancelled here.
     */
    public EngineResult cancel(UUID playerId, String activityId, String cancellationReason) {
        Objects.requireNonNull(cancellationReason, "cancellationReason");
        PlayerProfile profile = profile(playerId);
        ActiveRun run = profile.activeRuns().get(activityId);
        if (run == null) {
            return rejected(activityId, "not-active");
        }
        ActivityDefinition activity = registry.find(activityId).orElse(null);
        if (activity == null || !activity.activation().cancellable()) {
            return rejected(activityId, "not-cancellable");
        }
        profile.activeRuns().remove(activityId);
        return new EngineResult(true, List.of(EngineEvent.simple(
                EngineEventType.CANCELLED, activityId, run.stepIndex(),
                cancellationReason)));
    }

    public EngineResult applyFact(UUID playerId, EventFact fact) {
        Objects.requireNonNull(fact, "fact");
        // These early returns come before updateTimers, so an ignored fact does not move any
        // timer.
        if (excludedGameModes.contains(fact.playMode())) {
            return EngineResult.unchanged();
        }
        PlayerProfile profile = profile(playerId);
        if (profile.activeRuns().isEmpty()) {
            return EngineResult.unchanged();
        }
        long now = clock.millis();
        List<EngineEvent> events = new ArrayList<>();
        // Expired timers may fail or reset runs before the fact is applied, so a fact arriving
        // after a deadline does not count.
        boolean mutated = updateTimers(profile, now, events);
        // Iterates over a snapshot because completeStep can remove the run from the profile map
        // during the loop.
        List<ActiveRun> candidates = new ArrayList<>(profile.activeRuns().values());
        for (ActiveRun run : candidates) {
            // Skips runs that are no longer in the profile.
            if (!profile.activeRuns().containsKey(run.activityId())) {
                continue;
            }
            ActivityDefinition activity = registry.find(run.activityId()).orElse(null);
            if (activity == null || run.stepIndex() >= activity.steps().size()) {
                continue;
            }
            StepDefinition step = activity.steps().get(run.stepIndex());
            boolean runChanged = false;
            for (ObjectiveDefinition objective : step.objectives()) {
                if (!matches(objective, fact)) {
                    continue;
                }
                long current = run.progress().getOrDefault(objective.id(), 0L);
                if (current >= objective.amount()) {
                    continue;
                }
                // Clamps to what the objective still needs: with an amount of 10, current progress
                // of 7 and a fact amount of 5, the increment is 3, and the rate cap may lower it
                // further.
                long increment = Math.min(fact.amount(), objective.amount() - current);
                increment = applyRateCap(run, objective, increment, now);
                if (increment <= 0) {
                    continue;
                }
                long next = current + increment;
                run.progress().put(objective.id(), next);
                events.add(new EngineEvent(EngineEventType.PROGRESS, activity.id(),
                        run.stepIndex(), Optional.of(objective.id()),
                        next, objective.amount(), 0, "progress"));
                runChanged = true;
                mutated = true;
            }
            // Completion is checked only when this fact added progress; the next step starts with
            // zeroed progress, so a single fact advances at most one step per run.
            if (runChanged && isStepComplete(run, step)) {
                completeStep(profile, run, activity, now, events);
            }
        }
        return new EngineResult(mutated, events);
    }

    /**
     * Collects the run-wide rules first and then the current step's rules, and keeps a separate
     * counter for each scope so that the same rule id in both scopes never shares a count. Damage
     * adds the non-negative amount, while every other trigger adds 1. A null target matches only
     * rules that have no target.
     */
    public EngineResult applyFailure(UUID playerId,
            FailureTrigger trigger, double amount, String target) {
        PlayerProfile profile = profile(playerId);
        long now = clock.millis();
        List<EngineEvent> events = new ArrayList<>();
        boolean mutated = updateTimers(profile, now, events);
        List<ActiveRun> candidates = new ArrayList<>(profile.activeRuns().values());
        for (ActiveRun run : candidates) {
            ActivityDefinition activity = registry.find(run.activityId()).orElse(null);
            if (activity == null || run.stepIndex() >= activity.steps().size()) {
                continue;
            }
            List<ScopedFailureRule> rules = new ArrayList<>();
            activity.failureRules().forEach(rule -> rules.add(new ScopedFailureRule(rule, true)));
            activity.steps().get(run.stepIndex()).failureRules()
                    .forEach(rule -> rules.add(new ScopedFailureRule(rule, false)));
            for (ScopedFailureRule scoped : rules) {
                FailureRule rule = scoped.rule();
                if (rule.trigger() != trigger || !targetMatches(rule, target)) {
                    continue;
                }
                double delta = trigger == FailureTrigger.DAMAGE_TAKEN
                        ? Math.max(0.0D, amount) : 1.0D;
                String counterKey = (scoped.runWide() ? "run:" : "step:") + rule.id();
                double next = run.failureCounters().merge(counterKey, delta, Double::sum);
                // Any matching rule marks the result as mutated, even when its threshold is not
                // yet reached.
                mutated = true;
                // The epsilon absorbs floating-point error in summed damage, so totals such as 0.1
                // + 0.2 still reach a threshold of 0.3.
                if (next + 0.000000001D >= rule.triggerAt()) {
                    // The counter is cleared before the action runs so that counting restarts from
                    // zero, and break lets at most one rule fire per run per call.
                    run.failureCounters().remove(counterKey);
                    applyFailureAction(profile, run, activity, rule.action(),
                            now, events, "rule:" + rule.id());
                    break;
                }
            }
        }
        return new EngineResult(mutated, events);
    }

    /**
     * Timers are settled under the old online state first, so the time before the switch is
     * charged according to whether the player was online then.
     */
    public EngineResult setOnline(UUID playerId, boolean online) {
        PlayerProfile profile = profile(playerId);
        long now = clock.millis();
        List<EngineEvent> events = new ArrayList<>();
        boolean mutated = updateTimers(profile, now, events);
        for (ActiveRun run : profile.activeRuns().values()) {
            if (run.online() != online) {
                run.online(online);
                run.lastOnlineTick(now);
                mutated = true;
            }
        }
        return new EngineResult(mutated, events);
    }

    /**
     * Settles timers only; this is the path by which timers expire when no facts arrive.
     */
    public EngineResult tick(UUID playerId) {
        PlayerProfile profile = profile(playerId);
        List<EngineEvent> events = new ArrayList<>();
        boolean mutated = updateTimers(profile, clock.millis(), events);
        return new EngineResult(mutated, events);
    }

    /**
     * Reads the stored fields without settling timers, so online time is as of the last update. A
     * value of -1 means there is no timer; otherwise it returns the smaller of the present values.
     * For example, a run with 5,000 ms left and no step timer returns 5,000.
     */
    public long remainingMillis(ActiveRun run) {
        long now = clock.millis();
        long runRemaining = remaining(run.runDeadline(), run.runOnlineRemaining(), now);
        long stepRemaining = remaining(run.stepDeadline(), run.stepOnlineRemaining(), now);
        if (runRemaining < 0L) {
            return stepRemaining;
        }
        if (stepRemaining < 0L) {
            return runRemaining;
        }
        return Math.min(runRemaining, stepRemaining);
    }

    /**
     * Charges online time only while the run is online. For example, 10,000 ms remaining, a last
     * tick at 2,000 and now at 5,000 leaves 7,000 ms. The tick is advanced even when offline, so
     * offline time is never charged later. A run timer expiry takes precedence over the step
     * timer, so at most one timer action runs per run per call.
     */
    private boolean updateTimers(PlayerProfile profile, long now, List<EngineEvent> events) {
        boolean mutated = false;
        List<ActiveRun> candidates = new ArrayList<>(profile.activeRuns().values());
        for (ActiveRun run : candidates) {
            ActivityDefinition activity = registry.find(run.activityId()).orElse(null);
            if (activity == null || run.stepIndex() >= activity.steps().size()) {
                continue;
            }
            long elapsed = Math.max(0L, now - run.lastOnlineTick());
            if (run.online() && elapsed > 0L) {
                if (run.runOnlineRemaining() >= 0L) {
                    run.runOnlineRemaining(Math.max(
                            0L, run.runOnlineRemaining() - elapsed));
                    mutated = true;
                }
                if (run.stepOnlineRemaining() >= 0L) {
                    run.stepOnlineRemaining(Math.max(
                            0L, run.stepOnlineRemaining() - elapsed));
                    mutated = true;
                }
            }
            run.lastOnlineTick(now);
            Optional<FailureAction> expired = Optional.empty();
            boolean runTimerExpired = isExpired(
                    run.runDeadline(), run.runOnlineRemaining(), now);
            if (runTimerExpired) {
                expired = activity.timer().map(TimerDefinition::onExpire);
            }
            if (expired.isEmpty() && isExpired(
                    run.stepDeadline(), run.stepOnlineRemaining(), now)) {
                expired = activity.steps().get(run.stepIndex()).timer()
                        .map(TimerDefinition::onExpire);
            }
            if (expired.isPresent()) {
                FailureAction action = expired.orElseThrow();
                // Without re-arming, the run timer would stay expired and fire again on every
                // update; RESET_STEP re-arms only the step timer, while RESET_RUN re-arms both
                // itself.
                if (runTimerExpired && action == FailureAction.RESET_STEP) {
                    initializeRunTimer(run, activity.timer(), now);
                }
                applyFailureAction(profile, run, activity, action, now, events,
                        "timer-expired");
                mutated = true;
            }
        }
        return mutated;
    }

    /**
     * Either advances to the next step and starts it, or finishes the activity. Finishing adds
     * points, records the completion statistics and removes the run. The duration is measured from
     * the run's start, including any offline time.
     */
    private void completeStep(PlayerProfile profile, ActiveRun run,
            ActivityDefinition activity, long now, List<EngineEvent> events) {
        int completedIndex = run.stepIndex();
        events.add(EngineEvent.simple(EngineEventType.STEP_COMPLETED,
                activity.id(), completedIndex, "step-complete"));
        if (completedIndex + 1 < activity.steps().size()) {
            run.stepIndex(completedIndex + 1);
            initializeStep(run, activity.steps().get(run.stepIndex()), now);
            events.add(EngineEvent.simple(EngineEventType.STEP_STARTED,
                    activity.id(), run.stepIndex(), "auto-advance"));
            return;
        }
        long points = safeRewardPoints(activity);
        // When the profile refuses the points, the completion still counts but the event reports 0
        // points.
        if (!profile.tryAddPoints(points)) {
            points = 0L;
        }
        long duration = Math.max(0L, now - run.startedAt());
        CompletionStats previous = profile.completions().get(activity.id());
        // A first completion always counts as a personal best; later ones count only when strictly
        // faster, e.g. 45,000 ms against a best of 60,000 ms.
        boolean newPersonalBest = previous == null
                || duration < previous.bestDurationMillis();
        CompletionStats updated = previous == null
                ? new CompletionStats(1, now, duration)
                : previous.completedAgain(now, duration);
        profile.completions().put(activity.id(), updated);
        profile.activeRuns().remove(activity.id());
        events.add(new EngineEvent(EngineEventType.COMPLETED, activity.id(),
                completedIndex, Optional.empty(), 0L, 0L, points,
                "activity-complete", Optional.of(new CompletionMetadata(
                        duration, updated.bestDurationMillis(), newPersonalBest))));
    }

    private void applyFailureAction(PlayerProfile profile, ActiveRun run,
            ActivityDefinition activity, FailureAction action, long now,
            List<EngineEvent> events, String reason) {
        // RESET_STEP keeps run-wide counters but clears step counters and rate windows through
        // initializeStep, while RESET_RUN clears every counter. Any other action changes nothing
        // and emits no event.
        switch (action) {
            case FAIL_RUN -> {
                profile.activeRuns().remove(activity.id());
                events.add(EngineEvent.simple(EngineEventType.FAILED,
                        activity.id(), run.stepIndex(), reason));
            }
            case RESET_STEP -> {
                initializeStep(run, activity.steps().get(run.stepIndex()), now);
                events.add(EngineEvent.simple(EngineEventType.RESET_STEP,
                        activity.id(), run.stepIndex(), reason));
            }
            case RESET_RUN -> {
                run.stepIndex(0);
                run.progress().clear();
                run.failureCounters().clear();
                initializeRunTimer(run, activity.timer(), now);
                initializeStep(run, activity.steps().getFirst(), now);
                events.add(EngineEvent.simple(
                        EngineEventType.RESET_RUN, activity.id(), 0, reason));
            }
            default -> {
            }
        }
    }

    /**
     * Encodes the timer as a deadline greater than zero for WALL clocks or an onlineRemaining of
     * zero or more for online clocks; 0 and -1 mean that no such timer exists, and
     * isValidTimerState checks this encoding.
     */
    private void initializeRunTimer(ActiveRun run, Optional<TimerDefinition> timer, long now) {
        run.runDeadline(0L);
        run.runOnlineRemaining(-1L);
        timer.ifPresent(value -> {
            if (value.clock() == TimerClock.WALL) {
                // A deadline that would overflow is held at Long.MAX_VALUE, so it never expires.
                run.runDeadline(safeAdd(now, value.duration().toMillis()));
            } else {
                run.runOnlineRemaining(value.duration().toMillis());
            }
        });
    }

    private void initializeStep(ActiveRun run, StepDefinition step, long now) {
        run.progress().clear();
        // Drops every counter that is not run-wide, including the step rule counters and the
        // "rate:" window entries of the previous step.
        run.failureCounters().keySet().removeIf(key -> !key.startsWith("run:"));
        for (ObjectiveDefinition objective : step.objectives()) {
            // Each objective of the new step is seeded with zero, so the progress keys match
            // exactly the set that isValidRunState expects.
            run.progress().put(objective.id(), 0L);
        }
        run.stepStartedAt(now);
        run.stepDeadline(0L);
        run.stepOnlineRemaining(-1L);
        step.timer().ifPresent(value -> {
            if (value.clock() == TimerClock.WALL) {
                run.stepDeadline(safeAdd(now, value.duration().toMillis()));
            } else {
                run.stepOnlineRemaining(value.duration().toMillis());
            }
        });
        // Resetting the tick keeps time from before the step starts out of the new step's online
        // timer.
        run.lastOnlineTick(now);
    }

    /**
     * Filters are checked in a fixed order, and the first mismatch rejects the fact. The game-mode
     * set must contain the fact's mode, so an empty set matches nothing, whereas an empty world
     * set matches any world. A non-empty denied-spawn list rejects facts that have no spawn
     * reason, and reasons are compared upper-cased in Locale.ROOT.
     */
    private boolean matches(ObjectiveDefinition objective, EventFact fact) {
        if (objective.type() != fact.type()) {
            return false;
        }
        if (!objective.filters().gameModes().contains(fact.playMode())) {
            return false;
        }
        if (objective.type() == ObjectiveType.ENTITY_KILL) {
            KillMethod method = fact.killMethod().orElse(null);
            if (method == null) {
                return false;
            }
            if (objective.filters().killerCredit() == KillerCredit.DIRECT
                    && method != KillMethod.DIRECT) {
                return false;
            }
        }
        if (!objective.filters().worlds().isEmpty()
                && !objective.filters().worlds().contains(fact.world())) {
            return false;
        }
        if (objective.filters().blockOrigin()
                == BlockOrigin.NOT_TRACKED_AS_PLAYER_PLACED
                && fact.trackedPlayerPlacedBlock()) {
            return false;
        }
        if (!objective.filters().deniedSpawnReasons().isEmpty()) {
            if (fact.spawnReason().isEmpty()) {
                return false;
            }
            if (objective.filters().deniedSpawnReasons().contains(
                    fact.spawnReason().orElseThrow().toUpperCase(Locale.ROOT))) {
                return false;
            }
        }
        return switch (objective.target()) {
            case ObjectiveTarget.None ignored -> true;
            case ObjectiveTarget.Key key -> fact.target()
                    .map(target -> target.equals(key.value()))
                    .orElse(false);
            // Uses the squared distance to avoid a square root: with a radius of 5, a squared
            // distance of 24 matches and 26 does not. A fact whose x is not finite never matches.
            case ObjectiveTarget.Location location ->
                    location.world().equals(fact.world())
                    && Double.isFinite(fact.x())
                    && distanceSquared(location, fact)
                    <= location.radius() * location.radius();
        };
    }

    private static double distanceSquared(ObjectiveTarget.Location location, EventFact fact) {
        double dx = location.x() - fact.x();
        double dy = location.y() - fact.y();
        double dz = location.z() - fact.z();
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Missing progress counts as zero, and a step with no objectives is complete at once because
     * allMatch is true on an empty stream.
     */
    private static boolean isStepComplete(ActiveRun run, StepDefinition step) {
        return step.objectives().stream().allMatch(objective ->
                run.progress().getOrDefault(objective.id(), 0L) >= objective.amount());
    }

    /**
     * The run must match the previous definition and the replacement by both revision and
     * equality, so any change to the activity aborts its running runs; after that, the run's state
     * is validated against the replacement.
     */
    private static String reloadIncompatibility(String mapKey, ActiveRun run,
            ActivityDefinition previous, ActivityDefinition replacement) {
        if (run.kind() != ActivityKind.CHALLENGE) {
            return "unsupported-activity-kind";
        }
        if (!mapKey.equals(run.activityId()) || previous == null) {
            return "orphaned-before-reload";
        }
        if (replacement == null) {
            return "activity-removed";
        }
        if (run.revision() != previous.revision()
                || run.revision() != replacement.revision()) {
            return "revision-mismatch";
        }
        if (!previous.equals(replacement)) {
            return "definition-changed";
        }
        return isValidRunState(run, replacement) ? null : "invalid-run-state";
    }

    /**
     * Accepts only the state the engine itself could have produced: a matching fingerprint and
     * kind, a step index in range, exactly the step's objective keys with progress between 0 and
     * the objective's amount, a step not yet complete (completed steps are advanced immediately),
     * consistent timer fields, and well-formed counters.
     */
    private static boolean isValidRunState(ActiveRun run, ActivityDefinition definition) {
        if (!run.definitionFingerprint().equals(ActivityFingerprint.of(definition))
                || run.kind() != definition.kind()
                || run.stepIndex() < 0
                || run.stepIndex() >= definition.steps().size()) {
            return false;
        }
        StepDefinition step = definition.steps().get(run.stepIndex());
        Set<String> expectedObjectives = new HashSet<>();
        for (ObjectiveDefinition objective : step.objectives()) {
            expectedObjectives.add(objective.id());
            Long progress = run.progress().get(objective.id());
            if (progress == null || progress < 0L
                    || progress > objective.amount()) {
                return false;
            }
        }
        if (!run.progress().keySet().equals(expectedObjectives)
                || isStepComplete(run, step)) {
            return false;
        }
        if (!isValidTimerState(definition.timer(), run.runDeadline(),
                run.runOnlineRemaining())
                || !isValidTimerState(step.timer(), run.stepDeadline(),
                run.stepOnlineRemaining())) {
            return false;
        }
        return hasValidFailureCounters(run, definition, step);
    }

    /**
     * WALL timers need a positive deadline and no online remainder. ONLINE timers need no deadline
     * and a remainder between 0 and a positive duration; 0 is allowed because an expiry may still
     * be pending. A duration too large to convert to milliseconds makes the state invalid.
     */
    private static boolean isValidTimerState(Optional<TimerDefinition> timer,
            long deadline, long onlineRemaining) {
        if (timer.isEmpty()) {
            return deadline == 0L && onlineRemaining == -1L;
        }
        TimerDefinition definition = timer.orElseThrow();
        return switch (definition.clock()) {
            case WALL -> deadline > 0L && onlineRemaining == -1L;
            case ONLINE -> {
                try {
                    long duration = definition.duration().toMillis();
                    yield deadline == 0L
                            && duration > 0L
                            && onlineRemaining >= 0L
                            && onlineRemaining <= duration;
                } catch (ArithmeticException ex) {
                    yield false;
                }
            }
        };
    }

    /**
     * Allowed keys are the scoped rule counters plus a start and count pair for each capped
     * objective of the current step. All values must be finite and non-negative, and rate values
     * must be whole numbers. A count may not exceed its cap, so with a cap of 20 a count of 20
     * passes and 21 fails.
     */
    private static boolean hasValidFailureCounters(ActiveRun run,
            ActivityDefinition activity, StepDefinition step) {
        Set<String> failureKeys = new HashSet<>();
        activity.failureRules().forEach(rule -> failureKeys.add("run:" + rule.id()));
        step.failureRules().forEach(rule -> failureKeys.add("step:" + rule.id()));

        Set<String> rateStartKeys = new HashSet<>();
        Map<String, Integer> rateCountCaps = new LinkedHashMap<>();
        for (ObjectiveDefinition objective : step.objectives()) {
            if (objective.filters().perMinuteCap().isEmpty()) {
                continue;
            }
            int cap = objective.filters().perMinuteCap().getAsInt();
            if (cap < 1) {
                return false;
            }
            rateStartKeys.add("rate:" + objective.id() + ":start");
            rateCountCaps.put("rate:" + objective.id() + ":count", cap);
        }

        for (Map.Entry<String, Double> entry : run.failureCounters().entrySet()) {
            String key = entry.getKey();
            Double value = entry.getValue();
            if (key == null || value == null || !Double.isFinite(value)
                    || value < 0.0D) {
                return false;
            }
            if (failureKeys.contains(key)) {
                continue;
            }
            if (rateStartKeys.contains(key)) {
                if (value != Math.rint(value) || value > Long.MAX_VALUE) {
                    return false;
                }
                continue;
            }
            Integer cap = rateCountCaps.get(key);
            if (cap == null || value != Math.rint(value) || value > cap) {
                return false;
            }
        }
        // A window start without its count, or a count without its start, cannot come from
        // applyRateCap, so either one alone is rejected.
        for (String countKey : rateCountCaps.keySet()) {
            String prefix = countKey.substring(
                    0, countKey.length() - ":count".length());
            if (run.failureCounters().containsKey(countKey)
                    != run.failureCounters().containsKey(prefix + ":start")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps a fixed 60 s window per objective in failureCounters, storing the start and the used
     * count as doubles. For example, with a cap of 10, 8 already used and a request of 5, it
     * accepts 2 and stores a count of 10, and later requests in the same window get 0.
     */
    private static long applyRateCap(ActiveRun run,
            ObjectiveDefinition objective, long requested, long now) {
        if (objective.filters().perMinuteCap().isEmpty()) {
            return requested;
        }
        int cap = objective.filters().perMinuteCap().getAsInt();
        String startKey = "rate:" + objective.id() + ":start";
        String countKey = "rate:" + objective.id() + ":count";
        long windowStart = run.failureCounters()
                .getOrDefault(startKey, (double) now).longValue();
        long used = run.failureCounters().getOrDefault(countKey, 0.0D).longValue();
        // The window restarts after 60,000 ms, or when the clock has gone backward past the stored
        // start.
        if (now - windowStart >= 60_000L || now < windowStart) {
            windowStart = now;
            used = 0L;
        }
        long allowed = Math.max(0L, cap - used);
        long accepted = Math.min(requested, allowed);
        // Both entries are written even when nothing is accepted, which keeps the start and count
        // pair together as hasValidFailureCounters requires.
        run.failureCounters().put(startKey, (double) windowStart);
        run.failureCounters().put(countKey, (double) (used + accepted));
        return accepted;
    }

    /**
     * A rule without a target matches any target, including null; a rule with a target requires an
     * exact equal string.
     */
    private static boolean targetMatches(FailureRule rule, String actual) {
        return rule.target().isEmpty()
                || actual != null && rule.target().orElseThrow().equals(actual);
    }

    private static boolean isExpired(long deadline, long onlineRemaining, long now) {
        // An onlineRemaining of -1 means no timer and never expires; only exactly 0 does.
        return (deadline > 0L && now >= deadline) || onlineRemaining == 0L;
    }

    /**
     * Returns the wall time left, clamped at zero, or else the stored online remainder, which is
     * -1 when there is no timer.
     */
    private static long remaining(long deadline, long onlineRemaining, long now) {
        if (deadline > 0L) {
            return Math.max(0L, deadline - now);
        }
        return onlineRemaining;
    }

    /**
     * Saturates at Long.MAX_VALUE instead of throwing when the sum overflows.
     */
    private static long safeAdd(long left, long right) {
        try {
            return Math.addExact(left, right);
        } catch (ArithmeticException ex) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Sums only POINTS rewards, so rewards of 10 and 5 give 15; any negative amount, or a sum that
     * would overflow, makes the whole reward 0.
     */
    private static long safeRewardPoints(ActivityDefinition activity) {
        long total = 0L;
        for (RewardDefinition reward : activity.rewards()) {
            if (reward.type() != RewardType.POINTS) {
                continue;
            }
            if (reward.amount() < 0
                    || Long.MAX_VALUE - total < reward.amount()) {
                return 0L;
            }
            total += reward.amount();
        }
        return total;
    }

    private static EngineResult rejected(String activityId, String reason) {
        // Rejections report no mutation and use step index -1, since no run step applies.
        return new EngineResult(false, List.of(EngineEvent.simple(
                EngineEventType.REJECTED, activityId, -1, reason)));
    }

    /**
     * runWide chooses the "run:" or "step:" prefix of the counter key, which decides whether
     * initializeStep clears the counter.
     */
    private record ScopedFailureRule(FailureRule rule, boolean runWide) {
    }
}
