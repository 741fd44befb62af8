/*
 * Handles the player-facing group command and its tab completion. Console senders are refused, and
 * the first argument picks a handler; each handler checks the group permission and argument count
 * before passing the action to the plugin's group manager. Invite and delete are gated on the
 * sender owning their current group before their handler runs, and the help screen and completions
 * likewise change with the sender's membership and ownership. The handlers here send their own
 * messages for refusals, missing arguments, the info listing, the delete result and the accept
 * checks. Exceptions are logged and answered with a generic error.
 */
package me.ug88.inventorysync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class InvSyncCommand implements CommandExecutor, TabCompleter {
    private final InventorySync plugin;
    private final InventoryManager inventoryManager;
    private final List<String> subCommands = Arrays.asList(
            "create", "invite", "join", "leave", "info", "delete", "accept");

    public InvSyncCommand(InventorySync plugin, InventoryManager inventoryManager) {
        this.plugin = plugin;
        this.inventoryManager = inventoryManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        try {
            // Every subcommand acts on the sending player, so non-players are rejected before the
            // arguments are looked at.
            if (!(sender instanceof Player player)) {
                sender.sendMessage(plugin.getMessageManager().getMessage("player_only"));
                return true;
            }

            // No arguments, like an unknown subcommand through default, shows the help screen, and
            // neither case adds a separate error line.
            if (args.length < 1) {
                sendHelp(player);
                return true;
            }

            switch (args[0].toLowerCase()) {
                case "create" -> handleCreate(player, args);
                case "invite" -> {
                    // The ownership gate runs before handleInvite's own permission check, so a
                    // non-owner sees not_group_owner even without the group permission. A player
                    // in no group gets the same not-owner message.
                    String groupName = plugin.getGroupManager().getPlayerGroup(player.getUniqueId());
                    if (groupName != null && plugin.getGroupManager().isGroupOwner(player, groupName)) {
                        handleInvite(player, args);
                    } else {
                        player.sendMessage(plugin.getMessageManager().getMessage("not_group_owner"));
                    }
                }
                case "join" -> handleJoin(player, args);
                case "leave" -> handleLeave(player);
                case "info" -> handleInfo(player, args);
                case "delete" -> {
                    // Same gate as invite: only the owner of the group the player currently
                    // belongs to reaches handleDelete.
                    String groupName = plugin.getGroupManager().getPlayerGroup(player.getUniqueId());
                    if (groupName != null && plugin.getGroupManager().isGroupOwner(player, groupName)) {
                        handleDelete(player, args);
                    } else {
                        player.sendMessage(plugin.getMessageManager().getMessage("not_group_owner"));
                    }
                }
                case "accept" -> handleAccept(player, args);
                default -> sendHelp(player);
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Error executing command: " + e.getMessage());
            e.printStackTrace();
            sender.sendMessage(plugin.getMessageManager().getMessage("command_error"));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completions require the group permission up front, while execution checks it inside each
        // handler instead.
        if (!sender.hasPermission("inventorysync.group")) {
            return new ArrayList<>();
        }

        List<String> completions = new ArrayList<>();

        // E.g. an owner typing "d" gets delete, but a non-owner typing "d" gets nothing, because
        // delete and invite are added only for owners. accept is never suggested.
        if (args.length == 1) {
            String partialCommand = args[0].toLowerCase();
            List<String> commands = new ArrayList<>();
            commands.add("create");
            commands.add("join");
            commands.add("leave");
            commands.add("info");

            // Owner-only subcommands are offered only to players who own their group
            if (sender instanceof Player player) {
                String playerGroup = plugin.getGroupManager().getPlayerGroup(player.getUniqueId());
                if (playerGroup != null && plugin.getGroupManager().isGroupOwner(player, playerGroup)) {
                    commands.add("delete");
                    commands.add("invite");
                }
            }
            completions.addAll(commands.stream()
                    .filter(cmd -> cmd.startsWith(partialCommand))
                    .collect(Collectors.toList()));
        } else if (args.length == 2) {
            String cmd = args[0].toLowerCase();
            String partial = args[1].toLowerCase();

            switch (cmd) {
                // Both join and info complete from the groups the player has been invited to, not
                // from all group names.
                case "join", "info" -> {
                    if (sender instanceof Player player) {
                        Set<String> invitedGroups = plugin.getGroupManager().getInvitedGroups(player.getUniqueId());
                        completions.addAll(invitedGroups.stream()
                                .filter(group -> group.toLowerCase().startsWith(partial))
                                .collect(Collectors.toList()));
                    }
                }
                // Suggests online player names other than the sender's own (an exact,
                // case-sensitive comparison), matched by prefix ignoring case. Only the target
                // slot is completed; the group name in third position gets no suggestions.
                case "invite" -> {
                    completions.addAll(Bukkit.getOnlinePlayers().stream()
                            .map(OfflinePlayer::getName)
                            .filter(name -> !name.equals(sender.getName()))
                            .filter(name -> name.toLowerCase().startsWith(partial))
                            .collect(Collectors.toList()));
                }
            }
        }

        return completions;
    }

    /**
     * Everyone sees join, leave and info. Owners also see invite and delete, while players in no
     * group see create instead, so a member who is not the owner sees neither set. Lines are
     * fetched without the message prefix.
     */
    private void sendHelp(Player player) {
        MessageManager mm = plugin.getMessageManager();
        player.sendMessage(mm.getMessageNoPrefix("help_header"));
        player.sendMessage(mm.getMessageNoPrefix("help_group_join"));
        player.sendMessage(mm.getMessageNoPrefix("help_group_leave"));
        player.sendMessage(mm.getMessageNoPrefix("help_group_info"));
        String groupName = plugin.getGroupManager().getPlayerGroup(player.getUniqueId());
        if (groupName != null) {
            if (plugin.getGroupManager().isGroupOwner(player, groupName)) {
                player.sendMessage(mm.getMessageNoPrefix("help_group_invite"));
                player.sendMessage(mm.getMessageNoPrefix("help_group_delete"));
            }
        } else {
            player.sendMessage(mm.getMessageNoPrefix("help_group_create"));
        }
        player.sendMessage(mm.getMessageNoPrefix("help_footer"));
    }

    /**
     * The group name is passed as typed, and any validation or duplicate check is left to
     * createGroup.
     */
    private void handleCreate(Player player, String[] args) {
        if (!player.hasPermission("inventorysync.group")) {
            player.sendMessage(plugin.getMessageManager().getMessage("no_permission"));
            return;
        }

        if (args.length < 2) {
            player.sendMessage(plugin.getMessageManager().getMessage("specify_group_name"));
            return;
        }
        plugin.getGroupManager().createGroup(player, args[1]);
    }

    private void handleInvite(Player player, String[] args) {
        if (!player.hasPermission("inventorysync.group")) {
            player.sendMessage(plugin.getMessageManager().getMessage("no_permission"));
            return;
        }

        // The group name is taken from the third argument as typed and passed, with the sender and
        // target, to inviteToGroup.
        if (args.length < 3) {
            player.sendMessage(plugin.getMessageManager().getMessage("specify_player_and_group"));
            return;
        }

        // The target must be online, since names are resolved only among online players.
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            player.sendMessage(plugin.getMessageManager().getMessage("player_not_found"));
            return;
        }

        plugin.getGroupManager().inviteToGroup(player, target, args[2]);
    }

    private void handleJoin(Player player, String[] args) {
        if (!player.hasPermission("inventorysync.group")) {
            player.sendMessage(plugin.getMessageManager().getMessage("no_permission"));
            return;
        }

        if (args.length < 2) {
            player.sendMessage(plugin.getMessageManager().getMessage("specify_group_name"));
            return;
        }
        // Joining is done by group name, and whether an invite is needed is decided by joinGroup.
        plugin.getGroupManager().joinGroup(player, args[1]);
    }

    private void handleLeave(Player player) {
        if (!player.hasPermission("inventorysync.group")) {
            player.sendMessage(plugin.getMessageManager().getMessage("no_permission"));
            return;
        }

        // Leaves whatever group the player is in and needs no arguments.
        plugin.getGroupManager().leaveGroup(player);
    }

    private void handleInfo(Player player, String[] args) {
        if (!player.hasPermission("inventorysync.group")) {
            player.sendMessage(plugin.getMessageManager().getMessage("no_permission"));
            return;
        }

        if (args.length < 2) {
            player.sendMessage(plugin.getMessageManager().getMessage("specify_group_name"));
            return;
        }
        showGroupInfo(player, args[1]);
    }

    /**
     * A group with no members is treated as not found. Only online members are named, since
     * offline ones resolve to null and are filtered out, e.g. members Alex (online) and Sam
     * (offline) yield "Alex". The two lines are sent as plain strings with %group% and %members%
     * filled in.
     */
    private void showGroupInfo(Player player, String groupName) {
        if (!plugin.getGroupManager().getGroupMembers(groupName).isEmpty()) {
            List<String> members = plugin.getGroupManager().getGroupMembers(groupName).stream()
                    .map(Bukkit::getPlayer)
                    .filter(p -> p != null)
                    .map(OfflinePlayer::getName)
                    .collect(Collectors.toList());

            player.sendMessage(plugin.getMessageManager().getMessageString("group_info_header")
                .replace("%group%", groupName));
            player.sendMessage(plugin.getMessageManager().getMessageString("group_info_members")
                .replace("%members%", String.join(", ", members)));
        } else {
            player.sendMessage(plugin.getMessageManager().getMessage("group_not_found"));
        }
    }

    /**
     * The group deleted is always the caller's current group, found through membership. Membership
     * and ownership are checked again here before deleteGroup is called.
     */
    private void handleDelete(Player player, String[] args) {
        if (!player.hasPermission("inventorysync.group")) {
            player.sendMessage(plugin.getMessageManager().getMessage("no_permission"));
            return;
        }

        try {
            String groupName = plugin.getGroupManager().getPlayerGroup(player.getUniqueId());
            if (groupName == null) {
                player.sendMessage(plugin.getMessageManager().getMessage("not_in_group"));
                return;
            }

            if (!plugin.getGroupManager().isGroupOwner(player, groupName)) {
                player.sendMessage(plugin.getMessageManager().getMessage("not_group_owner_delete"));
                return;
            }

            // deleteGroup reports success as a boolean, and a false result gives the generic
            // deletion error.
            if (plugin.getGroupManager().deleteGroup(groupName, player)) {
                player.sendMessage(plugin.getMessageManager().getMessageString("group_deleted")
                    .replace("%group%", groupName));
            } else {
                player.sendMessage(plugin.getMessageManager().getMessage("error_deleting_group"));
            }
        } catch (Exception e) {
            // In this path the exception text is substituted into the %error% placeholder of the
            // same error message.
            plugin.getLogger().severe("Error deleting group: " + e.getMessage());
            player.sendMessage(plugin.getMessageManager().getMessageString("error_deleting_group")
                .replace("%error%", e.getMessage()));
        }
    }

    /**
     * The caller accepts a pending request from the named requester, who must be online.
     */
    private void handleAccept(Player player, String[] args) {
        if (!player.hasPermission("inventorysync.group")) {
            player.sendMessage(plugin.getMessageManager().getMessage("no_permission"));
            return;
        }

        if (args.length < 2) {
            player.sendMessage(plugin.getMessageManager().getMessage("specify_player"));
            return;
        }

        Player requester = Bukkit.getPlayer(args[1]);
        if (requester == null) {
            player.sendMessage(plugin.getMessageManager().getMessage("player_not_found"));
            return;
        }

        // Both inventories must be empty before accepting. The caller's is checked first, then the
        // requester's, and each failure has its own message naming whose inventory must be
        // emptied.
        if (!plugin.getGroupManager().isInventoryEmpty(player)) {
            player.sendMessage(plugin.getMessageManager().getMessage("inventory_not_empty_accept"));
            return;
        }

        if (!plugin.getGroupManager().isInventoryEmpty(requester)) {
            player.sendMessage(plugin.getMessageManager().getMessageString("inventory_not_empty_join")
                .replace("%player%", requester.getName()));
            return;
        }

        // Any check on whether a request is actually pending is left to acceptJoinRequest.
        plugin.getGroupManager().acceptJoinRequest(player, requester);
    }
}
