/*
 * Keeps groups of players who share one inventory. Membership (one group per player) is held in
 * two maps kept in step, name to members and player to name, plus an owner per group; it is
 * written to groups.yml after each membership change and read back on construction. Players enter
 * by creating a group, by an invite that joinGroup consumes, or through acceptJoinRequest, and
 * these paths check that the relevant inventories are empty per isInventoryEmpty. When
 * trackInventoryChange sees a member's contents differ from the stored snapshot,
 * syncGroupInventory copies that member's storage onto every other online member, with armor,
 * offhand and experience where the config allows, and every fifth tracked change per group also
 * runs a full sync. Leaving, disconnecting, deleting a group and a member's respawn after a death
 * all clear inventories, and a disconnect removes the player from the group.
 */
package me.ug88.inventorysync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class GroupManager {
    private final InventorySync plugin;
    /**
     * Group name to member UUIDs, with names as case-sensitive HashMap keys; every add or remove
     * here is paired with the reverse entry in playerGroups.
     */
    private final Map<String, Set<UUID>> groups;
    /**
     * Reverse index from a player to their single group; its presence is what createGroup,
     * joinGroup and acceptJoinRequest test to refuse a second membership.
     */
    private final Map<UUID, String> playerGroups;
    /**
     * Read once from groups.max-size, default 5; a group is full when its member set, owner
     * included, has reached this size.
     */
    private final int maxGroupSize;
    private final Map<String, Long> lastGroupSync;
    /**
     * Per group, the last inventory snapshot of each member; public trackInventoryChange does
     * nothing for a group without an entry here, which is why joins seed one. It is not saved, so
     * groups loaded from disk start without snapshots.
     */
    private final Map<String, Map<UUID, ItemStack[]>> lastKnownInventories;
    private final InventoryManager inventoryManager;
    /**
     * Invited player to a map of group name to invite time in ms, so one player can hold invites
     * to several groups at once.
     */
    private final Map<UUID, Map<String, Long>> pendingGroupInvites;
    /**
     * Invited player to whoever invited them last; a newer invite overwrites the earlier inviter
     * for all of that player's invites.
     */
    private final Map<UUID, UUID> pendingGroupInviters;
    /**
     * 60000 ms is 60 seconds, matching the 20 * 60 = 1200 tick delay of the expiry task at 20
     * ticks per second.
     */
    private final long GROUP_INVITE_EXPIRY = 60000;
    /**
     * Event types for which syncGroupInventory also messages the receiving members; any other
     * event type syncs without a message.
     */
    private final Set<String> MAJOR_EVENTS = new HashSet<>(Arrays.asList(
            "DEATH", "JOIN", "QUIT", "WORLD_CHANGE", "RESPAWN"
    ));
    private final Map<String, Map<UUID, Long>> lastInventoryChange;
    /**
     * Count of tracked changes since the last full sync, kept per group, so changes by any member
     * add to the same total.
     */
    private final Map<String, Integer> changeCounter;
    private final int MAX_CHANGES_BEFORE_FULL_SYNC = 5;
    private final Map<UUID, Long> lastMessageTime;
    private final long MESSAGE_COOLDOWN = 5000; // 5 سەکەند
    /**
     * Group name to owner UUID, saved under owners in groups.yml and checked by isGroupOwner
     * before deleteGroup proceeds.
     */
    private final Map<String, UUID> groupOwners;
    /**
     * Set on death and consumed on respawn, so handlePlayerRespawn clears inventories only when
     * the respawn follows a recorded death.
     */
    private final Map<UUID, Boolean> playerDeathStates;

    /**
     * All maps and plugin must be assigned before loadGroups runs, because loading fills groups,
     * playerGroups and groupOwners and reads the file through plugin.
     */
    public GroupManager(InventorySync plugin) {
        // Initialize maps
        this.groups = new HashMap<>();
        this.playerGroups = new HashMap<>();
        this.plugin = plugin;
        this.lastGroupSync = new HashMap<>();
        this.lastKnownInventories = new HashMap<>();
        this.pendingGroupInvites = new HashMap<>();
        this.pendingGroupInviters = new HashMap<>();
        this.lastInventoryChange = new HashMap<>();
        this.changeCounter = new HashMap<>();
        this.lastMessageTime = new HashMap<>();
        this.groupOwners = new HashMap<>();
        this.playerDeathStates = new HashMap<>();
        
        // Initialize config values
        this.maxGroupSize = plugin.getConfig().getInt("groups.max-size", 5);
        this.inventoryManager = plugin.getInventoryManager();
        
        // Load saved groups
        loadGroups();
    }


    /**
     * Refuses, with a message and false, when the name is taken, the owner already has a group or
     * the owner holds items per isInventoryEmpty; on success the owner is sole member and owner
     * and the file is rewritten.
     */
    public boolean createGroup(Player owner, String groupName) {
        if (groups.containsKey(groupName)) {
            owner.sendMessage(plugin.getMessageManager().getMessage("group_name_taken"));
            return false;
        }

        // A player belongs to one group at most.
        if (playerGroups.containsKey(owner.getUniqueId())) {
            owner.sendMessage(plugin.getMessageManager().getMessage("already_in_group"));
            return false;
        }

        if (!isInventoryEmpty(owner)) {
            owner.sendMessage(plugin.getMessageManager().getMessage("inventory_not_empty_create"));
            return false;
        }

        Set<UUID> members = new HashSet<>();
        members.add(owner.getUniqueId());
        // Both maps are written together so lookups from either side agree.
        groups.put(groupName, members);
        playerGroups.put(owner.getUniqueId(), groupName);
        // Owners are saved to groups.yml under "owners".
        groupOwners.put(groupName, owner.getUniqueId());

        owner.sendMessage(plugin.getMessageManager().getMessageString("group_created")
            .replace("%group%", groupName));

        saveGroups();
        return true;
    }

    /**
     * Records a timed invite for target and sends a clickable message. Only the group's existence
     * and the target being groupless are checked here; capacity and empty inventories are checked
     * when the target runs joinGroup. Re-inviting overwrites the stored time, restarting the 60
     * second window.
     */
    public void inviteToGroup(Player inviter, Player target, String groupName) {
        if (!groups.containsKey(groupName)) {
            inviter.sendMessage(plugin.getMessageManager().getMessage("group_not_found"));
            return;
        }

        if (playerGroups.containsKey(target.getUniqueId())) {
            inviter.sendMessage(plugin.getMessageManager().getMessage("player_already_in_group"));
            return;
        }

        // تۆمارکردنی داواکاری
        pendingGroupInvites.computeIfAbsent(target.getUniqueId(), k -> new HashMap<>())
                        .put(groupName, System.currentTimeMillis());
        pendingGroupInviters.put(target.getUniqueId(), inviter.getUniqueId());

        // نامەکردنی یاری‌کەر بە ڕەنگی جیاواز
        Component message = Component.empty()
            .append(LegacyComponentSerializer.legacyAmpersand()
                .deserialize("&a✉ &e" + inviter.getName() + " &ainvited you to group &e" + groupName + "&a!\n"))
            .append(LegacyComponentSerializer.legacyAmpersand()
                .deserialize("&7Click here to &a&lJOIN"))
            .clickEvent(ClickEvent.runCommand("/invsync join " + groupName));

        // The click event is set on the parent component, so clicking anywhere in the two appended
        // parts runs /invsync join with this group name.
        target.sendMessage(message);
        inviter.sendMessage(plugin.getMessageManager().getMessageString("group_invite_sent")
            .replace("%player%", target.getName())
            .replace("%group%", groupName));

        // دروستکردنی کاتژمێرێک بۆ بەسەرچوونی داواکاری
        new BukkitRunnable() {
            @Override
            public void run() {
                // پشکنینی داواکارییەکە
                Map<String, Long> playerInvites = pendingGroupInvites.get(target.getUniqueId());
                if (playerInvites != null) {
                    Long inviteTime = playerInvites.get(groupName);
                    // Each invite schedules its own check and the stored time decides: invite at
                    // t=0, re-invite at t=30 s; the first task at t=60 s sees 30000 ms elapsed and
                    // keeps the invite, the second at t=90 s sees 60000 and removes it.
                    if (inviteTime != null && System.currentTimeMillis() - inviteTime >= GROUP_INVITE_EXPIRY) {
                        // سڕینەوەی داواکاری
                        playerInvites.remove(groupName);
                        // The inviter entry is shared by all of the target's invites, so it is
                        // dropped only when none remain.
                        if (playerInvites.isEmpty()) {
                            pendingGroupInvites.remove(target.getUniqueId());
                            pendingGroupInviters.remove(target.getUniqueId());
                        }
                        
                        // ئاگادارکردنەوەی یاری‌کەرەکان
                        target.sendMessage(plugin.getMessageManager().getMessageString("group_invite_expired")
                            .replace("%group%", groupName));
                        
                        // Looked up again by UUID because the inviter may have logged off during
                        // the minute, in which case Bukkit.getPlayer returns null and no message
                        // is sent.
                        Player inviterPlayer = Bukkit.getPlayer(inviter.getUniqueId());
                        if (inviterPlayer != null) {
                            inviterPlayer.sendMessage(plugin.getMessageManager().getMessageString("group_invite_expired_sender")
                                .replace("%player%", target.getName())
                                .replace("%group%", groupName));
                        }
                    }
                }
            }
        }.runTaskLater(plugin, 20 * 60); // 60 چرکە دواتر
    }

    /**
     * Checks run in order: group exists, player not grouped, a stored invite for this group, the
     * player's empty inventory, room below maxGroupSize, then every online member's empty
     * inventory; the first failure messages the player and changes nothing. The invite's age is
     * not compared, so an invite still stored is accepted until the expiry task or
     * getInvitedGroups removes it.
     */
    public void joinGroup(Player player, String groupName) {
        if (!groups.containsKey(groupName)) {
            player.sendMessage(plugin.getMessageManager().getMessage("group_not_found"));
            return;
        }

        if (playerGroups.containsKey(player.getUniqueId())) {
            player.sendMessage(plugin.getMessageManager().getMessage("already_in_group"));
            return;
        }

        // دەستپێکردن بە پشکنینی داواکاری
        Map<String, Long> playerInvites = pendingGroupInvites.get(player.getUniqueId());
        if (playerInvites == null || !playerInvites.containsKey(groupName)) {
            player.sendMessage(plugin.getMessageManager().getMessage("no_group_invite"));
            return;
        }

        // پشکنینی یەکەمی خاوێنی خێڵەکان
        if (!isInventoryEmpty(player)) {
            player.sendMessage(plugin.getMessageManager().getMessage("inventory_not_empty"));
            return;
        }

        // پشکنینی ئەندامەکان
        Set<UUID> members = groups.get(groupName);
        // Example with maxGroupSize 5: four members pass and the join makes five; five members are
        // refused.
        if (members.size() >= maxGroupSize) {
            player.sendMessage(plugin.getMessageManager().getMessage("group_full"));
            return;
        }

        for (UUID memberId : members) {
            // Offline members resolve to null and are skipped, so only online members' inventories
            // can block the join.
            Player member = Bukkit.getPlayer(memberId);
            if (member != null && !isInventoryEmpty(member)) {
                player.sendMessage(plugin.getMessageManager().getMessageString("group_members_inventory_not_empty")
                    .replace("%player%", member.getName()));
                return;
            }
        }

        // لەناوبردنی داواکاریەکە
        playerInvites.remove(groupName);
        if (playerInvites.isEmpty()) {
            pendingGroupInvites.remove(player.getUniqueId());
        }
        // Removed here even when other invites remain, unlike the expiry task, which keeps it
        // while any invite is left.
        pendingGroupInviters.remove(player.getUniqueId());

        // زیادکردنی یاری‌کەر بۆ گروپەکە
        members = groups.get(groupName);
        members.add(player.getUniqueId());
        playerGroups.put(player.getUniqueId(), groupName);

        // ناردنی پەیام بۆ هەموو ئەندامەکان
        String joinMessage = plugin.getMessageManager().getMessageString("player_joined_group")
            .replace("%player%", player.getName())
            .replace("%group%", groupName);
        // Broadcast after adding, so the joining player receives it too.
        broadcastToGroup(groupName, joinMessage);

        saveGroups();
        

        // نوێکردنەوەی یەکەم خێڵەکان بۆ ئەندامی نوێ
        if (!lastKnownInventories.containsKey(groupName)) {
            lastKnownInventories.put(groupName, new HashMap<>());
        }
        lastKnownInventories.get(groupName).put(player.getUniqueId(), 
            player.getInventory().getContents().clone());
    }

    /**
     * Removes the player from both maps, wipes their items, level and experience through
     * clearPlayerInventory, and drops the group once its last member has left; a groupless player
     * only gets not_in_group.
     */
    public void leaveGroup(Player player) {
        String groupName = playerGroups.get(player.getUniqueId());
        if (groupName == null) {
            player.sendMessage(plugin.getMessageManager().getMessage("not_in_group"));
            return;
        }

        Set<UUID> members = groups.get(groupName);
        members.remove(player.getUniqueId());
        playerGroups.remove(player.getUniqueId());
        
        // خاوێنکردنەوەی خێڵەکان
        clearPlayerInventory(player);
        player.sendMessage(plugin.getMessageManager().getMessage("inventory_cleared_leave"));

        // With the group removed, the broadcast below finds no members and sends nothing.
        if (members.isEmpty()) {
            groups.remove(groupName);
        }

        player.sendMessage(plugin.getMessageManager().getMessageString("left_group")
            .replace("%group%", groupName));

        String leaveMessage = plugin.getMessageManager().getMessageString("player_left_group")
            .replace("%player%", player.getName())
            .replace("%group%", groupName);
        // Sent after removal, so the leaving player gets only left_group, not this message.
        broadcastToGroup(groupName, leaveMessage);

        saveGroups();

        // سڕینەوەی خێڵەکانی ئەم یاری‌کەرە
        if (lastKnownInventories.containsKey(groupName)) {
            lastKnownInventories.get(groupName).remove(player.getUniqueId());
            if (lastKnownInventories.get(groupName).isEmpty()) {
                lastKnownInventories.remove(groupName);
                lastGroupSync.remove(groupName);
            }
        }
    }

    /**
     * The text is parsed from legacy & colour codes per recipient; offline members are skipped and
     * an unknown group sends nothing.
     */
    public void broadcastToGroup(String groupName, String message) {
        Set<UUID> members = groups.get(groupName);
        if (members != null) {
            for (UUID memberId : members) {
                Player member = Bukkit.getPlayer(memberId);
                if (member != null && member.isOnline()) {
                    member.sendMessage(LegacyComponentSerializer.legacyAmpersand()
                        .deserialize(message));
                }
            }
        }
    }

    /**
     * Same delivery as the String overload for a component already built.
     */
    private void broadcastToGroup(String groupName, Component message) {
        Set<UUID> members = groups.get(groupName);
        if (members != null) {
            for (UUID memberId : members) {
                Player member = Bukkit.getPlayer(memberId);
                if (member != null && member.isOnline()) {
                    member.sendMessage(message);
                }
            }
        }
    }

    /**
     * Returns the stored member set itself, so changes through it alter membership without
     * touching playerGroups; an unknown group yields a new empty set each call.
     */
    public Set<UUID> getGroupMembers(String groupName) {
        return groups.getOrDefault(groupName, new HashSet<>());
    }

    /**
     * Null when the player has no group.
     */
    public String getPlayerGroup(UUID playerId) {
        return playerGroups.get(playerId);
    }

    /**
     * Rebuilds both sections from memory on each call; an owner is written only for groups that
     * still exist and have one recorded.
     */
    private void saveGroups() {
        FileConfiguration config = plugin.getConfigManager("groups.yml");
        Map<String, List<String>> groupData = new HashMap<>();
        Map<String, String> ownerData = new HashMap<>();
        
        for (Map.Entry<String, Set<UUID>> entry : groups.entrySet()) {
            // Written as strings because loadGroups reads them back with getStringList and
            // UUID.fromString.
            List<String> memberIds = entry.getValue().stream()
                .map(UUID::toString)
                .collect(Collectors.toList());
            groupData.put(entry.getKey(), memberIds);
            UUID ownerId = groupOwners.get(entry.getKey());
            if (ownerId != null) {
                ownerData.put(entry.getKey(), ownerId.toString());
            }
        }
        
        // The whole "groups" and "owners" sections are replaced with the current membership and
        // owners. Invites, snapshots and counters are not part of the saved data.
        config.set("groups", groupData);
        config.set("owners", ownerData);
        plugin.saveConfigManager(config, "groups.yml");
    }

    /**
     * Restores membership and owners only; snapshots, invites and counters start empty.
     */
    private void loadGroups() {
        FileConfiguration config = plugin.getConfigManager("groups.yml");
        if (config.contains("groups")) {
            // getKeys(false) yields just the direct children of the section, which are the group
            // names.
            for (String groupName : config.getConfigurationSection("groups").getKeys(false)) {
                Set<UUID> members = new HashSet<>();
                // An unparsable member entry is logged and skipped while the rest loads; a group
                // whose entries all fail still loads with no members.
                for (String memberId : config.getStringList("groups." + groupName)) {
                    try {
                        UUID uuid = UUID.fromString(memberId);
                        members.add(uuid);
                        // If a UUID appears under two groups, both sets hold it but playerGroups
                        // keeps the group read last.
                        playerGroups.put(uuid, groupName);
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().warning("Invalid UUID in groups.yml: " + memberId);
                    }
                }
                groups.put(groupName, members);
            }
        }
        if (config.contains("owners")) {
            for (String groupName : config.getConfigurationSection("owners").getKeys(false)) {
                // Unlike the member loop, there is no try here: an unparsable owner value throws
                // IllegalArgumentException out of loadGroups and so out of the constructor.
                groupOwners.put(groupName, UUID.fromString(config.getString("owners." + groupName)));
            }
        }
    }

    /**
     * Pushes the source's current state onto every other online member and stores the source's
     * storage as its new snapshot. Nothing happens for an unknown group or when
     * group-sync.enable-tracking is false; a failure for one member is logged, that member is
     * told, and the loop goes on.
     */
    public void syncGroupInventory(Player source, String groupName, String eventType) {
        try {
            if (!groups.containsKey(groupName)) {
                if (plugin.getConfig().getBoolean("debug.verbose", false)) {
                    plugin.getLogger().warning("Attempted to sync non-existent group: " + groupName);
                }
                return;
            }

            if (!plugin.getConfig().getBoolean("group-sync.enable-tracking", true)) {
                return;
            }

            // وەرگرتنی هەموو خێڵەکان
            ItemStack[] mainContents = source.getInventory().getStorageContents().clone();
            ItemStack[] armorContents = source.getInventory().getArmorContents().clone();
            ItemStack offhandItem = source.getInventory().getItemInOffHand().clone();
            int level = source.getLevel();
            float exp = source.getExp();

            // نوێکردنەوەی دوایین بارودۆخی خێڵەکان
            if (!lastKnownInventories.containsKey(groupName)) {
                lastKnownInventories.put(groupName, new HashMap<>());
            }
            // Replacing the source's snapshot here means the next trackInventoryChange compares
            // against the state just pushed.
            lastKnownInventories.get(groupName).put(source.getUniqueId(), mainContents);

            boolean isMajorEvent = MAJOR_EVENTS.contains(eventType);
            
            for (UUID memberId : groups.get(groupName)) {
                if (!memberId.equals(source.getUniqueId())) {
                    Player member = Bukkit.getPlayer(memberId);
                    if (member == null || !member.isOnline()) continue;
                
                    try {
                        // هەموو هاوکاتی گەورەکانی تر
                        member.getInventory().setStorageContents(mainContents);
                        if (plugin.getConfig().getBoolean("sync.sync-armor", true)) {
                            member.getInventory().setArmorContents(armorContents);
                        }
                        if (plugin.getConfig().getBoolean("sync.sync-offhand", true)) {
                            member.getInventory().setItemInOffHand(offhandItem);
                        }
                        if (plugin.getConfig().getBoolean("sync.sync-experience", true)) {
                            member.setLevel(level);
                            member.setExp(exp);
                        }
                        member.updateInventory();

                        // ناردنی پەیام هەر لەکاتی گۆڕانکاری گەورەدا
                        if (isMajorEvent) {
                            // WORLD_CHANGE and RESPAWN fall to the default branch and send
                            // group_inventory_synced; these strings go out as-is, without the
                            // legacy & parsing broadcastToGroup applies.
                            String message = switch (eventType) {
                                case "DEATH" -> plugin.getMessageManager().getMessageString("group_member_died")
                                    .replace("%player%", source.getName());
                                case "QUIT" -> plugin.getMessageManager().getMessageString("group_member_left")
                                    .replace("%player%", source.getName());
                                case "JOIN" -> plugin.getMessageManager().getMessageString("group_member_joined")
                                    .replace("%player%", source.getName());
                                default -> plugin.getMessageManager().getMessageString("group_inventory_synced")
                                    .replace("%player%", source.getName());
                            };
                            member.sendMessage(message);
                        }
                    } catch (Exception e) {
                        plugin.getLogger().severe("Error syncing inventory from " + source.getName() + " to "
                            + member.getName() + " in group " + groupName + ": " + e.getMessage());
                        member.sendMessage(plugin.getMessageManager().getMessage("group_sync_failed"));
                    }
                }
            }
        } catch (Exception e) {
            // Reached by failures outside the per-member try, such as reading the source's
            // inventory, and tells only the source.
            plugin.getLogger().severe("Critical error during group sync: " + e.getMessage());
            source.sendMessage(plugin.getMessageManager().getMessage("group_sync_error"));
        }
    }


    /**
     * Entry point for inventory events: when the player's inventory differs from their snapshot,
     * the change is counted and then synced. On the change that brings the group's counter to 5,
     * performFullSync runs inside the counting step and syncGroupInventory still runs after it, so
     * members are written twice.
     */
    public void trackInventoryChange(Player player, String eventType) {
        String groupName = playerGroups.get(player.getUniqueId());
        if (groupName == null) return;

        // Nothing is tracked for groups without a recorded inventory state
        if (lastKnownInventories.get(groupName) == null) return;

        // A member whose group has a snapshot map but who has no own snapshot counts as changed,
        // so their first tracked event is treated as a change.
        if (!areInventoriesEqual(groupName, player)) {
            trackInventoryChange(groupName, player, eventType);
            syncGroupInventory(player, groupName, eventType);
        }
    }

    /**
     * False when the snapshot map or the player's snapshot is missing, when the lengths differ or
     * when any slot differs, so every missing or mismatched case reads as a change.
     */
    private boolean areInventoriesEqual(String groupName, Player player) {
        Map<UUID, ItemStack[]> groupInventories = lastKnownInventories.get(groupName);
        if (groupInventories == null) return false;

        ItemStack[] lastKnown = groupInventories.get(player.getUniqueId());
        if (lastKnown == null) return false;

        ItemStack[] current = player.getInventory().getContents();

        // Quick length check
        if (lastKnown.length != current.length) return false;

        // Compare items
        for (int i = 0; i < lastKnown.length; i++) {
            if (!itemStacksEqual(lastKnown[i], current[i])) return false;
        }

        return true;
    }

    /**
     * Null against a non-null stack counts as different even when that stack is air; two stacks
     * are otherwise compared with ItemStack.equals, which includes the amount.
     */
    private boolean itemStacksEqual(ItemStack item1, ItemStack item2) {
        if (item1 == null && item2 == null) return true;
        if (item1 == null || item2 == null) return false;
        return item1.equals(item2);
    }

    
    public boolean isInGroup(UUID playerId) {
        return playerGroups.containsKey(playerId);
    }

    /**
     * A copy of the names, so callers can change the list without affecting the groups.
     */
    public List<String> getGroupNames() {
        return new ArrayList<>(groups.keySet());
    }

    /**
     * Holds zero or one name; the empty case is a mutable ArrayList, the other an immutable
     * singleton list.
     */
    public List<String> getPlayerGroups(UUID playerId) {
        String group = playerGroups.get(playerId);
        return group != null ? Collections.singletonList(group) : new ArrayList<>();
    }

    /**
     * Storage always counts; armor and offhand count only when their sync toggles are on, so parts
     * that are not synced do not count. Example: with sync-armor false, a player wearing only a
     * helmet is empty. Level and experience are not checked.
     */
    public boolean isInventoryEmpty(Player player) {
        // پشکنینی ئامراز و خانەی دەست
        for (ItemStack item : player.getInventory().getStorageContents()) {
            // An air stack counts as empty, the same as null.
            if (item != null && !item.getType().isAir()) {
                return false;
            }
        }

        // پشکنینی جل و بەرگ
        if (plugin.getConfig().getBoolean("sync.sync-armor", true)) {
            for (ItemStack item : player.getInventory().getArmorContents()) {
                if (item != null && !item.getType().isAir()) {
                    return false;
                }
            }
        }

        // پشکنینی خانەی دەست
        if (plugin.getConfig().getBoolean("sync.sync-offhand", true)) {
            ItemStack offhand = player.getInventory().getItemInOffHand();
            if (offhand != null && !offhand.getType().isAir()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Owner-only teardown returning false for an unknown group, a non-owner or an exception.
     * Online members are cleared and told first, the deletion is broadcast while the group still
     * resolves its members, and only then is its state removed and the file saved.
     */
    public boolean deleteGroup(String groupName, Player deleter) {
        if (!groups.containsKey(groupName)) {
            return false;
        }

        // پشکنینی خاوەن
        if (!isGroupOwner(deleter, groupName)) {
            return false;
        }

        try {
            // خاوێنکردنەوەی خێڵەکانی هەموو ئەندامەکان
            Set<UUID> members = groups.get(groupName);
            for (UUID memberId : members) {
                Player member = Bukkit.getPlayer(memberId);
                if (member != null && member.isOnline()) {
                    clearPlayerInventory(member);
                    member.sendMessage(plugin.getMessageManager().getMessage("inventory_cleared_group_delete"));
                }
            }

            // ناردنی پەیام
            String deleteMessage = plugin.getMessageManager().getMessageString("group_deleted_notification")
                .replace("%player%", deleter.getName())
                .replace("%group%", groupName);
            // Must come before groups.remove below, since broadcastToGroup finds recipients
            // through the groups map.
            broadcastToGroup(groupName, deleteMessage);

            // سڕینەوەی گروپەکە
            for (UUID memberId : members) {
                playerGroups.remove(memberId);
            }
            groups.remove(groupName);
            lastKnownInventories.remove(groupName);
            lastGroupSync.remove(groupName);
            groupOwners.remove(groupName);

            // سڕینەوەی هەموو داواکاریەکان بۆ ئەم گروپە
            for (Map<String, Long> invites : pendingGroupInvites.values()) {
                invites.remove(groupName);
            }

            saveGroups();
            return true;

        } catch (Exception e) {
            plugin.getLogger().severe("Error deleting group: " + e.getMessage());
            return false;
        }
    }


    /**
     * Records the time and adds one to the group's counter; exceptions are logged, not rethrown.
     * Example: changes one to four only count, the fifth reaches MAX_CHANGES_BEFORE_FULL_SYNC,
     * runs performFullSync from this player and resets the counter.
     */
    private void trackInventoryChange(String groupName, Player player, String eventType) {
        try {
            if (!plugin.getConfig().getBoolean("group-sync.enable-tracking", true)) {
                return; // Skip tracking if disabled in config
            }

            long currentTime = System.currentTimeMillis();
            lastInventoryChange
                .computeIfAbsent(groupName, k -> new HashMap<>())
                .put(player.getUniqueId(), currentTime);
                
            int changes = changeCounter.getOrDefault(groupName, 0) + 1;
            changeCounter.put(groupName, changes);
            
            // Log tracking details if detailed tracking is enabled
            if (plugin.getConfig().getBoolean("group-sync.detailed-tracking", false)) {
                plugin.getLogger().info(String.format(
                    "Inventory change tracked - Group: %s, Player: %s, Event: %s, Changes: %d",
                    groupName, player.getName(), eventType, changes
                ));
            }
            
            // Perform full sync if threshold reached
            if (changes >= MAX_CHANGES_BEFORE_FULL_SYNC) {
                performFullSync(groupName, player);
                // Reset after the full sync, so the next one needs another five changes.
                changeCounter.put(groupName, 0);
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Error tracking inventory change: " + e.getMessage());
        }
    }

    /**
     * Copies storage, armor, offhand, level and experience onto every other online member,
     * ignoring the sync.* toggles syncGroupInventory honours, and sends no messages; it then
     * stores the source's storage as its snapshot and stamps lastGroupSync.
     */
    private void performFullSync(String groupName, Player source) {
        try {
            Set<UUID> members = groups.get(groupName);
            if (members == null) return;
            
            // Pre-fetch all inventory data
            ItemStack[] mainContents = source.getInventory().getStorageContents().clone();
            ItemStack[] armorContents = source.getInventory().getArmorContents().clone();
            ItemStack offhandItem = source.getInventory().getItemInOffHand().clone();
            int level = source.getLevel();
            float exp = source.getExp();
            
            // Batch update all players
            for (UUID memberId : members) {
                if (!memberId.equals(source.getUniqueId())) {
                    Player member = Bukkit.getPlayer(memberId);
                    if (member != null && member.isOnline()) {
                        // A failure for one member is logged and the others are still updated.
                        try {
                            // Update all inventory components
                            member.getInventory().setStorageContents(mainContents);
                            member.getInventory().setArmorContents(armorContents);
                            member.getInventory().setItemInOffHand(offhandItem);
                            member.setLevel(level);
                            member.setExp(exp);
                            member.updateInventory();
                        } catch (Exception e) {
                            plugin.getLogger().severe("Error during full sync for player " + 
                                member.getName() + ": " + e.getMessage());
                        }
                    }
                }
            }
            
            // Update source's data
            lastKnownInventories.get(groupName).put(source.getUniqueId(), mainContents);
            lastGroupSync.put(groupName, System.currentTimeMillis());
                
        } catch (Exception e) {
            plugin.getLogger().severe("Error performing full sync: " + e.getMessage());
        }
    }

    /**
     * Per-player limit of one message per MESSAGE_COOLDOWN ms; the time is recorded only when
     * allowed, so refused calls do not extend the wait. Example: allowed at t=0, refused at t=3000
     * since 3000 < 5000, allowed again at t=5000.
     */
    private boolean canSendMessage(UUID playerId) {
        long currentTime = System.currentTimeMillis();
        Long lastTime = lastMessageTime.get(playerId);
        
        if (lastTime != null && currentTime - lastTime < MESSAGE_COOLDOWN) {
            return false;
        }
        
        lastMessageTime.put(playerId, currentTime);
        return true;
    }

    /**
     * Adds requester to the accepter's group with no invite needed; refuses when the accepter has
     * no group, the requester already has one, the group is full or any online member, the
     * accepter included, holds items. On success it broadcasts, saves and seeds the requester's
     * snapshot as joinGroup does; exceptions are logged and reported to the accepter.
     */
    public void acceptJoinRequest(Player accepter, Player requester) {
        try {
            String groupName = playerGroups.get(accepter.getUniqueId());
            if (groupName == null) {
                accepter.sendMessage(plugin.getMessageManager().getMessage("not_in_group"));
                return;
            }

            if (playerGroups.containsKey(requester.getUniqueId())) {
                accepter.sendMessage(plugin.getMessageManager().getMessage("player_already_in_group"));
                return;
            }

            Set<UUID> members = groups.get(groupName);
            if (members.size() >= maxGroupSize) {
                accepter.sendMessage(plugin.getMessageManager().getMessage("group_full"));
                return;
            }

            // پشکنینی خاوێنی خێڵەکانی هەموو ئەندامەکان
            for (UUID memberId : members) {
                Player member = Bukkit.getPlayer(memberId);
                if (member != null && !isInventoryEmpty(member)) {
                    accepter.sendMessage(plugin.getMessageManager().getMessageString("inventory_not_empty_group"));
                    return;
                }
            }

            // زیادکردنی یاری‌کەر بۆ گروپەکە
            members.add(requester.getUniqueId());
            playerGroups.put(requester.getUniqueId(), groupName);

            // ناردنی پەیام
            String acceptMessage = plugin.getMessageManager().getMessageString("group_join_accepted")
                .replace("%player%", requester.getName())
                .replace("%group%", groupName);
            broadcastToGroup(groupName, acceptMessage);

            saveGroups();

            // تۆمارکردنی دۆخی سەرەتایی خێڵەکانی ئەندامی نوێ
            if (!lastKnownInventories.containsKey(groupName)) {
                lastKnownInventories.put(groupName, new HashMap<>());
            }
            lastKnownInventories.get(groupName).put(
                requester.getUniqueId(),
                requester.getInventory().getContents().clone()
            );

        } catch (Exception e) {
            plugin.getLogger().severe("Error accepting join request: " + e.getMessage());
            accepter.sendMessage(plugin.getMessageManager().getMessageString("group_join_error")
                .replace("%error%", e.getMessage()));
        }
    }

    // فەنکشنی خاوێنکردنەوەی خێڵەکان
    public void clearPlayerInventory(Player player) {
        // خاوێنکردنەوەی خانەکانی خێڵەکان و جلەکان
        player.getInventory().clear();
        // Armor and offhand are emptied regardless of the sync toggles that isInventoryEmpty
        // honours.
        player.getInventory().setArmorContents(null);
        player.getInventory().setItemInOffHand(null);
        
        // ڕێکخستنەوەی ئەزموون و ئاست
        player.setExp(0);
        // setExp(0) resets progress within the level and setLevel(0) the level itself.
        player.setLevel(0);
        
        // نوێکردنەوەی خێڵەکان
        player.updateInventory();
    }

    /**
     * A disconnect ends membership. In a two-member group the other member is cleared too and the
     * group dissolves; with any other size the quitter is removed and the rest are told.
     * Exceptions are logged.
     */
    public void handlePlayerDisconnect(Player player) {
        String groupName = playerGroups.get(player.getUniqueId());
        if (groupName == null) return;

        Set<UUID> members = groups.get(groupName);
        if (members == null) return;

        // Order matters: trackInventoryChange with QUIT pushes the quitter's current inventory to
        // the others before clearPlayerInventory empties it; reversed, the comparison would see an
        // empty inventory and push that instead.
        try {
            // 1. پاشەکەوتکردنی خێڵەکان پێش هەر گۆڕانکارییەک
            trackInventoryChange(player, "QUIT");

            // 2. خاوێنکردنەوەی خێڵەکانی یاری‌کەری دەرچوو
            clearPlayerInventory(player);

            // 3. چارەسەرکردنی حاڵەتی ٢ ئەندامەکە
            if (members.size() == 2) {
                // وەرگرتنی ئەندامی ماوە
                for (UUID memberId : members) {
                    if (!memberId.equals(player.getUniqueId())) {
                        Player remainingPlayer = Bukkit.getPlayer(memberId);
                        // An offline remaining member loses the mapping below but their inventory
                        // is left as it is.
                        if (remainingPlayer != null && remainingPlayer.isOnline()) {
                            // خاوێنکردنەوەی خێڵەکانی ئەندامی ماوە
                            clearPlayerInventory(remainingPlayer);
                            remainingPlayer.sendMessage(plugin.getMessageManager().getMessage("inventory_cleared_last_member"));
                        }

                        // لابردنی ئەندامی ماوە
                        playerGroups.remove(memberId);
                    }
                }
                // Example: A and B grouped, A quits; B is cleared and told, both lose their
                // mapping and the group entry is removed.
                groups.remove(groupName);
                playerGroups.remove(player.getUniqueId());
            } else {
                // بۆ حاڵەتی زیاتر لە ٢ ئەندام
                members.remove(player.getUniqueId());
                playerGroups.remove(player.getUniqueId());

                // ناردنی پەیام بۆ ئەندامەکانی تر
                String disconnectMessage = plugin.getMessageManager().getMessageString("player_disconnected")
                    .replace("%player%", player.getName())
                    .replace("%group%", groupName);
                broadcastToGroup(groupName, disconnectMessage);
            }

            saveGroups();

            // سڕینەوەی دۆخی خێڵەکان
            if (lastKnownInventories.containsKey(groupName)) {
                lastKnownInventories.get(groupName).remove(player.getUniqueId());
                if (lastKnownInventories.get(groupName).isEmpty()) {
                    lastKnownInventories.remove(groupName);
                    lastGroupSync.remove(groupName);
                }
            }

        } catch (Exception e) {
            plugin.getLogger().severe("Error handling player disconnect for " + player.getName() + ": " + e.getMessage());
        }
    }

    /**
     * False when no owner is recorded for the group.
     */
    public boolean isGroupOwner(Player player, String groupName) {
        UUID ownerId = groupOwners.get(groupName);
        return ownerId != null && ownerId.equals(player.getUniqueId());
    }

    // فەنکاشنی سڕینەوەی گروپی ئەدمین
    public boolean adminDeleteGroup(String groupName) {
        // Same teardown as deleteGroup without the owner check or the deletion broadcast; members
        // get only the cleared-inventory message and pending invites to the name are kept.
        if (!groups.containsKey(groupName)) {
            return false;
        }

        // خاوێنکردنەوەی خێڵەکان و سڕینەوەی گروپ
        Set<UUID> members = groups.get(groupName);
        for (UUID memberId : members) {
            Player member = Bukkit.getPlayer(memberId);
            if (member != null && member.isOnline()) {
                clearPlayerInventory(member);
                member.sendMessage(plugin.getMessageManager().getMessage("inventory_cleared_group_delete"));
            }
        }

        // سڕینەوەی گروپ و هەموو زانیارییەکانی پەیوەندیدار
        for (UUID memberId : members) {
            playerGroups.remove(memberId);
        }
        groups.remove(groupName);
        lastKnownInventories.remove(groupName);
        lastGroupSync.remove(groupName);
        groupOwners.remove(groupName);

        saveGroups();
        return true;
    }

    // فەنکشنی خاوێنکردنەوەی خێڵەکانی گروپ
    public boolean clearGroupInventories(String groupName) {
        // Wipes every online member's inventory while keeping membership and snapshots; false only
        // for an unknown group.
        if (!groups.containsKey(groupName)) {
            return false;
        }

        Set<UUID> members = groups.get(groupName);
        for (UUID memberId : members) {
            Player member = Bukkit.getPlayer(memberId);
            if (member != null && member.isOnline()) {
                clearPlayerInventory(member);
                member.sendMessage(plugin.getMessageManager().getMessage("admin_cleared_inventory"));
            }
        }
        return true;
    }

    // فەنکشنی پیشاندانی زانیاری تەواوی گروپ
    public void sendDetailedGroupInfo(CommandSender sender, String groupName) {
        if (!groups.containsKey(groupName)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("admin_group_not_found"));
            return;
        }

        Set<UUID> members = groups.get(groupName);
        UUID ownerId = groupOwners.get(groupName);
        // Bukkit.getPlayer finds only online players, so an offline or unrecorded owner shows as
        // Unknown.
        Player owner = ownerId != null ? Bukkit.getPlayer(ownerId) : null;
        String ownerName = owner != null ? owner.getName() : "Unknown";

        sender.sendMessage(plugin.getMessageManager().getMessageString("admin_group_info_header")
            .replace("%group%", groupName));
        sender.sendMessage(plugin.getMessageManager().getMessageString("admin_group_owner")
            .replace("%owner%", ownerName));
        
        // Offline members map to null and are filtered out, so the list names online members only
        // and is empty text when none are online.
        List<String> memberNames = members.stream()
            .map(Bukkit::getPlayer)
            .filter(Objects::nonNull)
            .map(OfflinePlayer::getName)
            .collect(Collectors.toList());
        
        sender.sendMessage(plugin.getMessageManager().getMessageString("admin_group_members")
            .replace("%members%", String.join(", ", memberNames)));
    }

    /**
     * Stores newOwnerId as given, member or not; false only for an unknown group.
     */
    public boolean transferGroupOwnership(String groupName, UUID newOwnerId) {
        if (!groups.containsKey(groupName)) {
            return false;
        }

        groupOwners.put(groupName, newOwnerId);
        saveGroups();
        return true;
    }

    public UUID getGroupOwner(String groupName) {
        return groupOwners.get(groupName);
    }

    /**
     * Prunes old invites, then returns the live key set of the player's invite map, so removing
     * from the result removes invites. Example: an invite made at t=0 is pruned at t=61000 since
     * 61000 > 60000, but kept at exactly t=60000 because the test is strict.
     */
    public Set<String> getInvitedGroups(UUID playerId) {
        Map<String, Long> invites = pendingGroupInvites.get(playerId);
        if (invites == null) {
            return new HashSet<>();
        }
        
        // پاککردنەوەی داواکارییە بەسەرچووەکان
        long currentTime = System.currentTimeMillis();
        invites.entrySet().removeIf(entry -> currentTime - entry.getValue() > GROUP_INVITE_EXPIRY);
        
        return invites.keySet();
    }

    /**
     * Flags the death for handlePlayerRespawn, tells the other online members, then counts a DEATH
     * change through the counting overload directly, which skips the snapshot comparison and the
     * immediate sync, so members are synced here only when this change is the fifth.
     */
    public void handlePlayerDeath(Player player) {
        try {
            String groupName = playerGroups.get(player.getUniqueId());
            if (groupName == null) return;

            // تۆمارکردنی دۆخی مردن
            playerDeathStates.put(player.getUniqueId(), true);

            // ناردنی پەیامی مردن بۆ هەموو ئەندامەکانی گروپ
            String deathMessage = plugin.getMessageManager().getMessageString("group_member_died")
                .replace("%player%", player.getName());

            Set<UUID> members = groups.get(groupName);
            if (members != null) {
                for (UUID memberId : members) {
                    if (!memberId.equals(player.getUniqueId())) {
                        Player member = Bukkit.getPlayer(memberId);
                        if (member != null && member.isOnline()) {
                            member.sendMessage(deathMessage);
                        }
                    }
                }
            }

            // نوێکردنەوەی دۆخی خێڵەکان
            trackInventoryChange(groupName, player, "DEATH");

        } catch (Exception e) {
            plugin.getLogger().severe("Error handling player death: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Acts only after a recorded death: clears the flag, wipes every online member including the
     * respawned player, announces the respawn and resets the group's snapshots and counter.
     */
    public void handlePlayerRespawn(Player player) {
        try {
            String groupName = playerGroups.get(player.getUniqueId());
            if (groupName == null) return;

            // پشکنینی ئایا یاری‌کەرەکە مردووە
            if (!playerDeathStates.getOrDefault(player.getUniqueId(), false)) {
                return;
            }

            // سڕینەوەی دۆخی مردن
            playerDeathStates.remove(player.getUniqueId());

            // خاوێنکردنەوەی خێڵەکانی هەموو ئەندامەکان
            Set<UUID> members = groups.get(groupName);
            if (members != null) {
                // خاوێنکردنەوەی یەکەم
                for (UUID memberId : members) {
                    Player member = Bukkit.getPlayer(memberId);
                    if (member != null && member.isOnline()) {
                        clearPlayerInventory(member);
                        member.sendMessage(plugin.getMessageManager().getMessage("inventory_cleared_member_death"));
                    }
                }

                // ناردنی پەیام بۆ هەموو ئەندامەکان لەسەر گەڕانەوەی یاری‌کەرەکە
                String respawnMessage = plugin.getMessageManager().getMessageString("group_member_respawned")
                    .replace("%player%", player.getName());
                broadcastToGroup(groupName, respawnMessage);

                // نوێکردنەوەی دۆخی خێڵەکان
                if (lastKnownInventories.containsKey(groupName)) {
                    // The map is emptied but kept, so trackInventoryChange stays active and each
                    // member's next event, finding no snapshot, is treated as a change and synced.
                    lastKnownInventories.get(groupName).clear();
                }
                
                // نوێکردنەوەی داتابەیسی گۆڕانکاریەکان
                if (changeCounter.containsKey(groupName)) {
                    // Only an existing counter is reset; a group that never counted a change gets
                    // no entry.
                    changeCounter.put(groupName, 0);
                }
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Error handling player respawn: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Saves membership and drops death flags, timings and counters; groups, owners, snapshots and
     * invites stay in memory.
     */
    public void cleanup() {
        playerDeathStates.clear();
        saveGroups();
        lastGroupSync.clear();
        lastInventoryChange.clear();
        changeCounter.clear();
        lastMessageTime.clear();
    }
}
