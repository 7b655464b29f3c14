/* Plain stand-in for the Paper server, written for this project: the entities the input lines create. */
package standin.server;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Tameable;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;

/** An entity of one type at one location; the nested classes add what living, tameable, item and arrow entities have. */
class StandInEntity implements Entity {
    private final UUID id = UUID.randomUUID();
    private final EntityType type;
    private final Location location;
    private final SpawnReason reason;

    StandInEntity(EntityType type, Location location, SpawnReason reason) {
        this.type = type;
        this.location = location;
        this.reason = reason;
    }

    /** A living (or tameable) entity when the type's entity class says so, else a plain one. */
    static StandInEntity of(EntityType type, Location location, SpawnReason reason) {
        if (Tameable.class.isAssignableFrom(type.getEntityClass())) return new Tamed(type, location, reason);
        if (LivingEntity.class.isAssignableFrom(type.getEntityClass())) return new Living(type, location, reason);
        return new StandInEntity(type, location, reason);
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public Location getLocation() {
        // Returns the stored Location itself, so a caller's change moves this entity, whereas
        // Paper returns a fresh copy on each call.
        return location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public SpawnReason getEntitySpawnReason() {
        return reason;
    }

    /** A creature that can be damaged and killed. */
    static class Living extends StandInEntity implements LivingEntity {
        Player killer;
        EntityDamageEvent lastDamage;

        Living(EntityType type, Location location, SpawnReason reason) {
            super(type, location, reason);
        }

        @Override
        public Player getKiller() {
            return killer;
        }

        @Override
        public EntityDamageEvent getLastDamageCause() {
            return lastDamage;
        }
    }

    /** A creature a player can tame. */
    static final class Tamed extends Living implements Tameable {
        Tamed(EntityType type, Location location, SpawnReason reason) {
            super(type, location, reason);
        }
    }

    /** An item lying in the world, such as a caught fish. */
    static final class Dropped extends StandInEntity implements Item {
        private final ItemStack stack;

        Dropped(ItemStack stack, Location location) {
            super(EntityType.ITEM, location, SpawnReason.DEFAULT);
            this.stack = stack;
        }

        @Override
        public ItemStack getItemStack() {
            return stack;
        }
    }

    /** An arrow and whoever shot it. */
    static final class Arrow extends StandInEntity implements Projectile {
        private final ProjectileSource shooter;

        Arrow(ProjectileSource shooter, Location location) {
            super(EntityType.ARROW, location, SpawnReason.DEFAULT);
            this.shooter = shooter;
        }

        @Override
        public ProjectileSource getShooter() {
            return shooter;
        }
    }
}
