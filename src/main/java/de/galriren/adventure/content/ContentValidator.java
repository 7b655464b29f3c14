/*
 * Checks a parsed content pack against the version 1 schema and gathers every problem it finds
 * instead of stopping at the first one. The validate method walks the pack, then each activity,
 * its failure rules, steps, objectives and rewards, each private validator appending issues to one
 * shared list. Each issue carries a path such as activities[0].steps[1].objectives[2].target that
 * mirrors this walk. Sets of seen ids are passed down so that duplicates can be detected across
 * steps within one activity and across activities within the pack. The requireValid method wraps
 * validate and throws when the list is not empty.
 */
package de.galriren.adventure.content;

import de.galriren.adventure.model.ActivityDefinition;
import de.galriren.adventure.model.ActivityKind;
import de.galriren.adventure.model.BlockOrigin;
import de.galriren.adventure.model.CompletionMode;
import de.galriren.adventure.model.ContentPack;
import de.galriren.adventure.model.FailureRule;
import de.galriren.adventure.model.FailureTrigger;
import de.galriren.adventure.model.LocalizedText;
import de.galriren.adventure.model.ObjectiveDefinition;
import de.galriren.adventure.model.ObjectiveFilters;
import de.galriren.adventure.model.ObjectiveTarget;
import de.galriren.adventure.model.ObjectiveType;
import de.galriren.adventure.model.RepeatMode;
import de.galriren.adventure.model.RewardDefinition;
import de.galriren.adventure.model.ScopeType;
import de.galriren.adventure.model.StepDefinition;
import de.galriren.adventure.model.TimerDefinition;
import de.galriren.adventure.model.Translation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/** Enforces the v1 content schema. */
public final class ContentValidator {

    /**
     * Compared for exact equality, so both older and newer schema versions are rejected.
     */
    public static final int SUPPORTED_SCHEMA_VERSION = 1;
    public static final int MAX_STEPS_PER_ACTIVITY = 200;
    public static final int MAX_OBJECTIVES_PER_STEP = 20;
    public static final long MAX_OBJECTIVE_AMOUNT = 1_000_000_000L;
    public static final long MAX_REWARD_AMOUNT = 1_000_000_000L;
    /**
     * Applies to the sum of all valid reward amounts of one activity, not to each reward.
     */
    public static final long MAX_TOTAL_REWARD_POINTS = 1_000_000_000L;
    public static final Duration MAX_TIMER_DURATION = Duration.ofDays(365);

    /**
     * One to 64 characters that start with a lowercase letter or digit, for example "demo".
     */
    private static final Pattern PACK_ID = Pattern.compile("[a-z0-9][a-z0-9._-]{0,63}");
    /**
     * The namespace part has the same shape as PACK_ID, and the path after the colon may also
     * contain slashes, for example "demo:mining/stone".
     */
    private static final Pattern ACTIVITY_ID =
            Pattern.compile("[a-z0-9][a-z0-9._-]{0,63}:[a-z0-9][a-z0-9/_-]{0,127}");
    /**
     * Used for step, objective, reward, failure-rule and category ids; unlike PACK_ID it must
     * start with a letter, so "1st" fails.
     */
    private static final Pattern LOCAL_ID = Pattern.compile("[a-z][a-z0-9_-]{0,63}");
    /**
     * Accepts a two-letter language with an optional uppercase region, so "de" and "de-DE" pass
     * but "de_DE" and "DE" do not.
     */
    private static final Pattern LOCALE_ID = Pattern.compile("[a-z]{2}(?:-[A-Z]{2})?");
    /**
     * Has no length limit, unlike the id patterns, and its path may contain dots and slashes, for
     * example "minecraft:oak_log".
     */
    private static final Pattern REGISTRY_KEY =
            Pattern.compile("[a-z0-9][a-z0-9._-]*:[a-z0-9][a-z0-9/._-]*");
    private static final Pattern WORLD_KEY = REGISTRY_KEY;
    /**
     * Spawn-reason names must be uppercase constant style, so "NATURAL" passes and "natural"
     * fails.
     */
    private static final Pattern ENUM_KEY = Pattern.compile("[A-Z][A-Z0-9_]*");

    /**
     * Pack-level checks do not short-circuit: even with a wrong schema version every activity is
     * still walked, so one call reports all issues in traversal order.
     */
    public List<ContentValidationIssue> validate(final ContentPack pack) {
        Objects.requireNonNull(pack, "pack");
        final List<ContentValidationIssue> issues = new ArrayList<>();

        if (pack.schemaVersion() != SUPPORTED_SCHEMA_VERSION) {
            issue(issues, "schema-version", "unsupported version " + pack.schemaVersion()
                    + "; expected " + SUPPORTED_SCHEMA_VERSION);
        }
        if (!PACK_ID.matcher(pack.id()).matches()) {
            issue(issues, "pack.id", "must match " + PACK_ID.pattern());
        }
        if (pack.revision() < 1) {
            issue(issues, "pack.revision", "must be a positive integer");
        }
        if (!LOCALE_ID.matcher(pack.defaultLocale()).matches()) {
            issue(issues, "pack.default-locale", "must be a locale such as de, en or de-DE");
        }
        if (pack.activities().isEmpty()) {
            issue(issues, "activities", "must contain at least one activity");
        }

        // Shared across all activities so a repeated activity id anywhere in the pack is caught.
        final Set<String> activityIds = new HashSet<>();
        for (int activityIndex = 0; activityIndex < pack.activities().size(); activityIndex++) {
            final ActivityDefinition activity = pack.activities().get(activityIndex);
            final String activityPath = "activities[" + activityIndex + "]";
            validateActivity(pack, activity, activityPath, activityIds, issues);
        }
        // An immutable copy is returned, so callers cannot change the result.
        return List.copyOf(issues);
    }

    /**
     * Uses the same checks as validate; the exception carries the full issue list rather than only
     * the first one.
     */
    public void requireValid(final ContentPack pack) throws ContentValidationException {
        final List<ContentValidationIssue> issues = validate(pack);
        if (!issues.isEmpty()) {
            throw new ContentValidationException(issues);
        }
    }

    private void validateActivity(
            final ContentPack pack,
            final ActivityDefinition activity,
            final String activityPath,
            final Set<String> seenActivityIds,
            final List<ContentValidationIssue> issues) {
        // The namespace check runs only for a well-formed id, so a malformed id yields one issue,
        // not two. With pack id "demo", "demo:x" passes while "demo2:x" fails because it does not
        // start with "demo:".
        if (!ACTIVITY_ID.matcher(activity.id()).matches()) {
            issue(issues, activityPath + ".id", "must be a namespaced activity ID");
        } else if (!activity.id().startsWith(pack.id() + ":")) {
            issue(issues, activityPath + ".id", "namespace must equal pack id '" + pack.id() + "'");
        }
        // Runs even for a malformed id, so the same bad id twice is reported both as malformed and
        // as duplicate.
        if (!seenActivityIds.add(activity.id())) {
            issue(issues, activityPath + ".id", "duplicate activity id '" + activity.id() + "'");
        }

        if (activity.revision() < 1) {
            issue(issues, activityPath + ".revision", "must be a positive integer");
        }
        if (activity.scope() != ScopeType.PLAYER) {
            issue(issues, activityPath + ".scope", "only PLAYER is supported by the first release");
        }
        // LOCAL_ID also rejects an empty string, so a blank category and a badly formed one both
        // produce this single message.
        if (activity.category().isBlank() || !LOCAL_ID.matcher(activity.category()).matches()) {
            issue(issues, activityPath + ".category", "must be a non-empty local id");
        }
        validateText(activity.text(), pack.defaultLocale(), activityPath + ".text", issues);
        validateRepeat(activity, activityPath + ".repeat", issues);
        activity.timer().ifPresent(timer -> validateTimer(timer, activityPath + ".timer", issues));

        if (activity.kind() != ActivityKind.CHALLENGE) {
            issue(issues, activityPath + ".kind", "only CHALLENGE activities are supported");
        }
        // For a CHALLENGE with no steps, both this check and the one below fire, producing two
        // issues under the same steps path.
        if (activity.kind() == ActivityKind.CHALLENGE && activity.steps().size() != 1) {
            issue(issues, activityPath + ".steps", "a CHALLENGE must contain exactly one step in schema version 1");
        }
        if (activity.steps().isEmpty()) {
            issue(issues, activityPath + ".steps", "must contain at least one step");
        }
        if (activity.steps().size() > MAX_STEPS_PER_ACTIVITY) {
            issue(issues, activityPath + ".steps", "must contain at most " + MAX_STEPS_PER_ACTIVITY + " steps");
        }

        // The step, objective and failure-rule id sets cover one activity, so the same local ids
        // may reappear in another activity.
        final Set<String> stepIds = new HashSet<>();
        final Set<String> objectiveIds = new HashSet<>();
        final Set<String> failureRuleIds = new HashSet<>();
        // Activity-level rules are checked before the steps, so their ids enter the shared set
        // first; a step rule reusing such an id is the one reported as duplicate.
        for (int ruleIndex = 0; ruleIndex < activity.failureRules().size(); ruleIndex++) {
            validateFailureRule(
                    activity.failureRules().get(ruleIndex),
                    activityPath + ".failure-rules[" + ruleIndex + "]",
                    failureRuleIds,
                    issues);
        }

        for (int stepIndex = 0; stepIndex < activity.steps().size(); stepIndex++) {
            final StepDefinition step = activity.steps().get(stepIndex);
            final String stepPath = activityPath + ".steps[" + stepIndex + "]";
            validateStep(step, pack.defaultLocale(), stepPath, stepIds, objectiveIds, failureRuleIds, issues);
        }

        // Only amounts that pass the range check are summed. For example 600,000,000 plus
        // 500,000,000 gives 1,100,000,000, which exceeds the total cap and is reported once for
        // the whole rewards list.
        final Set<String> rewardIds = new HashSet<>();
        long totalPoints = 0L;
        for (int rewardIndex = 0; rewardIndex < activity.rewards().size(); rewardIndex++) {
            final RewardDefinition reward = activity.rewards().get(rewardIndex);
            final String rewardPath = activityPath + ".rewards[" + rewardIndex + "]";
            validateLocalId(reward.id(), rewardPath + ".id", issues);
            if (!rewardIds.add(reward.id())) {
                issue(issues, rewardPath + ".id", "duplicate reward id '" + reward.id() + "'");
            }
            if (reward.amount() <= 0 || reward.amount() > MAX_REWARD_AMOUNT) {
                issue(issues, rewardPath + ".amount", "must be between 1 and " + MAX_REWARD_AMOUNT);
            } else {
                // If the sum overflows, it is clamped to Long.MAX_VALUE so that it still exceeds
                // the cap and is reported instead of wrapping to a negative value.
                try {
                    totalPoints = Math.addExact(totalPoints, reward.amount());
                } catch (final ArithmeticException exception) {
                    totalPoints = Long.MAX_VALUE;
                }
            }
        }
        if (totalPoints > MAX_TOTAL_REWARD_POINTS) {
            issue(issues, activityPath + ".rewards", "total reward points must not exceed " + MAX_TOTAL_REWARD_POINTS);
        }
    }

    private void validateStep(
            final StepDefinition step,
            final String defaultLocale,
            final String stepPath,
            final Set<String> seenStepIds,
            final Set<String> objectiveIds,
            final Set<String> failureRuleIds,
            final List<ContentValidationIssue> issues) {
        // Step ids are registered in a set owned by the activity, so they must be unique across
        // all steps of that activity.
        validateLocalId(step.id(), stepPath + ".id", issues);
        if (!seenStepIds.add(step.id())) {
            issue(issues, stepPath + ".id", "duplicate step id '" + step.id() + "'");
        }
        validateText(step.text(), defaultLocale, stepPath + ".text", issues);
        if (step.completion() != CompletionMode.ALL) {
            issue(issues, stepPath + ".completion", "only ALL is supported");
        }
        step.timer().ifPresent(timer -> validateTimer(timer, stepPath + ".timer", issues));

        for (int ruleIndex = 0; ruleIndex < step.failureRules().size(); ruleIndex++) {
            validateFailureRule(
                    step.failureRules().get(ruleIndex),
                    stepPath + ".failure-rules[" + ruleIndex + "]",
                    failureRuleIds,
                    issues);
        }

        // Both count checks are reported, but the objectives are still validated one by one, so a
        // step with more than 20 objectives also gets per-objective issues.
        if (step.objectives().isEmpty()) {
            issue(issues, stepPath + ".objectives", "must contain at least one objective");
        }
        if (step.objectives().size() > MAX_OBJECTIVES_PER_STEP) {
            issue(issues, stepPath + ".objectives", "must contain at most " + MAX_OBJECTIVES_PER_STEP + " objectives");
        }

        // Two objectives in one step clash when their type, target and filters compare equal; id
        // and amount are not part of this signature, so the same target with different amounts is
        // still a duplicate.
        final Set<ObjectiveSignature> objectiveSignatures = new HashSet<>();
        for (int objectiveIndex = 0; objectiveIndex < step.objectives().size(); objectiveIndex++) {
            final ObjectiveDefinition objective = step.objectives().get(objectiveIndex);
            final String objectivePath = stepPath + ".objectives[" + objectiveIndex + "]";
            validateObjective(objective, objectivePath, issues);
            // The objective id set comes from the activity, so ids must be unique across all of
            // its steps, not just within this step.
            if (!objectiveIds.add(objective.id())) {
                issue(issues, objectivePath + ".id", "objective id must be unique inside the activity");
            }
            final ObjectiveSignature signature =
                    new ObjectiveSignature(objective.type(), objective.target(), objective.filters());
            if (!objectiveSignatures.add(signature)) {
                issue(issues, objectivePath, "duplicates an objective with identical type, target and filters");
            }
        }
    }

    private void validateObjective(
            final ObjectiveDefinition objective,
            final String objectivePath,
            final List<ContentValidationIssue> issues) {
        validateLocalId(objective.id(), objectivePath + ".id", issues);
        // An amount of 0 for BIOME_ENTER or LOCATION_REACH is reported twice: once for the range
        // and once for the type-specific rule that it must equal 1.
        if (objective.amount() < 1 || objective.amount() > MAX_OBJECTIVE_AMOUNT) {
            issue(issues, objectivePath + ".amount", "must be between 1 and " + MAX_OBJECTIVE_AMOUNT);
        }
        if (objective.type() == ObjectiveType.BIOME_ENTER && objective.amount() != 1) {
            issue(issues, objectivePath + ".amount", "must equal 1 for BIOME_ENTER");
        }

        if (objective.type() == ObjectiveType.LOCATION_REACH) {
            if (objective.amount() != 1) {
                issue(issues, objectivePath + ".amount", "must equal 1 for LOCATION_REACH in schema version 1");
            }
            // LOCATION_REACH needs a location target and never goes through the registry-key
            // validation below.
            if (!(objective.target() instanceof ObjectiveTarget.Location location)) {
                issue(issues, objectivePath + ".target", "LOCATION_REACH requires a location target");
            } else {
                if (!WORLD_KEY.matcher(location.world()).matches()) {
                    issue(issues, objectivePath + ".target.world", "must be a lowercase namespaced world key");
                }
                if (!finite(location.x()) || !finite(location.y()) || !finite(location.z())) {
                    issue(issues, objectivePath + ".target", "coordinates must be finite numbers");
                }
                // The finite check is needed because a NaN radius makes the comparison with zero
                // false and would otherwise pass.
                if (!finite(location.radius()) || location.radius() <= 0.0D) {
                    issue(issues, objectivePath + ".target.radius", "must be a positive finite number");
                }
            }
        } else if (objective.type() == ObjectiveType.FISH_CATCH) {
            // FISH_CATCH is the only type that may have no target; when it has a key, it goes
            // through the same registry validation as the other types.
            if (objective.target() instanceof ObjectiveTarget.Key keyTarget) {
                validateObjectiveTargetKey(
                        objective.type(), keyTarget.value(), objectivePath + ".target", issues);
            } else if (!(objective.target() instanceof ObjectiveTarget.None)) {
                issue(issues, objectivePath + ".target", "FISH_CATCH accepts a registry key or no target");
            }
        } else {
            // Every other objective type must have a registry-key target.
            if (!(objective.target() instanceof ObjectiveTarget.Key keyTarget)) {
                issue(issues, objectivePath + ".target", objective.type() + " requires a registry-key target");
            } else {
                validateObjectiveTargetKey(
                        objective.type(), keyTarget.value(), objectivePath + ".target", issues);
            }
        }

        // An empty game-mode list is rejected for every objective type, while an empty world list
        // is allowed.
        if (objective.filters().gameModes().isEmpty()) {
            issue(issues, objectivePath + ".filters.game-modes", "must contain at least one game mode");
        }
        for (final String world : objective.filters().worlds()) {
            if (!WORLD_KEY.matcher(world).matches()) {
                issue(
                        issues,
                        objectivePath + ".filters.worlds",
                        "contains invalid namespaced world key '" + world + "'");
            }
        }
        // The cap is optional; when present it must be at least 1.
        if (objective.filters().perMinuteCap().isPresent()
                && objective.filters().perMinuteCap().getAsInt() < 1) {
            issue(issues, objectivePath + ".filters.per-minute-cap", "must be positive");
        }
        if (objective.filters().blockOrigin() != BlockOrigin.ANY
                && objective.type() != ObjectiveType.BLOCK_BREAK) {
            issue(issues, objectivePath + ".filters.block-origin", "is only valid for BLOCK_BREAK");
        }
        if (!objective.filters().deniedSpawnReasons().isEmpty()
                && objective.type() != ObjectiveType.ENTITY_KILL) {
            issue(issues, objectivePath + ".filters.spawn-reasons-deny", "is only valid for ENTITY_KILL");
        }
        // Reason formats are checked even when the deny list has already been rejected for a
        // non-ENTITY_KILL type, so one bad entry can add a second issue.
        for (final String reason : objective.filters().deniedSpawnReasons()) {
            if (!ENUM_KEY.matcher(reason).matches()) {
                issue(
                        issues,
                        objectivePath + ".filters.spawn-reasons-deny",
                        "contains invalid reason '" + reason + "'");
            }
        }
    }

    private void validateFailureRule(
            final FailureRule rule,
            final String rulePath,
            final Set<String> seenFailureRuleIds,
            final List<ContentValidationIssue> issues) {
        validateLocalId(rule.id(), rulePath + ".id", issues);
        // The set is shared with the activity and all of its steps, so failure-rule ids must be
        // unique across the whole activity.
        if (!seenFailureRuleIds.add(rule.id())) {
            issue(issues, rulePath + ".id", "failure-rule id must be unique inside the activity");
        }
        if (!finite(rule.triggerAt()) || rule.triggerAt() <= 0.0D) {
            issue(issues, rulePath + ".trigger-at", "must be a positive finite number");
        }
        // Death and disconnect thresholds must be whole counts: 2.5 rounds to 2.0, which differs,
        // so it is reported. A NaN threshold also fails here because NaN never equals itself,
        // giving an extra issue next to the finite check.
        if ((rule.trigger() == FailureTrigger.PLAYER_DEATH
                || rule.trigger() == FailureTrigger.PLAYER_DISCONNECT)
                && rule.triggerAt() != Math.rint(rule.triggerAt())) {
            issue(issues, rulePath + ".trigger-at", "must be a whole number for " + rule.trigger());
        }
        if (rule.trigger() == FailureTrigger.WORLD_EXIT) {
            // The orElse value is reached only when a target is present, because the empty case
            // short-circuits the condition.
            if (rule.target().isEmpty() || !WORLD_KEY.matcher(rule.target().orElse("")).matches()) {
                issue(issues, rulePath + ".target", "WORLD_EXIT requires a lowercase namespaced world key");
            }
        } else if (rule.target().isPresent()) {
            issue(issues, rulePath + ".target", "is only valid for WORLD_EXIT");
        }
    }

    private void validateRepeat(
            final ActivityDefinition activity,
            final String repeatPath,
            final List<ContentValidationIssue> issues) {
        // A cooldown must be present exactly when the mode is COOLDOWN; other modes reject one.
        if (activity.repeat().mode() == RepeatMode.COOLDOWN) {
            if (activity.repeat().cooldown().isEmpty()) {
                issue(issues, repeatPath + ".cooldown", "is required when mode is COOLDOWN");
            } else {
                final Duration cooldown = activity.repeat().cooldown().orElseThrow();
                // The accepted range is any positive duration up to MAX_TIMER_DURATION, with both
                // ends checked the same way as for timers.
                if (cooldown.isZero()
                        || cooldown.isNegative()
                        || cooldown.compareTo(MAX_TIMER_DURATION) > 0) {
                    issue(issues, repeatPath + ".cooldown", "must be between one second and 365 days");
                }
            }
        } else if (activity.repeat().cooldown().isPresent()) {
            issue(issues, repeatPath + ".cooldown", "is only valid when mode is COOLDOWN");
        }
    }

    private void validateTimer(
            final TimerDefinition timer,
            final String timerPath,
            final List<ContentValidationIssue> issues) {
        // Applies to both activity and step timers: zero, negative, or anything longer than 365
        // days is rejected.
        if (timer.duration().isZero()
                || timer.duration().isNegative()
                || timer.duration().compareTo(MAX_TIMER_DURATION) > 0) {
            issue(issues, timerPath + ".duration", "must be between one second and 365 days");
        }
    }

    private void validateText(
            final LocalizedText text,
            final String defaultLocale,
            final String textPath,
            final List<ContentValidationIssue> issues) {
        // Returns early so that an empty map is reported once, not also as a missing
        // default-locale translation.
        if (text.translations().isEmpty()) {
            issue(issues, textPath, "must contain at least one translation");
            return;
        }
        // The default locale comes from the pack, so if the pack's default locale is malformed,
        // every text may also report it as missing.
        if (!text.translations().containsKey(defaultLocale)) {
            issue(issues, textPath + "." + defaultLocale, "default-locale translation is required");
        }
        // Each entry is checked on its own, so a bad locale key with a blank title and a blank
        // description gives three issues.
        for (final Map.Entry<String, Translation> translationEntry : text.translations().entrySet()) {
            final String locale = translationEntry.getKey();
            final Translation translation = translationEntry.getValue();
            if (!LOCALE_ID.matcher(locale).matches()) {
                issue(issues, textPath + "." + locale, "invalid locale key");
            }
            if (translation.title().isBlank()) {
                issue(issues, textPath + "." + locale + ".title", "must not be blank");
            }
            if (translation.description().isBlank()) {
                issue(issues, textPath + "." + locale + ".description", "must not be blank");
            }
        }
    }

    /**
     * Returns whether the key is well formed so that the caller can skip the registry lookups for
     * a malformed key.
     */
    private boolean validateRegistryKey(
            final String value,
            final String path,
            final List<ContentValidationIssue> issues) {
        if (!REGISTRY_KEY.matcher(value).matches()) {
            issue(issues, path, "must be a lowercase namespaced registry key");
            return false;
        }
        return true;
    }

    /**
     * Validates a target key against the vanilla registries. Keys outside the minecraft namespace
     * are accepted only for BIOME_ENTER (when the biome is known) and DIMENSION_ENTER.
     */
    private void validateObjectiveTargetKey(
            final ObjectiveType type,
            final String value,
            final String path,
            final List<ContentValidationIssue> issues) {
        // A malformed key stops here so that it is not also reported as unknown to the registry.
        if (!validateRegistryKey(value, path, issues)) {
            return;
        }
        // For a key outside the minecraft namespace, only BIOME_ENTER and DIMENSION_ENTER can
        // continue; BIOME_ENTER still needs a known biome, and DIMENSION_ENTER is accepted without
        // a lookup.
        if (!MinecraftTargetCatalog.isMinecraft(value)) {
            if (type == ObjectiveType.BIOME_ENTER) {
                if (!MinecraftTargetCatalog.isBiome(value)) {
                    issue(
                            issues,
                            path,
                            "is not a valid " + type + " target for the active Paper registry");
                }
                return;
            }
            if (type == ObjectiveType.DIMENSION_ENTER) {
                return;
            }
            issue(
                    issues,
                    path,
                    "must use the minecraft namespace for " + type
                            + " because the runtime cannot emit custom-namespace targets for this objective type");
            return;
        }

        // The switch has no default branch, so it must list every ObjectiveType constant and will
        // not compile if a new constant is added without a case here. Each case asks the catalog
        // method that matches the kind of target the objective uses.
        final boolean valid =
                switch (type) {
                    case BLOCK_BREAK, BLOCK_PLACE -> MinecraftTargetCatalog.isBlock(value);
                    case ITEM_CRAFT, ITEM_SMELT, ITEM_CONSUME, FISH_CATCH ->
                            MinecraftTargetCatalog.isItem(value);
                    case ENTITY_KILL -> MinecraftTargetCatalog.isLivingEntity(value);
                    case ENTITY_TAME -> MinecraftTargetCatalog.isTameableEntity(value);
                    case DIMENSION_ENTER -> MinecraftTargetCatalog.isDimension(value);
                    case BIOME_ENTER -> MinecraftTargetCatalog.isBiome(value);
                    case STATISTIC_GAIN -> MinecraftTargetCatalog.isStatistic(value);
                    // Location objectives accept any key here, because their target is checked in
                    // validateObjective.
                    case LOCATION_REACH -> true;
                };
        if (!valid) {
            issue(issues, path, "is not a valid vanilla " + type + " target for the active Paper registry");
        }
    }

    /**
     * Used for every local id; the message quotes the pattern so content authors can see the exact
     * rule.
     */
    private void validateLocalId(
            final String value,
            final String path,
            final List<ContentValidationIssue> issues) {
        if (!LOCAL_ID.matcher(value).matches()) {
            issue(issues, path, "must match " + LOCAL_ID.pattern());
        }
    }

    /**
     * Accepts every value except NaN and the two infinities, so zero and negative values pass and
     * range checks are left to the callers.
     */
    private static boolean finite(final double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * Issues are only ever appended, so the final list keeps the order in which the walk found
     * them.
     */
    private static void issue(
            final List<ContentValidationIssue> issues, final String path, final String message) {
        issues.add(new ContentValidationIssue(path, message));
    }

    /**
     * Record equality is based on the three components, which lets a HashSet detect objectives
     * that share type, target and filters.
     */
    private record ObjectiveSignature(
            ObjectiveType type, ObjectiveTarget target, ObjectiveFilters filters) {}
}
