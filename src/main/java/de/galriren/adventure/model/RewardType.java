/*
 * Kinds of reward an activity can grant; only points are defined.
 */
package de.galriren.adventure.model;

public enum RewardType {
    POINTS
}
