// Stand-in for the Bukkit/Paper server API, not the real one: only the members InventorySync calls.
package org.bukkit.permissions;

public interface Permissible {
    boolean hasPermission(String name);
}
