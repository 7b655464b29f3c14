package de.galriren.adventure.content;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Carries every issue found in a pack; the message lists them all as "path: message", one per
 * line, since commands and the start-up log print only the message.
 */
public final class ContentValidationException extends Exception {
    private final List<ContentValidationIssue> issues;

    public ContentValidationException(List<ContentValidationIssue> issues) {
        // An empty list gives an empty message.
        super(issues.stream().map(ContentValidationIssue::toString).collect(Collectors.joining("\n")));
        // Copied, so later changes to the caller's list do not show up in issues().
        this.issues = List.copyOf(issues);
    }

    public List<ContentValidationIssue> issues() {
        return issues;
    }
}
