/*
 * Immutable description of one activity: its identity and revision, kind, scope, category, display
 * text, visibility, activation, repeat and timer rules, and its failure rules, steps and rewards.
 * The compact constructor rejects null for every component except the primitive revision. It also
 * takes unmodifiable copies of the three lists, so later changes to the caller's lists never reach
 * the definition.
 */
package de.galriren.adventure.model;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record ActivityDefinition(
        String id,
        int revision,
        ActivityKind kind,
        ScopeType scope,
        String category,
        LocalizedText text,
        Visibility visibility,
        ActivationPolicy activation,
        RepeatPolicy repeat,
        Optional<TimerDefinition> timer,
        List<FailureRule> failureRules,
        List<StepDefinition> steps,
        List<RewardDefinition> rewards
) {
    public ActivityDefinition {
        id = Objects.requireNonNull(id, "id");
        kind = Objects.requireNonNull(kind, "kind");
        scope = Objects.requireNonNull(scope, "scope");
        category = Objects.requireNonNull(category, "category");
        text = Objects.requireNonNull(text, "text");
        visibility = Objects.requireNonNull(visibility, "visibility");
        activation = Objects.requireNonNull(activation, "activation");
        repeat = Objects.requireNonNull(repeat, "repeat");
        timer = Objects.requireNonNull(timer, "timer");
        // List.copyOf also throws on null elements, so none of these lists can contain null.
        failureRules = List.copyOf(Objects.requireNonNull(failureRules, "failureRules"));
        steps = List.copyOf(Objects.requireNonNull(steps, "steps"));
        rewards = List.copyOf(Objects.requireNonNull(rewards, "rewards"));
    }
}
