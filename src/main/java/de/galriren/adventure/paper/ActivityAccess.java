/*
 * Decides which activities a player can list or start, turns typed input into a single activity,
 * and splits the listable ones into pages. Listing shows public activities, plus admin-only ones
 * for administrators, and never shows hidden ones. Starting also accepts a hidden activity when it
 * is named by its full id. resolve builds on canStart and page builds on canBrowse, and each
 * reports its outcome in a small record.
 */
package de.galriren.adventure.paper;

import de.galriren.adventure.model.ActivityDefinition;
import de.galriren.adventure.model.Visibility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

final class ActivityAccess {
    static final String ADMIN_PERMISSION = "quickly.admin";

    private ActivityAccess() {
    }

    static boolean canBrowse(ActivityDefinition activity, boolean administrator) {
        return activity.visibility() == Visibility.PUBLIC
                || activity.visibility() == Visibility.ADMIN_ONLY && administrator;
    }

    /**
     * The administrator flag does not open hidden activities, and the way the id was typed does
     * not open admin-only ones.
     */
    static boolean canStart(ActivityDefinition activity, boolean administrator, boolean exactFullId) {
        return switch (activity.visibility()) {
            case PUBLIC -> true;
            case HIDDEN -> exactFullId;
            case ADMIN_ONLY -> administrator;
        };
    }

    static List<ActivityDefinition> browsable(List<ActivityDefinition> activities, boolean administrator) {
        return activities.stream()
                .filter(activity -> canBrowse(activity, administrator))
                .toList();
    }

    static Resolution resolve(List<ActivityDefinition> activities, String rawValue, boolean administrator) {
        // Null or blank input resolves as UNKNOWN; matching ignores case and surrounding spaces.
        final var value = rawValue == null ? "" : rawValue.trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty()) {
            return Resolution.unknown();
        }
        // A value with ':' must name the full id; otherwise it matches the part after the last namespace separator.
        final var exactFullId = value.contains(":");
        final var matches = new ArrayList<ActivityDefinition>();
        for (final var activity : activities) {
            // For example, "ore" matches "pack:ore" and "a:b:ore" but not "pack:core", because the
            // colon is part of the suffix.
            final var idMatches = exactFullId
                    ? activity.id().equalsIgnoreCase(value)
                    : activity.id().endsWith(":" + value);
            // An id that matches but fails canStart is dropped here and can only show up later as
            // DENIED.
            if (idMatches && canStart(activity, administrator, exactFullId)) {
                matches.add(activity);
            }
        }
        if (matches.size() == 1) {
            return Resolution.found(matches.get(0));
        }
        if (matches.size() > 1) {
            return Resolution.ambiguous();
        }
        // DENIED is reported only when a typed full id exists but cannot be started; a short-name
        // match that cannot be started gives UNKNOWN.
        final var deniedExactMatch = exactFullId && activities.stream()
                .anyMatch(activity -> activity.id().equalsIgnoreCase(value));
        return deniedExactMatch ? Resolution.denied() : Resolution.unknown();
    }

    static Page page(List<ActivityDefinition> activities, boolean administrator, int requestedPage, int pageSize) {
        if (pageSize < 1) {
            throw new IllegalArgumentException("pageSize must be positive");
        }
        final var visible = browsable(activities, administrator);
        // Ceiling division with a minimum of one page: 0 items give 1 page, and 11 items at size 5
        // give 3 pages.
        final var pageCount = Math.max(1, (visible.size() + pageSize - 1) / pageSize);
        // Out-of-range requests are clamped: page -2 becomes 0, and page 9 of 3 becomes 2, so
        // callers get an edge page rather than an error.
        final var page = Math.max(0, Math.min(requestedPage, pageCount - 1));
        final var fromIndex = Math.min(visible.size(), page * pageSize);
        final var toIndex = Math.min(visible.size(), fromIndex + pageSize);
        return new Page(visible.subList(fromIndex, toIndex), page, pageCount, visible.size());
    }

    enum ResolutionStatus {
        FOUND,
        UNKNOWN,
        AMBIGUOUS,
        DENIED
    }

    record Resolution(ResolutionStatus status, Optional<ActivityDefinition> activity) {
        Resolution {
            status = Objects.requireNonNull(status, "status");
            activity = Objects.requireNonNull(activity, "activity");
        }

        static Resolution found(ActivityDefinition activity) {
            return new Resolution(ResolutionStatus.FOUND, Optional.of(activity));
        }

        static Resolution unknown() {
            return new Resolution(ResolutionStatus.UNKNOWN, Optional.empty());
        }

        static Resolution ambiguous() {
            return new Resolution(ResolutionStatus.AMBIGUOUS, Optional.empty());
        }

        static Resolution denied() {
            return new Resolution(ResolutionStatus.DENIED, Optional.empty());
        }
    }

    /**
     * count is the number of pages and totalActivities is the number of listable activities, not
     * the size of this page.
     */
    record Page(
            List<ActivityDefinition> activities,
            int index,
            int count,
            int totalActivities
    ) {
        Page {
            // Copying detaches the page from the subList view of the filtered list.
            activities = List.copyOf(activities);
        }
    }
}
