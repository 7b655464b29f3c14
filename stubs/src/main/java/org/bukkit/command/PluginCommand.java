/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.command;

import java.util.List;

/** A command declared in a plug-in's plugin.yml. */
public final class PluginCommand extends Command {
    private final String usage;
    private final List<String> aliases;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage, List<String> aliases) {
        super(name);
        this.usage = usage;
        this.aliases = List.copyOf(aliases);
    }

    public String getUsage() {
        return usage;
    }

    public List<String> getAliases() {
        return aliases;
    }

    /**
     * Null until set here; Bukkit's defaults to the owning plug-in.
     */
    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }
}
