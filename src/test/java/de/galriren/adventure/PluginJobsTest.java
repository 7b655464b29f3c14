package de.galriren.adventure;

import de.galriren.adventure.cloud.ActionOutcome;
import de.galriren.adventure.cloud.PaperRemoteActionHandler;
import de.galriren.adventure.cloud.RemoteAction;
import de.galriren.adventure.cloud.RemoteActionType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each job of the plug-in as players and admins use it, on the stand-in server. */
class PluginJobsTest {
    /**
     * JUnit injects a fresh directory into this instance field for each test method, so no test
     * sees another's saved data.
     */
    @TempDir
    Path directory;

    @Test
    void challengeMenuBrowsesStartsAndOpensSettingsAndLeaderboard() throws Exception {
        try (PluginServer server = new PluginServer(directory)) {
            String menu = server.run("join Alex", "cmd Alex /challenges");
            // The main menu is a 54-slot inventory, and all shown challenges fit on page 1 of 1.
            assertTrue(menu.contains("[Alex inventory] Challenges · 1/1 (size 54)"), menu);
            // Slot 2 holds the lumberjack, whose 25-point reward and 16-log goal appear in the
            // lore.
            assertTrue(menu.contains("2: PAPER x1 \"Holzfäller\" lore: Fälle 16 Eichenstämme. / 25 Punkte / Klicken zum Starten"), menu);
            // Slot 49 shows the rank: with 0 points the player is the lowest rank, 100 points from
            // the next one.
            assertTrue(menu.contains("49: NETHER_STAR x1 \"Dein Rang: Funke\" lore: 0 Punkte / 100 Punkte bis Anwärter"), menu);
            assertTrue(server.run("click Alex 2").contains("Gestartet: Holzfäller"));
            // While the lumberjack runs, its icon in slot 2 changes from PAPER to CLOCK.
            assertTrue(server.run("cmd Alex /challenges").contains("2: CLOCK x1 \"Holzfäller\""));
            // Slot 47 opens the player's settings. The 0.1 s wait is part of the same run, so
            // anything printed during it is captured too.
            assertTrue(server.run("click Alex 47", "wait 0.1").contains("[Alex inventory] Quickly · Meine Einstellungen"));
            // Slot 51 opens the leaderboard, where Alex, the only player, is ranked #1.
            assertTrue(server.run("cmd Alex /challenges", "click Alex 51", "wait 0.1").contains("[Alex inventory] Rangliste (size 54) | 0: PLAYER_HEAD x1 \"#1 Alex\""));
        }
    }

    @Test
    void playerCommandsAndTabCompletionInGermanAndEnglish() throws Exception {
        try (PluginServer server = new PluginServer(directory)) {
            // The "op" flag joins Ada as an operator.
            server.run("join Ada op");
            assertTrue(server.run("cmd Ada /challenges list").contains("[Ada chat]  • starter:angler — Angler"));
            assertTrue(server.run("cmd Ada /challenges start workbench").contains("Gestartet: Werkbank"));
            String status = server.run("cmd Ada /challenges status");
            // Status prints the challenge title and each objective's progress, here 0 of 1 tables.
            assertTrue(status.contains("[Ada chat] Werkbank") && status.contains("[Ada chat]   • table: 0/1"), status);
            assertTrue(server.run("cmd Ada /challenges leave").contains("Abgebrochen: Werkbank"));
            assertTrue(server.run("cmd Ada /challenges rank").contains("[Ada chat] Dein Rang: Funke · 0 Punkte"));
            // Completion offers every subcommand with the typed prefix, so "st" yields both start
            // and status.
            assertTrue(server.run("tab Ada /challenges st").contains("[Ada tab] start, status"));
            assertTrue(server.run("tab Ada /challenges start starter:l").contains("[Ada tab] starter:lumberjack"));
            assertTrue(server.run("tab Ada /quickly in").contains("[Ada tab] inspect"));
            // Slot 16 in the settings menu switches Ada's language, which is why the points reply
            // below is in English.
            server.run("cmd Ada /challenges settings", "click Ada 16");
            assertTrue(server.run("cmd Ada /challenges points").contains("[Ada chat] You have 0 challenge points."));
        }
    }

    @Test
    void completingAChallengeAwardsPointsBestTimeTitleAndSound() throws Exception {
        try (PluginServer server = new PluginServer(directory)) {
            server.run("join Alex", "cmd Alex /challenges start workbench");
            // Crafting the table finishes the one-objective workbench, printing the title, chat
            // lines, best time and sound in one run.
            String done = server.run("craft Alex CRAFTING_TABLE");
            assertTrue(done.contains("[Alex title] Geschafft! | Werkbank  +10 Punkte"), done);
            assertTrue(done.contains("[Alex chat] Quickly Challenges › Werkbank abgeschlossen. +10 Punkte"), done);
            assertTrue(done.contains("[Alex chat] Quickly Challenges › Neue Bestzeit: 00:0"), done);
            assertTrue(done.contains("[Alex sound] minecraft:ui.toast.challenge_complete"), done);
            // A challenge already completed cannot be started again.
            assertTrue(server.run("cmd Alex /challenges start workbench").contains("bereits abgeschlossen"));
        }
    }

    @Test
    void timedChallengeFailsWhenItsTimeRunsOut() throws Exception {
        try (PluginServer server = new PluginServer(directory)) {
            // One stone of the five needed is broken, so the 3 s sprint cannot finish before its
            // timer.
            server.run("join Alex", "cmd Alex /challenges start sprint", "break Alex STONE 1 64 1");
            // 4.5 s passes the sprint's 3 s duration, and its on-expire action FAIL_RUN fails the
            // run.
            String expired = server.run("wait 4.5");
            assertTrue(expired.contains("[Alex title] Challenge gescheitert | Die Zeit ist abgelaufen."), expired);
        }
    }

    @Test
    void backpackKeepsItemsAcrossARestartAndIsEmptiedOnFailure() throws Exception {
        try (PluginServer server = new PluginServer(directory)) {
            // Three diamonds go into backpack slot 0; closing the inventory comes before the
            // restart, which must find them saved.
            server.run("join Alex", "cmd Alex /backpack", "set Alex 0 DIAMOND 3", "close Alex");
            server.restart();
            assertTrue(server.run("join Alex", "cmd Alex /backpack").contains("[Alex inventory] Rucksack (size 27) | 0: DIAMOND x3"));
            server.run("close Alex", "cmd Alex /challenges start lumberjack");
            // Leaving a run voluntarily does not empty the backpack.
            assertFalse(server.run("cmd Alex /challenges leave").contains("geleert"));
            server.run("cmd Alex /challenges start monster_hunter");
            // Death fails monster_hunter, and a failed run empties the backpack.
            assertTrue(server.run("death Alex").contains("[Alex chat] Challenge gescheitert: Dein Rucksack wurde geleert."));
            assertFalse(server.run("cmd Alex /backpack").contains("DIAMOND"));
        }
    }

    @Test
    void adminSettingsPersistToConfigAndTakeEffectAtOnce() throws Exception {
        try (PluginServer server = new PluginServer(directory)) {
            server.run("join Ada op", "cmd Ada /quickly settings");
            // Slot 12 in the admin settings switches the global challenge sounds off.
            assertTrue(server.run("click Ada 12").contains("Globale Challenge-Sounds ist jetzt AUS"));
            YamlConfiguration saved = new YamlConfiguration();
            saved.loadFromString(Files.readString(server.dataFolder().resolve("config.yml")));
            // The default of true means this passes only if config.yml now holds false for the
            // key.
            assertFalse(saved.getBoolean("display.sounds.enabled", true));
            // With sounds off, the next start prints no sound line.
            assertFalse(server.run("cmd Ada /challenges start workbench").contains("[Ada sound]"));
        }
    }

    @Test
    void adminValidatesReloadsInspectsAndSeesCloudStatus() throws Exception {
        try (PluginServer server = new PluginServer(directory)) {
            server.run("join Alex", "join Bea", "cmd Alex /challenges start lumberjack", "cmd Bea /challenges start workbench");
            Path starter = server.dataFolder().resolve("content/starter.yml");
            // Raising the lumberjack's amount from 16 to 20 changes that activity while leaving
            // the workbench untouched.
            Files.writeString(starter, Files.readString(starter).replace("amount: 16", "amount: 20"));
            String reload = server.run("/quickly reload");
            assertTrue(reload.contains("[console] Content neu geladen: 10 Aktivitäten."), reload);
            // Only Alex's lumberjack run is cancelled, because its activity changed; Bea's
            // workbench run goes on.
            assertTrue(reload.contains("geaenderte/entfernte Runs sicher abgebrochen: 1."), reload);
            assertTrue(reload.contains("[Alex chat] Content wurde neu geladen. Deine geaenderten oder entfernten aktiven Runs wurden sicher abgebrochen: starter:lumberjack"), reload);
            assertTrue(server.run("/quickly inspect Bea").contains("[console] - starter:workbench · Schritt 1"));

            // broken.yml leaves out pack.revision, so validation rejects the whole content.
            Files.writeString(starter.resolveSibling("broken.yml"), "schema-version: 1\npack: {id: broken, default-locale: de}\nactivities: []\n");
            String rejected = server.run("/quickly validate");
            assertTrue(rejected.contains("[console] Content abgelehnt: ") && rejected.contains("pack.revision: is required"), rejected);
            // With no cloud configured, the status reads NOT_CONFIGURED.
            assertTrue(server.run("/quickly status").contains("[console] Status: NOT_CONFIGURED"));
        }
    }

    @Test
    void cloudStopCancelsTheRunningChallenge() throws Exception {
        try (PluginServer server = new PluginServer(directory)) {
            server.run("join Alex", "cmd Alex /challenges start lumberjack");
            // Offline-mode servers derive a player's UUID from "OfflinePlayer:" plus the name, so
            // this matches the UUID Alex joined with.
            UUID alex = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8));
            RemoteAction stop = new RemoteAction("cmd-1", "srv-1", RemoteActionType.STOP_CHALLENGE, alex, "",
                    "starter:lumberjack", 1, 1, "", Instant.now(), Instant.now().plusSeconds(60), "cmd-1", Optional.empty());
            SmpAdventurePlugin plugin = server.plugin();
            // The handler is called directly with the plug-in's runtime, and the 5 s get makes a
            // stuck action fail the test.
            ActionOutcome outcome = new PaperRemoteActionHandler(plugin, plugin::runtime)
                    .execute(stop, Optional.empty()).get(5, TimeUnit.SECONDS);
            assertEquals(ActionOutcome.completed("stopped"), outcome);
            assertTrue(server.run("cmd Alex /challenges status").contains("[Alex chat] Aktuell läuft hier nichts."));
        }
    }

    @Test
    void progressPointsAndCompletionsSurviveARestart() throws Exception {
        try (PluginServer server = new PluginServer(directory)) {
            // The workbench completion earns 10 points, and one of 16 logs counts towards the
            // lumberjack started next.
            server.run("join Alex", "cmd Alex /challenges start workbench", "craft Alex CRAFTING_TABLE",
                    "cmd Alex /challenges start lumberjack", "break Alex OAK_LOG 1 64 1");
            server.restart();
            String after = server.run("join Alex", "cmd Alex /challenges points", "cmd Alex /challenges status");
            // Points and partial objective progress are both read back after the restart.
            assertTrue(after.contains("[Alex chat] Du besitzt 10 Challenge-Punkte."), after);
            assertTrue(after.contains("[Alex chat]   • oak logs: 1/16"), after);
        }
    }
}
