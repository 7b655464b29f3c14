package de.galriren.adventure.paper;

import de.galriren.adventure.engine.EventFact;
import de.galriren.adventure.engine.KillMethod;
import de.galriren.adventure.model.FailureTrigger;
import de.galriren.adventure.model.ObjectiveType;
import de.galriren.adventure.model.PlayMode;

import java.util.Objects;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.Statistic;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.FurnaceExtractEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerStatisticIncrementEvent;

/**
 * Uebersetzt Spielaktionen in Fakten fuer die Engine und Fehlerausloeser fuer Failure-Rules. Nur
 * nicht abgebrochene Ereignisse zaehlen; Welt-Schluessel und Spielmodus kommen vom Spieler.
 */
public final class AdventureListener implements Listener {
    private final AdventureRuntime runtime;
    private final PlacedBlockTracker tracker;
    private final boolean saveOnPlayerQuit;

    public AdventureListener(AdventureRuntime runtime, PlacedBlockTracker tracker, boolean saveOnPlayerQuit) {
        this.runtime = Objects.requireNonNull(runtime, "runtime");
        this.tracker = Objects.requireNonNull(tracker, "tracker");
        this.saveOnPlayerQuit = saveOnPlayerQuit;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        runtime.online(event.getPlayer(), true);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        runtime.failure(player, FailureTrigger.PLAYER_DISCONNECT, 1.0D, null);
        runtime.online(player, false);
        if (saveOnPlayerQuit) {
            runtime.flush();
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        // The block is forgotten on every break, so a later natural block at the same spot counts.
        boolean placedByPlayer = tracker.removePlaced(block);
        EventFact fact = blockFact(ObjectiveType.BLOCK_BREAK, event.getPlayer(), block);
        runtime.fact(event.getPlayer(), placedByPlayer ? fact.asTrackedPlayerPlacedBlock() : fact);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        tracker.markPlaced(event.getBlockPlaced());
        runtime.fact(event.getPlayer(), blockFact(ObjectiveType.BLOCK_PLACE, event.getPlayer(), event.getBlockPlaced()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        if (event.getWhoClicked() instanceof Player player) {
            keyed(player, ObjectiveType.ITEM_CRAFT, event.getRecipe().getResult().getType().getKey().asString(),
                    event.getRecipe().getResult().getAmount());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onSmelt(FurnaceExtractEvent event) {
        keyed(event.getPlayer(), ObjectiveType.ITEM_SMELT, event.getItemType().getKey().asString(), event.getItemAmount());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        keyed(event.getPlayer(), ObjectiveType.ITEM_CONSUME, event.getItem().getType().getKey().asString(), 1);
    }

    /**
     * Only a kill with a known method counts: the killer's own hit is DIRECT, a projectile the
     * killer shot is PROJECTILE; anything else leaves the method empty and matches no objective.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onKill(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        Player killer = entity.getKiller();
        if (killer == null) {
            return;
        }
        CreatureSpawnEvent.SpawnReason reason = entity.getEntitySpawnReason();
        EventFact fact = EventFact.keyed(ObjectiveType.ENTITY_KILL, entity.getType().getKey().asString(), 1,
                mode(killer), world(killer)).withSpawnReason(reason == null ? null : reason.name());
        if (entity.getLastDamageCause() instanceof EntityDamageByEntityEvent damage) {
            if (damage.getDamager() == killer) {
                fact = fact.withKillMethod(KillMethod.DIRECT);
            } else if (damage.getDamager() instanceof Projectile projectile && projectile.getShooter() == killer) {
                fact = fact.withKillMethod(KillMethod.PROJECTILE);
            }
        }
        runtime.fact(killer, fact);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTame(EntityTameEvent event) {
        if (event.getOwner() instanceof Player player) {
            keyed(player, ObjectiveType.ENTITY_TAME, event.getEntity().getType().getKey().asString(), 1);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFish(PlayerFishEvent event) {
        if (event.getState() == PlayerFishEvent.State.CAUGHT_FISH && event.getCaught() instanceof Item item) {
            keyed(event.getPlayer(), ObjectiveType.FISH_CATCH, item.getItemStack().getType().getKey().asString(),
                    item.getItemStack().getAmount());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        runtime.failure(player, FailureTrigger.WORLD_EXIT, 1.0D, event.getFrom().getKey().asString());
        keyed(player, ObjectiveType.DIMENSION_ENTER, world(player), 1);
    }

    /** Only a move into another block counts, so turning the head or small steps add nothing. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        if (from.getWorld() == to.getWorld() && from.getBlockX() == to.getBlockX()
                && from.getBlockY() == to.getBlockY() && from.getBlockZ() == to.getBlockZ()) {
            return;
        }
        Player player = event.getPlayer();
        String world = to.getWorld().getKey().asString();
        runtime.fact(player, EventFact.location(mode(player), world, to.getX(), to.getY(), to.getZ()));
        if (from.getBlock().getBiome() != to.getBlock().getBiome()) {
            keyed(player, ObjectiveType.BIOME_ENTER, to.getBlock().getBiome().getKey().asString(), 1);
        }
    }

    /** Typed statistics (per block, item or entity) have their own objectives and are skipped. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onStatistic(PlayerStatisticIncrementEvent event) {
        long gained = (long) event.getNewValue() - event.getPreviousValue();
        if (event.getStatistic().getType() == Statistic.Type.UNTYPED && gained > 0) {
            keyed(event.getPlayer(), ObjectiveType.STATISTIC_GAIN, event.getStatistic().getKey().asString(), gained);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        runtime.failure(event.getEntity(), FailureTrigger.PLAYER_DEATH, 1.0D, null);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player && event.getFinalDamage() > 0.0D) {
            runtime.failure(player, FailureTrigger.DAMAGE_TAKEN, event.getFinalDamage(), null);
        }
    }

    private void keyed(Player player, ObjectiveType type, String target, long amount) {
        if (amount > 0) {
            runtime.fact(player, EventFact.keyed(type, target, amount, mode(player), world(player)));
        }
    }

    private static EventFact blockFact(ObjectiveType type, Player player, Block block) {
        Location location = block.getLocation();
        return new EventFact(type, Optional.of(block.getType().getKey().asString()), 1, mode(player),
                block.getWorld().getKey().asString(), Optional.empty(),
                location.getX(), location.getY(), location.getZ(), false);
    }

    private static PlayMode mode(Player player) {
        return PlayMode.valueOf(player.getGameMode().name());
    }

    private static String world(Player player) {
        return player.getWorld().getKey().asString();
    }
}
