package de.galriren.adventure;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.server.StandInServer;

/**
 * The built plug-in (target/classes) on the stand-in server, started in-process; a test's lines
 * go in and the lines they print come back as one text.
 */
final class PluginServer implements AutoCloseable {
    /** A short timed challenge and a DIRECT-credit kill with a world-exit rule, beside the starter pack. */
    static final String TRIAL_PACK = """
            schema-version: 1
            pack: {id: trial, revision: 1, default-locale: en}
            activities:
              - id: trial:sprint
                revision: 1
                kind: CHALLENGE
                text: {en: {title: Sprint, description: Break 5 stone in 3 seconds.}}
                timer: {clock: WALL, duration: 3s, on-expire: FAIL_RUN}
                steps:
                  - id: run
                    text: {en: {title: Run, description: Break stone.}}
                    objectives:
                      - {id: stone, type: BLOCK_BREAK, target: minecraft:stone, amount: 5}
              - id: trial:duel
                revision: 1
                kind: CHALLENGE
                text: {en: {title: Duel, description: Defeat a skeleton by hand in the overworld.}}
                failure-rules:
                  - {id: stay, trigger: WORLD_EXIT, trigger-at: 1, target: minecraft:overworld, action: FAIL_RUN}
                steps:
                  - id: fight
                    text: {en: {title: Fight, description: Defeat a skeleton.}}
                    objectives:
                      - {id: skeleton, type: ENTITY_KILL, target: minecraft:skeleton, amount: 1, filters: {killer-credit: DIRECT}}
            """;

    private final Path directory;
    /**
     * The server's output callback appends here; run reads the slice added since it began.
     */
    private final List<String> output = new CopyOnWriteArrayList<>();
    private StandInServer server;

    /**
     * Writes the trial pack before starting, so the plug-in finds it on its first content load.
     */
    PluginServer(Path directory) throws IOException {
        this.directory = directory;
        Path content = dataFolder().resolve("content");
        Files.createDirectories(content);
        Files.writeString(content.resolve("trial.yml"), TRIAL_PACK);
        start();
    }

    Path dataFolder() {
        return directory.resolve("plugins/QuicklyChallenges");
    }

    /** Runs the lines one after another and returns everything they printed. */
    String run(String... lines) {
        // The size is recorded first, so lines from earlier calls are not returned again.
        int from = output.size();
        for (String line : lines) {
            server.run(line);
        }
        // Lines are joined with newlines; when nothing was printed the result is an empty string.
        return String.join("\n", output.subList(from, output.size()));
    }

    SmpAdventurePlugin plugin() {
        return (SmpAdventurePlugin) server.plugin();
    }

    /**
     * A new server is started on the same directory, so only what was saved to disk survives.
     */
    void restart() {
        server.stop();
        start();
    }

    @Override
    public void close() {
        server.stop();
    }

    private void start() {
        // The plug-in is loaded from target/classes, so it must have been compiled before the
        // tests run.
        server = StandInServer.start(Path.of("target/classes"), directory, output::add);
    }
}
