/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.block;

import java.util.Locale;

import org.bukkit.NamespacedKey;

/** Vanilla biomes; the key is the lower-case name in the minecraft namespace. */
public enum Biome {
    PLAINS, SUNFLOWER_PLAINS, FOREST, BIRCH_FOREST, DARK_FOREST, FLOWER_FOREST, TAIGA, SNOWY_PLAINS,
    SNOWY_TAIGA, DESERT, SAVANNA, JUNGLE, SWAMP, MANGROVE_SWAMP, BEACH, RIVER, OCEAN, DEEP_OCEAN,
    WARM_OCEAN, MUSHROOM_FIELDS, BADLANDS, MEADOW, CHERRY_GROVE, STONY_PEAKS, LUSH_CAVES,
    DRIPSTONE_CAVES, DEEP_DARK, NETHER_WASTES, CRIMSON_FOREST, WARPED_FOREST, SOUL_SAND_VALLEY,
    BASALT_DELTAS, THE_END, END_HIGHLANDS, THE_VOID;

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
