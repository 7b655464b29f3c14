/*
 * Tests how cloud challenge packs are installed in two phases. prepare takes a downloaded pack and
 * yields the new activity together with a registry that also holds the local content. rollback
 * leaves the content folder and the recorded version as they were, while commit writes the pack
 * and records its version id. The recorded id survives a new installer on the same folder. A later
 * revision of the same cloud pack replaces the installed one, and a pack whose id matches a local
 * pack is refused.
 */
package de.galriren.adventure.cloud;

import de.galriren.adventure.registry.ActivityRegistry;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CloudChallengeInstallerTest {
    /**
     * A START_CHALLENGE action aimed at all online players, shared by every prepare call in this
     * test.
     */
    private static final RemoteAction START = new RemoteAction("cmd-1", "srv-1", RemoteActionType.START_CHALLENGE,
            RemoteAction.ALL_ONLINE_PLAYERS, "v-1", "", 0, 0, "", Instant.now(), Instant.now().plusSeconds(60), "cmd-1",
            Optional.empty());

    @Test
    void preparedChallengeIsCommittedOrRolledBack(@TempDir Path root) throws Exception {
        Path content = root.resolve("content");
        Files.createDirectories(content);
        Files.writeString(content.resolve("local.json"), pack("local", "walk", 1));
        CloudChallengeInstaller installer = new CloudChallengeInstaller(content);

        CloudChallengeInstaller.PreparedChallenge dropped = installer.prepare(START, download("v-1", pack("cloudy", "jumper", 1)));
        assertEquals("cloudy:jumper", dropped.activity().id());
        // The prepared registry merges the download with the existing local pack.
        assertTrue(dropped.registry().find("local:walk").isPresent());
        dropped.rollback();
        // After rollback, the local pack is the only file under the root.
        assertEquals(List.of(content.resolve("local.json")), files(root));
        assertEquals(Optional.empty(), installer.challengeVersionId("cloudy:jumper", 1));

        installer.prepare(START, download("v-1", pack("cloudy", "jumper", 1))).commit();
        assertTrue(ActivityRegistry.loadDirectory(content).find("cloudy:jumper").isPresent());
        // A fresh installer on the same folder still knows the version id, so commit persisted it.
        assertEquals(Optional.of("v-1"), new CloudChallengeInstaller(content).challengeVersionId("cloudy:jumper", 1));

        // A newer version of the same cloud pack replaces the installed one instead of colliding with it.
        CloudChallengeInstaller.PreparedChallenge newer = installer.prepare(START, download("v-2", pack("cloudy", "jumper", 2)));
        assertEquals(2, newer.registry().find("cloudy:jumper").orElseThrow().revision());
        newer.commit();
        assertEquals(2, ActivityRegistry.loadDirectory(content).find("cloudy:jumper").orElseThrow().revision());
        assertEquals(Optional.of("v-2"), installer.challengeVersionId("cloudy:jumper", 2));
        // A download with pack id "local" collides with the local pack and is refused.
        assertThrows(IllegalArgumentException.class, () -> installer.prepare(START, download("v-3", pack("local", "walk", 1))));
    }

    /**
     * Builds a one-activity pack as JSON: %1$s is the pack id, %2$s the activity name, and %3$d is
     * used as both the pack and the activity revision.
     */
    private static String pack(String id, String activity, int revision) {
        return """
                {"schema-version": 1, "pack": {"id": "%1$s", "revision": %3$d, "default-locale": "en"},
                 "activities": [{"id": "%1$s:%2$s", "revision": %3$d, "kind": "CHALLENGE",
                   "text": {"en": {"title": "Jumper", "description": "Jump 10 times."}},
                   "steps": [{"id": "jump", "text": {"en": {"title": "Jump", "description": "Jump."}},
                     "objectives": [{"id": "jumps", "type": "STATISTIC_GAIN", "target": "minecraft:jump", "amount": 10}]}],
                   "rewards": [{"id": "points", "type": "POINTS", "amount": 5}]}]}
                """.formatted(id, activity, revision);
    }

    private static CloudApi.ChallengeDownload download(String versionId, String json) {
        // Wraps the JSON bytes as a download with the given version id.
        return new CloudApi.ChallengeDownload(versionId, 1, "0".repeat(64), json.getBytes(StandardCharsets.UTF_8));
    }

    private static List<Path> files(Path root) throws Exception {
        try (Stream<Path> walk = Files.walk(root)) {
            // Only regular files are listed, so directories the installer creates do not affect
            // the comparison.
            return walk.filter(Files::isRegularFile).toList();
        }
    }
}
