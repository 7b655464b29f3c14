/*
 * One locale's title and description, both required to be non-null.
 */
package de.galriren.adventure.model;

import java.util.Objects;

public record Translation(String title, String description) {
    public Translation {
        title = Objects.requireNonNull(title, "title");
        description = Objects.requireNonNull(description, "description");
    }
}
