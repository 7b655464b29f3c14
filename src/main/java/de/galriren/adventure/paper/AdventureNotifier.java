/*
 * Turns engine results into chat lines, titles, action-bar text and sounds for one player, in
 * German or English per player. publish walks the result's events in order. Rejections are
 * rendered from their reason code alone. Every other event needs its activity in the current
 * registry and is skipped silently if the lookup misses. Sounds and the progress action bar appear
 * only when both the global display settings and the player's own preferences allow them. After
 * replaceRegistry, later publish calls resolve activity ids against the new registry.
 */
package de.galriren.adventure.paper;

import de.galriren.adventure.engine.CompletionMetadata;
import de.galriren.adventure.engine.EngineEvent;
import de.galriren.adventure.engine.EngineEventType;
import de.galriren.adventure.engine.EngineResult;
import de.galriren.adventure.model.ActivityDefinition;
import de.galriren.adventure.model.StepDefinition;
import de.galriren.adventure.model.Translation;
import de.galriren.adventure.preferences.PlayerDisplayPreferences;
import de.galriren.adventure.preferences.PlayerPreferenceView;
import de.galriren.adventure.registry.ActivityRegistry;
import de.galriren.adventure.settings.GlobalDisplaySettingsView;

import java.time.Duration;
import java.util.Locale;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.entity.Player;

public final class AdventureNotifier {
    /**
     * Namespaced sound keys passed straight to playSound, one for each event kind that plays a
     * sound.
     */
    private static final String START_SOUND = "minecraft:block.beacon.activate";
    private static final String STEP_SOUND = "minecraft:block.note_block.pling";
    private static final String COMPLETE_SOUND = "minecraft:ui.toast.challenge_complete";
    private static final String FAILURE_SOUND = "minecraft:entity.villager.no";

    private final PlayerLocaleResolver languages;
    private final GlobalDisplaySettingsView globalDisplaySettings;
    private final PlayerPreferenceView playerPreferences;
    /**
     * Not final because replaceRegistry swaps it, and not null-checked, so a null registry fails
     * only at the first non-rejected event in publish.
     */
    private ActivityRegistry registry;

    /**
     * Each convenience constructor fills in one default and delegates downward until the last
     * constructor assigns the fields.
     */
    public AdventureNotifier(ActivityRegistry registry, String locale) {
        this(registry, locale, true);
    }

    public AdventureNotifier(ActivityRegistry registry, String locale, boolean progressActionBarEnabled) {
        // Without an explicit view, every player preference counts as enabled.
        this(registry, locale, progressActionBarEnabled, PlayerPreferenceView.allEnabled());
    }

    public AdventureNotifier(
            ActivityRegistry registry,
            String locale,
            boolean progressActionBarEnabled,
            PlayerPreferenceView playerPreferences) {
        // Only the middle flag follows the caller's argument; the other two global settings are
        // fixed to true.
        this(
                registry,
                locale,
                GlobalDisplaySettingsView.fixed(true, progressActionBarEnabled, true),
                playerPreferences);
    }

    public AdventureNotifier(
            ActivityRegistry registry,
            String locale,
            GlobalDisplaySettingsView globalDisplaySettings,
            PlayerPreferenceView playerPreferences) {
        // The locale string and the same preference view build the resolver that publish asks for
        // each player's language.
        this(registry, new PlayerLocaleResolver(playerPreferences, locale), globalDisplaySettings, playerPreferences);
    }

    public AdventureNotifier(
            ActivityRegistry registry,
            PlayerLocaleResolver languages,
            GlobalDisplaySettingsView globalDisplaySettings,
            PlayerPreferenceView playerPreferences) {
        this.registry = registry;
        // The three collaborators are required; the registry is not checked here.
        this.languages = Objects.requireNonNull(languages, "languages");
        this.globalDisplaySettings = Objects.requireNonNull(globalDisplaySettings, "globalDisplaySettings");
        this.playerPreferences = Objects.requireNonNull(playerPreferences, "playerPreferences");
    }

    /** Ersetzt die dem Renderer bekannten Inhalte nach einem bereits akzeptierten Engine-Reload. */
    public void replaceRegistry(ActivityRegistry registry) {
        this.registry = registry;
    }

    public void publish(Player player, EngineResult result) {
        // Preferences and language are read once per publish and reused for every event in the
        // result.
        PlayerDisplayPreferences preferences = playerPreferences.preferences(player.getUniqueId());
        SystemLocale language = languages.forPlayer(player.getUniqueId());
        for (EngineEvent event : result.events()) {
            // Rejections are handled before the registry lookup because their activity may not
            // exist, as with reason "unknown-activity", and the lookup below would drop them.
            if (event.type() == EngineEventType.REJECTED) {
                player.sendMessage(prefix().append(Component.text(rejection(event.reason(), language), NamedTextColor.RED)));
                continue;
            }
            // An event whose activity is absent from the current registry, for example after a
            // reload removed it, produces no output at all.
            ActivityDefinition activity = registry.find(event.activityId()).orElse(null);
            if (activity == null) {
                continue;
            }
            // The activity text is resolved for every non-rejected event, even for kinds such as
            // PROGRESS that never use it.
            Translation text = translation(activity, language);
            switch (event.type()) {
                case STARTED -> {
                    player.sendMessage(prefix()
                            .append(Component.text(language.text("Gestartet: ", "Started: ") + text.title(), NamedTextColor.GREEN)));
                    // Both the global switch and the player's own preference must be on; either
                    // one alone mutes the sound.
                    if (globalDisplaySettings.soundsEnabled() && preferences.soundsEnabled()) {
                        player.playSound(player.getLocation(), START_SOUND, 0.8f, 1.2f);
                    }
                }
                case STEP_STARTED -> showStep(player, activity, event.stepIndex(), language);
                case PROGRESS -> {
                    if (globalDisplaySettings.actionbarEnabled() && preferences.actionbarEnabled()) {
                        // Example: objective id "kill_zombies", current 3, required 10 renders as
                        // "◆ Kill zombies  3/10". A missing objective id shows "Ziel" in both
                        // languages.
                        player.sendActionBar(Component.text("◆ ", NamedTextColor.GOLD)
                                .append(Component.text(humanize(event.objectiveId().orElse("Ziel")), NamedTextColor.YELLOW))
                                .append(Component.text("  " + event.current() + "/" + event.required(), NamedTextColor.WHITE)));
                    }
                }
                case STEP_COMPLETED -> {
                    if (globalDisplaySettings.soundsEnabled() && preferences.soundsEnabled()) {
                        player.playSound(player.getLocation(), STEP_SOUND, 0.8f, 1.5f);
                    }
                }
                case COMPLETED -> {
                    // Title timing is 300 ms fade-in, 3 s stay and 700 ms fade-out, while the chat
                    // line below repeats the points.
                    player.showTitle(Title.title(
                            Component.text(language.text("Geschafft!", "Completed!"), NamedTextColor.GREEN, TextDecoration.BOLD),
                            Component.text(text.title() + "  +" + event.points() + language.text(" Punkte", " points"), NamedTextColor.GOLD),
                            Title.Times.times(Duration.ofMillis(300), Duration.ofSeconds(3), Duration.ofMillis(700))));
                    player.sendMessage(prefix().append(Component.text(
                            text.title() + language.text(" abgeschlossen. +", " completed. +") + event.points()
                                    + language.text(" Punkte", " points"),
                            NamedTextColor.GREEN)));
                    // The best-time line is sent only when the event carries completion metadata,
                    // and always after the points line.
                    event.completion().ifPresent(completion -> player.sendMessage(completionMessage(completion, language)));
                    if (globalDisplaySettings.soundsEnabled() && preferences.soundsEnabled()) {
                        player.playSound(player.getLocation(), COMPLETE_SOUND, 1.0f, 1.0f);
                    }
                }
                case FAILED -> {
                    // No times are passed, so the library's default title timing applies here,
                    // unlike the completion title.
                    player.showTitle(Title.title(
                            Component.text(language.text("Challenge gescheitert", "Challenge failed"), NamedTextColor.RED, TextDecoration.BOLD),
                            Component.text(reason(event.reason(), language), NamedTextColor.GRAY)));
                    if (globalDisplaySettings.soundsEnabled() && preferences.soundsEnabled()) {
                        player.playSound(player.getLocation(), FAILURE_SOUND, 0.8f, 0.8f);
                    }
                }
                // Both reset kinds share one message; only the translated reason tells them apart.
                case RESET_STEP, RESET_RUN -> player.sendMessage(prefix().append(Component.text(
                        language.text("Zurückgesetzt: ", "Reset: ") + reason(event.reason(), language), NamedTextColor.RED)));
                case CANCELLED -> player.sendMessage(prefix().append(Component.text(
                        language.text("Abgebrochen: ", "Cancelled: ") + text.title(), NamedTextColor.YELLOW)));
                // Reachable only if the early continue above were removed; it keeps every enum
                // constant handled explicitly.
                case REJECTED -> throw new IllegalStateException("REJECTED was handled before activity lookup");
            }
        }
    }

    /**
     * An index outside the activity's steps, such as -1, shows nothing and returns quietly.
     */
    private void showStep(Player player, ActivityDefinition activity, int index, SystemLocale language) {
        if (index < 0 || index >= activity.steps().size()) {
            return;
        }
        StepDefinition step = activity.steps().get(index);
        // Lookup order is the player's language id, then "de", then the first entry in the map's
        // iteration order. An empty translation map makes next() throw NoSuchElementException.
        Translation text = step.text().find(language.id())
                .or(() -> step.text().find("de"))
                .orElseGet(() -> step.text().translations().values().iterator().next());
        player.showTitle(Title.title(
                Component.text("Challenge", NamedTextColor.GOLD),
                Component.text(text.title(), NamedTextColor.YELLOW),
                Title.Times.times(Duration.ofMillis(250), Duration.ofSeconds(2), Duration.ofMillis(500))));
        // The step description goes to chat after the title, so it stays readable once the title
        // fades.
        player.sendMessage(prefix().append(Component.text(text.description(), NamedTextColor.GRAY)));
    }

    /**
     * Uses the same three-stage fallback as showStep, applied to the activity-level text.
     */
    private Translation translation(ActivityDefinition activity, SystemLocale language) {
        return activity.text().find(language.id())
                .or(() -> activity.text().find("de"))
                .orElseGet(() -> activity.text().translations().values().iterator().next());
    }

    /**
     * A new personal best shows only the new time; otherwise both the run time and the stored best
     * time are shown.
     */
    private Component completionMessage(CompletionMetadata completion, SystemLocale language) {
        String duration = ChallengeRecordFormatter.duration(completion.durationMillis());
        String message;
        if (completion.newPersonalBest()) {
            message = language.text("Neue Bestzeit: ", "New best time: ") + duration;
        } else {
            message = language.text("Laufzeit: ", "Completion time: ") + duration
                    + language.text(" · Bestzeit: ", " · Best time: ")
                    + ChallengeRecordFormatter.duration(completion.bestDurationMillis());
        }
        return prefix().append(Component.text(message, NamedTextColor.GOLD));
    }

    /**
     * Builds a new component on each call, so callers can append to it without affecting other
     * messages.
     */
    private static Component prefix() {
        return Component.text("Quickly Challenges ", NamedTextColor.DARK_GREEN, TextDecoration.BOLD)
                .append(Component.text("› ", NamedTextColor.DARK_GRAY));
    }

    /**
     * Example: "rule_no-fly" becomes "Rule no fly". An id that is blank after replacement, such as
     * "__" or "", yields "Ziel".
     */
    private static String humanize(String id) {
        String value = id.replace('_', ' ').replace('-', ' ');
        if (value.isBlank()) {
            return "Ziel";
        }
        // Only the first character is upper-cased with the root locale; the rest keeps its case.
        return value.substring(0, 1).toUpperCase(Locale.ROOT) + value.substring(1);
    }

    private String rejection(String reason, SystemLocale language) {
        // Known reason codes map to full sentences. A null reason would throw NullPointerException
        // from the string switch.
        return switch (reason) {
            case "unknown-activity" -> language.text("Diese Aktivität existiert nicht.", "This activity does not exist.");
            case "already-active" -> language.text("Diese Aktivität läuft bereits.", "This activity is already active.");
            case "activity-limit" -> language.text(
                    "Du hast in diesem Bereich bereits eine aktive Aktivität.",
                    "You already have an active activity in this category.");
            case "already-completed" -> language.text("Diese Aktivität wurde bereits abgeschlossen.", "This activity has already been completed.");
            case "cooldown" -> language.text("Diese Challenge ist noch in der Abklingzeit.", "This challenge is still on cooldown.");
            case "not-active" -> language.text("Diese Aktivität ist nicht aktiv.", "This activity is not active.");
            case "not-cancellable" -> language.text("Diese Challenge kann nicht abgebrochen werden.", "This challenge cannot be cancelled.");
            case "persistence-failed" -> language.text(
                    "Die Aktion wurde zurückgenommen, weil der Fortschritt nicht sicher gespeichert werden konnte. Informiere einen Administrator.",
                    "The action was rolled back because progress could not be saved safely. Contact an administrator.");
            // An unknown code is shown raw, for example "xyz" becomes "Action unavailable: xyz".
            default -> language.text("Aktion nicht möglich: ", "Action unavailable: ") + reason;
        };
    }

    /**
     * Strips the five-character "rule:" prefix, so "rule:no_damage" gives "Rule violated: No
     * damage". A bare "rule:" gives "Rule violated: Ziel".
     */
    private String reason(String value, SystemLocale language) {
        if (value.startsWith("rule:")) {
            return language.text("Regel verletzt: ", "Rule violated: ") + humanize(value.substring(5));
        }
        if (value.equals("timer-expired")) {
            return language.text("Die Zeit ist abgelaufen.", "Time has expired.");
        }
        return humanize(value);
    }
}
