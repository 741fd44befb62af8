// Stand-in for the Bukkit/Paper server API, not the real one: only the members InventorySync calls.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;

public class ItemStack implements Cloneable {
    private final Material type;
    private final int amount;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    @Override
    public ItemStack clone() {
        return new ItemStack(type, amount);
    }

    @Override
    public boolean equals(Object other) {
        // Only type and amount are compared; Bukkit also compares item meta.
        return other instanceof ItemStack item && item.type == type && item.amount == amount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount);
    }
}
