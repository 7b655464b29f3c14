package de.galriren.adventure.ranking;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Immutable rank tier with a point threshold and German/English display names. Configured ladders start with a
 * {@code 0} minimum, but this value type does not impose that policy; policy belongs to {@link RankTable}.
 *
 * @param id stable internal id such as {@code vanguard}
 * @param minimumPoints inclusive lowest point value for the tier
 * @param germanName German display name
 * @param englishName English display name
 */
public record RankTier(String id, long minimumPoints, String germanName, String englishName) {

    /**
     * The id starts with a lowercase letter or digit and is 1 to 64 characters long. It is matched
     * after trimming, so surrounding whitespace is accepted.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9][a-z0-9_-]{0,63}");

    public RankTier {
        // Trimming happens before validation, so the stored id has no leading or trailing spaces.
        id = Objects.requireNonNull(id, "id").trim();
        if (!ID.matcher(id).matches()) {
            throw new IllegalArgumentException("rank id must match " + ID.pattern());
        }
        if (minimumPoints < 0) {
            throw new IllegalArgumentException("minimumPoints must be non-negative");
        }
        germanName = requiredName(germanName, "germanName");
        englishName = requiredName(englishName, "englishName");
    }

    /**
     * Returns the display name for the player's locale. Locales beginning with {@code en} use the English name;
     * German, missing and all other locale strings use the German name. The stable {@link #id()} is not a
     * display field.
     *
     * @param locale player locale, may be null
     * @return localised display name
     */
    public String name(String locale) {
        // A null locale becomes "de", so it falls to the German name. Lowercasing with Locale.ROOT
        // means "EN_us" also selects English, independent of the server's default locale.
        String normalized = Objects.requireNonNullElse(locale, "de").trim().toLowerCase(Locale.ROOT);
        return normalized.startsWith("en") ? englishName : germanName;
    }

    private static String requiredName(String value, String field) {
        String normalized = Objects.requireNonNull(value, field).trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        // The 64-character limit applies after trimming, so padding does not count toward it.
        if (normalized.length() > 64) {
            throw new IllegalArgumentException(field + " must contain at most 64 characters");
        }
        return normalized;
    }
}
