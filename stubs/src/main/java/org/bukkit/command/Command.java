/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.command;

/** A command the server knows. */
public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
