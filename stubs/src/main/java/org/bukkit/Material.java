// Stand-in for the Bukkit/Paper server API, not the real one: only the members InventorySync calls.
package org.bukkit;

/** A few materials for the console's give line; the real enum has every one. */
public enum Material {
    AIR, CAVE_AIR, VOID_AIR, STONE, DIRT, COBBLESTONE, OAK_LOG, OAK_PLANKS, TORCH, COAL, IRON_INGOT, GOLD_INGOT,
    DIAMOND, EMERALD, APPLE, BREAD, COOKED_BEEF, ARROW, BOW, SHIELD, IRON_SWORD, DIAMOND_SWORD, DIAMOND_PICKAXE,
    IRON_HELMET, IRON_CHESTPLATE, IRON_LEGGINGS, IRON_BOOTS, DIAMOND_HELMET, DIAMOND_CHESTPLATE, DIAMOND_LEGGINGS,
    DIAMOND_BOOTS;

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }
}
