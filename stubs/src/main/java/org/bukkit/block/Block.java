/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** One block position of a world. */
public interface Block {
    Material getType();

    World getWorld();

    Location getLocation();

    Biome getBiome();
}
