package de.galriren.adventure.storage;

import de.galriren.adventure.engine.ActiveRun;
import de.galriren.adventure.engine.AdventureEngine;
import de.galriren.adventure.engine.AdventureEngineTest;
import de.galriren.adventure.engine.PlayerProfile;
import de.galriren.adventure.engine.RegistryReconciliation;
import de.galriren.adventure.model.FailureTrigger;
import de.galriren.adventure.registry.ActivityRegistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProgressStoreTest {
    private static final UUID PLAYER = AdventureEngineTest.PLAYER;

    @Test
    void savedRunsSurviveARestartAndPassReconciliation(@TempDir Path folder) throws Exception {
        String rules = """
                    timer: {clock: ONLINE, duration: 1h, on-expire: FAIL_RUN}
                    failure-rules:
                      - {id: hurt, trigger: DAMAGE_TAKEN, trigger-at: 10, action: FAIL_RUN}
                """;
        // The per-minute cap is part of the definition, so the reloaded run's fingerprint must
        // match it too.
        String objective = "{id: stone, type: BLOCK_BREAK, target: minecraft:stone, amount: 3, filters: {per-minute-cap: 5}}";
        ActivityRegistry registry = AdventureEngineTest.registry(
                AdventureEngineTest.challenge("miner", rules, objective), AdventureEngineTest.challenge("done", "", objective));
        AdventureEngineTest.ManualClock clock = new AdventureEngineTest.ManualClock();
        AdventureEngine engine = new AdventureEngine(registry, clock, 2);
        engine.profile(PLAYER).rememberName("Alex");
        // Completing "done" awards its 10 points before miner starts.
        engine.start(PLAYER, "t:done", true);
        engine.applyFact(PLAYER, AdventureEngineTest.stone(3));
        engine.start(PLAYER, "t:miner", true);
        clock.millis += 1_000L;
        engine.applyFact(PLAYER, AdventureEngineTest.stone(2));
        // 2.5 damage stays below the threshold of 10, so the run stays active with a non-zero
        // failure counter to round-trip.
        engine.applyFailure(PLAYER, FailureTrigger.DAMAGE_TAKEN, 2.5, null);
        ProgressStore store = new ProgressStore(folder.resolve("storage/progress.yml"));
        // The storage folder does not exist yet, so save has to create it.
        store.save(engine.profiles());

        Map<UUID, PlayerProfile> loaded = new ProgressStore(folder.resolve("storage/progress.yml")).load();
        AdventureEngine restarted = new AdventureEngine(registry, clock, 2);
        // The same registry gives matching fingerprints. Only miner is still active, so one run
        // continues and none abort.
        RegistryReconciliation reconciliation = restarted.replaceProfiles(loaded);

        assertEquals(1, reconciliation.continuedRuns());
        assertEquals(0, reconciliation.abortedCount());
        PlayerProfile profile = restarted.profile(PLAYER);
        assertEquals("Alex", profile.lastKnownName().orElseThrow());
        assertEquals(10L, profile.points());
        assertEquals(engine.profile(PLAYER).completions(), profile.completions());
        ActiveRun original = engine.activeRun(PLAYER, "t:miner").orElseThrow();
        ActiveRun run = profile.activeRuns().get("t:miner");
        assertEquals(original.progress(), run.progress());
        assertEquals(original.failureCounters(), run.failureCounters());
        assertEquals(original.runOnlineRemaining(), run.runOnlineRemaining());
        assertEquals(original.definitionFingerprint(), run.definitionFingerprint());
    }

    @Test
    void missingFileIsEmptyButDamagedFileFailsLoudly(@TempDir Path folder) throws Exception {
        Path file = folder.resolve("progress.yml");
        // A missing file is a fresh start, not an error.
        assertTrue(new ProgressStore(file).load().isEmpty());
        Files.writeString(file, "players:\n  " + PLAYER + ":\n    points: [broken\n");
        // Broken YAML must throw and must not load as empty, which would lose every player's
        // progress.
        assertThrows(IOException.class, () -> new ProgressStore(file).load());
        // Well-formed YAML is refused too when the player entry is not what load expects.
        Files.writeString(file, "players:\n  " + PLAYER + ":\n    points: 5\n");
        assertThrows(IOException.class, () -> new ProgressStore(file).load());
    }
}
