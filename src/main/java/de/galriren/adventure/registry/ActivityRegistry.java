/*
 * Builds an id-indexed view of activity definitions, either from packs passed in directly or from
 * a directory of YAML and JSON content files. loadDirectory walks the directory, keeps files by
 * extension, and parses them in path-string order. It records the first file that defined each
 * activity id and then hands all packs to the constructor. The constructor indexes the packs by id
 * and also rejects duplicates. Lookups read only that immutable index, and all and byKind sort by
 * id on every call.
 */
package de.galriren.adventure.registry;

import de.galriren.adventure.content.ContentJsonCodec;
import de.galriren.adventure.content.ContentValidationException;
import de.galriren.adventure.content.ContentYamlLoader;
import de.galriren.adventure.model.ActivityDefinition;
import de.galriren.adventure.model.ActivityKind;
import de.galriren.adventure.model.ContentPack;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Indexed activity lookup for loaded immutable packs. Construction rejects duplicate ids across packs.
 */
public final class ActivityRegistry {

    private final List<ContentPack> packs;
    /**
     * Map.copyOf does not keep the LinkedHashMap insertion order, so any ordered listing must sort
     * explicitly.
     */
    private final Map<String, ActivityDefinition> activities;

    public ActivityRegistry(List<ContentPack> packs) {
        this.packs = List.copyOf(Objects.requireNonNull(packs, "packs"));
        Map<String, ActivityDefinition> indexed = new LinkedHashMap<>();
        for (ContentPack pack : packs) {
            for (ActivityDefinition activity : pack.activities()) {
                // putIfAbsent keeps the first definition and returns it on a collision, so any
                // repeated id across packs fails the whole construction.
                ActivityDefinition previous = indexed.putIfAbsent(activity.id(), activity);
                if (previous != null) {
                    throw new IllegalArgumentException("Duplicate activity id across packs: " + activity.id());
                }
            }
        }
        activities = Map.copyOf(indexed);
    }

    /**
     * Loads and validates every YAML and JSON content file in {@code directory}. Paths are processed in
     * lexicographic order; duplicate activity IDs produce an error naming the colliding files.
     */
    public static ActivityRegistry loadDirectory(Path directory) throws IOException, ContentValidationException {
        Objects.requireNonNull(directory, "directory");
        // Creating a missing directory means a first start ends in the clearer empty-directory
        // IOException below instead of a walk failure.
        Files.createDirectories(directory);
        ContentYamlLoader loader = new ContentYamlLoader();
        ContentJsonCodec jsonCodec = new ContentJsonCodec(loader);
        List<Path> files;
        // Files.walk recurses into subdirectories, and try-with-resources closes the directory
        // handles that the stream holds open.
        try (Stream<Path> stream = Files.walk(directory)) {
            files = stream.filter(Files::isRegularFile)
                    .filter(path -> {
                        // Lower-casing makes the extension match case-insensitive, so PACK.YML is
                        // included.
                        String fileName = path.getFileName().toString().toLowerCase();
                        return fileName.endsWith(".yml") || fileName.endsWith(".yaml") || fileName.endsWith(".json");
                    })
                    .sorted(Comparator.comparing(Path::toString))
                    .toList();
        }
        // An empty content set is treated as an error, not an empty registry.
        if (files.isEmpty()) {
            throw new IOException("No content .yml, .yaml or .json files found in " + directory);
        }
        List<ContentPack> packs = new ArrayList<>();
        // Maps each activity id to the file that first defined it. For example, id cave in a.yml
        // and again in b.json reports both a.yml and b.json.
        Map<String, Path> owners = new LinkedHashMap<>();
        for (Path file : files) {
            String name = file.getFileName().toString().toLowerCase();
            // JSON files get the path string and the full file text through the codec, and every
            // other kept extension goes to the YAML loader.
            ContentPack pack = name.endsWith(".json")
                    ? jsonCodec.importString(file.toString(), Files.readString(file))
                    : loader.load(file);
            for (ActivityDefinition activity : pack.activities()) {
                Path previous = owners.putIfAbsent(activity.id(), file);
                if (previous != null) {
                    throw new IOException("Duplicate activity id '" + activity.id() + "' in "
                            + previous + " and " + file);
                }
            }
            packs.add(pack);
        }
        return new ActivityRegistry(packs);
    }

    public List<ContentPack> packs() { return packs; }
    /**
     * An unknown id gives an empty Optional, but a null id throws, because maps from Map.copyOf
     * reject null lookups.
     */
    public Optional<ActivityDefinition> find(String id) { return Optional.ofNullable(activities.get(id)); }
    public List<ActivityDefinition> all() {
        // Builds a newly sorted list on each call, ordered by id.
        return activities.values().stream().sorted(Comparator.comparing(ActivityDefinition::id)).toList();
    }
    public List<ActivityDefinition> byKind(ActivityKind kind) {
        return activities.values().stream()
                .filter(activity -> activity.kind() == kind)
                .sorted(Comparator.comparing(ActivityDefinition::id))
                .toList();
    }
    public int size() { return activities.size(); }
}
