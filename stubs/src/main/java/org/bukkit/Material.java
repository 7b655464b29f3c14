/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit;

import java.util.Locale;

/**
 * The materials the plug-in's content and menus use; the key is the lower-case name in the
 * minecraft namespace. There are no legacy materials here.
 */
public enum Material {
    AIR(Kind.BLOCK),
    STONE(Kind.BOTH), COBBLESTONE(Kind.BOTH), DIRT(Kind.BOTH), GRASS_BLOCK(Kind.BOTH), SAND(Kind.BOTH),
    GRAVEL(Kind.BOTH), OAK_LOG(Kind.BOTH), BIRCH_LOG(Kind.BOTH), SPRUCE_LOG(Kind.BOTH), OAK_PLANKS(Kind.BOTH),
    OAK_LEAVES(Kind.BOTH), CRAFTING_TABLE(Kind.BOTH), FURNACE(Kind.BOTH), CHEST(Kind.BOTH), TORCH(Kind.BOTH),
    REDSTONE_TORCH(Kind.BOTH), GLASS(Kind.BOTH), BLACK_STAINED_GLASS_PANE(Kind.BOTH), COAL_ORE(Kind.BOTH),
    IRON_ORE(Kind.BOTH), DIAMOND_ORE(Kind.BOTH), OBSIDIAN(Kind.BOTH), NETHERRACK(Kind.BOTH), BARRIER(Kind.BOTH),
    PLAYER_HEAD(Kind.BOTH),
    COMPARATOR(Kind.BOTH), STICK(Kind.ITEM), NETHER_STAR(Kind.ITEM), COAL(Kind.ITEM), RAW_IRON(Kind.ITEM), IRON_INGOT(Kind.ITEM), GOLD_INGOT(Kind.ITEM),
    DIAMOND(Kind.ITEM), EMERALD(Kind.ITEM), BONE(Kind.ITEM), LEATHER(Kind.ITEM), STRING(Kind.ITEM),
    ARROW(Kind.ITEM), BOOK(Kind.ITEM), PAPER(Kind.ITEM), CLOCK(Kind.ITEM), COMPASS(Kind.ITEM),
    LIME_DYE(Kind.ITEM), GRAY_DYE(Kind.ITEM), FISHING_ROD(Kind.ITEM), WOODEN_PICKAXE(Kind.ITEM),
    STONE_PICKAXE(Kind.ITEM), IRON_PICKAXE(Kind.ITEM), WHEAT(Kind.ITEM), ENDER_PEARL(Kind.ITEM),
    BREAD(Kind.FOOD), APPLE(Kind.FOOD), BEEF(Kind.FOOD), COOKED_BEEF(Kind.FOOD), COD(Kind.FOOD),
    COOKED_COD(Kind.FOOD), SALMON(Kind.FOOD), POTION(Kind.FOOD);

    private enum Kind { BLOCK, BOTH, ITEM, FOOD }

    private final Kind kind;

    Material(Kind kind) {
        this.kind = kind;
    }

    public boolean isLegacy() {
        return false;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isBlock() {
        return kind == Kind.BLOCK || kind == Kind.BOTH;
    }

    public boolean isItem() {
        return kind != Kind.BLOCK;
    }

    /**
     * POTION is FOOD here, so isEdible gives true for it and isBlock false; in Paper a potion is
     * drunk, not eaten, and isEdible is false for it.
     */
    public boolean isEdible() {
        return kind == Kind.FOOD;
    }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
