/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit;

import java.util.Locale;

/** Player statistics; the key is the lower-case name in the minecraft namespace. */
public enum Statistic {
    DAMAGE_DEALT, DAMAGE_TAKEN, DEATHS, MOB_KILLS, PLAYER_KILLS, FISH_CAUGHT, ANIMALS_BRED, LEAVE_GAME,
    JUMP, DROP_COUNT, TRADED_WITH_VILLAGER, SLEEP_IN_BED, BELL_RING, RAID_WIN, PLAY_ONE_MINUTE, WALK_ONE_CM,
    SPRINT_ONE_CM, MINE_BLOCK(Type.BLOCK), USE_ITEM(Type.ITEM), CRAFT_ITEM(Type.ITEM), KILL_ENTITY(Type.ENTITY);

    /** What a statistic is counted per. */
    public enum Type {
        UNTYPED, ITEM, BLOCK, ENTITY
    }

    private final Type type;

    Statistic() {
        this(Type.UNTYPED);
    }

    Statistic(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
