// Stand-in for the Bukkit/Paper server API, not the real one: only the members InventorySync calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();
}
