/*
 * Serialises every player profile into one YAML document under "players", keyed by UUID string,
 * and reads it back into a map in file order. save builds plain maps and lists from each profile
 * and hands the text to AtomicFiles. load walks the same shape and turns any parse error, missing
 * key, wrong type, bad UUID or unknown kind into an IOException. The helpers map, list, string and
 * number give nested sections and inline maps one shape and enforce required keys.
 */
package de.galriren.adventure.storage;

import de.galriren.adventure.engine.ActiveRun;
import de.galriren.adventure.engine.CompletionStats;
import de.galriren.adventure.engine.PlayerProfile;
import de.galriren.adventure.model.ActivityKind;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Alle Spielerprofile in einer YAML-Datei. Runs und Abschluesse stehen als Listen, weil
 * Aktivitaets-IDs Punkte enthalten duerfen, die YAML-Pfade sonst zerlegen wuerden. Eine fehlende
 * Datei bedeutet "keine Profile"; eine beschaedigte Datei wird nie still als leer gelesen.
 */
public final class ProgressStore implements ProgressPersistence {
    private final Path file;

    public ProgressStore(Path file) {
        this.file = Objects.requireNonNull(file, "file");
    }

    @Override
    public Map<UUID, PlayerProfile> load() throws IOException {
        // A LinkedHashMap keeps the profiles in file order; a missing file returns it empty.
        Map<UUID, PlayerProfile> profiles = new LinkedHashMap<>();
        if (!Files.exists(file)) {
            return profiles;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(Files.readString(file, StandardCharsets.UTF_8));
            // A missing "players" key gives Map.of(), so such a file loads as no profiles.
            for (Map.Entry<String, Object> entry : map(yaml.get("players")).entrySet()) {
                // A malformed key makes UUID.fromString throw IllegalArgumentException, which is
                // reported below as a damaged file.
                UUID playerId = UUID.fromString(entry.getKey());
                Map<String, Object> player = map(entry.getValue());
                Map<String, ActiveRun> runs = new LinkedHashMap<>();
                for (Object value : list(player, "runs")) {
                    ActiveRun run = run(map(value));
                    // Runs are keyed by activity id, so a duplicate id in the list keeps the later
                    // run.
                    runs.put(run.activityId(), run);
                }
                Map<String, CompletionStats> completions = new LinkedHashMap<>();
                for (Object value : list(player, "completions")) {
                    Map<String, Object> completion = map(value);
                    completions.put(string(completion, "activity"), new CompletionStats(
                            (int) number(completion, "count"), number(completion, "last-completed-at"),
                            number(completion, "best-duration-millis")));
                }
                profiles.put(playerId, new PlayerProfile(playerId, string(player, "name"),
                        number(player, "points"), runs, completions));
            }
        } catch (InvalidConfigurationException | RuntimeException exception) {
            throw new IOException("Fortschrittsdatei " + file + " ist beschaedigt: " + exception.getMessage(), exception);
        }
        return profiles;
    }

    @Override
    public void save(Map<UUID, PlayerProfile> profiles) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        Map<String, Object> players = new LinkedHashMap<>();
        for (PlayerProfile profile : profiles.values()) {
            Map<String, Object> player = new LinkedHashMap<>();
            // An absent name is written as the empty string, and load passes that string back to
            // PlayerProfile unchanged.
            player.put("name", profile.lastKnownName().orElse(""));
            player.put("points", profile.points());
            List<Map<String, Object>> runs = new ArrayList<>();
            for (ActiveRun run : profile.activeRuns().values()) {
                Map<String, Object> value = new LinkedHashMap<>();
                value.put("activity", run.activityId());
                value.put("revision", run.revision());
                value.put("kind", run.kind().name());
                value.put("fingerprint", run.definitionFingerprint());
                value.put("step", run.stepIndex());
                // Copied into new LinkedHashMaps so the dumper receives plain maps of the run's
                // current entries.
                value.put("progress", new LinkedHashMap<>(run.progress()));
                value.put("failure-counters", new LinkedHashMap<>(run.failureCounters()));
                value.put("started-at", run.startedAt());
                value.put("step-started-at", run.stepStartedAt());
                value.put("run-deadline", run.runDeadline());
                value.put("step-deadline", run.stepDeadline());
                value.put("run-online-remaining", run.runOnlineRemaining());
                value.put("step-online-remaining", run.stepOnlineRemaining());
                value.put("last-online-tick", run.lastOnlineTick());
                value.put("online", run.online());
                runs.add(value);
            }
            player.put("runs", runs);
            List<Map<String, Object>> completions = new ArrayList<>();
            profile.completions().forEach((activityId, stats) -> {
                Map<String, Object> value = new LinkedHashMap<>();
                value.put("activity", activityId);
                value.put("count", stats.count());
                value.put("last-completed-at", stats.lastCompletedAt());
                value.put("best-duration-millis", stats.bestDurationMillis());
                completions.add(value);
            });
            player.put("completions", completions);
            // Keyed by the profile's own playerId, not by the key in the given map; load parses
            // this key back as the UUID.
            players.put(profile.playerId().toString(), player);
        }
        yaml.set("players", players);
        // The whole document is rewritten on every save, and atomically, so a failed save leaves
        // the previous file intact.
        AtomicFiles.writeAtomically(file, yaml.saveToString());
    }

    private static ActiveRun run(Map<String, Object> value) {
        Map<String, Long> progress = new LinkedHashMap<>();
        // Progress values become longs and failure counters become doubles, whatever numeric type
        // YAML produced; an integer counter 3 reads back as 3.0.
        map(value.get("progress")).forEach((key, amount) -> progress.put(key, toNumber(amount).longValue()));
        Map<String, Double> counters = new LinkedHashMap<>();
        map(value.get("failure-counters")).forEach((key, amount) -> counters.put(key, toNumber(amount).doubleValue()));
        // The argument order must match ActiveRun's constructor: the fingerprint comes last here,
        // although save writes it fourth. An unknown kind name makes valueOf throw.
        return new ActiveRun(string(value, "activity"), (int) number(value, "revision"),
                ActivityKind.valueOf(string(value, "kind")), (int) number(value, "step"), progress, counters,
                number(value, "started-at"), number(value, "step-started-at"), number(value, "run-deadline"),
                number(value, "step-deadline"), number(value, "run-online-remaining"),
                number(value, "step-online-remaining"), number(value, "last-online-tick"),
                (Boolean) Objects.requireNonNull(value.get("online"), "online"), string(value, "fingerprint"));
    }

    /** Nested mappings load as sections, mappings inside lists as plain maps. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        // getValues(false) returns only direct children, so a nested mapping stays a section and
        // is converted when it is passed to map again.
        if (value instanceof ConfigurationSection section) return section.getValues(false);
        if (value == null) return Map.of();
        Map<String, Object> result = new LinkedHashMap<>();
        ((Map<Object, Object>) value).forEach((key, entry) -> result.put(String.valueOf(key), entry));
        return result;
    }

    private static List<?> list(Map<String, Object> map, String key) {
        Object value = map.get(key);
        // A missing key means an empty list; a value that is not a list throws ClassCastException,
        // which load reports as corruption.
        return value == null ? List.of() : (List<?>) value;
    }

    private static String string(Map<String, Object> map, String key) {
        // A missing key throws NullPointerException with the key as its message, so load's error
        // names the absent field.
        return (String) Objects.requireNonNull(map.get(key), key);
    }

    private static long number(Map<String, Object> map, String key) {
        // Any Number is accepted and widened or narrowed to long, e.g. a small value that YAML
        // loaded as an Integer.
        return toNumber(Objects.requireNonNull(map.get(key), key)).longValue();
    }

    private static Number toNumber(Object value) {
        return (Number) value;
    }
}
