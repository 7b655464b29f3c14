/*
 * Handles the player-facing challenge command. onCommand turns away non-player senders, opens the
 * main menu when no subcommand or an unknown one is given, and otherwise dispatches on the
 * lower-cased first argument to handlers that start, show, leave or list challenges, show points
 * or rank, or open the settings and leaderboard menus. Each handler first resolves the player's
 * display language through the PlayerLocaleResolver and reads runs and points from the
 * AdventureRuntime profile. Challenge lookups pass the player's admin permission to
 * ActivityAccess, so listing, starting and tab completion share the same visibility rules.
 */
package de.galriren.adventure.paper;

import de.galriren.adventure.engine.ActiveRun;
import de.galriren.adventure.model.ActivityDefinition;
import de.galriren.adventure.model.ActivityKind;
import de.galriren.adventure.model.Translation;
import de.galriren.adventure.preferences.PlayerPreferenceView;
import de.galriren.adventure.ranking.RankProgress;
import de.galriren.adventure.ranking.RankingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** Player-facing challenge command. */
public final class ActivityCommand implements CommandExecutor, TabCompleter {
    /**
     * Read only by onTabComplete, so aliases that onCommand also accepts, such as "active",
     * "cancel", "browse" or "punkte", are never suggested.
     */
    static final List<String> PLAYER_SUBCOMMANDS = List.of("start", "status", "list", "leave", "points", "settings", "einstellungen", "leaderboard", "rangliste", "rank", "rang");
    private final AdventureRuntime runtime;
    private final AdventureMenu menu;
    private final PlayerSettingsMenu settingsMenu;
    private final LeaderboardMenu leaderboardMenu;
    private final RankingService ranking;
    private final PlayerLocaleResolver languages;

    /**
     * Builds a PlayerLocaleResolver from PlayerPreferenceView.allEnabled() and the given fallback
     * language, then delegates to the main constructor.
     */
    public ActivityCommand(AdventureRuntime runtime, AdventureMenu menu,
                           PlayerSettingsMenu settingsMenu, LeaderboardMenu leaderboardMenu,
                           RankingService ranking, String fallbackLanguage) {
        this(runtime, menu, settingsMenu, leaderboardMenu, ranking,
                new PlayerLocaleResolver(PlayerPreferenceView.allEnabled(), fallbackLanguage));
    }

    public ActivityCommand(AdventureRuntime runtime, AdventureMenu menu,
                           PlayerSettingsMenu settingsMenu, LeaderboardMenu leaderboardMenu,
                           RankingService ranking, PlayerLocaleResolver languages) {
        this.runtime = runtime;
        this.menu = menu;
        this.settingsMenu = settingsMenu;
        this.leaderboardMenu = leaderboardMenu;
        this.ranking = ranking;
        // Only the resolver is null-checked here; the other collaborators are stored as given and
        // would fail at their first use.
        this.languages = Objects.requireNonNull(languages, "languages");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A console or command block has no player UUID to look up, so the resolver's fallback
        // language picks the message text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(languages.fallback().text(
                    "Dieser Befehl ist für Spieler. Nutze /quickly inspect für die Konsole.",
                    "This command is for players. Use /quickly inspect from the console."));
            return true;
        }
        if (args.length == 0) {
            menu.open(player);
            return true;
        }
        // Lower-casing with Locale.ROOT keeps "START" matching "start" even under a server default
        // locale with different casing rules.
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "start" -> start(player, args);
            case "status", "active" -> status(player);
            case "leave", "cancel", "abbrechen" -> leave(player, args);
            case "list", "browse" -> list(player);
            case "points", "punkte" -> points(player);
            case "settings", "einstellungen" -> {
                settingsMenu.open(player);
                yield true;
            }
            case "leaderboard", "rangliste" -> {
                leaderboardMenu.open(player);
                yield true;
            }
            case "rank", "rang" -> rank(player);
            // Unknown subcommands open the menu and return true, so Bukkit never prints its usage
            // text for this command.
            default -> {
                menu.open(player);
                yield true;
            }
        };
    }

    /**
     * With no id the menu opens instead. Otherwise the checks run in order: ambiguous, denied, not
     * found. Only then is the run started under the definition's canonical id, not the text the
     * player typed.
     */
    private boolean start(Player player, String[] args) {
        SystemLocale language = languages.forPlayer(player.getUniqueId());
        if (args.length < 2) {
            menu.open(player);
            return true;
        }
        var resolution = resolve(player, args[1]);
        if (resolution.status() == ActivityAccess.ResolutionStatus.AMBIGUOUS) {
            player.sendMessage(Component.text(language.text(
                    "Mehrdeutige ID. Bitte verwende die vollständige ID mit Namespace.",
                    "Ambiguous ID. Please use the complete namespaced ID."), NamedTextColor.RED));
            return true;
        }
        if (resolution.status() == ActivityAccess.ResolutionStatus.DENIED) {
            player.sendMessage(Component.text(language.text(
                    "Dafür fehlt dir die Berechtigung.", "You do not have permission for that."),
                    NamedTextColor.RED));
            return true;
        }
        // Any status other than AMBIGUOUS or DENIED that comes back without an activity is
        // reported as unknown.
        var activity = resolution.activity().orElse(null);
        if (activity == null) {
            player.sendMessage(Component.text(language.text(
                    "Unbekannte Aktivität.", "Unknown activity."), NamedTextColor.RED));
            return true;
        }
        runtime.start(player, activity.id());
        return true;
    }

    private boolean status(Player player) {
        SystemLocale language = languages.forPlayer(player.getUniqueId());
        var runs = runtime.profile(player.getUniqueId()).activeRuns().values().stream().toList();
        if (runs.isEmpty()) {
            player.sendMessage(Component.text(language.text(
                    "Aktuell läuft hier nichts.", "Nothing is currently active here."), NamedTextColor.GRAY));
            return true;
        }
        for (ActiveRun run : runs) {
            // Runs whose activity id no longer resolves in the registry are skipped without a
            // message.
            var activity = runtime.engine().registry().find(run.activityId()).orElse(null);
            if (activity == null) {
                continue;
            }
            player.sendMessage(Component.text(translation(activity, language).title(), NamedTextColor.GOLD));
            // stepIndex is zero-based, so index 0 of a three-step activity prints "Step 1/3".
            player.sendMessage(Component.text(language.text("Schritt ", "Step ") + (run.stepIndex() + 1)
                    + "/" + activity.steps().size(), NamedTextColor.GRAY));
            // Underscores in objective ids become spaces, and a missing progress entry counts as
            // 0; for example "  • kill_zombie: 0/10" is shown as "kill zombie: 0/10".
            activity.steps().get(run.stepIndex()).objectives().forEach(objective -> player.sendMessage(Component.text("  • "
                    + objective.id().replace('_', ' ') + ": ", NamedTextColor.GRAY)
                    .append(Component.text(run.progress().getOrDefault(objective.id(), 0L) + "/" + objective.amount(),
                            NamedTextColor.YELLOW))));
            // A time-left line is printed only when remainingMillis is zero or more.
            long remaining = runtime.engine().remainingMillis(run);
            if (remaining >= 0L) {
                player.sendMessage(Component.text(language.text("Restzeit: ", "Time left: ")
                        + formatDuration(remaining), NamedTextColor.AQUA));
            }
        }
        return true;
    }

    /**
     * With an argument, active run ids match either case-insensitively on the whole id or on the
     * suffix after a colon, so "foo" finds "ns:foo". Two or more matches are refused as ambiguous,
     * and no match passes the raw argument on to runtime.cancel. Without an argument, several runs
     * produce a list of their ids. One run is cancelled directly, and no run passes an empty
     * string.
     */
    private boolean leave(Player player, String[] args) {
        SystemLocale language = languages.forPlayer(player.getUniqueId());
        String id;
        if (args.length >= 2) {
            var matches = runtime.profile(player.getUniqueId()).activeRuns().values().stream()
                    .map(ActiveRun::activityId)
                    .filter(activeId -> activeId.equalsIgnoreCase(args[1])
                            || activeId.endsWith(":" + args[1].toLowerCase(Locale.ROOT)))
                    .toList();
            if (matches.size() > 1) {
                player.sendMessage(Component.text(language.text(
                        "Mehrdeutige ID. Bitte verwende die vollständige ID mit Namespace.",
                        "Ambiguous ID. Please use the complete namespaced ID."), NamedTextColor.RED));
                return true;
            }
            id = matches.isEmpty() ? args[1] : matches.getFirst();
        } else {
            var activeIds = runtime.profile(player.getUniqueId()).activeRuns().values().stream()
                    .map(ActiveRun::activityId).toList();
            if (activeIds.size() > 1) {
                player.sendMessage(Component.text(language.text(
                        "Mehrere Challenges laufen. Nutze /challenge leave <vollständige-id>: ",
                        "Multiple challenges are active. Use /challenge leave <complete-id>: ")
                        + String.join(", ", activeIds), NamedTextColor.YELLOW));
                return true;
            }
            id = implicitLeaveTarget(activeIds).orElse("");
        }
        runtime.cancel(player, id);
        return true;
    }

    /**
     * Gives the id only when exactly one run is active; ["ns:foo"] yields "ns:foo", while an empty
     * or longer list yields empty.
     */
    static Optional<String> implicitLeaveTarget(List<String> activeIds) {
        return activeIds.size() == 1 ? Optional.of(activeIds.getFirst()) : Optional.empty();
    }

    private boolean list(Player player) {
        SystemLocale language = languages.forPlayer(player.getUniqueId());
        player.sendMessage(Component.text(language.text("Verfügbare Challenges",
                "Available challenges"), NamedTextColor.DARK_GREEN));
        // The permission flag lets ActivityAccess.browsable decide which registered challenges
        // this player may see listed.
        boolean administrator = player.hasPermission(ActivityAccess.ADMIN_PERMISSION);
        for (var activity : ActivityAccess.browsable(
                runtime.engine().registry().byKind(ActivityKind.CHALLENGE), administrator)) {
            player.sendMessage(Component.text(" • " + activity.id() + " — "
                    + translation(activity, language).title(), NamedTextColor.GRAY));
        }
        return true;
    }

    private boolean points(Player player) {
        SystemLocale language = languages.forPlayer(player.getUniqueId());
        player.sendMessage(Component.text(language.text("Du besitzt ", "You have ")
                + runtime.profile(player.getUniqueId()).points()
                + language.text(" Challenge-Punkte.", " challenge points."), NamedTextColor.AQUA));
        return true;
    }

    /**
     * rankProgress maps the point total to a current rank and an optional next rank. The "points
     * until" line appears only when a next rank exists. Rank names are looked up by the player's
     * language id.
     */
    private boolean rank(Player player) {
        SystemLocale language = languages.forPlayer(player.getUniqueId());
        long points = runtime.profile(player.getUniqueId()).points();
        RankProgress progress = ranking.rankProgress(points);
        player.sendMessage(Component.text(language.text("Dein Rang: ", "Your rank: "), NamedTextColor.GRAY)
                .append(Component.text(progress.current().name(language.id()), NamedTextColor.GOLD))
                .append(Component.text(" · " + points + language.text(" Punkte", " points"), NamedTextColor.AQUA)));
        if (progress.next().isPresent()) {
            player.sendMessage(Component.text(progress.pointsUntilNextRank()
                    + language.text(" Punkte bis ", " points until "), NamedTextColor.YELLOW)
                    .append(Component.text(progress.next().orElseThrow().name(language.id()),
                            NamedTextColor.GOLD)));
        } else {
            player.sendMessage(Component.text(language.text("Du hast den höchsten Rang erreicht.",
                    "You have reached the highest rank."), NamedTextColor.GREEN));
        }
        return true;
    }

    private ActivityAccess.Resolution resolve(Player player, String value) {
        return ActivityAccess.resolve(
                runtime.engine().registry().byKind(ActivityKind.CHALLENGE), value,
                player.hasPermission(ActivityAccess.ADMIN_PERMISSION));
    }

    /**
     * Uses the player's language first, then "de", then the first entry of the translations map.
     * With an empty map, iterator().next() throws NoSuchElementException.
     */
    private static Translation translation(ActivityDefinition activity,
                                           SystemLocale language) {
        return activity.text().find(language.id()).or(() -> activity.text().find("de"))
                .orElseGet(() -> activity.text().translations().values().iterator().next());
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return filter(PLAYER_SUBCOMMANDS, args[0]);
        }
        // Second-argument completion is offered only for start and leave; every other position
        // returns an empty list.
        if (args.length == 2 && (args[0].equalsIgnoreCase("start") || args[0].equalsIgnoreCase("leave"))) {
            List<String> values;
            // A player completing leave sees only their active run ids. Console senders, and
            // anyone completing start, get the browsable challenge ids filtered by the sender's
            // admin permission.
            if (args[0].equalsIgnoreCase("leave") && sender instanceof Player player) {
                values = runtime.profile(player.getUniqueId()).activeRuns().values().stream()
                        .map(ActiveRun::activityId).toList();
            } else {
                boolean administrator = sender.hasPermission(ActivityAccess.ADMIN_PERMISSION);
                values = ActivityAccess.browsable(
                        runtime.engine().registry().byKind(ActivityKind.CHALLENGE), administrator).stream()
                        .map(ActivityDefinition::id).toList();
            }
            return filter(values, args[1]);
        }
        return List.of();
    }

    /**
     * Case-insensitive prefix match that keeps input order; an empty prefix keeps every value.
     */
    private static List<String> filter(List<String> values, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(lower)) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Milliseconds are truncated to whole seconds and clamped at zero. Minutes are not capped at
     * 59, so 3,725,000 ms becomes 3725 s, which prints "62:05".
     */
    private static String formatDuration(long millis) {
        long seconds = Math.max(0L, millis / 1000L);
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60L, seconds % 60L);
    }
}
