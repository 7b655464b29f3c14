/*
 * Kinds of player action or arrival an objective can count, from breaking blocks to reaching a
 * location.
 */
package de.galriren.adventure.model;

public enum ObjectiveType {
    BLOCK_BREAK,
    BLOCK_PLACE,
    ITEM_CRAFT,
    ITEM_SMELT,
    ITEM_CONSUME,
    ENTITY_KILL,
    ENTITY_TAME,
    FISH_CATCH,
    DIMENSION_ENTER,
    BIOME_ENTER,
    STATISTIC_GAIN,
    LOCATION_REACH
}
