package de.galriren.adventure.backpack;

import java.util.Objects;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** /backpack: oeffnet den eigenen Rucksack; nur fuer Spieler. */
public final class BackpackCommand implements CommandExecutor {
    private final BackpackService service;

    public BackpackCommand(BackpackService service) {
        this.service = Objects.requireNonNull(service, "service");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console, command blocks and other non-player senders get a message in the server
        // language instead of a backpack.
        if (sender instanceof Player player) {
            service.open(player);
        } else {
            sender.sendMessage(service.language().text("Nur Spieler haben einen Rucksack.", "Only players have a backpack."));
        }
        // Always true, so Bukkit never adds the usage text to the reply.
        return true;
    }
}
