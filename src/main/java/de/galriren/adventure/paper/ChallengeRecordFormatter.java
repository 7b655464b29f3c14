package de.galriren.adventure.paper;

import java.util.Locale;

/** Laufzeiten und Bestzeiten fuer Chat-Meldungen. */
public final class ChallengeRecordFormatter {
    private ChallengeRecordFormatter() {}

    /**
     * Minutes, seconds and milliseconds, with hours only when needed: 65250 ms is "01:05.250",
     * 3725000 ms is "1:02:05.000". Negative input counts as 0.
     */
    public static String duration(long millis) {
        long value = Math.max(0L, millis);
        long hours = value / 3_600_000L;
        long minutes = value / 60_000L % 60L;
        long seconds = value / 1_000L % 60L;
        long rest = value % 1_000L;
        return hours > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d.%03d", hours, minutes, seconds, rest)
                : String.format(Locale.ROOT, "%02d:%02d.%03d", minutes, seconds, rest);
    }
}
