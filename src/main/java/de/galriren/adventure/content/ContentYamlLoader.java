/*
 * Turns a YAML pack document into a ContentPack in two phases. First, Bukkit configuration
 * sections are flattened into plain string-keyed maps and lists. Then private Node wrappers walk
 * that tree and read typed fields. Each reader records problems in one shared issue list under a
 * dotted path and returns a fallback so parsing continues, which gathers all schema problems in
 * one pass. After the tree is built, the ContentValidator's issues are appended, and a non-empty
 * list is thrown as one ContentValidationException with duplicates removed. load and loadString
 * both end in loadMap.
 */
package de.galriren.adventure.content;

import de.galriren.adventure.model.ActivationMode;
import de.galriren.adventure.model.ActivationPolicy;
import de.galriren.adventure.model.ActivityDefinition;
import de.galriren.adventure.model.ActivityKind;
import de.galriren.adventure.model.BlockOrigin;
import de.galriren.adventure.model.CompletionMode;
import de.galriren.adventure.model.ContentPack;
import de.galriren.adventure.model.FailureAction;
import de.galriren.adventure.model.FailureRule;
import de.galriren.adventure.model.FailureTrigger;
import de.galriren.adventure.model.KillerCredit;
import de.galriren.adventure.model.LocalizedText;
import de.galriren.adventure.model.ObjectiveDefinition;
import de.galriren.adventure.model.ObjectiveFilters;
import de.galriren.adventure.model.ObjectiveTarget;
import de.galriren.adventure.model.ObjectiveType;
import de.galriren.adventure.model.PlayMode;
import de.galriren.adventure.model.RepeatMode;
import de.galriren.adventure.model.RepeatPolicy;
import de.galriren.adventure.model.RewardDefinition;
import de.galriren.adventure.model.RewardType;
import de.galriren.adventure.model.ScopeType;
import de.galriren.adventure.model.StepDefinition;
import de.galriren.adventure.model.TimerClock;
import de.galriren.adventure.model.TimerDefinition;
import de.galriren.adventure.model.Translation;
import de.galriren.adventure.model.Visibility;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads pack files from the YAML schema into validated content packs.
 */
public final class ContentYamlLoader {
    /**
     * matches() must cover the whole string: a positive integer with no leading zero and one
     * lower-case unit. "30s" and "7d" pass, while "0s", "1.5h", "30 s" and "30S" fail.
     */
    private static final Pattern DURATION = Pattern.compile("([1-9][0-9]*)([smhd])");
    /**
     * Allowed-key sets for rejectUnknown. Any other key in the matching object is reported as
     * "unknown field", so a field newly read by a parser must also be added to its set here.
     */
    private static final Set<String> ROOT_KEYS = Set.of("schema-version", "pack", "activities");
    private static final Set<String> PACK_KEYS = Set.of("id", "revision", "default-locale");
    private static final Set<String> ACTIVITY_KEYS = Set.of("id", "revision", "kind", "scope", "category",
            "text", "visibility", "activation", "repeat", "timer", "failure-rules", "steps", "rewards");
    private static final Set<String> ACTIVATION_KEYS = Set.of("mode", "cancellable");
    private static final Set<String> REPEAT_KEYS = Set.of("mode", "cooldown");
    private static final Set<String> STEP_KEYS = Set.of("id", "text", "completion", "timer", "failure-rules", "objectives");
    private static final Set<String> TIMER_KEYS = Set.of("clock", "duration", "on-expire");
    private static final Set<String> FAILURE_KEYS = Set.of("id", "trigger", "trigger-at", "target", "action");
    private static final Set<String> OBJECTIVE_KEYS = Set.of("id", "type", "target", "amount", "filters");
    private static final Set<String> LOCATION_KEYS = Set.of("world", "x", "y", "z", "radius");
    private static final Set<String> REWARD_KEYS = Set.of("id", "type", "amount");
    private static final Set<String> TRANSLATION_KEYS = Set.of("title", "description");
    /**
     * Base filter keys allowed for every objective type. parseFilters copies this set and adds
     * type-specific keys.
     */
    private static final Set<String> COMMON_FILTER_KEYS = Set.of(
            "game-modes", "worlds", "per-minute-cap");

    /**
     * Semantic checks run on the fully assembled pack after schema conversion. Its issues are
     * merged with the parse issues.
     */
    private final ContentValidator validator;

    /**
     * Creates a loader with the default content validator.
     */
    public ContentYamlLoader() {
        this(new ContentValidator());
    }

    /**
     * Creates a loader with a caller-configured validator.
     *
     * @param validator semantic validator run after schema parsing
     */
    public ContentYamlLoader(ContentValidator validator) {
        this.validator = Objects.requireNonNull(validator, "validator");
    }

    /**
     * Reads and validates one YAML pack file.
     *
     * @param path file path for diagnostics and file reading
     * @return validated content
     * @throws IOException if the file cannot be read as UTF-8
     * @throws ContentValidationException if parsing or validation fails
     */
    public ContentPack load(Path path) throws IOException, ContentValidationException {
        Objects.requireNonNull(path, "path");
        // The path string doubles as the source label, so issue paths from parse errors name the
        // file.
        String source = Files.readString(path, StandardCharsets.UTF_8);
        return loadString(path.toString(), source);
    }

    /**
     * Parses and validates YAML text.
     *
     * @param sourceName diagnostic source label
     * @param source YAML text
     * @return validated content
     * @throws ContentValidationException if parsing or validation fails
     */
    public ContentPack loadString(String sourceName, String source) throws ContentValidationException {
        Objects.requireNonNull(sourceName, "sourceName");
        Objects.requireNonNull(source, "source");

        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(source);
        } catch (InvalidConfigurationException exception) {
            // A syntax error becomes a single issue located at the source name, and no schema or
            // semantic checks run afterwards.
            throw new ContentValidationException(List.of(new ContentValidationIssue(
                    sourceName, "invalid YAML: " + cleanMessage(exception.getMessage()))));
        }
        // asMap converts the Bukkit sections into plain maps, so loadMap sees the same shape that
        // a caller passing its own map would.
        return loadMap(sourceName, asMap(yaml));
    }

    /**
     * Converts a generic structured document into content without reading Bukkit-specific sections.
     *
     * @param sourceName diagnostic source label
     * @param source document map
     * @return validated content
     * @throws ContentValidationException if schema conversion or validation fails
     */
    public ContentPack loadMap(String sourceName, Map<String, ?> source) throws ContentValidationException {
        Objects.requireNonNull(sourceName, "sourceName");
        Objects.requireNonNull(source, "source");
        // Shared by every Node created from here on. Readers append to it instead of aborting, so
        // one bad field does not hide the next.
        List<ContentValidationIssue> issues = new ArrayList<>();
        // The root path is empty, so childPath yields top-level keys with no leading dot, such as
        // "pack.id".
        Node root = new Node(normalizeMap(source), "", issues);
        root.rejectUnknown(ROOT_KEYS);

        // Fallbacks such as 0, "invalid-pack" and "und" only keep construction going. Whenever a
        // required reader returns its fallback it has already recorded an issue, so the exception
        // below is thrown and those values never reach a caller.
        int schemaVersion = root.requiredInt("schema-version", 0);
        Node packNode = root.requiredNode("pack");
        packNode.rejectUnknown(PACK_KEYS);
        String packId = packNode.requiredString("id", "invalid-pack");
        int packRevision = packNode.requiredInt("revision", 0);
        String defaultLocale = packNode.requiredString("default-locale", "und");

        List<ActivityDefinition> activities = new ArrayList<>();
        // A missing or non-list "activities" records an issue and yields no nodes. The pack is
        // still built so that the validator can run.
        for (Node activityNode : root.requiredNodeList("activities")) {
            activities.add(parseActivity(activityNode));
        }
        ContentPack pack = new ContentPack(schemaVersion, packId, packRevision, defaultLocale, activities);

        // The validator runs even when parse issues exist, so both kinds of issue appear together
        // in one exception.
        issues.addAll(validator.validate(pack));
        if (!issues.isEmpty()) {
            // Issues that compare equal are reported once, in first-seen order.
            throw new ContentValidationException(deduplicate(issues));
        }
        return pack;
    }

    private ActivityDefinition parseActivity(Node node) {
        node.rejectUnknown(ACTIVITY_KEYS);
        String id = node.requiredString("id", "invalid:activity");
        int revision = node.requiredInt("revision", 0);
        ActivityKind kind = node.requiredEnum("kind", ActivityKind.class, ActivityKind.CHALLENGE);
        // Optional enums fall back to their default silently when the key is absent. They record
        // an issue only when a value is present but is not a string or is not a known constant.
        ScopeType scope = node.optionalEnum("scope", ScopeType.class, ScopeType.PLAYER);
        String category = node.optionalString("category", "general");
        LocalizedText text = parseText(node.requiredNode("text"));
        Visibility visibility = node.optionalEnum("visibility", Visibility.class, Visibility.PUBLIC);
        // Both an absent block and a non-object value (reported by optionalNode) reach
        // parseActivation as empty and give the default policy.
        ActivationPolicy activation = parseActivation(node.optionalNode("activation"));
        RepeatPolicy repeat = parseRepeat(node.optionalNode("repeat"));
        // A timer that is not an object is reported and treated as absent.
        Optional<TimerDefinition> activityTimer = node.optionalNode("timer").map(this::parseTimer);
        List<FailureRule> activityRules = parseFailureRules(node.optionalNodeList("failure-rules"));

        List<StepDefinition> steps = new ArrayList<>();
        for (Node stepNode : node.requiredNodeList("steps")) {
            steps.add(parseStep(stepNode));
        }
        List<RewardDefinition> rewards = new ArrayList<>();
        for (Node rewardNode : node.optionalNodeList("rewards")) {
            rewards.add(parseReward(rewardNode));
        }
        return new ActivityDefinition(id, revision, kind, scope, category, text, visibility,
                activation, repeat, activityTimer, activityRules, steps, rewards);
    }

    /**
     * The defaults here match the per-field defaults below, so "activation: {}" and an omitted
     * block give the same MANUAL, cancellable policy.
     */
    private ActivationPolicy parseActivation(Optional<Node> optional) {
        if (optional.isEmpty()) {
            return new ActivationPolicy(ActivationMode.MANUAL, true);
        }
        Node node = optional.orElseThrow();
        node.rejectUnknown(ACTIVATION_KEYS);
        ActivationMode mode = node.optionalEnum("mode", ActivationMode.class, ActivationMode.MANUAL);
        boolean cancellable = node.optionalBoolean("cancellable", true);
        return new ActivationPolicy(mode, cancellable);
    }

    /**
     * Without a block, the policy is RepeatPolicy.never(). A present block without "mode" also
     * defaults to NEVER, and it may carry a cooldown.
     */
    private RepeatPolicy parseRepeat(Optional<Node> optional) {
        if (optional.isEmpty()) {
            return RepeatPolicy.never();
        }
        Node node = optional.orElseThrow();
        node.rejectUnknown(REPEAT_KEYS);
        RepeatMode mode = node.optionalEnum("mode", RepeatMode.class, RepeatMode.NEVER);
        // A non-string cooldown such as the number 30 is reported by optionalStringValue. A string
        // that fails the pattern is reported by parseDuration under the same path, e.g.
        // "activities[0].repeat.cooldown". Either way, no cooldown results.
        Optional<Duration> cooldown = node.optionalStringValue("cooldown")
                .flatMap(value -> parseDuration(value, node.childPath("cooldown"), node.issues));
        return new RepeatPolicy(mode, cooldown);
    }

    private StepDefinition parseStep(Node node) {
        node.rejectUnknown(STEP_KEYS);
        String id = node.requiredString("id", "invalid_step");
        LocalizedText text = parseText(node.requiredNode("text"));
        // When "completion" is omitted the step defaults to ALL.
        CompletionMode completion = node.optionalEnum("completion", CompletionMode.class, CompletionMode.ALL);
        Optional<TimerDefinition> timer = node.optionalNode("timer").map(this::parseTimer);
        List<FailureRule> rules = parseFailureRules(node.optionalNodeList("failure-rules"));

        List<ObjectiveDefinition> objectives = new ArrayList<>();
        for (Node objectiveNode : node.requiredNodeList("objectives")) {
            objectives.add(parseObjective(objectiveNode));
        }
        return new StepDefinition(id, text, completion, timer, rules, objectives);
    }

    /**
     * All three timer fields are required, and each falls back to a placeholder after recording
     * its issue.
     */
    private TimerDefinition parseTimer(Node node) {
        node.rejectUnknown(TIMER_KEYS);
        TimerClock clock = node.requiredEnum("clock", TimerClock.class, TimerClock.WALL);
        // A missing duration records "is required" and returns "0s". That fails the pattern
        // because the number must start with 1-9, so a second issue is recorded at the same path
        // and the duration becomes ZERO.
        String durationSource = node.requiredString("duration", "0s");
        Duration duration = parseDuration(durationSource, node.childPath("duration"), node.issues)
                .orElse(Duration.ZERO);
        FailureAction expire = node.requiredEnum("on-expire", FailureAction.class, FailureAction.FAIL_RUN);
        return new TimerDefinition(clock, duration, expire);
    }

    /**
     * The list elements are already Nodes: non-object entries were reported and dropped by
     * nodeList.
     */
    private List<FailureRule> parseFailureRules(List<Node> nodes) {
        List<FailureRule> rules = new ArrayList<>();
        for (Node node : nodes) {
            node.rejectUnknown(FAILURE_KEYS);
            String id = node.requiredString("id", "invalid_rule");
            FailureTrigger trigger = node.requiredEnum(
                    "trigger", FailureTrigger.class, FailureTrigger.PLAYER_DEATH);
            // Any Number is accepted and widened to double, so 3 and 3.0 both give 3.0. No range
            // is checked here.
            double triggerAt = node.requiredDouble("trigger-at", 0.0D);
            Optional<String> target = node.optionalStringValue("target");
            FailureAction action = node.requiredEnum("action", FailureAction.class, FailureAction.FAIL_RUN);
            rules.add(new FailureRule(id, trigger, triggerAt, target, action));
        }
        return rules;
    }

    /**
     * The type is read before target and filters because both branch on it. An unknown or missing
     * type falls back to BLOCK_BREAK, and the target and filters are then checked as for
     * BLOCK_BREAK.
     */
    private ObjectiveDefinition parseObjective(Node node) {
        node.rejectUnknown(OBJECTIVE_KEYS);
        String id = node.requiredString("id", "invalid_objective");
        ObjectiveType type = node.requiredEnum("type", ObjectiveType.class, ObjectiveType.BLOCK_BREAK);
        ObjectiveTarget target = parseTarget(node, type);
        // This must be an exact 64-bit integer. No sign or range check happens here.
        long amount = node.requiredLong("amount", 0L);
        ObjectiveFilters filters = parseFilters(node.optionalNode("filters"), type);
        return new ObjectiveDefinition(id, type, target, amount, filters);
    }

    /**
     * The target's shape depends on the type. LOCATION_REACH needs an object with world, x, y, z
     * and radius. FISH_CATCH accepts a string or no target. Every other type needs a string, which
     * is wrapped as a Key.
     */
    private ObjectiveTarget parseTarget(Node objectiveNode, ObjectiveType type) {
        // The raw value is read because its expected shape varies, so none of the typed readers
        // fits.
        Object value = objectiveNode.value("target");
        String path = objectiveNode.childPath("target");
        if (type == ObjectiveType.LOCATION_REACH) {
            if (value instanceof Map<?, ?> map) {
                // A Node built on the target path reports nested problems as, e.g.,
                // "activities[0].steps[1].objectives[0].target.x".
                Node node = new Node(normalizeMap(map), path, objectiveNode.issues);
                node.rejectUnknown(LOCATION_KEYS);
                return new ObjectiveTarget.Location(
                        node.requiredString("world", "invalid"),
                        node.requiredDouble("x", Double.NaN),
                        node.requiredDouble("y", Double.NaN),
                        node.requiredDouble("z", Double.NaN),
                        node.requiredDouble("radius", 0.0D));
            }
            objectiveNode.issue(path, "must be an object for LOCATION_REACH");
            return new ObjectiveTarget.Location("invalid", 0.0D, 0.0D, 0.0D, 0.0D);
        }
        // values.get returns null both when "target" is absent and when it is present with no
        // value, so both count as omitted for FISH_CATCH.
        if (value == null && type == ObjectiveType.FISH_CATCH) {
            return ObjectiveTarget.None.INSTANCE;
        }
        // Any string is accepted here. Its namespaced form is not checked in this method.
        if (value instanceof String key) {
            return new ObjectiveTarget.Key(key);
        }
        // Only FISH_CATCH adds "or omitted" to the message. For example, FISH_CATCH with target 5
        // records "must be a namespaced string or omitted" and returns None.
        objectiveNode.issue(path, "must be a namespaced string" +
                (type == ObjectiveType.FISH_CATCH ? " or omitted" : ""));
        return type == ObjectiveType.FISH_CATCH ? ObjectiveTarget.None.INSTANCE :
                new ObjectiveTarget.Key("invalid:target");
    }

    /**
     * An omitted block gives ObjectiveFilters.defaults(). Otherwise the allowed keys grow with the
     * type: BLOCK_BREAK adds block-origin, and ENTITY_KILL adds spawn-reasons-deny and
     * killer-credit.
     */
    private ObjectiveFilters parseFilters(Optional<Node> optional, ObjectiveType type) {
        if (optional.isEmpty()) {
            return ObjectiveFilters.defaults();
        }
        Node node = optional.orElseThrow();
        // The key set is copied into a mutable set because COMMON_FILTER_KEYS comes from Set.of
        // and cannot be extended.
        Set<String> allowed = new LinkedHashSet<>(COMMON_FILTER_KEYS);
        if (type == ObjectiveType.BLOCK_BREAK) allowed.add("block-origin");
        if (type == ObjectiveType.ENTITY_KILL) {
            allowed.add("spawn-reasons-deny");
            allowed.add("killer-credit");
        }
        node.rejectUnknown(allowed);

        // An absent key gives {SURVIVAL}, but an explicit empty list gives an empty set rather
        // than the default.
        Set<PlayMode> modes = node.optionalEnumSet(
                "game-modes", PlayMode.class, Set.of(PlayMode.SURVIVAL));
        Set<String> worlds = node.optionalStringSet("worlds", Set.of());
        BlockOrigin origin = node.optionalEnum(
                "block-origin", BlockOrigin.class, BlockOrigin.ANY);
        // Spawn reasons are upper-cased with the root locale, so "natural" and "NATURAL" become
        // the same entry. They stay free strings and are not matched against an enum here.
        Set<String> reasons = node.optionalStringSet("spawn-reasons-deny", Set.of()).stream()
                .map(value -> value.toUpperCase(Locale.ROOT))
                .collect(Collectors.toUnmodifiableSet());
        KillerCredit credit = node.optionalEnum(
                "killer-credit", KillerCredit.class, KillerCredit.DIRECT_OR_PROJECTILE);
        // Absent gives an empty OptionalInt. A present value must fit in an int. Its sign is not
        // checked here.
        OptionalInt cap = node.optionalIntValue("per-minute-cap");
        return new ObjectiveFilters(modes, worlds, origin, reasons, credit, cap);
    }

    private RewardDefinition parseReward(Node node) {
        node.rejectUnknown(REWARD_KEYS);
        String id = node.requiredString("id", "invalid_reward");
        RewardType type = node.requiredEnum("type", RewardType.class, RewardType.POINTS);
        long amount = node.requiredLong("amount", 0L);
        return new RewardDefinition(id, type, amount);
    }

    /**
     * Every key of the text object is taken as a locale tag, so rejectUnknown cannot apply at this
     * level. Each value must itself be an object holding only title and description.
     */
    private LocalizedText parseText(Node node) {
        Map<String, Translation> translations = new LinkedHashMap<>();
        // Iteration follows the insertion order kept by normalizeMap's LinkedHashMap, so
        // translations keep their document order.
        for (Map.Entry<String, Object> entry : node.values.entrySet()) {
            String locale = entry.getKey();
            String path = node.childPath(locale);
            if (entry.getValue() instanceof Map<?, ?> map) {
                Node translation = new Node(normalizeMap(map), path, node.issues);
                translation.rejectUnknown(TRANSLATION_KEYS);
                translations.put(locale, new Translation(
                        translation.requiredString("title", ""),
                        translation.requiredString("description", "")));
            } else {
                // A non-object entry is reported and left out of the translations.
                node.issue(path, "must be an object containing title and description");
            }
        }
        return new LocalizedText(translations);
    }

    /**
     * The path and issue list are passed explicitly, so this can report on behalf of whichever
     * Node read the string.
     */
    private Optional<Duration> parseDuration(
            String source, String path, List<ContentValidationIssue> issues) {
        Matcher matcher = DURATION.matcher(source);
        if (!matcher.matches()) {
            issues.add(new ContentValidationIssue(
                    path, "must match a positive duration such as 30s, 15m, 2h or 7d"));
            return Optional.empty();
        }
        try {
            // NumberFormatException covers digit runs beyond the long range, such as
            // "99999999999999999999s". ArithmeticException covers units whose conversion to
            // seconds overflows, such as "9223372036854775807d". Both are reported as too large.
            long amount = Long.parseLong(matcher.group(1));
            Duration duration = switch (matcher.group(2)) {
                case "s" -> Duration.ofSeconds(amount);
                case "m" -> Duration.ofMinutes(amount);
                case "h" -> Duration.ofHours(amount);
                case "d" -> Duration.ofDays(amount);
                // The pattern allows only s, m, h or d, so this branch only satisfies the switch's
                // exhaustiveness.
                default -> throw new IllegalStateException("unreachable duration unit");
            };
            return Optional.of(duration);
        } catch (ArithmeticException | NumberFormatException exception) {
            issues.add(new ContentValidationIssue(path, "duration is too large"));
            return Optional.empty();
        }
    }

    /**
     * getValues(false) returns only direct children. Nested sections are converted by the
     * recursion in normalize.
     */
    private static Map<String, Object> asMap(ConfigurationSection section) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            result.put(entry.getKey(), normalize(entry.getValue()));
        }
        return result;
    }

    /**
     * Recursively rewrites a value into plain data. Sections and maps become LinkedHashMaps with
     * keys stringified via String.valueOf (so a YAML key 1 becomes "1"). Lists become unmodifiable
     * lists of normalized elements. Scalars are returned unchanged.
     */
    private static Object normalize(Object value) {
        if (value instanceof ConfigurationSection section) {
            return asMap(section);
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                result.put(String.valueOf(entry.getKey()), normalize(entry.getValue()));
            }
            return result;
        }
        if (value instanceof List<?> list) {
            return list.stream().map(ContentYamlLoader::normalize).toList();
        }
        return value;
    }

    /**
     * Every Node is built from this, so its map always has String keys even when loadMap receives
     * a raw map with other key types.
     */
    private static Map<String, Object> normalizeMap(Map<?, ?> map) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            result.put(String.valueOf(entry.getKey()), normalize(entry.getValue()));
        }
        return result;
    }

    /**
     * The LinkedHashSet drops equal issues while keeping first-seen order. The copy is
     * unmodifiable.
     */
    private static List<ContentValidationIssue> deduplicate(List<ContentValidationIssue> issues) {
        return List.copyOf(new LinkedHashSet<>(issues));
    }

    /**
     * Parser messages can span lines. Line breaks become spaces so the issue stays on one line,
     * and a null or blank message is replaced with generic text.
     */
    private static String cleanMessage(String message) {
        if (message == null || message.isBlank()) {
            return "parser rejected the document";
        }
        return message.replace('\r', ' ').replace('\n', ' ').trim();
    }

    /**
     * Wraps one object's map together with its dotted path and the loader-wide issue list.
     * Required readers treat an absent key and a wrong type alike, reporting "is required and must
     * be ...". Optional readers return their fallback silently when the key is absent but still
     * report a wrong type.
     */
    private static final class Node {
        private final Map<String, Object> values;
        private final String path;
        private final List<ContentValidationIssue> issues;

        private Node(Map<String, Object> values, String path, List<ContentValidationIssue> issues) {
            this.values = Objects.requireNonNull(values, "values");
            this.path = Objects.requireNonNull(path, "path");
            this.issues = Objects.requireNonNull(issues, "issues");
        }

        /**
         * Unknown keys are only reported, not removed, so the readers below still see them.
         */
        private void rejectUnknown(Set<String> allowed) {
            for (String key : values.keySet()) {
                if (!allowed.contains(key)) {
                    issue(childPath(key), "unknown field");
                }
            }
        }

        private Object value(String key) {
            return values.get(key);
        }

        /**
         * An empty string is accepted, and the value is not trimmed.
         */
        private String requiredString(String key, String fallback) {
            Object value = values.get(key);
            if (value instanceof String string) return string;
            issue(childPath(key), "is required and must be a string");
            return fallback;
        }

        private String optionalString(String key, String fallback) {
            if (!values.containsKey(key)) return fallback;
            Object value = values.get(key);
            if (value instanceof String string) return string;
            issue(childPath(key), "must be a string");
            return fallback;
        }

        private Optional<String> optionalStringValue(String key) {
            if (!values.containsKey(key)) return Optional.empty();
            Object value = values.get(key);
            if (value instanceof String string) return Optional.of(string);
            issue(childPath(key), "must be a string");
            return Optional.empty();
        }

        private int requiredInt(String key, int fallback) {
            Object value = values.get(key);
            if (value instanceof Number number) {
                try {
                    // Converting through BigDecimal of toString keeps the check exact: 3.0 gives
                    // 3, 3.5 throws ArithmeticException, and a Long 3000000000 exceeds the int
                    // range. NumberFormatException covers strings BigDecimal cannot parse, such as
                    // a Double's "NaN" or "Infinity".
                    return new BigDecimal(number.toString()).intValueExact();
                } catch (ArithmeticException | NumberFormatException exception) {
                    issue(childPath(key), "is required and must be a 32-bit integer");
                    return fallback;
                }
            }
            issue(childPath(key), "is required and must be an integer");
            return fallback;
        }

        private long requiredLong(String key, long fallback) {
            Object value = values.get(key);
            if (value instanceof Number number) {
                try {
                    // The exact-conversion rules are the same as in requiredInt, but with the
                    // 64-bit range.
                    return new BigDecimal(number.toString()).longValueExact();
                } catch (ArithmeticException | NumberFormatException exception) {
                    issue(childPath(key), "is required and must be a 64-bit integer");
                    return fallback;
                }
            }
            issue(childPath(key), "is required and must be an integer");
            return fallback;
        }

        private double requiredDouble(String key, double fallback) {
            Object value = values.get(key);
            // Any Number is widened with doubleValue, so an integer 5 becomes 5.0.
            if (value instanceof Number number) return number.doubleValue();
            issue(childPath(key), "is required and must be a number");
            return fallback;
        }

        private boolean optionalBoolean(String key, boolean fallback) {
            if (!values.containsKey(key)) return fallback;
            Object value = values.get(key);
            // Only a real Boolean counts. The string "true" is reported as wrong-typed.
            if (value instanceof Boolean bool) return bool;
            issue(childPath(key), "must be a boolean");
            return fallback;
        }

        private OptionalInt optionalIntValue(String key) {
            if (!values.containsKey(key)) return OptionalInt.empty();
            Object value = values.get(key);
            if (value instanceof Number number) {
                try {
                    return OptionalInt.of(new BigDecimal(number.toString()).intValueExact());
                } catch (ArithmeticException | NumberFormatException exception) {
                    issue(childPath(key), "must be a 32-bit integer");
                    return OptionalInt.empty();
                }
            }
            issue(childPath(key), "must be an integer");
            return OptionalInt.empty();
        }

        /**
         * On failure, this returns an empty Node on the same path so callers can keep reading. A
         * missing "pack" therefore also yields issues at pack.id, pack.revision and
         * pack.default-locale.
         */
        private Node requiredNode(String key) {
            Object value = values.get(key);
            if (value instanceof Map<?, ?> map) {
                return new Node(normalizeMap(map), childPath(key), issues);
            }
            issue(childPath(key), "is required and must be an object");
            return new Node(Map.of(), childPath(key), issues);
        }

        /**
         * A wrong-typed value is reported and treated as absent, so callers fall back to their
         * defaults.
         */
        private Optional<Node> optionalNode(String key) {
            if (!values.containsKey(key)) return Optional.empty();
            Object value = values.get(key);
            if (value instanceof Map<?, ?> map) {
                return Optional.of(new Node(normalizeMap(map), childPath(key), issues));
            }
            issue(childPath(key), "must be an object");
            return Optional.empty();
        }

        /**
         * An absent key is reported here. A key that is present but null or not a list is reported
         * by nodeList as "must be a list".
         */
        private List<Node> requiredNodeList(String key) {
            if (!values.containsKey(key)) {
                issue(childPath(key), "is required and must be a list");
                return List.of();
            }
            return nodeList(key, values.get(key));
        }

        private List<Node> optionalNodeList(String key) {
            if (!values.containsKey(key)) return List.of();
            return nodeList(key, values.get(key));
        }

        /**
         * Element paths carry the source index, e.g. "steps[2]". Non-object elements are reported
         * and dropped, so the returned list can be shorter while later paths still name original
         * positions.
         */
        private List<Node> nodeList(String key, Object value) {
            if (value instanceof List<?> list) {
                List<Node> nodes = new ArrayList<>();
                for (int index = 0; index < list.size(); index++) {
                    Object element = list.get(index);
                    String elementPath = childPath(key) + "[" + index + "]";
                    if (element instanceof Map<?, ?> map) {
                        nodes.add(new Node(normalizeMap(map), elementPath, issues));
                    } else {
                        issue(elementPath, "must be an object");
                    }
                }
                return nodes;
            }
            issue(childPath(key), "must be a list");
            return List.of();
        }

        /**
         * Non-string entries are reported by index and skipped, and duplicates collapse.
         * Set.copyOf returns an immutable set with no guaranteed iteration order.
         */
        private Set<String> optionalStringSet(String key, Set<String> fallback) {
            if (!values.containsKey(key)) return fallback;
            Object value = values.get(key);
            if (value instanceof List<?> list) {
                Set<String> result = new LinkedHashSet<>();
                for (int index = 0; index < list.size(); index++) {
                    Object entry = list.get(index);
                    if (entry instanceof String string) {
                        result.add(string);
                    } else {
                        issue(childPath(key) + "[" + index + "]", "must be a string");
                    }
                }
                return Set.copyOf(result);
            }
            issue(childPath(key), "must be a list of strings");
            return fallback;
        }

        /**
         * optionalStringSet runs first so that element issues are always recorded. If the key is
         * present but not a list, the result is an empty set rather than the fallback, e.g.
         * "game-modes: survival" gives no modes plus a "must be a list of strings" issue. Unknown
         * names are reported and left out.
         */
        private <E extends Enum<E>> Set<E> optionalEnumSet(String key, Class<E> type, Set<E> fallback) {
            Set<String> strings = optionalStringSet(key, Set.of());
            if (!values.containsKey(key)) return fallback;
            Set<E> result = new LinkedHashSet<>();
            for (String value : strings) {
                parseEnum(value, type, childPath(key), issues).ifPresent(result::add);
            }
            return Set.copyOf(result);
        }

        /**
         * The fallback's own name is used as the string fallback, so a missing key records a
         * single issue and parseEnum then succeeds without adding a second one.
         */
        private <E extends Enum<E>> E requiredEnum(String key, Class<E> type, E fallback) {
            String value = requiredString(key, fallback.name());
            return parseEnum(value, type, childPath(key), issues).orElse(fallback);
        }

        /**
         * If a present value is not a string, optionalString reports it and returns the fallback's
         * name, which parses without another issue.
         */
        private <E extends Enum<E>> E optionalEnum(String key, Class<E> type, E fallback) {
            if (!values.containsKey(key)) return fallback;
            String value = optionalString(key, fallback.name());
            return parseEnum(value, type, childPath(key), issues).orElse(fallback);
        }

        private String childPath(String key) {
            return path.isEmpty() ? key : path + "." + key;
        }

        private void issue(String issuePath, String message) {
            issues.add(new ContentValidationIssue(issuePath, message));
        }
    }

    /**
     * Matching ignores case: "survival" becomes PlayMode.SURVIVAL. Using the root locale keeps
     * upper-casing independent of the JVM's default locale. On failure, the issue lists the
     * constants as printed by Arrays.toString.
     */
    private static <E extends Enum<E>> Optional<E> parseEnum(
            String value, Class<E> type, String path, List<ContentValidationIssue> issues) {
        try {
            return Optional.of(Enum.valueOf(type, value.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException exception) {
            issues.add(new ContentValidationIssue(path, "unknown value '" + value +
                    "'; expected one of " + Arrays.toString(type.getEnumConstants())));
            return Optional.empty();
        }
    }
}
