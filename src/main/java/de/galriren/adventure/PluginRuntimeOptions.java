/*
 * Turns the plugin configuration into an immutable set of runtime options: which play modes are
 * excluded from progress, whether and how often autosave runs, and whether to save on player quit
 * and on plugin disable. The static factory reads each key with a fallback, skips and reports
 * unknown mode names, and converts seconds into server ticks. Every instance, including the
 * defaults, passes through the compact constructor, which copies the mode set and enforces a
 * minimum interval.
 */
package de.galriren.adventure;

import de.galriren.adventure.model.PlayMode;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;

/** Typisierte Runtime-Optionen mit sicheren Defaults und klaren Fallbacks. */
public record PluginRuntimeOptions(
        Set<PlayMode> excludedGameModes,
        boolean autosaveEnabled,
        long autosaveIntervalTicks,
        boolean saveOnPlayerQuit,
        boolean saveOnPluginDisable) {

    private static final Set<PlayMode> DEFAULT_EXCLUDED =
            Set.of(PlayMode.CREATIVE, PlayMode.SPECTATOR);

    public PluginRuntimeOptions {
        // Set.copyOf yields an unmodifiable copy, so later changes to the caller's set (such as
        // the LinkedHashSet built in from) cannot leak in; a null set or null element throws.
        excludedGameModes = Set.copyOf(Objects.requireNonNull(excludedGameModes, "excludedGameModes"));
        // Clamps to at least 20 ticks regardless of the caller, e.g. an interval of 5 becomes 20.
        autosaveIntervalTicks = Math.max(20L, autosaveIntervalTicks);
    }

    public static PluginRuntimeOptions defaults() {
        // 1200 ticks equals the 60-second default used in from, at 20 ticks per second.
        return new PluginRuntimeOptions(DEFAULT_EXCLUDED, true, 1200L, true, true);
    }

    /** Parst die Keys defensiv; unbekannte Spielmodi werden gemeldet und uebersprungen. */
    public static PluginRuntimeOptions from(ConfigurationSection configuration, Consumer<String> warningSink) {
        Objects.requireNonNull(configuration, "configuration");
        Objects.requireNonNull(warningSink, "warningSink");

        Set<PlayMode> excluded = new LinkedHashSet<>();
        // A present but empty list means no modes are excluded; only a missing key falls back to
        // the defaults.
        List<String> configuredModes = configuration.contains("progress.excluded-game-modes")
                ? configuration.getStringList("progress.excluded-game-modes")
                : DEFAULT_EXCLUDED.stream().map(Enum::name).toList();
        for (String configuredMode : configuredModes) {
            try {
                // Trimming and upper-casing with the root locale lets " creative " match CREATIVE;
                // a name with no enum constant is reported and skipped rather than failing the
                // whole parse.
                excluded.add(PlayMode.valueOf(configuredMode.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException exception) {
                warningSink.accept("Unbekannter progress.excluded-game-modes Wert: " + configuredMode);
            }
        }

        // Zero or negative seconds are raised to 1, giving 20 ticks.
        long seconds = Math.max(1L, configuration.getLong("autosave.interval-seconds", 60L));
        // Saturates instead of overflowing: 60 seconds gives 1200 ticks, while any value above
        // Long.MAX_VALUE / 20 becomes Long.MAX_VALUE.
        long intervalTicks = seconds > Long.MAX_VALUE / 20L ? Long.MAX_VALUE : seconds * 20L;
        return new PluginRuntimeOptions(
                excluded,
                configuration.getBoolean("autosave.enabled", true),
                intervalTicks,
                configuration.getBoolean("autosave.save-on-player-quit", true),
                configuration.getBoolean("autosave.save-on-plugin-disable", true));
    }
}
