// Stand-in for the Bukkit/Paper server API, not the real one: only the members InventorySync calls.
package org.bukkit.command;

public abstract class Command {
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);
}
