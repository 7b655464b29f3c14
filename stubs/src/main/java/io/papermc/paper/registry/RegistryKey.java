/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package io.papermc.paper.registry;

import org.bukkit.block.Biome;

/** Names one game registry. */
public interface RegistryKey<T> {
    RegistryKey<Biome> BIOME = new RegistryKey<>() {};
}
