/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Whoever runs a command: a player or the console. */
public interface CommandSender extends Audience {
    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
