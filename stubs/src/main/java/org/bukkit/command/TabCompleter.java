/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.command;

import java.util.List;

/** Suggests completions for a command's last argument. */
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
