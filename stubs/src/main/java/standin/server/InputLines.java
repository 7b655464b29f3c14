/* Plain stand-in for the Paper server, written for this project: the input lines that drive it. */
package standin.server;

import java.util.Locale;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.FurnaceExtractEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerStatisticIncrementEvent;
import org.bukkit.inventory.CraftingRecipe;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;

/**
 * Runs one input line on the main thread: a console command, or a player's join, command, click
 * or gameplay action, fired as the event Paper would fire and applied if not cancelled.
 */
final class InputLines {
    private static final Set<String> PLAYER_VERBS = Set.of("quit", "cmd", "tab", "click", "set", "close", "gamemode",
            "break", "place", "craft", "smelt", "eat", "kill", "tame", "fish", "world", "move", "biome", "stat",
            "damage", "death");

    private final StandInServer server;

    InputLines(StandInServer server) {
        this.server = server;
    }

    void execute(String line) {
        try {
            if (line.startsWith("/")) {
                server.dispatch(server.console, line);
                return;
            }
            String[] words = line.strip().split("\\s+");
            String verb = words[0].toLowerCase(Locale.ROOT);
            if (verb.equals("join")) {
                join(words[1], words.length > 2 && words[2].equalsIgnoreCase("op"));
            } else if (PLAYER_VERBS.contains(verb)) {
                act(verb, server.onlinePlayer(words[1]), words, line);
            } else {
                throw new IllegalArgumentException("unknown input");
            }
        } catch (IndexOutOfBoundsException exception) {
            server.print("[server] cannot run \"" + line.strip() + "\": missing words");
        } catch (IllegalArgumentException exception) {
            server.print("[server] cannot run \"" + line.strip() + "\": " + exception.getMessage());
        } catch (RuntimeException exception) {
            server.log("Input line \"" + line + "\" failed", exception);
        }
    }

    private void act(String verb, StandInPlayer player, String[] words, String line) {
        switch (verb) {
            case "quit" -> {
                fire(new PlayerQuitEvent(player));
                player.closeInventory();
                player.dropBossBars();
                server.left(player);
            }
            case "cmd" -> server.dispatch(player, commandLine(line));
            case "tab" -> player.print("tab", String.join(", ", server.complete(player, commandLine(line))));
            case "click" -> click(player, Integer.parseInt(words[2]));
            case "set" -> set(player, Integer.parseInt(words[2]), material(words[3]),
                    words.length > 4 ? Integer.parseInt(words[4]) : 1);
            case "close" -> {
                view(player);
                player.closeInventory();
            }
            // The mode is set directly and no PlayerGameModeChangeEvent is fired. In Paper, a game
            // mode change first fires that cancellable event.
            case "gamemode" -> player.gameMode = GameMode.valueOf(upper(words[2]));
            case "break" -> {
                StandInWorld.Position block = block(player, words);
                block.setType(material(words[2]));
                if (!fire(new BlockBreakEvent(block, player)).isCancelled()) block.setType(Material.AIR);
            }
            case "place" -> {
                StandInWorld.Position block = block(player, words);
                Material previous = block.getType();
                block.setType(material(words[2]));
                if (fire(new BlockPlaceEvent(block, player)).isCancelled()) block.setType(previous);
            }
            case "craft" -> fire(new CraftItemEvent(recipe(material(words[2])), player));
            case "smelt" -> fire(new FurnaceExtractEvent(player, material(words[2]), Integer.parseInt(words[3])));
            // Only the event is fired, and nothing is consumed whether or not it is cancelled. In
            // Paper, an uncancelled consume event uses up the item and applies its effects.
            case "eat" -> fire(new PlayerItemConsumeEvent(player, new ItemStack(material(words[2]))));
            case "kill" -> kill(player, words);
            case "tame" -> {
                EntityType type = EntityType.valueOf(upper(words[2]));
                if (!(StandInEntity.of(type, player.location, SpawnReason.NATURAL) instanceof StandInEntity.Tamed animal)) {
                    throw new IllegalArgumentException(type + " cannot be tamed");
                }
                // Only the event is fired, and the animal gets no owner even when the event is not
                // cancelled. In Paper, an uncancelled tame event makes the player the animal's
                // owner.
                fire(new EntityTameEvent(animal, player));
            }
            case "fish" -> fire(new PlayerFishEvent(player, new StandInEntity.Dropped(new ItemStack(material(words[2])),
                    player.location), PlayerFishEvent.State.CAUGHT_FISH));
            case "world" -> {
                World from = player.getWorld();
                StandInWorld target = server.world(words[2]);
                if (target == from) throw new IllegalArgumentException(player.getName() + " is in " + target.getName());
                player.location = server.spawn(target);
                fire(new PlayerChangedWorldEvent(player, from));
            }
            case "move" -> move(player, new Location(player.getWorld(), Double.parseDouble(words[2]),
                    Double.parseDouble(words[3]), Double.parseDouble(words[4])));
            case "biome" -> {
                Location at = player.location;
                Location to = new Location(at.getWorld(), at.getX() + 1, at.getY(), at.getZ());
                ((StandInWorld.Position) to.getBlock()).setBiome(Biome.valueOf(upper(words[2])));
                move(player, to);
            }
            case "stat" -> {
                Statistic statistic = Statistic.valueOf(upper(words[2]));
                int previous = player.statistics.getOrDefault(statistic, 0);
                int next = previous + (words.length > 3 ? Integer.parseInt(words[3]) : 1);
                if (!fire(new PlayerStatisticIncrementEvent(player, statistic, previous, next)).isCancelled()) {
                    player.statistics.put(statistic, next);
                }
            }
            case "damage" -> {
                // Only an uncancelled event is recorded as the last damage, and the player's
                // health does not change. In Paper, an uncancelled damage event lowers the
                // player's health.
                EntityDamageEvent damage = fire(new EntityDamageEvent(player, Double.parseDouble(words[2])));
                if (!damage.isCancelled()) player.lastDamage = damage;
            }
            case "death" -> fire(new PlayerDeathEvent(player));
            default -> throw new IllegalArgumentException("unknown input");
        }
    }

    private void join(String name, boolean op) {
        if (server.online.stream().anyMatch(player -> player.getName().equalsIgnoreCase(name))) {
            throw new IllegalArgumentException(name + " is already online");
        }
        StandInPlayer player = new StandInPlayer(server, name, op, server.spawn(server.worlds.get(0)));
        server.joined(player);
        fire(new PlayerJoinEvent(player));
    }

    private void click(StandInPlayer player, int slot) {
        InventoryView view = view(player);
        Inventory top = view.getTopInventory();
        fire(new InventoryClickEvent(view, slot, slot >= 0 && slot < top.getSize() ? top.getItem(slot) : null));
    }

    /** Puts an item into a slot of the open top inventory, as a drag by the player would. */
    private void set(StandInPlayer player, int slot, Material material, int amount) {
        InventoryView view = view(player);
        Inventory top = view.getTopInventory();
        if (slot < 0 || slot >= top.getSize()) throw new IllegalArgumentException("no slot " + slot);
        if (!fire(new InventoryDragEvent(view)).isCancelled()) {
            top.setItem(slot, material.isAir() ? null : new ItemStack(material, amount));
        }
    }

    /** A damage by the player (or an arrow the player shot), then the death it caused. */
    private void kill(StandInPlayer player, String[] words) {
        EntityType type = EntityType.valueOf(upper(words[2]));
        boolean projectile = false;
        SpawnReason reason = SpawnReason.NATURAL;
        for (int index = 3; index < words.length; index++) {
            if (words[index].equalsIgnoreCase("projectile")) projectile = true; else reason = SpawnReason.valueOf(upper(words[index]));
        }
        if (!(StandInEntity.of(type, player.location, reason) instanceof StandInEntity.Living victim)) {
            throw new IllegalArgumentException(type + " is not a living entity");
        }
        Entity damager = projectile ? new StandInEntity.Arrow(player, player.location) : player;
        // The damage is always 20, and the death event follows any uncancelled hit whatever the
        // victim's health. In Paper, EntityDeathEvent fires only when health reaches zero.
        EntityDamageByEntityEvent damage = fire(new EntityDamageByEntityEvent(damager, victim, 20));
        if (damage.isCancelled()) return;
        victim.killer = player;
        victim.lastDamage = damage;
        fire(new EntityDeathEvent(victim));
    }

    private void move(StandInPlayer player, Location to) {
        if (!fire(new PlayerMoveEvent(player, player.location, to)).isCancelled()) player.location = to;
    }

    private <T extends Event> T fire(T event) {
        server.fire(event);
        if (event instanceof Cancellable cancellable && cancellable.isCancelled()) {
            server.print("[server] " + event.getClass().getSimpleName() + " cancelled");
        }
        return event;
    }

    private static InventoryView view(StandInPlayer player) {
        InventoryView view = player.openView();
        if (view == null) throw new IllegalArgumentException(player.getName() + " has no open inventory");
        return view;
    }

    /** The block at "x y z" after the material, else the one at the player's feet. */
    private static StandInWorld.Position block(StandInPlayer player, String[] words) {
        Location at = player.location;
        StandInWorld world = (StandInWorld) at.getWorld();
        if (words.length < 6) return world.getBlockAt(at.getBlockX(), at.getBlockY(), at.getBlockZ());
        return world.getBlockAt(Integer.parseInt(words[3]), Integer.parseInt(words[4]), Integer.parseInt(words[5]));
    }

    private Recipe recipe(Material result) {
        for (var recipes = server.recipeIterator(); recipes.hasNext(); ) {
            Recipe recipe = recipes.next();
            if (recipe instanceof CraftingRecipe && recipe.getResult().getType() == result) return recipe;
        }
        throw new IllegalArgumentException("no crafting recipe for " + result);
    }

    private static String commandLine(String line) {
        String command = line.stripLeading().split("\\s+", 3)[2];
        return command.startsWith("/") ? command : "/" + command;
    }

    private static Material material(String name) {
        return Material.valueOf(upper(name));
    }

    private static String upper(String name) {
        return name.toUpperCase(Locale.ROOT);
    }
}
