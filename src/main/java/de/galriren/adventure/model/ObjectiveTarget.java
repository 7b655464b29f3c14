/*
 * Closed set of objective targets: none, a string key, or a world location with a radius. Only the
 * world name is null-checked, so the coordinates and radius can be any double.
 */
package de.galriren.adventure.model;

import java.util.Objects;

public sealed interface ObjectiveTarget permits ObjectiveTarget.None, ObjectiveTarget.Key, ObjectiveTarget.Location {
    enum None implements ObjectiveTarget { INSTANCE }

    record Key(String value) implements ObjectiveTarget {
        public Key {
            value = Objects.requireNonNull(value, "value");
        }
    }

    record Location(String world, double x, double y, double z, double radius) implements ObjectiveTarget {
        public Location {
            world = Objects.requireNonNull(world, "world");
        }
    }
}
