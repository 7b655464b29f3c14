/*
 * One step of an activity, with its own text, completion mode, optional timer, failure rules and
 * objectives. Every component is null-checked. Both lists are copied unmodifiably, which also
 * rejects null elements.
 */
package de.galriren.adventure.model;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record StepDefinition(
        String id,
        LocalizedText text,
        CompletionMode completion,
        Optional<TimerDefinition> timer,
        List<FailureRule> failureRules,
        List<ObjectiveDefinition> objectives
) {
    public StepDefinition {
        id = Objects.requireNonNull(id, "id");
        text = Objects.requireNonNull(text, "text");
        completion = Objects.requireNonNull(completion, "completion");
        timer = Objects.requireNonNull(timer, "timer");
        failureRules = List.copyOf(Objects.requireNonNull(failureRules, "failureRules"));
        objectives = List.copyOf(Objects.requireNonNull(objectives, "objectives"));
    }
}
