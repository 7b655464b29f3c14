package de.galriren.adventure.backpack;

import org.bukkit.configuration.ConfigurationSection;

/** Rucksack-Optionen aus config.yml; die Reihenzahl liegt immer zwischen 1 und 6. */
public record BackpackSettings(boolean enabled, int rows) {
    public BackpackSettings {
        if (rows < 1 || rows > 6) {
            throw new IllegalArgumentException("rows must be between 1 and 6");
        }
    }

    public static BackpackSettings from(ConfigurationSection configuration) {
        // Config values outside 1 to 6 are clamped rather than rejected, e.g. 9 becomes 6 and 0
        // becomes 1, so a bad config never throws here.
        return new BackpackSettings(configuration.getBoolean("backpack.enabled", true),
                Math.clamp(configuration.getInt("backpack.rows", 3), 1, 6));
    }

    public int size() {
        // Nine slots per row: 3 rows give 27 slots, 6 rows give 54.
        return rows * 9;
    }
}
