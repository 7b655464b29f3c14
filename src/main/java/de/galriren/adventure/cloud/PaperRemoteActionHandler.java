/*
 * Carries out cloud-issued challenge start and stop actions on the Paper server by moving each
 * onto the main server thread and reporting the result through a CompletableFuture. Both execute
 * overloads check that the plugin is enabled, schedule one task and complete the future inside it.
 * executeOnServerThread hands actions for the all-players sentinel to executeServerWide and
 * handles the rest for one online player. A start validates the prepared registry against active
 * runs, replaces the registry, then starts; engine results become ActionOutcome codes through
 * mapStart, mapStop, has and rejection.
 */
package de.galriren.adventure.cloud;

import de.galriren.adventure.SmpAdventurePlugin;
import de.galriren.adventure.engine.ActiveRun;
import de.galriren.adventure.engine.EngineEvent;
import de.galriren.adventure.engine.EngineEventType;
import de.galriren.adventure.engine.EngineResult;
import de.galriren.adventure.paper.AdventureRuntime;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class PaperRemoteActionHandler implements RemoteActionHandler {
    private final SmpAdventurePlugin plugin;
    /**
     * Read through get() on each execution, on the server thread, rather than captured once.
     */
    private final Supplier<AdventureRuntime> runtimeSupplier;

    public PaperRemoteActionHandler(
            SmpAdventurePlugin plugin,
            Supplier<AdventureRuntime> runtimeSupplier) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.runtimeSupplier = Objects.requireNonNull(runtimeSupplier, "runtimeSupplier");
    }

    @Override
    public CompletableFuture<ActionOutcome> execute(
            RemoteAction action,
            Optional<CloudChallengeInstaller.PreparedChallenge> preparedChallenge) {
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(preparedChallenge, "preparedChallenge");
        CompletableFuture<ActionOutcome> future = new CompletableFuture<>();
        // Completes at once without scheduling, because Bukkit refuses to schedule tasks for a
        // disabled plugin.
        if (!plugin.isEnabled()) {
            future.complete(new ActionOutcome(ActionOutcome.Status.FAILED, "plugin-disabled"));
            return future;
        }
        // The task runs on a later tick of the main thread, so a caller that blocks the main
        // thread waiting on this future would never see it complete.
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                future.complete(executeOnServerThread(action, preparedChallenge));
            } catch (RuntimeException exception) {
                // A runtime failure becomes FAILED instead of leaving the future incomplete.
                future.complete(new ActionOutcome(ActionOutcome.Status.FAILED, "server-action-failed"));
            }
        });
        return future;
    }

    @Override
    public CompletableFuture<ActionOutcome> execute(
            RemoteAction action,
            Optional<CloudChallengeInstaller.PreparedChallenge> preparedChallenge,
            BooleanSupplier stillAuthorized) {
        Objects.requireNonNull(stillAuthorized, "stillAuthorized");
        CompletableFuture<ActionOutcome> future = new CompletableFuture<>();
        if (!plugin.isEnabled()) {
            future.complete(new ActionOutcome(ActionOutcome.Status.FAILED, "plugin-disabled"));
            return future;
        }
        // Authorization is checked on the server thread right before execution.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // A revoked authorization gives a rejected outcome, not FAILED, and the runtime is not
            // touched.
            if (!stillAuthorized.getAsBoolean()) {
                future.complete(ActionOutcome.rejected("action-cancelled"));
                return;
            }
            try {
                future.complete(executeOnServerThread(action, preparedChallenge));
            } catch (RuntimeException exception) {
                future.complete(new ActionOutcome(ActionOutcome.Status.FAILED, "server-action-failed"));
            }
        });
        return future;
    }

    private ActionOutcome executeOnServerThread(
            RemoteAction action,
            Optional<CloudChallengeInstaller.PreparedChallenge> preparedChallenge) {
        // Returns FAILED instead of touching players or the runtime off the main thread.
        if (!Bukkit.isPrimaryThread()) {
            return new ActionOutcome(
                    ActionOutcome.Status.FAILED,
                    "wrong-server-thread");
        }
        AdventureRuntime runtime = runtimeSupplier.get();
        if (action.targetsAllOnlinePlayers()) {
            return executeServerWide(action, preparedChallenge, runtime);
        }
        Player player = Bukkit.getPlayer(action.playerUuid());
        // Rejects before any registry work, so a start for an absent player leaves the registry
        // unchanged.
        if (player == null || !player.isOnline()) {
            return ActionOutcome.rejected("player-offline");
        }

        if (action.type() == RemoteActionType.START_CHALLENGE) {
            // A start needs prepared content; without it the action is rejected, not failed.
            CloudChallengeInstaller.PreparedChallenge prepared = preparedChallenge.orElse(null);
            if (prepared == null) {
                return ActionOutcome.rejected("missing-prepared-challenge");
            }
            // The new registry must still contain the definitions of
            // all currently active challenges before it replaces the old one.
            boolean removesActiveDefinition = runtime.engine().profiles().values().stream()
                    .flatMap(profile -> profile.activeRuns().values().stream())
                    .anyMatch(run -> prepared.registry().find(run.activityId()).isEmpty());
            if (removesActiveDefinition) {
                return ActionOutcome.rejected("active-content-conflict");
            }
            // Also rejects when the engine's reconciliation for the prepared registry reports any
            // aborted run; the live registry is swapped only later, at replaceRegistry.
            if (runtime.engine()
                    .prepareRegistryReplacement(prepared.registry())
                    .reconciliation()
                    .abortedCount() > 0) {
                return ActionOutcome.rejected("active-content-version-conflict");
            }
            // An active run of this challenge at another revision conflicts
            // with the prepared content.
            boolean conflictingRun = runtime.engine().profiles().values().stream()
                    .map(profile -> profile.activeRuns().get(action.challengeId()))
                    .filter(Objects::nonNull)
                    .map(ActiveRun::revision)
                    .anyMatch(revision -> revision != action.challengeRevision());
            if (conflictingRun) {
                return ActionOutcome.rejected("active-version-conflict");
            }
            // Runs once all three checks pass and before this player's run is looked at, so
            // already-active or player-version-conflict still leave the new registry installed.
            runtime.replaceRegistry(prepared.registry());
            Optional<ActiveRun> alreadyActive =
                    runtime.active(action.playerUuid(), action.challengeId());
            // Repeating a start at the same revision completes as already-active instead of
            // starting a second run.
            if (alreadyActive.isPresent()) {
                return alreadyActive.orElseThrow().revision() == action.challengeRevision()
                        ? ActionOutcome.completed("already-active")
                        : ActionOutcome.rejected("player-version-conflict");
            }
            return mapStart(runtime.start(player, action.challengeId()));
        }

        // From here the action is handled as a stop of this player's run of challengeId.
        Optional<ActiveRun> active = runtime.active(action.playerUuid(), action.challengeId());
        if (active.isEmpty()) {
            // A missing run counts as success, so repeating a stop completes as already-stopped.
            return ActionOutcome.completed("already-stopped");
        }
        // A run at a different revision than the action names is rejected rather than cancelled.
        if (active.orElseThrow().revision() != action.challengeRevision()) {
            return ActionOutcome.rejected("player-version-conflict");
        }
        return mapStop(runtime.remoteCancel(player, action.challengeId()));
    }

    private ActionOutcome executeServerWide(
            RemoteAction action,
            Optional<CloudChallengeInstaller.PreparedChallenge> preparedChallenge,
            AdventureRuntime runtime) {
        // Copies the online players once, so both loops below walk a fixed list.
        List<? extends Player> players = List.copyOf(Bukkit.getOnlinePlayers());
        if (action.type() == RemoteActionType.START_CHALLENGE) {
            CloudChallengeInstaller.PreparedChallenge prepared = preparedChallenge.orElse(null);
            if (prepared == null) {
                return ActionOutcome.rejected("missing-prepared-challenge");
            }
            // Checked after the prepared challenge, so missing content wins over an empty server
            // as the reported reason.
            if (players.isEmpty()) {
                return ActionOutcome.rejected("no-online-players");
            }
            // Same three checks as the single-player path, all before the registry is replaced.
            boolean removesActiveDefinition = runtime.engine().profiles().values().stream()
                    .flatMap(profile -> profile.activeRuns().values().stream())
                    .anyMatch(run -> prepared.registry().find(run.activityId()).isEmpty());
            if (removesActiveDefinition) {
                return ActionOutcome.rejected("active-content-conflict");
            }
            if (runtime.engine()
                    .prepareRegistryReplacement(prepared.registry())
                    .reconciliation()
                    .abortedCount() > 0) {
                return ActionOutcome.rejected("active-content-version-conflict");
            }
            boolean conflictingRun = runtime.engine().profiles().values().stream()
                    .map(profile -> profile.activeRuns().get(action.challengeId()))
                    .filter(Objects::nonNull)
                    .map(ActiveRun::revision)
                    .anyMatch(revision -> revision != action.challengeRevision());
            if (conflictingRun) {
                return ActionOutcome.rejected("active-version-conflict");
            }
            runtime.replaceRegistry(prepared.registry());
            int successful = 0;
            // Players already at the action's revision count without a new start; others count
            // only if the engine emits STARTED. Example: three players, one already active, one
            // started, one rejected, gives 2 and started-server-wide; only 0 gives
            // no-player-started.
            for (Player player : players) {
                Optional<ActiveRun> active =
                        runtime.active(player.getUniqueId(), action.challengeId());
                if (active.isPresent()
                        && active.orElseThrow().revision() == action.challengeRevision()) {
                    successful++;
                    continue;
                }
                if (has(runtime.start(player, action.challengeId()), EngineEventType.STARTED)) {
                    successful++;
                }
            }
            return successful > 0
                    ? ActionOutcome.completed("started-server-wide")
                    : ActionOutcome.rejected("no-player-started");
        }
        int stopped = 0;
        // Counts only runs at the action's revision whose cancel emits CANCELLED; runs at other
        // revisions stay active.
        for (Player player : players) {
            Optional<ActiveRun> active =
                    runtime.active(player.getUniqueId(), action.challengeId());
            if (active.isPresent()
                    && active.orElseThrow().revision() == action.challengeRevision()
                    && has(
                    runtime.remoteCancel(player, action.challengeId()),
                    EngineEventType.CANCELLED)) {
                stopped++;
            }
        }
        // A server-wide stop never rejects: zero stops still completes, as already-stopped.
        return ActionOutcome.completed(stopped > 0 ? "stopped-server-wide" : "already-stopped");
    }

    /**
     * A STARTED event anywhere in the result means success; otherwise the engine's rejection
     * reason is passed on.
     */
    private static ActionOutcome mapStart(EngineResult result) {
        if (has(result, EngineEventType.STARTED)) {
            return ActionOutcome.completed("started");
        }
        return ActionOutcome.rejected(rejection(result));
    }

    private static ActionOutcome mapStop(EngineResult result) {
        if (has(result, EngineEventType.CANCELLED)) {
            return ActionOutcome.completed("stopped");
        }
        return ActionOutcome.rejected(rejection(result));
    }

    /**
     * Scans every event, so the wanted type may sit among any others.
     */
    private static boolean has(EngineResult result, EngineEventType type) {
        return result.events().stream().anyMatch(event -> event.type() == type);
    }

    /**
     * Uses the reason of the first REJECTED event; with none, for instance an empty event list, it
     * falls back to engine-rejected.
     */
    private static String rejection(EngineResult result) {
        return result.events().stream()
                .filter(event -> event.type() == EngineEventType.REJECTED)
                .map(EngineEvent::reason)
                .findFirst()
                .orElse("engine-rejected");
    }
}
