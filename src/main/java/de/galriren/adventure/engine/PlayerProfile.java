package de.galriren.adventure.engine;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Persistent player data needed to resume runs and track completion history. */
public final class PlayerProfile {
  /** Maximum accepted length of a stored player name. */
  private static final int MAX_PLAYER_NAME_LENGTH = 64;

  private final UUID playerId;
  private String lastKnownName;
  private long points;
  private final Map<String, ActiveRun> activeRuns;
  private final Map<String, CompletionStats> completions;

  /**
   * Creates an empty profile with an unknown player name.
   *
   * @param playerId player UUID
   */
  public PlayerProfile(UUID playerId) {
    this(playerId, "", 0L, new LinkedHashMap<>(), new LinkedHashMap<>());
  }

  /**
   * Creates a profile from copies of the given active-run and completion maps.
   *
   * @param playerId player UUID
   * @param points point total; negative values are clamped to zero
   * @param activeRuns active runs keyed by activity identifier
   * @param completions completion history keyed by activity identifier
   */
  public PlayerProfile(
      UUID playerId,
      long points,
      Map<String, ActiveRun> activeRuns,
      Map<String, CompletionStats> completions) {
    this(playerId, "", points, activeRuns, completions);
  }

  /**
   * Creates a profile from copies of the given active-run and completion maps.
   *
   * @param playerId player UUID
   * @param lastKnownName last known name, or an empty unknown name
   * @param points point total; negative values are clamped to zero
   * @param activeRuns active runs keyed by activity identifier
   * @param completions completion history keyed by activity identifier
   */
  public PlayerProfile(
      UUID playerId,
      String lastKnownName,
      long points,
      Map<String, ActiveRun> activeRuns,
      Map<String, CompletionStats> completions) {
    this.playerId = Objects.requireNonNull(playerId, "playerId");
    this.lastKnownName = normalizeLastKnownName(lastKnownName);
    // Negative stored totals are clamped to zero rather than rejected.
    this.points = Math.max(0L, points);
    // Maps are copied in, but the accessors return the live copies for in-place engine edits.
    this.activeRuns = new LinkedHashMap<>(Objects.requireNonNull(activeRuns, "activeRuns"));
    this.completions = new LinkedHashMap<>(Objects.requireNonNull(completions, "completions"));
  }

  /**
   * Returns the player UUID.
   *
   * @return the player UUID
   */
  public UUID playerId() {
    return playerId;
  }

  /**
   * Returns the last player name recorded for this profile.
   *
   * @return the non-empty name, or an empty value when unknown
   */
  public Optional<String> lastKnownName() {
    // Internally "" stands for an unknown name; callers see it as an empty Optional.
    return lastKnownName.isEmpty() ? Optional.empty() : Optional.of(lastKnownName);
  }

  /**
   * Returns the non-negative player point total.
   *
   * @return the current non-negative point total
   */
  public long points() {
    return points;
  }

  /**
   * Returns the mutable active-run map.
   *
   * @return the active runs keyed by activity identifier
   */
  public Map<String, ActiveRun> activeRuns() {
    return activeRuns;
  }

  /**
   * Returns the mutable completion-statistics map.
   *
   * @return the completion history keyed by activity identifier
   */
  public Map<String, CompletionStats> completions() {
    return completions;
  }

  /**
   * Adds non-negative points without exceeding Java's {@code long} range.
   *
   * @param amount non-negative number of points to add
   * @return {@code true} when the addition fits in {@code Long.MAX_VALUE}
   */
  boolean tryAddPoints(long amount) {
    // Written as a subtraction so the check itself cannot overflow; for example with points =
    // Long.MAX_VALUE - 3, adding 4 is refused and adding 3 fits.
    if (amount < 0L || Long.MAX_VALUE - points < amount) {
      return false;
    }

    points += amount;
    return true;
  }

  /**
   * Records the player's current name.
   *
   * @param playerName non-blank name of at most 64 UTF-16 units
   * @return {@code true} when the stored name changed
   */
  public boolean rememberName(String playerName) {
    String normalized = normalizeLastKnownName(playerName);
    // Blank input trims to empty, which stands for "unknown", so it cannot be recorded as a name.
    if (normalized.isEmpty()) {
      throw new IllegalArgumentException("playerName must not be blank");
    }
    if (lastKnownName.equals(normalized)) {
      return false;
    }

    lastKnownName = normalized;
    return true;
  }

  private static String normalizeLastKnownName(String value) {
    String normalized = Objects.requireNonNullElse(value, "").trim();
    // The limit counts UTF-16 units after trimming, so surrounding whitespace does not count.
    if (normalized.length() > MAX_PLAYER_NAME_LENGTH) {
      throw new IllegalArgumentException("lastKnownName must contain at most 64 characters");
    }
    if (normalized.codePoints().anyMatch(Character::isISOControl)) {
      throw new IllegalArgumentException("lastKnownName must not contain control characters");
    }
    return normalized;
  }
}
