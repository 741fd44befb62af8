/*
 * Drives /invsyncadmin through scripts fed to ConsoleTest's console and checks the printed lines.
 * Each printed line starts with who received it: [console], a player's name, [tab] for
 * completions, or [inv name] for an inventory dump. Text carrying the [InventorySync] prefix comes
 * from prefixed messages, and text without it from the unprefixed ones. Most tests start from
 * GROUP (Steve owns red and Alex is a member) or LINKED (Steve and Alex force-linked), then check
 * what the subcommand printed and what state it left behind.
 */
package me.ug88.inventorysync;

import org.junit.jupiter.api.Test;

/** Jobs 13-24: /invsyncadmin, and the rules its subcommands rest on. */
class AdminCommandTest extends ConsoleTest {
    /** Steve and Alex online and linked. */
    static final String LINKED = "join Steve\njoin Alex\ninvsyncadmin forcelink Steve Alex\n";

    @Test
    void helpAndUnknownSubcommand() throws Exception {
        // A bare command prints the help, and an unrecognised subcommand prints the
        // unknown-command line.
        String out = console("invsyncadmin\ninvsyncadmin what\n");
        has(out, "[console] [InventorySync] InventorySync admin commands:",
                "[console] [InventorySync] /invsyncadmin reload - reload config.yml and messages.yml",
                "[console] [InventorySync] Unknown admin command.");
    }

    @Test
    void groupsListsOwnerAndMemberCount() throws Exception {
        // The list is printed before and after GROUP, so both the empty message and the filled
        // listing appear. "members: 2" counts the owner as well as Alex.
        String out = console("invsyncadmin groups\n" + GROUP + "invsyncadmin groups\n");
        has(out, "[console] [InventorySync] There are no groups.", "[console] [InventorySync] Groups:",
                "[console] red - owner: Steve, members: 2");
    }

    @Test
    void deleteGroupClearsTheMembers() throws Exception {
        // Steve's diamond is synced to Alex, so an empty inv Alex shows that deleting the group
        // cleared the member who did not own it.
        String out = console(GROUP + "give Steve DIAMOND 1\ninvsyncadmin deletegroup red\ninv Alex\ninvsyncadmin groups\n");
        has(out, "[Alex] [InventorySync] The group was deleted, so your inventory was cleared.",
                "[console] Group red deleted.", "[inv Alex] empty; level 0, exp 0.0",
                "[console] [InventorySync] There are no groups.");
    }

    @Test
    void clearGroupClearsTheMembersAndKeepsTheGroup() throws Exception {
        // The group survives a clear: the listing still shows red with its owner and both members.
        String out = console(GROUP + "give Steve DIAMOND 1\ninvsyncadmin cleargroup red\ninv Steve\ninvsyncadmin groups\n");
        has(out, "[Steve] [InventorySync] An admin cleared your inventory.",
                "[console] Inventories of group red cleared.", "[inv Steve] empty; level 0, exp 0.0",
                "[console] red - owner: Steve, members: 2");
    }

    @Test
    void infoShowsOwnerAndOnlineMembers() throws Exception {
        String out = console(GROUP + "invsyncadmin info red\n");
        has(out, "[console] Group red:", "[console] Owner: Steve", "[console] Online members: Steve, Alex");
    }

    @Test
    void transferIsRefusedFromTheConsole() throws Exception {
        // Bob joins with op and can transfer ownership, while the console cannot. Alex deleting
        // the group afterwards shows that Alex became the owner.
        String out = console(GROUP + """
                join Bob op
                invsyncadmin transfer red Alex
                as Bob invsyncadmin transfer red Alex
                as Bob invsyncadmin transfer red
                as Alex invsync delete
                """);
        has(out, "[console] [InventorySync] Only a player can use this admin command.",
                "[Bob] Group red now belongs to Alex.", "[Bob] [InventorySync] Name a group and a player.",
                "[Alex] Group red deleted.");
    }

    @Test
    void anUnknownGroupOrAMissingArgumentIsReported() throws Exception {
        // No group exists here, so every lookup of red fails. Info without a name asks for one,
        // and transferring an unknown group reports a failed transfer.
        String out = console("""
                invsyncadmin deletegroup red
                invsyncadmin cleargroup red
                invsyncadmin info red
                invsyncadmin info
                join Bob op
                as Bob invsyncadmin transfer red Bob
                """);
        has(out, "[console] [InventorySync] No group has that name.", "[console] [InventorySync] Name a group.",
                "[Bob] [InventorySync] The ownership could not be transferred.");
    }

    @Test
    void playersWithoutTheAdminPermissionAreRefused() throws Exception {
        // An empty [tab] line means that no completions were offered to a player without the admin
        // permission.
        String out = console("join Steve\nas Steve invsyncadmin groups\ntab Steve invsyncadmin\\s\n");
        has(out, "[Steve] [InventorySync] You may not use admin commands.", "[tab] ");
    }

    @Test
    void listShowsEachLink() throws Exception {
        String out = console("invsyncadmin list\n" + LINKED + "invsyncadmin list\n");
        has(out, "[console] [InventorySync] Linked players:", "[console] [InventorySync] No players are linked.",
                "[console] Steve <-> Alex");
    }

    @Test
    void clearEndsEveryLink() throws Exception {
        // After the clear, a diamond given to Steve no longer reaches Alex.
        String out = console(LINKED + "invsyncadmin clear\ninvsyncadmin list\ngive Steve DIAMOND 1\ninv Alex\n");
        has(out, "[console] [InventorySync] Every link was removed.", "[console] [InventorySync] No players are linked.",
                "[inv Alex] empty; level 0, exp 0.0");
    }

    @Test
    void forceLinkNeedsTwoOnlinePlayersAndEndsTheirEarlierLinks() throws Exception {
        // Linking Bob with Alex ends Alex's link with Steve, because forceLink unlinks both
        // players first. The list therefore shows only Bob <-> Alex.
        String out = console(LINKED + """
                join Bob
                invsyncadmin forcelink Steve
                invsyncadmin forcelink Steve Nobody
                invsyncadmin forcelink Bob Alex
                invsyncadmin list
                """);
        has(out, "[console] Linked Steve and Alex.", "[console] [InventorySync] Name two players.",
                "[console] [InventorySync] Player not found.", "[console] Bob <-> Alex");
        hasNot(out, "Steve <-> Alex");
    }

    @Test
    void forceUnlinkEndsTheLinkForBoth() throws Exception {
        // Unlinking Alex also removes Steve's side of the pair, so Steve's diamond stays with
        // Steve.
        String out = console(LINKED + "invsyncadmin forceunlink Alex\ninvsyncadmin list\ngive Steve DIAMOND 1\ninv Alex\n");
        has(out, "[console] Unlinked Alex.", "[console] [InventorySync] No players are linked.",
                "[inv Alex] empty; level 0, exp 0.0");
    }

    @Test
    void tabCompletesSubcommandsGroupsAndPlayers() throws Exception {
        // "c" matches clear and cleargroup, and the lowercase "a" still completes to Alex. After
        // "transfer red " the online players are offered.
        String out = console(GROUP + """
                tab console invsyncadmin c
                tab console invsyncadmin info r
                tab console invsyncadmin forcelink a
                tab console invsyncadmin transfer red\s
                """);
        has(out, "[tab] clear, cleargroup", "[tab] red", "[tab] Alex", "[tab] Steve, Alex");
    }
}
