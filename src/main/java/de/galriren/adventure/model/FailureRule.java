package de.galriren.adventure.model;

import java.util.Objects;
import java.util.Optional;

/**
 * The threshold and the target are checked by the content validator; only WORLD_EXIT uses a
 * target.
 */
public record FailureRule(
        String id,
        FailureTrigger trigger,
        double triggerAt,
        Optional<String> target,
        FailureAction action
) {
    public FailureRule {
        id = Objects.requireNonNull(id, "id");
        trigger = Objects.requireNonNull(trigger, "trigger");
        target = Objects.requireNonNull(target, "target");
        action = Objects.requireNonNull(action, "action");
    }
}
