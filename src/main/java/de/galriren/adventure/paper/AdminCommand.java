/*
 * Implements the operator command. Each call first requires ActivityAccess.ADMIN_PERMISSION, then
 * dispatches the lower-cased first argument to content validation or reload, player inspection,
 * the in-game admin settings menu, or cloud link management through the plugin's cloud controller.
 * Validate and reload both call reloadAdventureContent and differ only in the boolean flag. Link
 * requests complete asynchronously, and their result goes back to the main server thread through
 * the Bukkit scheduler before any message is sent. Tab completion offers the subcommand names,
 * online player names for inspect, and the cloud actions.
 */
package de.galriren.adventure.paper;

import de.galriren.adventure.SmpAdventurePlugin;
import de.galriren.adventure.cloud.CloudController;
import de.galriren.adventure.cloud.CloudStatus;
import de.galriren.adventure.engine.ActiveRun;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** Operator command for validation, diagnostics, and explicit cloud management. */
public final class AdminCommand implements CommandExecutor, TabCompleter {
    private final SmpAdventurePlugin plugin;
    private final AdminSettingsMenu settingsMenu;

    public AdminCommand(SmpAdventurePlugin plugin, AdminSettingsMenu settingsMenu) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.settingsMenu = Objects.requireNonNull(settingsMenu, "settingsMenu");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check comes before any argument handling, so senders without it reach no
        // subcommand, not even the usage line.
        if (!sender.hasPermission(ActivityAccess.ADMIN_PERMISSION)) {
            sender.sendMessage(Component.text("Keine Berechtigung.", NamedTextColor.RED));
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage("/quickly settings | validate | reload | inspect <Spieler> | link | status | unlink | cloud");
            return true;
        }
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "settings" -> openSettings(sender);
            // Validate passes false and reload passes true; what the flag changes is decided
            // inside the plugin.
            case "validate" -> { plugin.reloadAdventureContent(sender, false); yield true; }
            case "reload" -> { plugin.reloadAdventureContent(sender, true); yield true; }
            case "inspect" -> inspect(sender, args);
            case "link" -> link(sender);
            case "status" -> cloudStatus(sender);
            case "unlink" -> unlink(sender);
            case "cloud" -> cloud(sender, args);
            // Returning false makes Bukkit send the usage message registered for this command.
            default -> false;
        };
    }

    private boolean link(CommandSender sender) {
        sender.sendMessage(Component.text("Sicherer Link-Code wird asynchron angefordert ...", NamedTextColor.YELLOW));
        // The callback may arrive on another thread. If the plugin has been disabled by then,
        // nothing is scheduled, since Bukkit refuses tasks from a disabled plugin. Otherwise
        // runTask moves message sending onto the main thread.
        plugin.cloud().beginLink(start -> {
            if (plugin.isEnabled()) {
                Bukkit.getScheduler().runTask(plugin, () -> showLinkResult(sender, start));
            }
        });
        return true;
    }

    /**
     * A rejected start shows only its status code. An accepted one expects both code and expiry to
     * be present, and orElseThrow throws if either is missing.
     */
    private void showLinkResult(CommandSender sender, CloudController.LinkStart start) {
        if (!start.accepted()) {
            sender.sendMessage(Component.text("Server-Link nicht gestartet: "
                    + start.statusCode(), NamedTextColor.RED));
            return;
        }
        sender.sendMessage(Component.text("Quickly Server-Link", NamedTextColor.GOLD));
        sender.sendMessage(Component.text("Einmalcode: " + start.code().orElseThrow(), NamedTextColor.AQUA));
        sender.sendMessage(Component.text("Der Code laeuft um " + start.expiresAt().orElseThrow()
                + " ab. Bestaetige ihn im Quickly-Dashboard; Credentials werden nie im Chat angezeigt.",
                NamedTextColor.YELLOW));
    }

    /**
     * Optional fields print only when present. The queued count always prints, and the failed
     * count only when it is above zero.
     */
    private boolean cloudStatus(CommandSender sender) {
        CloudStatus status = plugin.cloud().status();
        sender.sendMessage(Component.text("Quickly Cloud", NamedTextColor.GOLD));
        sender.sendMessage("Status: " + status.mode());
        status.serverId().ifPresent(id -> sender.sendMessage("Server-ID: " + id));
        status.linkCodeExpiresAt().ifPresent(expiry ->
                sender.sendMessage("Link-Code gueltig bis: " + expiry));
        status.lastSuccessfulSync().ifPresent(value ->
                sender.sendMessage("Letzter Sync: " + value));
        status.nextRetryAt().ifPresent(value ->
                sender.sendMessage("Naechster Retry: " + value));
        status.lastErrorCode().ifPresent(value ->
                sender.sendMessage("Letzter Fehlercode: " + value));
        sender.sendMessage("Ausstehende Ergebnisse: " + status.queuedResults());
        if (status.failedResults() > 0) {
            sender.sendMessage(Component.text("Dauerhaft abgelehnte Ergebnisse: "
                    + status.failedResults(), NamedTextColor.RED));
        }
        return true;
    }

    /**
     * unlink() returning false is reported as "not linked", and no other message is sent.
     */
    private boolean unlink(CommandSender sender) {
        if (!plugin.cloud().unlink()) {
            sender.sendMessage(Component.text("Der Server ist nicht verlinkt.",
                    NamedTextColor.YELLOW));
            return true;
        }
        sender.sendMessage(Component.text("Lokale Cloud-Credentials wurden deaktiviert und "
                + "werden sicher entfernt. Lokale Challenges und heruntergeladene Inhalte bleiben "
                + "spielbar.", NamedTextColor.GREEN));
        return true;
    }

    /**
     * "cloud" alone behaves like "status". For on and off, the message depends on whether resume
     * or pause reported a change. "sync" only fires the request and does not wait for its outcome.
     */
    private boolean cloud(CommandSender sender, String[] args) {
        if (args.length == 1) { return cloudStatus(sender); }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "on", "resume" -> {
                boolean changed = plugin.cloud().resume();
                sender.sendMessage(changed ? "Quickly Cloud fortgesetzt."
                        : "Quickly Cloud konnte nicht fortgesetzt werden.");
            }
            case "off", "pause" -> {
                boolean changed = plugin.cloud().pause();
                sender.sendMessage(changed ? "Quickly Cloud pausiert; lokales Gameplay bleibt aktiv."
                        : "Quickly Cloud ist bereits pausiert oder nicht konfiguriert.");
            }
            case "sync" -> {
                plugin.cloud().requestSync();
                sender.sendMessage("Cloud-Sync asynchron angefordert.");
            }
            default -> sender.sendMessage("Nutzung: /quickly cloud [on|off|sync]");
        }
        return true;
    }

    /**
     * Inventory menus need a player, so other senders get an error but still return true to
     * suppress Bukkit's usage text.
     */
    private boolean openSettings(CommandSender sender) {
        if (sender instanceof Player player) {
            settingsMenu.open(player);
            return true;
        }
        sender.sendMessage(Component.text("Die Ingame-Einstellungen können nur Spieler öffnen.", NamedTextColor.RED));
        return true;
    }

    /**
     * Bukkit.getOfflinePlayer by name always returns an OfflinePlayer, so the profile lookup runs
     * even for a name that has never joined. Steps are shown one-based, as in the player status
     * output.
     */
    private boolean inspect(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("Nutzung: /quickly inspect <Spieler>");
            return true;
        }
        var player = Bukkit.getOfflinePlayer(args[1]);
        var profile = plugin.runtime().profile(player.getUniqueId());
        sender.sendMessage(Component.text("Quickly Challenges · " + player.getName(), NamedTextColor.GOLD));
        sender.sendMessage("Punkte: " + profile.points() + " | Abschlüsse: " + profile.completions().size());
        if (profile.activeRuns().isEmpty()) {
            sender.sendMessage("Keine aktiven Aktivitäten.");
        } else {
            for (ActiveRun run : profile.activeRuns().values()) {
                sender.sendMessage("- " + run.activityId() + " · Schritt " + (run.stepIndex() + 1));
            }
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The typed prefix is lower-cased and compared against the already lower-case subcommand
        // names.
        if (args.length == 1) {
            return List.of("settings", "validate", "reload", "inspect", "link", "status", "unlink", "cloud").stream()
                    .filter(value -> value.startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        // Only online players are suggested, though inspect also accepts offline names.
        if (args.length == 2 && args[0].equalsIgnoreCase("inspect")) {
            return Bukkit.getOnlinePlayers().stream()
                    .map(player -> player.getName())
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("cloud")) {
            return List.of("on", "off", "sync").stream()
                    .filter(value -> value.startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        return List.of();
    }
}
