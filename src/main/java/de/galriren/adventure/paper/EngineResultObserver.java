/*
 * Hook called with the player, the accepted result and the current registry; NONE ignores every
 * call.
 */
package de.galriren.adventure.paper;

import de.galriren.adventure.engine.EngineResult;
import de.galriren.adventure.registry.ActivityRegistry;

import org.bukkit.entity.Player;

@FunctionalInterface
public interface EngineResultObserver {
    EngineResultObserver NONE = (player, result, registry) -> {};

    void afterAccepted(Player player, EngineResult result, ActivityRegistry registry);
}
