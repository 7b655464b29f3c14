/*
 * Top-level bundle of activity definitions with a schema version, id, revision and default locale.
 * The id, locale and list must be non-null, and the list is copied unmodifiably.
 */
package de.galriren.adventure.model;

import java.util.List;
import java.util.Objects;

public record ContentPack(
        int schemaVersion,
        String id,
        int revision,
        String defaultLocale,
        List<ActivityDefinition> activities
) {
    public ContentPack {
        id = Objects.requireNonNull(id, "id");
        defaultLocale = Objects.requireNonNull(defaultLocale, "defaultLocale");
        activities = List.copyOf(Objects.requireNonNull(activities, "activities"));
    }
}
