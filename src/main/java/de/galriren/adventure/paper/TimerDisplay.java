/*
 * Shows each online player a boss bar with the remaining time of the active run that ends soonest.
 * updateAll runs update for every online player. update hides the bar when the global or personal
 * switch is off or when no timed run with a known activity exists. Otherwise it creates the bar
 * once and afterwards only renames and rescales it. The bars map records the bar each player
 * currently sees, so hide and close can remove it; entries for players no longer online are
 * dropped at the end of updateAll.
 */
package de.galriren.adventure.paper;

import de.galriren.adventure.engine.ActiveRun;
import de.galriren.adventure.model.ActivityDefinition;
import de.galriren.adventure.model.TimerDefinition;
import de.galriren.adventure.model.Translation;
import de.galriren.adventure.preferences.PlayerPreferenceView;
import de.galriren.adventure.settings.GlobalDisplaySettingsView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Boss-Bar mit der Restzeit des knappsten zeitbegrenzten Runs eines Spielers. Laeuft auf dem
 * Server-Thread; globaler und persoenlicher Schalter muessen beide an sein.
 */
public final class TimerDisplay {
    private final AdventureRuntime runtime;
    private final BossBar.Color color;
    private final PlayerLocaleResolver languages;
    private final GlobalDisplaySettingsView settings;
    private final PlayerPreferenceView preferences;
    /**
     * The Player is kept with its bar because hide and close must call hideBossBar on that same
     * player.
     */
    private final Map<UUID, Shown> bars = new HashMap<>();

    public TimerDisplay(AdventureRuntime runtime, String color, PlayerLocaleResolver languages,
                        GlobalDisplaySettingsView settings, PlayerPreferenceView preferences) {
        this.runtime = Objects.requireNonNull(runtime, "runtime");
        // A null or unknown colour name falls back to BLUE instead of failing construction.
        this.color = parseColor(color);
        this.languages = Objects.requireNonNull(languages, "languages");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.preferences = Objects.requireNonNull(preferences, "preferences");
    }

    /** Called every second: shows, updates or hides each online player's bar. */
    public void updateAll() {
        Map<UUID, Player> online = new HashMap<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            online.put(player.getUniqueId(), player);
            update(player);
        }
        // Players who left keep no bar entry.
        bars.keySet().removeIf(playerId -> !online.containsKey(playerId));
    }

    /** Hides the player's bar at once, e.g. when the player switches it off. */
    public void hide(Player player) {
        Shown shown = bars.remove(player.getUniqueId());
        if (shown != null) {
            shown.player().hideBossBar(shown.bar());
        }
    }

    /** Hides every bar; the next update shows them again where allowed. */
    public void close() {
        bars.values().forEach(shown -> shown.player().hideBossBar(shown.bar()));
        bars.clear();
    }

    private void update(Player player) {
        // Both switches are read on every update, so turning either off hides the bar within one
        // cycle.
        if (!settings.bossbarEnabled() || !preferences.preferences(player.getUniqueId()).bossbarEnabled()) {
            hide(player);
            return;
        }
        ActiveRun shortest = null;
        // A negative remaining time excludes the run. A strict less-than keeps the first run found
        // when two tie.
        long remaining = Long.MAX_VALUE;
        for (ActiveRun run : runtime.profile(player.getUniqueId()).activeRuns().values()) {
            long left = runtime.engine().remainingMillis(run);
            if (left >= 0L && left < remaining) {
                shortest = run;
                remaining = left;
            }
        }
        // No candidate run, or a run whose activity is no longer in the registry, hides the bar.
        ActivityDefinition activity = shortest == null ? null
                : runtime.engine().registry().find(shortest.activityId()).orElse(null);
        if (activity == null) {
            hide(player);
            return;
        }
        Component name = Component.text(title(activity, player.getUniqueId()) + " · ", NamedTextColor.GOLD)
                .append(Component.text(clock(remaining), NamedTextColor.WHITE));
        // Progress is remaining over total: 30000 ms left of a 120000 ms timer gives 0.25. It is
        // clamped to the 0 to 1 range a boss bar accepts.
        float progress = Math.clamp((float) remaining / total(activity, shortest, remaining), 0.0F, 1.0F);
        Shown shown = bars.get(player.getUniqueId());
        // The bar is created and shown only once; later updates mutate the same BossBar, so the
        // player sees no flicker.
        if (shown == null) {
            BossBar bar = BossBar.bossBar(name, progress, color, BossBar.Overlay.PROGRESS);
            bars.put(player.getUniqueId(), new Shown(player, bar));
            player.showBossBar(bar);
        } else {
            shown.bar().name(name).progress(progress);
        }
    }

    /** The length of the timer that is running out: the run's own, else the current step's. */
    private static long total(ActivityDefinition activity, ActiveRun run, long remaining) {
        // Prefers the activity-wide timer, else the timer of the run's current step; orElseThrow
        // fails if neither exists.
        long duration = activity.timer()
                .or(() -> activity.steps().get(run.stepIndex()).timer())
                .map(TimerDefinition::duration).orElseThrow().toMillis();
        // total is never below remaining, so progress cannot exceed 1, and never below 1 ms, so
        // the division in update never divides by zero.
        return Math.max(1L, Math.max(duration, remaining));
    }

    private String title(ActivityDefinition activity, UUID playerId) {
        SystemLocale language = languages.forPlayer(playerId);
        // Tries the player's language, then German, then the first translation present;
        // iterator().next() throws if the activity has no translations at all.
        return activity.text().find(language.id()).or(() -> activity.text().find("de"))
                .map(Translation::title)
                .orElseGet(() -> activity.text().translations().values().iterator().next().title());
    }

    /**
     * Minutes are not wrapped into hours, and partial seconds are truncated: 3725000 ms is 3725 s
     * and shows as "62:05".
     */
    private static String clock(long millis) {
        long seconds = millis / 1000L;
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60L, seconds % 60L);
    }

    private static BossBar.Color parseColor(String value) {
        try {
            // Trimmed and upper-cased with the root locale, so " red " becomes RED.
            return BossBar.Color.valueOf(Objects.requireNonNullElse(value, "BLUE").trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return BossBar.Color.BLUE;
        }
    }

    private record Shown(Player player, BossBar bar) {
    }
}
