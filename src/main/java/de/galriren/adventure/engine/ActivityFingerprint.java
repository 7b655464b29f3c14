/*
 * Computes a SHA-256 fingerprint over a canonical binary encoding of a compiled activity
 * definition. `of` routes a DataOutputStream into a digest and discards the bytes, then
 * writeActivity walks the definition top-down, handing each nested part to the step, objective,
 * filters, failureRule, reward, timer, duration and text writers, which all end in string or
 * enumeration. The hash depends only on the exact byte sequence written, so changing the order,
 * tags or format of any write changes the fingerprint of every definition.
 */
package de.galriren.adventure.engine;

import de.galriren.adventure.model.ActivityDefinition;
import de.galriren.adventure.model.FailureRule;
import de.galriren.adventure.model.LocalizedText;
import de.galriren.adventure.model.ObjectiveDefinition;
import de.galriren.adventure.model.ObjectiveFilters;
import de.galriren.adventure.model.ObjectiveTarget;
import de.galriren.adventure.model.RewardDefinition;
import de.galriren.adventure.model.StepDefinition;
import de.galriren.adventure.model.TimerDefinition;
import de.galriren.adventure.model.Translation;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/** Canonical definition fingerprints used to detect changed activity definitions. */
public final class ActivityFingerprint {
  /**
   * Not instantiable; only the static `of` is meant to be called.
   */
  private ActivityFingerprint() {}

  /**
   * Returns a stable lowercase SHA-256 fingerprint for the exact immutable activity definition.
   *
   * <p>Fields are emitted in a fixed order. Strings are length-prefixed UTF-8, collections include
   * explicit counts, enumerations use stable names, optional values use explicit presence flags,
   * and set and map contents are sorted before being written.
   *
   * @param activity immutable compiled definition
   * @return lowercase 64-character hexadecimal SHA-256 fingerprint
   */
  public static String of(ActivityDefinition activity) {
    try {
      // SHA-256 is an algorithm every Java platform must provide, so this lookup is not expected
      // to fail.
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      try (DataOutputStream output =
          new DataOutputStream(
              new DigestOutputStream(OutputStream.nullOutputStream(), digest))) {
        // Bytes go through the DigestOutputStream into the digest while the null stream drops
        // them, so nothing is buffered in memory; the digest is read only after the stream is
        // closed.
        writeActivity(output, activity);
      }
      // The 32-byte digest becomes 64 lowercase hex characters.
      return HexFormat.of().formatHex(digest.digest());
    } catch (NoSuchAlgorithmException | IOException exception) {
      // Both checked exceptions are wrapped unchecked; the null stream itself is not expected to
      // throw IOException.
      throw new IllegalStateException("SHA-256 activity fingerprint failed", exception);
    }
  }

  private static void writeActivity(DataOutputStream output, ActivityDefinition activity)
      throws IOException {
    string(output, activity.id());
    output.writeInt(activity.revision());
    enumeration(output, activity.kind());
    enumeration(output, activity.scope());
    string(output, activity.category());
    text(output, activity.text());
    enumeration(output, activity.visibility());
    enumeration(output, activity.activation().mode());
    output.writeBoolean(activity.activation().cancellable());
    enumeration(output, activity.repeat().mode());
    // The presence flag comes before the optional value, so an absent cooldown cannot encode to
    // the same bytes as a present one followed by other fields.
    output.writeBoolean(activity.repeat().cooldown().isPresent());
    if (activity.repeat().cooldown().isPresent()) {
      duration(output, activity.repeat().cooldown().orElseThrow());
    }
    // A null timer stands for absence; timer writes its own presence flag.
    timer(output, activity.timer().orElse(null));
    // Each list is prefixed by its count and kept in definition order, not sorted, so reordering
    // rules, steps or rewards changes the fingerprint.
    output.writeInt(activity.failureRules().size());
    for (FailureRule rule : activity.failureRules()) {
      failureRule(output, rule);
    }
    output.writeInt(activity.steps().size());
    for (StepDefinition step : activity.steps()) {
      step(output, step);
    }
    output.writeInt(activity.rewards().size());
    for (RewardDefinition reward : activity.rewards()) {
      reward(output, reward);
    }
  }

  private static void step(DataOutputStream output, StepDefinition step) throws IOException {
    string(output, step.id());
    text(output, step.text());
    enumeration(output, step.completion());
    timer(output, step.timer().orElse(null));
    output.writeInt(step.failureRules().size());
    for (FailureRule rule : step.failureRules()) {
      failureRule(output, rule);
    }
    output.writeInt(step.objectives().size());
    for (ObjectiveDefinition objective : step.objectives()) {
      objective(output, objective);
    }
  }

  private static void objective(DataOutputStream output, ObjectiveDefinition objective)
      throws IOException {
    string(output, objective.id());
    enumeration(output, objective.type());
    // Tag bytes 1, 2 and 3 keep the target variants apart; a new variant needs its own unused tag.
    switch (objective.target()) {
      case ObjectiveTarget.Key key -> {
        output.writeByte(1);
        string(output, key.value());
      }
      case ObjectiveTarget.Location location -> {
        output.writeByte(2);
        string(output, location.world());
        // doubleToLongBits writes the exact bits, so 0.0 and -0.0 hash differently while all NaN
        // values collapse to one canonical NaN.
        output.writeLong(Double.doubleToLongBits(location.x()));
        output.writeLong(Double.doubleToLongBits(location.y()));
        output.writeLong(Double.doubleToLongBits(location.z()));
        output.writeLong(Double.doubleToLongBits(location.radius()));
      }
      case ObjectiveTarget.None ignored -> output.writeByte(3);
    }
    output.writeLong(objective.amount());
    filters(output, objective.filters());
  }

  private static void filters(DataOutputStream output, ObjectiveFilters filters) throws IOException {
    // Modes are sorted by enum name, so neither set iteration order nor constant order affects the
    // hash.
    List<String> modes = filters.gameModes().stream().map(Enum::name).sorted().toList();
    output.writeInt(modes.size());
    for (String mode : modes) {
      string(output, mode);
    }
    List<String> worlds = filters.worlds().stream().sorted().toList();
    output.writeInt(worlds.size());
    for (String world : worlds) {
      string(output, world);
    }
    enumeration(output, filters.blockOrigin());
    List<String> deniedReasons = filters.deniedSpawnReasons().stream().sorted().toList();
    output.writeInt(deniedReasons.size());
    for (String reason : deniedReasons) {
      string(output, reason);
    }
    enumeration(output, filters.killerCredit());
    // The per-minute cap is an OptionalInt, encoded as a flag followed by the int only when
    // present.
    output.writeBoolean(filters.perMinuteCap().isPresent());
    if (filters.perMinuteCap().isPresent()) {
      output.writeInt(filters.perMinuteCap().getAsInt());
    }
  }

  private static void failureRule(DataOutputStream output, FailureRule rule) throws IOException {
    string(output, rule.id());
    enumeration(output, rule.trigger());
    output.writeLong(Double.doubleToLongBits(rule.triggerAt()));
    output.writeBoolean(rule.target().isPresent());
    if (rule.target().isPresent()) {
      string(output, rule.target().orElseThrow());
    }
    enumeration(output, rule.action());
  }

  private static void reward(DataOutputStream output, RewardDefinition reward) throws IOException {
    string(output, reward.id());
    enumeration(output, reward.type());
    output.writeLong(reward.amount());
  }

  /**
   * The flag is written first and the method returns right after it for null, so an absent timer
   * costs exactly one boolean.
   */
  private static void timer(DataOutputStream output, TimerDefinition timer) throws IOException {
    output.writeBoolean(timer != null);
    if (timer == null) {
      return;
    }
    enumeration(output, timer.clock());
    duration(output, timer.duration());
    enumeration(output, timer.onExpire());
  }

  private static void duration(DataOutputStream output, Duration duration) throws IOException {
    // Seconds plus nanoseconds preserve the full Duration; 1.5 seconds is written as 1 then
    // 500000000.
    output.writeLong(duration.getSeconds());
    output.writeInt(duration.getNano());
  }

  private static void text(DataOutputStream output, LocalizedText text) throws IOException {
    // Entries are sorted by language key in natural string order, so the map's iteration order
    // never affects the result.
    List<Map.Entry<String, Translation>> translations =
        text.translations().entrySet().stream()
            .sorted(Map.Entry.comparingByKey(Comparator.naturalOrder()))
            .toList();
    output.writeInt(translations.size());
    for (Map.Entry<String, Translation> entry : translations) {
      string(output, entry.getKey());
      string(output, entry.getValue().title());
      string(output, entry.getValue().description());
    }
  }

  /**
   * Writing name() means renaming a constant changes fingerprints, while reordering constants does
   * not.
   */
  private static void enumeration(DataOutputStream output, Enum<?> value) throws IOException {
    string(output, value.name());
  }

  private static void string(DataOutputStream output, String value) throws IOException {
    // The prefix counts UTF-8 bytes, not characters, so "ä" is written as length 2. Prefixing
    // keeps adjacent strings apart: "ab","c" gives 2,a,b,1,c while "a","bc" gives 1,a,2,b,c.
    byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
    output.writeInt(encoded.length);
    output.write(encoded);
  }
}
