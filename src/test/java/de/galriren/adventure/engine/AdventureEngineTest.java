package de.galriren.adventure.engine;

import de.galriren.adventure.content.ContentYamlLoader;
import de.galriren.adventure.model.FailureTrigger;
import de.galriren.adventure.model.ObjectiveType;
import de.galriren.adventure.model.PlayMode;
import de.galriren.adventure.registry.ActivityRegistry;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class AdventureEngineTest {
    public static final UUID PLAYER = UUID.fromString("00000000-0000-0000-0000-000000000001");

    /** A clock the test moves by hand. */
    public static final class ManualClock extends Clock {
        /**
         * A public field, so tests move time by adding to it.
         */
        public long millis = 1_000_000L;

        @Override public long millis() { return millis; }
        @Override public Instant instant() { return Instant.ofEpochMilli(millis); }
        @Override public ZoneOffset getZone() { return ZoneOffset.UTC; }
        /**
         * The zone is ignored; this clock always stays in UTC.
         */
        @Override public Clock withZone(java.time.ZoneId zone) { return this; }
    }

    /**
     * Ids get the prefix "t:" and every challenge awards 10 points. extra lands at column 0, so it
     * must bring its own four-space indent, as the rule blocks below do.
     */
    public static String challenge(String id, String extra, String objective) {
        return """
                  - id: t:%s
                    revision: 1
                    kind: CHALLENGE
                    text: {en: {title: %s, description: D}}
                %s
                    steps:
                      - id: only
                        text: {en: {title: S, description: D}}
                        objectives:
                          - %s
                    rewards:
                      - {id: points, type: POINTS, amount: 10}
                """.formatted(id, id, extra, objective);
    }

    public static ActivityRegistry registry(String... activities) throws Exception {
        String yaml = "schema-version: 1\npack: {id: t, revision: 1, default-locale: en}\nactivities:\n"
                + String.join("", activities);
        return new ActivityRegistry(List.of(new ContentYamlLoader().loadString("t.yml", yaml)));
    }

    public static EventFact stone(long amount) {
        return EventFact.keyed(ObjectiveType.BLOCK_BREAK, "minecraft:stone", amount, PlayMode.SURVIVAL, "minecraft:overworld");
    }

    static final String STONE = "{id: stone, type: BLOCK_BREAK, target: minecraft:stone, amount: 3}";

    @Test
    void challengeRunsFromStartToCompletionWithPointsAndBestTime() throws Exception {
        ManualClock clock = new ManualClock();
        AdventureEngine engine = new AdventureEngine(registry(challenge("miner", "", STONE)), clock, 1);

        assertEquals(EngineEventType.STARTED, engine.start(PLAYER, "t:miner", true).events().getFirst().type());
        clock.millis += 5_000L;
        EngineResult progress = engine.applyFact(PLAYER, stone(2));
        // Two of three stone blocks broken.
        assertEquals(2L, progress.events().getFirst().current());
        clock.millis += 5_000L;
        // 5 more blocks overshoot the target of 3, and the run completes.
        EngineResult done = engine.applyFact(PLAYER, stone(5));

        EngineEvent completed = done.events().getLast();
        assertEquals(EngineEventType.COMPLETED, completed.type());
        assertEquals(10L, completed.points());
        // 5 s + 5 s after the start gives 10_000 ms, both as this run's time and as the best time.
        assertEquals(new CompletionMetadata(10_000L, 10_000L, true), completed.completion().orElseThrow());
        assertEquals(10L, engine.profile(PLAYER).points());
        // One completion, stamped with the current clock, with a best time of 10_000 ms.
        assertEquals(new CompletionStats(1, clock.millis, 10_000L), engine.profile(PLAYER).completions().get("t:miner"));
        // A completed challenge cannot be started again.
        assertEquals("already-completed", engine.start(PLAYER, "t:miner", true).events().getFirst().reason());
    }

    @Test
    void failureRuleAndTimerExpiryEndTheRun() throws Exception {
        ManualClock clock = new ManualClock();
        String rules = """
                    timer: {clock: WALL, duration: 1m, on-expire: FAIL_RUN}
                    failure-rules:
                      - {id: hurt, trigger: DAMAGE_TAKEN, trigger-at: 4, action: FAIL_RUN}
                """;
        AdventureEngine engine = new AdventureEngine(registry(challenge("risky", rules, STONE)), clock, 1);

        engine.start(PLAYER, "t:risky", true);
        // Damage adds up across events: 2.5 stays below the threshold of 4, and 2.5 + 2.0 = 4.5
        // reaches it.
        assertTrue(engine.applyFailure(PLAYER, FailureTrigger.DAMAGE_TAKEN, 2.5, null).events().isEmpty());
        EngineEvent failed = engine.applyFailure(PLAYER, FailureTrigger.DAMAGE_TAKEN, 2.0, null).events().getFirst();
        assertEquals(EngineEventType.FAILED, failed.type());
        assertEquals("rule:hurt", failed.reason());

        // A failed run does not block a new start.
        engine.start(PLAYER, "t:risky", true);
        clock.millis += 30_000L;
        // With a one-minute WALL timer, 30 s have passed and 30_000 ms remain.
        assertEquals(30_000L, engine.remainingMillis(engine.activeRun(PLAYER, "t:risky").orElseThrow()));
        clock.millis += 30_000L;
        // At 60 s the timer has run out; tick is what reports the expiry.
        EngineEvent expired = engine.tick(PLAYER).events().getFirst();
        assertEquals(EngineEventType.FAILED, expired.type());
        assertEquals("timer-expired", expired.reason());
        assertFalse(engine.activeRun(PLAYER, "t:risky").isPresent());
    }

    @Test
    void reloadKeepsUnchangedRunsAndAbortsChangedOnes() throws Exception {
        String wood = "{id: wood, type: BLOCK_BREAK, target: minecraft:oak_log, amount: 3}";
        AdventureEngine engine = new AdventureEngine(
                registry(challenge("miner", "", STONE), challenge("logger", "", wood)), new ManualClock(), 2);
        engine.start(PLAYER, "t:miner", true);
        engine.start(PLAYER, "t:logger", true);
        engine.applyFact(PLAYER, stone(1));

        // Only logger's amount changes (3 to 4), so its run aborts while miner keeps its progress
        // of 1.
        RegistryReconciliation result = engine.replaceRegistry(
                registry(challenge("miner", "", STONE), challenge("logger", "", wood.replace("3}", "4}"))));

        assertEquals(1, result.continuedRuns());
        assertEquals(List.of(new RegistryReconciliation.AbortedRun(PLAYER, "t:logger", "definition-changed")),
                result.abortedRuns());
        assertEquals(1L, engine.activeRun(PLAYER, "t:miner").orElseThrow().progress().get("stone"));

        // Progress made between prepare and commit stays.
        RegistryReloadPlan plan = engine.prepareRegistryReplacement(registry(challenge("miner", "", STONE)));
        engine.applyFact(PLAYER, stone(1));
        // The fact applied after prepare is kept: 1 + 1 = 2.
        engine.commitRegistryReplacement(plan);
        assertEquals(2L, engine.activeRun(PLAYER, "t:miner").orElseThrow().progress().get("stone"));
    }
}
