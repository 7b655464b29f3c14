package de.galriren.adventure.model;

import java.util.Objects;

/**
 * The amount is range-checked by the content validator, not here.
 */
public record RewardDefinition(String id, RewardType type, long amount) {
    public RewardDefinition {
        id = Objects.requireNonNull(id, "id");
        type = Objects.requireNonNull(type, "type");
    }
}
