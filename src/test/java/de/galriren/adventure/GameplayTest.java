package de.galriren.adventure;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Gameplay events through the plug-in's listeners on the stand-in server, and the timer bar. */
class GameplayTest {
    @Test
    void gameplayEventsBecomeProgressAndFailures(@TempDir Path directory) throws Exception {
        try (PluginServer server = new PluginServer(directory)) {
            server.run("join Alex", "cmd Alex /challenges start lumberjack");
            // A log the player placed and then broke must print no action-bar progress line.
            String placedThenBroken = server.run("place Alex OAK_LOG 2 64 2", "break Alex OAK_LOG 2 64 2");
            assertFalse(placedThenBroken.contains("actionbar"), placedThenBroken);
            // A log at another position counts, so the action bar shows the first of the
            // lumberjack's 16 logs.
            String natural = server.run("break Alex OAK_LOG 1 64 1");
            assertTrue(natural.contains("[Alex actionbar] ◆ Oak logs  1/16"), natural);
            // The lumberjack run is left first, so the duel starts with no other run active.
            server.run("cmd Alex /challenges leave", "cmd Alex /challenges start duel");

            // trial:duel's WORLD_EXIT rule targets the overworld with trigger-at 1, so the first
            // move to the nether fails the run.
            String leftWorld = server.run("world Alex world_nether");
            assertTrue(leftWorld.contains("[Alex title] Challenge gescheitert | Regel verletzt: Stay"), leftWorld);
            // The player goes back to the overworld before the duel is started again.
            server.run("world Alex world", "cmd Alex /challenges start duel");
            // The skeleton objective has killer-credit DIRECT, so a projectile kill earns no
            // progress.
            String byArrow = server.run("kill Alex SKELETON projectile");
            assertFalse(byArrow.contains("actionbar"), byArrow);
            String byHand = server.run("kill Alex SKELETON");
            // "+0 Punkte" follows from trial:duel defining no rewards in TRIAL_PACK.
            assertTrue(byHand.contains("[Alex title] Geschafft! | Duel  +0 Punkte"), byHand);

            server.run("cmd Alex /challenges start monster_hunter");
            // A zombie from a spawner killed by a projectile adds nothing to monster_hunter.
            String spawnerZombie = server.run("kill Alex ZOMBIE projectile SPAWNER");
            assertFalse(spawnerZombie.contains("actionbar"), spawnerZombie);
            String died = server.run("death Alex");
            assertTrue(died.contains("[Alex title] Challenge gescheitert | Regel verletzt: Death"), died);
        }
    }

    @Test
    void timerBarShowsForATimedRunAndGoesWhenSwitchedOff(@TempDir Path directory) throws Exception {
        try (PluginServer server = new PluginServer(directory)) {
            server.run("join Alex", "cmd Alex /challenges start sprint");
            // The 1.3 s wait lets the timer bar appear; "00:0" matches any time below ten seconds
            // of the 3 s sprint.
            String shown = server.run("wait 1.3");
            assertTrue(shown.contains("[Alex bossbar show] Sprint · 00:0"), shown);
            // Slot 10 in the player settings menu is the switch whose output here is the bar being
            // hidden.
            String switchedOff = server.run("cmd Alex /challenges settings", "click Alex 10");
            assertTrue(switchedOff.contains("[Alex bossbar hide] Sprint"), switchedOff);
            String later = server.run("wait 1.1");
            // After it is switched off, further ticks must print no bossbar line at all.
            assertFalse(later.contains("bossbar"), later);
        }
    }
}
