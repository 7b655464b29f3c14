/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.NamespacedKey;

/** Vanilla entity types; the key is the lower-case name in the minecraft namespace. */
public enum EntityType {
    /**
     * Classes are broad here; Bukkit gives ZOMBIE Zombie.class, ITEM Item.class.
     */
    PLAYER(LivingEntity.class), ZOMBIE(LivingEntity.class), SKELETON(LivingEntity.class),
    CREEPER(LivingEntity.class), SPIDER(LivingEntity.class), ENDERMAN(LivingEntity.class),
    WITCH(LivingEntity.class), BLAZE(LivingEntity.class), COW(LivingEntity.class), PIG(LivingEntity.class),
    SHEEP(LivingEntity.class), CHICKEN(LivingEntity.class), VILLAGER(LivingEntity.class),
    WOLF(Tameable.class), CAT(Tameable.class), HORSE(Tameable.class), PARROT(Tameable.class),
    ITEM(Entity.class), ARROW(Entity.class), EXPERIENCE_ORB(Entity.class);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
