package me.ug88.inventorysync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;

/**
 * Pairs of players that an admin force-linked, whose inventories are kept the same. A player is in
 * one link at most. Links are held only in memory.
 */
public class InventoryManager {
    private final InventorySync plugin;
    /** Each linked player to the other, so a link stands here twice. */
    private final Map<UUID, UUID> partners = new LinkedHashMap<>();
    private final Map<UUID, String> names = new HashMap<>();

    public InventoryManager(InventorySync plugin) {
        this.plugin = plugin;
    }

    public void forceLink(Player player1, Player player2) {
        forceUnlink(player1);
        forceUnlink(player2);
        partners.put(player1.getUniqueId(), player2.getUniqueId());
        partners.put(player2.getUniqueId(), player1.getUniqueId());
        names.put(player1.getUniqueId(), player1.getName());
        names.put(player2.getUniqueId(), player2.getName());
    }

    public void forceUnlink(Player player) {
        UUID partner = partners.remove(player.getUniqueId());
        if (partner != null) {
            partners.remove(partner);
        }
    }

    public void clearAllLinks() {
        partners.clear();
    }

    /**
     * One line per link, naming both players.
     */
    public List<String> getLinkedPlayers() {
        List<String> links = new ArrayList<>();
        Set<UUID> listed = new HashSet<>();
        partners.forEach((player, partner) -> {
            if (listed.add(player) && listed.add(partner)) {
                links.add(names.get(player) + " <-> " + names.get(partner));
            }
        });
        return links;
    }

    /**
     * Copies the player's storage to an online partner, and armor, offhand and experience as the
     * sync.* settings say, as a group sync does.
     */
    public void syncLinkedPlayer(Player source) {
        UUID partnerId = partners.get(source.getUniqueId());
        Player partner = partnerId != null ? Bukkit.getPlayer(partnerId) : null;
        if (partner == null) {
            return;
        }
        FileConfiguration config = plugin.getConfig();
        PlayerInventory from = source.getInventory();
        PlayerInventory to = partner.getInventory();
        to.setStorageContents(from.getStorageContents());
        if (config.getBoolean("sync.sync-armor", true)) {
            to.setArmorContents(from.getArmorContents());
        }
        if (config.getBoolean("sync.sync-offhand", true)) {
            to.setItemInOffHand(from.getItemInOffHand());
        }
        if (config.getBoolean("sync.sync-experience", true)) {
            partner.setLevel(source.getLevel());
            partner.setExp(source.getExp());
        }
        partner.updateInventory();
    }
}
