package de.galriren.adventure.paper;

import java.util.Locale;
import java.util.Objects;

/** Eine der beiden Sprachen der Meldungen: "en..." wird Englisch, alles andere Deutsch. */
public final class SystemLocale {
    private final boolean english;

    public SystemLocale(String locale) {
        // Example: " EN_us " becomes "en_us" and reads as English, while "de_DE" or "fr" read as
        // German.
        this.english = Objects.requireNonNull(locale, "locale").trim().toLowerCase(Locale.ROOT).startsWith("en");
    }

    /** The locale key of the content translations, "de" or "en". */
    public String id() {
        return english ? "en" : "de";
    }

    /**
     * The German text comes first and the English text second.
     */
    public String text(String german, String english) {
        return this.english ? english : german;
    }
}
