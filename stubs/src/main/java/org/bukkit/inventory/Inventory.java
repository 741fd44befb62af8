// Stand-in for the Bukkit/Paper server API, not the real one: only the members InventorySync calls.
package org.bukkit.inventory;

public interface Inventory {
    ItemStack[] getContents();

    ItemStack[] getStorageContents();

    void setStorageContents(ItemStack[] items);

    void clear();
}
