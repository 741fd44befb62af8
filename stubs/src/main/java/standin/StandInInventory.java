// Part of the stand-in server, not a server: a player's inventory as on a 1.20 server.
package standin;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Slots 0-35 storage, 36-39 boots, leggings, chestplate, helmet, 40 offhand; items go in and out as copies. */
class StandInInventory implements PlayerInventory {
    static final int SIZE = 41;
    private final ItemStack[] slots = new ItemStack[SIZE];

    ItemStack getItem(int slot) {
        return slots[slot] == null ? null : slots[slot].clone();
    }

    void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType().isAir() ? null : item.clone();
    }

    int firstEmpty() {
        for (int slot = 0; slot < 36; slot++) {
            if (slots[slot] == null) {
                return slot;
            }
        }
        return -1;
    }

    private ItemStack[] get(int from, int length) {
        ItemStack[] items = new ItemStack[length];
        for (int i = 0; i < length; i++) {
            items[i] = getItem(from + i);
        }
        return items;
    }

    /** Null or a shorter array empties the rest, as on a server. */
    private void set(ItemStack[] items, int from, int length) {
        if (items != null && items.length > length) {
            throw new IllegalArgumentException("At most " + length + " items, not " + items.length);
        }
        for (int i = 0; i < length; i++) {
            setItem(from + i, items != null && i < items.length ? items[i] : null);
        }
    }

    @Override
    public ItemStack[] getContents() {
        return get(0, SIZE);
    }

    @Override
    public ItemStack[] getStorageContents() {
        return get(0, 36);
    }

    @Override
    public void setStorageContents(ItemStack[] items) {
        set(items, 0, 36);
    }

    @Override
    public ItemStack[] getArmorContents() {
        return get(36, 4);
    }

    @Override
    public void setArmorContents(ItemStack[] items) {
        set(items, 36, 4);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return slots[40] == null ? new ItemStack(Material.AIR, 0) : getItem(40);
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(40, item);
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }
}
