/*
 * Routes Bukkit player events to the GroupManager fetched from the plugin, and the events that
 * change an inventory also to InventoryManager's linked-pair sync. Join, quit, death, respawn and
 * world change call GroupManager at once. Pickup, drop and click go through syncNextTick, which
 * defers the group tracking and the linked sync by one scheduler tick, so both read the inventory
 * after the event has changed it. Each tracked change carries a type string such as "JOIN" or
 * "ITEM_DROP". The group manager is looked up on every event, while InventoryManager is fixed at
 * construction.
 */
package me.ug88.inventorysync;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * Hands players' events to GroupManager, and inventory changes to the linked sync as well.
 */
public class PlayerListener implements Listener {
    private final InventorySync plugin;
    private final InventoryManager inventoryManager;

    public PlayerListener(InventorySync plugin, InventoryManager inventoryManager) {
        this.plugin = plugin;
        this.inventoryManager = inventoryManager;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        plugin.getGroupManager().trackInventoryChange(event.getPlayer(), "JOIN");
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        plugin.getGroupManager().handlePlayerDisconnect(event.getPlayer());
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        plugin.getGroupManager().handlePlayerDeath(event.getEntity());
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        // Respawn handling runs before the respawned player's inventory is tracked, so the tracked
        // change sees whatever the respawn step did.
        plugin.getGroupManager().handlePlayerRespawn(event.getPlayer());
        plugin.getGroupManager().trackInventoryChange(event.getPlayer(), "RESPAWN");
    }

    @EventHandler
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        plugin.getGroupManager().trackInventoryChange(event.getPlayer(), "WORLD_CHANGE");
    }

    @EventHandler
    public void onItemPickup(EntityPickupItemEvent event) {
        // The pickup event fires for any entity, so items picked up by mobs are ignored and only
        // players go on to the sync.
        if (event.getEntity() instanceof Player player) {
            syncNextTick(player, "ITEM_PICKUP");
        }
    }

    @EventHandler
    public void onItemDrop(PlayerDropItemEvent event) {
        syncNextTick(event.getPlayer(), "ITEM_DROP");
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // The clicker is a HumanEntity, and only one that is a Player is synced.
        if (event.getWhoClicked() instanceof Player player) {
            syncNextTick(player, "INVENTORY_CLICK");
        }
    }

    /**
     * The inventory changes only after the event, so it is read on the next tick.
     */
    private void syncNextTick(Player player, String eventType) {
        // The task runs on the server thread on a later tick. Group tracking comes first and the
        // linked sync second, both reading the same post-event inventory.
        Bukkit.getScheduler().runTask(plugin, () -> {
            plugin.getGroupManager().trackInventoryChange(player, eventType);
            inventoryManager.syncLinkedPlayer(player);
        });
    }
}
