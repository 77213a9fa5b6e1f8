// Stand-in of the Bukkit API (no registry here serves it): the members SteveGPT and bStats call, with the stand-in server's own bodies.
package org.bukkit.command;

public abstract class Command {
    // The name plugin.yml gives the command
    protected final String name;

    protected Command(String name) {
        this.name = name;
    }
}
