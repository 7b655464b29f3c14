package de.galriren.adventure.paper;

import de.galriren.adventure.ranking.LeaderboardEntry;
import de.galriren.adventure.ranking.LeaderboardView;
import de.galriren.adventure.ranking.RankingService;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/** Die besten Spieler nach Punkten, dazu der eigene Platz des Betrachters. */
public final class LeaderboardMenu implements Listener {
    static final int OWN_SLOT = 49;
    static final int CLOSE_SLOT = 53;

    private final AdventureRuntime runtime;
    private final RankingService ranking;
    private final PlayerLocaleResolver languages;
    private final NamespacedKey actionKey;

    public LeaderboardMenu(JavaPlugin plugin, AdventureRuntime runtime, RankingService ranking, PlayerLocaleResolver languages) {
        this.runtime = Objects.requireNonNull(runtime, "runtime");
        this.ranking = Objects.requireNonNull(ranking, "ranking");
        this.languages = Objects.requireNonNull(languages, "languages");
        this.actionKey = new NamespacedKey(plugin, "leaderboard_action");
    }

    public void open(Player player) {
        SystemLocale language = languages.forPlayer(player.getUniqueId());
        // The player's own profile exists once looked up, so a newcomer sees a position too.
        runtime.profile(player.getUniqueId());
        LeaderboardView view = ranking.leaderboard(runtime.engine().profiles(), player.getUniqueId(),
                RankingService.INVENTORY_PAGE_SIZE);
        LeaderboardHolder holder = new LeaderboardHolder();
        Inventory inventory = Bukkit.createInventory(holder, MenuSupport.CHEST_SIZE, Component.text(
                language.text("Rangliste", "Leaderboard"), NamedTextColor.DARK_GREEN, TextDecoration.BOLD));
        holder.bind(inventory);
        for (int index = 0; index < view.top().size(); index++) {
            inventory.setItem(index, entryItem(Material.PLAYER_HEAD, view.top().get(index), language));
        }
        for (int slot = RankingService.INVENTORY_PAGE_SIZE; slot < MenuSupport.CHEST_SIZE; slot++) {
            inventory.setItem(slot, MenuSupport.filler());
        }
        view.personal().ifPresent(own -> inventory.setItem(OWN_SLOT, entryItem(Material.NETHER_STAR, own, language)));
        inventory.setItem(CLOSE_SLOT, MenuSupport.closeButton(language, actionKey));
        player.openInventory(inventory);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof LeaderboardHolder)) {
            return;
        }
        event.setCancelled(true);
        if (event.getWhoClicked() instanceof Player player
                && MenuSupport.clickedTag(event, actionKey).filter("close"::equals).isPresent()) {
            player.closeInventory();
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof LeaderboardHolder) {
            event.setCancelled(true);
        }
    }

    private static ItemStack entryItem(Material material, LeaderboardEntry entry, SystemLocale language) {
        return MenuSupport.item(material,
                Component.text("#" + entry.position() + " " + entry.playerName(), NamedTextColor.GOLD, TextDecoration.BOLD),
                List.of(Component.text(language.text("Rang: ", "Rank: ") + entry.rank().name(language.id()), NamedTextColor.AQUA),
                        Component.text(entry.points() + language.text(" Punkte", " points"), NamedTextColor.YELLOW),
                        Component.text(entry.completedActivities() + language.text(" Challenges abgeschlossen",
                                " challenges completed"), NamedTextColor.GRAY)));
    }

    /** Recognises the leaderboard menu. */
    static final class LeaderboardHolder extends MenuSupport.Holder {
    }
}
