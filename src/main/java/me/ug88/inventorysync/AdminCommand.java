/*
 * Handles the administrative command and its tab completion. Each call first checks the admin
 * permission, refuses console senders only for transfer, then dispatches on the first argument to
 * a handler that reads the remaining arguments. Group subcommands go to the plugin's group manager
 * and link subcommands go to the shared inventory manager. Every reply text comes from the message
 * manager, with placeholders filled in and ampersand colour codes parsed into components. Player
 * arguments are resolved by name among online players, so offline targets are reported as not
 * found, and any exception during a command is logged and answered with a generic error message.
 */
package me.ug88.inventorysync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class AdminCommand implements CommandExecutor, TabCompleter {
    private final InventorySync plugin;
    private final InventoryManager inventoryManager;
    /**
     * Subcommand names for first-argument completion. All are lowercase, so matching them against
     * the lowercased typed prefix works, e.g. "c" yields clear and cleargroup.
     */
    private final List<String> subCommands = Arrays.asList(
            "list", "clear", "forcelink", "forceunlink", "reload", "groups", "deletegroup", "cleargroup",
            "info", "transfer");

    public AdminCommand(InventorySync plugin, InventoryManager inventoryManager) {
        this.plugin = plugin;
        this.inventoryManager = inventoryManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Always returns true, on success, on refusal and after an exception, so the server never
        // falls back to printing the registered usage text.
        try {
            // The admin permission is checked before anything else, including the help screen, so
            // senders without it get only the refusal.
            if (!sender.hasPermission("inventorysync.admin")) {
                sender.sendMessage(plugin.getMessageManager().getMessage("admin_no_permission"));
                return true;
            }

            // Runs before the empty-arguments check. requiresPlayer returns false for no
            // arguments, so a console sender with no arguments still gets the help list.
            if (!(sender instanceof Player) && requiresPlayer(args)) {
                sender.sendMessage(plugin.getMessageManager().getMessage("admin_player_only"));
                return true;
            }

            if (args.length < 1) {
                sendAdminHelp(sender);
                return true;
            }

            // Subcommands are matched case-insensitively. The first six cases return directly,
            // while list, clear, forcelink, forceunlink and default end their block and reach the
            // shared return true below, since arrow cases never fall through.
            switch (args[0].toLowerCase()) {
                case "groups" -> {
                    handleGroups(sender);
                    return true;
                }
                case "deletegroup" -> {
                    handleDeleteGroup(sender, args);
                    return true;
                }
                case "cleargroup" -> {
                    handleClearGroup(sender, args);
                    return true;
                }
                case "info" -> {
                    handleGroupInfo(sender, args);
                    return true;
                }
                case "transfer" -> {
                    handleTransferOwnership(sender, args);
                    return true;
                }
                case "reload" -> {
                    // Reload needs a second permission on top of the admin one already checked.
                    if (!sender.hasPermission("inventorysync.admin.reload")) {
                        sender.sendMessage(plugin.getMessageManager().getMessage("admin_no_reload_permission"));
                        return true;
                    }
                    handleReload(sender);
                    return true;
                }
                case "list" -> {
                    List<String> links = inventoryManager.getLinkedPlayers();
                    sender.sendMessage(plugin.getMessageManager().getMessage("admin_links_header"));
                    // An empty link list still prints the header first, then the no-links line.
                    if (links.isEmpty()) {
                        sender.sendMessage(plugin.getMessageManager().getMessage("admin_no_links"));
                        return true;
                    }
                    // Each entry is prefixed with &e and parsed as legacy ampersand text, so
                    // colour codes inside the link string are rendered as well.
                    links.forEach(link -> sender.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&e" + link)));
                }
                case "clear" -> {
                    // Clears every link at once, with no argument and no confirmation step.
                    inventoryManager.clearAllLinks();
                    sender.sendMessage(plugin.getMessageManager().getMessage("admin_links_cleared"));
                }
                case "forcelink" -> {
                    if (args.length < 3) {
                        sender.sendMessage(plugin.getMessageManager().getMessage("admin_specify_players"));
                        return true;
                    }
                    // Both players must be online. If either name fails to resolve, nothing is
                    // linked and a single not-found message is sent.
                    Player p1 = Bukkit.getPlayer(args[1]), p2 = Bukkit.getPlayer(args[2]);
                    if (p1 == null || p2 == null) {
                        sender.sendMessage(plugin.getMessageManager().getMessage("player_not_found"));
                        return true;
                    }
                    inventoryManager.forceLink(p1, p2);
                    // The raw template is fetched rather than a ready component so %player1% and
                    // %player2% can be replaced before colour codes are parsed, e.g. a template
                    // like "&a%player1% and %player2%" becomes "&aAlex and Sam" for players Alex
                    // and Sam.
                    String forceLinkMsg = plugin.getMessageManager().getMessageString("admin_force_linked")
                        .replace("%player1%", p1.getName()).replace("%player2%", p2.getName());
                    sender.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(forceLinkMsg));
                }
                case "forceunlink" -> {
                    if (args.length < 2) {
                        sender.sendMessage(plugin.getMessageManager().getMessage("specify_player"));
                        return true;
                    }
                    Player target = Bukkit.getPlayer(args[1]);
                    if (target == null) {
                        sender.sendMessage(plugin.getMessageManager().getMessage("player_not_found"));
                        return true;
                    }
                    // forceUnlink takes just the one player, and the message names only that
                    // player.
                    inventoryManager.forceUnlink(target);
                    String forceUnlinkMsg = plugin.getMessageManager().getMessageString("admin_force_unlinked")
                        .replace("%player%", target.getName());
                    sender.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(forceUnlinkMsg));
                }
                default -> {
                    sender.sendMessage(plugin.getMessageManager().getMessage("admin_unknown_command"));
                    sendAdminHelp(sender);
                }
            }

            return true;
        } catch (Exception e) {
            // The message and full stack trace go to the server log, while the sender sees only
            // the generic error text.
            plugin.getLogger().severe("Error executing admin command: " + e.getMessage());
            e.printStackTrace();
            sender.sendMessage(plugin.getMessageManager().getMessage("admin_command_error"));
            return true;
        }
    }

    /**
     * Only "transfer" is refused for non-player senders. Every other subcommand, and the empty
     * argument list, may come from the console.
     */
    private boolean requiresPlayer(String[] args) {
        if (args.length == 0) return false;
        return switch (args[0].toLowerCase()) {
            case "transfer" -> true;
            default -> false;
        };
    }

    /**
     * Reloads the plugin config first and then the message texts. The confirmation is fetched only
     * after reloadMessages returns, and a failure is logged without a stack trace and reported
     * with the reload error message.
     */
    private void handleReload(CommandSender sender) {
        try {
            plugin.reloadConfig();
            plugin.getMessageManager().reloadMessages();
            sender.sendMessage(plugin.getMessageManager().getMessage("admin_config_reloaded"));
        } catch (Exception e) {
            plugin.getLogger().severe("Error reloading config: " + e.getMessage());
            sender.sendMessage(plugin.getMessageManager().getMessage("admin_reload_error"));
        }
    }

    /**
     * Lists every group with its owner and member count. The owner's name is shown only when the
     * owner is online; an owner with no UUID or who is offline shows as "Unknown".
     */
    private void handleGroups(CommandSender sender) {
        List<String> groups = plugin.getGroupManager().getGroupNames();
        sender.sendMessage(plugin.getMessageManager().getMessage("admin_groups_header"));
        if (groups.isEmpty()) {
            sender.sendMessage(plugin.getMessageManager().getMessage("admin_no_groups"));
        } else {
            groups.forEach(group -> {
                String ownerName = "Unknown";
                UUID ownerId = plugin.getGroupManager().getGroupOwner(group);
                if (ownerId != null) {
                    Player owner = Bukkit.getPlayer(ownerId);
                    if (owner != null) {
                        ownerName = owner.getName();
                    }
                }
                sender.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(plugin.getMessageManager().getMessageString("admin_group_info")
                    .replace("%group%", group)
                    .replace("%owner%", ownerName)
                    .replace("%members%", String.valueOf(plugin.getGroupManager().getGroupMembers(group).size()))));
            });
        }
    }

    private void handleDeleteGroup(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessageManager().getMessage("admin_specify_group"));
            return;
        }

        String groupName = args[1];
        // adminDeleteGroup reports success as a boolean, and any false result is shown as group
        // not found.
        if (plugin.getGroupManager().adminDeleteGroup(groupName)) {
            sender.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(plugin.getMessageManager().getMessageString("admin_group_deleted")
                .replace("%group%", groupName)));
        } else {
            sender.sendMessage(plugin.getMessageManager().getMessage("admin_group_not_found"));
        }
    }

    private void handleClearGroup(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessageManager().getMessage("admin_specify_group"));
            return;
        }

        String groupName = args[1];
        // Same pattern as deletion: a false result from clearGroupInventories is reported as group
        // not found.
        if (plugin.getGroupManager().clearGroupInventories(groupName)) {
            sender.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(plugin.getMessageManager().getMessageString("admin_group_cleared")
                .replace("%group%", groupName)));
        } else {
            sender.sendMessage(plugin.getMessageManager().getMessage("admin_group_not_found"));
        }
    }

    private void handleGroupInfo(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessageManager().getMessage("admin_specify_group"));
            return;
        }

        String groupName = args[1];
        // All output for this subcommand is written by the group manager directly to the sender.
        plugin.getGroupManager().sendDetailedGroupInfo(sender, groupName);
    }

    /**
     * Needs a group name and an online player name. Ownership is transferred by that player's
     * UUID, and a false result gives one generic failure message.
     */
    private void handleTransferOwnership(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(plugin.getMessageManager().getMessage("admin_specify_group_and_player"));
            return;
        }

        String groupName = args[1];
        Player newOwner = Bukkit.getPlayer(args[2]);
        if (newOwner == null) {
            sender.sendMessage(plugin.getMessageManager().getMessage("player_not_found"));
            return;
        }

        if (plugin.getGroupManager().transferGroupOwnership(groupName, newOwner.getUniqueId())) {
            sender.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(plugin.getMessageManager().getMessageString("admin_ownership_transferred")
                .replace("%group%", groupName)
                .replace("%player%", newOwner.getName())));
        } else {
            sender.sendMessage(plugin.getMessageManager().getMessage("admin_transfer_failed"));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Senders without the admin permission get no suggestions at all, in line with the
        // command's own refusal.
        if (!sender.hasPermission("inventorysync.admin")) {
            return new ArrayList<>();
        }

        List<String> completions = new ArrayList<>();

        // First argument completes to the subcommands starting with the typed text, e.g. "force"
        // yields forcelink and forceunlink.
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            completions.addAll(subCommands.stream()
                    .filter(cmd -> cmd.startsWith(partial))
                    .collect(Collectors.toList()));
        } else if (args.length == 2) {
            String cmd = args[0].toLowerCase();
            String partial = args[1].toLowerCase();

            switch (cmd) {
                // Group names are matched case-insensitively but suggested with their stored
                // spelling.
                case "deletegroup", "cleargroup", "info", "transfer" -> {
                    completions.addAll(plugin.getGroupManager().getGroupNames().stream()
                            .filter(group -> group.toLowerCase().startsWith(partial))
                            .collect(Collectors.toList()));
                }
                // Online player names fill the first player slot. For forcelink the second player
                // slot falls into the three-argument branch, which suggests names only for
                // transfer.
                case "forcelink", "forceunlink" -> {
                    completions.addAll(Bukkit.getOnlinePlayers().stream()
                            .map(OfflinePlayer::getName)
                            .filter(name -> name.toLowerCase().startsWith(partial))
                            .collect(Collectors.toList()));
                }
            }
        } else if (args.length == 3) {
            String cmd = args[0].toLowerCase();
            String partial = args[2].toLowerCase();

            if (cmd.equals("transfer")) {
                // For transfer, suggests online players matching the typed prefix, leaving out any
                // name equal to the second argument, ignoring case.
                completions.addAll(Bukkit.getOnlinePlayers().stream()
                        .map(OfflinePlayer::getName)
                        .filter(name -> name.toLowerCase().startsWith(partial))
                        .filter(name -> !name.equalsIgnoreCase(args[1]))
                        .collect(Collectors.toList()));
            }
        }

        return completions;
    }

    /**
     * Sends the help lines in a fixed order to every admin, including the reload line whether or
     * not the sender holds the reload permission.
     */
    private void sendAdminHelp(CommandSender sender) {
        MessageManager mm = plugin.getMessageManager();
        sender.sendMessage(mm.getMessage("admin_help_header"));
        sender.sendMessage(mm.getMessage("admin_help_groups"));
        sender.sendMessage(mm.getMessage("admin_help_deletegroup"));
        sender.sendMessage(mm.getMessage("admin_help_cleargroup"));
        sender.sendMessage(mm.getMessage("admin_help_info"));
        sender.sendMessage(mm.getMessage("admin_help_transfer"));
        sender.sendMessage(mm.getMessage("admin_help_list"));
        sender.sendMessage(mm.getMessage("admin_help_clear"));
        sender.sendMessage(mm.getMessage("admin_help_forcelink"));
        sender.sendMessage(mm.getMessage("admin_help_forceunlink"));
        sender.sendMessage(mm.getMessage("admin_help_reload"));
    }
}
