/*
 * Runs every engine call for a player as one guarded step. It snapshots the profile, runs the
 * operation, and saves at once when the result contains a state-changing event. If that save
 * fails, it restores the snapshot and reports a "persistence-failed" rejection instead. A dirty
 * flag records unsaved changes between saves, so flush writes only when needed. Accepted results
 * go first to the observer hook, whose runtime exceptions are logged, and then to the notifier.
 * Registry reloads save reconciled profiles before committing.
 */
package de.galriren.adventure.paper;

import de.galriren.adventure.engine.ActiveRun;
import de.galriren.adventure.engine.AdventureEngine;
import de.galriren.adventure.engine.EngineEvent;
import de.galriren.adventure.engine.EngineEventType;
import de.galriren.adventure.engine.EngineResult;
import de.galriren.adventure.engine.EventFact;
import de.galriren.adventure.engine.PlayerProfile;
import de.galriren.adventure.engine.RegistryReconciliation;
import de.galriren.adventure.engine.RegistryReloadPlan;
import de.galriren.adventure.model.FailureTrigger;
import de.galriren.adventure.registry.ActivityRegistry;
import de.galriren.adventure.storage.ProgressPersistence;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class AdventureRuntime {
    private final Logger logger;
    private final AdventureEngine engine;
    private final ProgressPersistence store;
    private final AdventureNotifier notifier;
    private final EngineResultObserver resultObserver;
    /**
     * True while engine state has changed since the last successful save. Mutating results and
     * name changes set it; a successful flush or an aborting reload clears it.
     */
    private boolean dirty;

    public AdventureRuntime(JavaPlugin plugin, AdventureEngine engine, ProgressPersistence store, AdventureNotifier notifier) {
        this(plugin.getLogger(), engine, store, notifier, EngineResultObserver.NONE);
    }

    public AdventureRuntime(
            JavaPlugin plugin,
            AdventureEngine engine,
            ProgressPersistence store,
            AdventureNotifier notifier,
            EngineResultObserver resultObserver) {
        this(plugin.getLogger(), engine, store, notifier, resultObserver);
    }

    AdventureRuntime(Logger logger, AdventureEngine engine, ProgressPersistence store, AdventureNotifier notifier) {
        this(logger, engine, store, notifier, EngineResultObserver.NONE);
    }

    AdventureRuntime(
            Logger logger,
            AdventureEngine engine,
            ProgressPersistence store,
            AdventureNotifier notifier,
            EngineResultObserver resultObserver) {
        this.logger = Objects.requireNonNull(logger, "logger");
        this.engine = Objects.requireNonNull(engine, "engine");
        this.store = Objects.requireNonNull(store, "store");
        this.notifier = Objects.requireNonNull(notifier, "notifier");
        this.resultObserver = Objects.requireNonNull(resultObserver, "resultObserver");
    }

    public AdventureEngine engine() {
        return engine;
    }

    public EngineResult start(Player player, String activityId) {
        // The player's current online state is passed so the engine knows it at start time.
        return execute(player, () -> engine.start(player.getUniqueId(), activityId, player.isOnline()));
    }

    public EngineResult cancel(Player player, String activityId) {
        return execute(player, () -> engine.cancel(player.getUniqueId(), activityId));
    }

    public EngineResult remoteCancel(Player player, String activityId) {
        // Differs from cancel only by the fixed "remote-stop" reason handed to the engine.
        return execute(player, () -> engine.cancel(player.getUniqueId(), activityId, "remote-stop"));
    }

    public EngineResult fact(Player player, EventFact fact) {
        return execute(player, () -> engine.applyFact(player.getUniqueId(), fact));
    }

    public EngineResult failure(Player player, FailureTrigger trigger, double amount, String target) {
        return execute(player, () -> engine.applyFailure(player.getUniqueId(), trigger, amount, target));
    }

    public EngineResult online(Player player, boolean online) {
        return execute(player, () -> engine.setOnline(player.getUniqueId(), online));
    }

    /**
     * Each online player is ticked through execute separately, so a failed save rolls back only
     * that player's tick.
     */
    public void tickOnlinePlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            execute(player, () -> engine.tick(player.getUniqueId()));
        }
    }

    /**
     * Wendet veränderte Inhalte an. Vom Reload betroffene aktive Runs werden abgebrochen und der bereinigte
     * Fortschritt vor dem Übernehmen gespeichert; unveränderte Runs bleiben aktiv.
     */
    public RegistryReconciliation replaceRegistry(ActivityRegistry registry) {
        // The plan is computed without changing the engine; nothing takes effect until
        // commitRegistryReplacement.
        RegistryReloadPlan plan = engine.prepareRegistryReplacement(registry);
        RegistryReconciliation reconciliation = plan.reconciliation();
        // A save is needed only when runs were aborted; otherwise the reload is committed without
        // writing.
        if (reconciliation.abortedCount() > 0) {
            try {
                store.save(plan.reconciledProfiles());
            } catch (IOException exception) {
                logger.severe("Content-Reload abgebrochen: bereinigter Fortschritt konnte nicht gespeichert werden: "
                        + exception.getMessage());
                // Throwing before the commit leaves both the engine and the notifier on the old
                // registry.
                throw new IllegalStateException(
                        "Reconciliation konnte nicht atomar gespeichert werden; alter Stand bleibt aktiv",
                        exception);
            }
        }
        engine.commitRegistryReplacement(plan);
        // The notifier is switched after the engine so both resolve activity ids against the same
        // registry from here on.
        notifier.replaceRegistry(registry);
        if (reconciliation.abortedCount() > 0) {
            // The reconciled profiles were just written, so the current state counts as saved.
            dirty = false;
            // Each player's message is guarded separately, so one failed delivery neither stops
            // the others nor undoes the committed reload.
            reconciliation.abortedByPlayer().forEach((playerId, abortedRuns) -> {
                try {
                    Player affected = Bukkit.getPlayer(playerId);
                    // Unknown or offline players get no message; their aborted runs appear only in
                    // the log lines below.
                    if (affected == null || !affected.isOnline()) {
                        return;
                    }
                    // Ids are sorted for a stable message, for example "mine_gold" and
                    // "build_bridge" become "build_bridge, mine_gold".
                    String activities = abortedRuns.stream()
                            .map(RegistryReconciliation.AbortedRun::activityId)
                            .sorted()
                            .collect(Collectors.joining(", "));
                    affected.sendMessage(Component.text(
                            "Content wurde neu geladen. Deine geaenderten oder entfernten aktiven Runs wurden sicher abgebrochen: "
                                    + activities,
                            NamedTextColor.YELLOW));
                } catch (RuntimeException notificationFailure) {
                    logger.warning("Reload-Abbruchmeldung fuer Spieler " + playerId
                            + " konnte nicht zugestellt werden: "
                            + notificationFailure.getMessage());
                }
            });
            logger.warning("Content-Reload-Policy ABORT_CHANGED_OR_MISSING: "
                    + reconciliation.abortedCount() + " aktive Runs abgebrochen; Gruende="
                    + reconciliation.reasonCounts());
        } else {
            logger.info("Content-Reload-Policy ABORT_CHANGED_OR_MISSING: "
                    + reconciliation.continuedRuns() + " unveraenderte aktive Runs fortgesetzt.");
        }
        return reconciliation;
    }

    public Optional<ActiveRun> active(UUID playerId, String activityId) {
        return engine.activeRun(playerId, activityId);
    }

    public PlayerProfile profile(UUID playerId) {
        return engine.profile(playerId);
    }

    /**
     * Hält den aktuellen Spielernamen im Profil fest. Nur bei einer Namensänderung wird der Stand als
     * ungespeichert markiert.
     */
    public boolean rememberPlayerName(Player player) {
        Objects.requireNonNull(player, "player");
        // rememberName reports whether the stored name differed, so an unchanged name does not
        // trigger a save.
        boolean changed = engine.profile(player.getUniqueId()).rememberName(player.getName());
        if (changed) {
            dirty = true;
        }
        return changed;
    }

    /**
     * Returns true without writing when nothing is dirty. On IOException dirty stays true, so the
     * next flush retries the full save.
     */
    public boolean flush() {
        if (!dirty) {
            return true;
        }
        try {
            store.save(engine.profiles());
            dirty = false;
            return true;
        } catch (IOException exception) {
            logger.severe("Fortschritt konnte nicht gespeichert werden: " + exception.getMessage());
            return false;
        }
    }

    public boolean forceFlush() {
        // Marks the state dirty first, so all profiles are written even if nothing was pending.
        dirty = true;
        return flush();
    }

    private EngineResult execute(Player player, Supplier<EngineResult> operation) {
        UUID playerId = player.getUniqueId();
        // Taken before the operation so restoreProfile can undo it. The Optional is passed on
        // unchanged, including when it is empty.
        Optional<PlayerProfile> checkpoint = engine.snapshotProfile(playerId);
        // Saved so a rollback also restores the flag and does not leave an undone change marked
        // dirty.
        boolean dirtyBefore = dirty;
        EngineResult result = operation.get();
        return accept(playerId, result, player, checkpoint, dirtyBefore);
    }

    private EngineResult accept(
            UUID playerId,
            EngineResult result,
            Player player,
            Optional<PlayerProfile> checkpoint,
            boolean dirtyBefore) {
        // Any mutation marks the state dirty, including PROGRESS-only results, which are written
        // by a later flush rather than here.
        if (result.mutated()) {
            dirty = true;
        }

        // Every event kind except REJECTED and PROGRESS forces an immediate save. A progress
        // update such as 3/10 therefore waits for the next flush.
        boolean critical = result.events().stream().anyMatch(event -> switch (event.type()) {
            case STARTED, STEP_COMPLETED, STEP_STARTED, COMPLETED, FAILED, RESET_STEP, RESET_RUN, CANCELLED -> true;
            case REJECTED, PROGRESS -> false;
        });
        // flush writes every profile, not just this player's. Any failure rolls back only this
        // player's operation.
        if (critical && !flush()) {
            engine.restoreProfile(playerId, checkpoint);
            dirty = dirtyBefore;
            // A critical result always has at least one event, so the first event's activity id is
            // used; the empty-string branch only guards the empty case.
            String activityId = result.events().isEmpty() ? "" : result.events().getFirst().activityId();
            // The replacement result reports no mutation and uses step index -1, matching the
            // engine's own rejections.
            EngineResult rejected = new EngineResult(false, List.of(
                    EngineEvent.simple(EngineEventType.REJECTED, activityId, -1, "persistence-failed")));
            // The rollback rejection is published directly and bypasses the observer, which
            // therefore sees only accepted results.
            notifier.publish(player, rejected);
            return rejected;
        }

        try {
            // Observer failures are logged and swallowed so the player is still notified of an
            // already saved result.
            resultObserver.afterAccepted(player, result, engine.registry());
        } catch (RuntimeException exception) {
            logger.severe("Engine-Ergebnis-Hook fehlgeschlagen: " + exception.getMessage());
        }
        notifier.publish(player, result);
        return result;
    }
}
