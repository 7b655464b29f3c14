package de.galriren.adventure.model;

import java.util.Objects;

/**
 * Amount is range-checked by the content validator, not here; every reference is required.
 */
public record ObjectiveDefinition(
        String id,
        ObjectiveType type,
        ObjectiveTarget target,
        long amount,
        ObjectiveFilters filters
) {
    public ObjectiveDefinition {
        id = Objects.requireNonNull(id, "id");
        type = Objects.requireNonNull(type, "type");
        target = Objects.requireNonNull(target, "target");
        filters = Objects.requireNonNull(filters, "filters");
    }
}
