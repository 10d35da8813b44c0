// Stand-in for the Paper API, not part of the plug-in: a command that plugin.yml declares.
package org.bukkit.command;

public class Command {
    private final String name;

    public Command(String name) {
        this.name = name;
    }
}
