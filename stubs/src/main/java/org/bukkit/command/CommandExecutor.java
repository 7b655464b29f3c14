/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.command;

/** Runs a command; false makes the server print the command's usage. */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
