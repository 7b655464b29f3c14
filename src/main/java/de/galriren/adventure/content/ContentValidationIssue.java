package de.galriren.adventure.content;

import java.util.Objects;

/**
 * One problem in a content pack; the path is dotted, such as "activities[0].steps[1].id".
 */
public record ContentValidationIssue(String path, String message) {
    public ContentValidationIssue {
        path = Objects.requireNonNull(path, "path");
        message = Objects.requireNonNull(message, "message");
    }

    @Override
    public String toString() {
        // ContentValidationException joins issues in this form into its message.
        return path + ": " + message;
    }
}
