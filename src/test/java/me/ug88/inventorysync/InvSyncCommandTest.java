/*
 * Drives /invsync through console scripts and checks each subcommand's success text and refusals.
 * The refusals cover a full inventory, an existing or missing group, a missing invite, a
 * non-owner, a full group and missing permission. Several scripts walk one player through a chain
 * of refused attempts, removing one obstacle at a time until the command succeeds. Two tests call
 * maxGroupSizeTwo before the server starts, so a group that already holds Steve and Alex is full.
 */
package me.ug88.inventorysync;

import org.junit.jupiter.api.Test;

/** Jobs 4-12: /invsync, and the rules its subcommands rest on. */
class InvSyncCommandTest extends ConsoleTest {
    @Test
    void helpShowsCreateOutsideAGroupAndInviteAndDeleteToOwners() throws Exception {
        String out = console("join Steve\nas Steve invsync\nas Steve invsync create red\nas Steve invsync what\n");
        // The output is split at Steve's creation message, so the help printed outside a group and
        // the owner's help are checked separately: create appears only before the split, and
        // invite and delete only after it.
        String[] help = out.split("\\[Steve\\] Group red created\\.");
        has(help[0], "[Steve] InventorySync commands:", "[Steve] /invsync create <group> - create a group",
                "[Steve] Your inventory must be empty to create or join a group.");
        hasNot(help[0], "invite <player>");
        has(help[1], "[Steve] /invsync invite <player> <group> - invite a player",
                "[Steve] /invsync delete - delete your group");
        hasNot(help[1], "create <group>");
    }

    @Test
    void createNeedsAnEmptyInventoryAndAFreeName() throws Exception {
        // Alex is refused while holding a diamond, and after dropping slot 0 finds red already
        // taken by Steve. Steve, already in red, cannot create blue.
        String out = console("""
                join Steve
                join Alex
                give Alex DIAMOND 1
                as Alex invsync create red
                as Steve invsync create red
                drop Alex 0
                as Alex invsync create red
                as Steve invsync create blue
                """);
        has(out, "[Alex] [InventorySync] Empty your inventory before creating a group.",
                "[Steve] Group red created.", "[Alex] [InventorySync] A group with that name already exists.",
                "[Steve] [InventorySync] You are already in a group.");
    }

    @Test
    void inviteIsClickableAndOnlyForOwners() throws Exception {
        // The invite to Alex is sent by GROUP and shows its click action as [click: ...]. Alex,
        // who is only a member, cannot invite Bob, and an unknown name is not found.
        String out = console(GROUP + "join Bob\nas Alex invsync invite Bob red\nas Steve invsync invite Nobody red\n");
        has(out, "[Alex] ✉ Steve invited you to group red!", "Click here to JOIN [click: /invsync join red]",
                "[Steve] Invite sent to Alex.", "[Alex] [InventorySync] Only the group owner can do that.",
                "[Steve] [InventorySync] Player not found.");
    }

    @Test
    void inviteExpiresAfterAMinute() throws Exception {
        // Waiting 61 past the invite lets the minute run out, so both sides are told and the later
        // join finds no invite.
        String out = console("""
                join Steve
                join Alex
                as Steve invsync create red
                as Steve invsync invite Alex red
                wait 61
                as Alex invsync join red
                """);
        has(out, "[Alex] Your invite to group red expired.", "[Steve] Your invite to Alex expired.",
                "[Alex] [InventorySync] You have no invite to that group.");
    }

    @Test
    void joinNeedsAnInviteEmptyInventoriesAndRoom() throws Exception {
        // With a limit of two, red is full once Steve and Alex are in it, so Eve's join at the end
        // is refused.
        maxGroupSizeTwo();
        // Alex first joins red without an invite, then with an invite but holding a diamond, then
        // while Steve holds one. Blue does not exist yet. Once Bob creates blue and invites Alex,
        // the join to red succeeds and the join to blue is refused.
        String out = console("""
                join Steve
                join Alex
                as Steve invsync create red
                as Alex invsync join red
                as Steve invsync invite Alex red
                give Alex DIAMOND 1
                as Alex invsync join red
                drop Alex 0
                give Steve DIAMOND 1
                as Alex invsync join red
                drop Steve 0
                as Alex invsync join blue
                join Bob
                as Bob invsync create blue
                as Bob invsync invite Alex blue
                as Alex invsync join red
                as Alex invsync join blue
                join Eve
                as Steve invsync invite Eve red
                as Eve invsync join red
                """);
        has(out, "[Alex] [InventorySync] You have no invite to that group.",
                "[Alex] [InventorySync] Empty your inventory before joining a group.",
                "[Alex] Steve in that group must empty their inventory first.",
                "[Alex] [InventorySync] Group not found.",
                "[Steve] Alex joined the group.", "[Alex] Alex joined the group.",
                "[Alex] [InventorySync] You are already in a group.", "[Eve] [InventorySync] That group is full.");
    }

    @Test
    void leaveClearsTheLeaverAndTellsTheRest() throws Exception {
        // Only the leaver is cleared: Steve keeps the synced diamond. A second leave by Alex is
        // refused.
        String out = console(GROUP + "give Alex DIAMOND 1\nas Alex invsync leave\ninv Alex\ninv Steve\nas Alex invsync leave\n");
        has(out, "[Alex] [InventorySync] Your inventory was cleared.", "[Alex] You left group red.",
                "[Steve] Alex left the group.", "[inv Alex] empty; level 0, exp 0.0",
                "[inv Steve] 0: DIAMOND x1; level 0, exp 0.0", "[Alex] [InventorySync] You are not in a group.");
    }

    @Test
    void infoListsOnlineMembers() throws Exception {
        // Info on an unknown group reports it missing, and info without a name asks for one.
        String out = console(GROUP + "as Alex invsync info red\nas Alex invsync info blue\nas Alex invsync info\n");
        has(out, "[Alex] Group red:", "[Alex] Online members: Steve, Alex", "[Alex] [InventorySync] Group not found.",
                "[Alex] [InventorySync] Name a group.");
    }

    @Test
    void deleteIsTheOwnersAndClearsEveryMember() throws Exception {
        // Alex, not the owner, cannot delete. Steve's delete clears Alex's synced diamond and
        // leaves no groups.
        String out = console(GROUP + """
                give Steve DIAMOND 1
                as Alex invsync delete
                as Steve invsync delete
                inv Alex
                invsyncadmin groups
                """);
        has(out, "[Alex] [InventorySync] Only the group owner can do that.",
                "[Alex] [InventorySync] The group was deleted, so your inventory was cleared.",
                "[Alex] Steve deleted the group.", "[Steve] Group red deleted.",
                "[inv Alex] empty; level 0, exp 0.0", "[console] [InventorySync] There are no groups.");
    }

    @Test
    void acceptAddsAnOnlinePlayerOutsideAGroupWithAnEmptyInventory() throws Exception {
        // The limit of two makes Eve's accept fail once Steve and Alex fill red.
        maxGroupSizeTwo();
        // Accept is refused, in turn, for Alex outside any group, for Steve without a name, for
        // Alex holding an item and for Steve holding one. It then succeeds, and Bob is refused
        // because he is already in blue.
        String out = console("""
                join Steve
                join Alex
                as Alex invsync accept Steve
                as Steve invsync create red
                as Steve invsync accept
                give Alex DIAMOND 1
                as Steve invsync accept Alex
                drop Alex 0
                give Steve DIAMOND 1
                as Steve invsync accept Alex
                drop Steve 0
                as Steve invsync accept Alex
                as Alex invsync info red
                join Bob
                as Bob invsync create blue
                as Steve invsync accept Bob
                join Eve
                as Steve invsync accept Eve
                """);
        has(out, "[Alex] [InventorySync] You are not in a group.", "[Steve] [InventorySync] Name a player.",
                "[Steve] Alex must empty their inventory first.",
                "[Steve] [InventorySync] Empty your inventory before accepting a player.",
                "[Alex] Alex was accepted into the group.", "[Alex] Online members: Steve, Alex",
                "[Steve] [InventorySync] That player is already in a group.", "[Steve] [InventorySync] That group is full.");
    }

    @Test
    void tabCompletesSubcommandsInvitedGroupsAndPlayers() throws Exception {
        // The owner's completions include invite and delete, while Bob outside a group gets four
        // entries. Bob's join completion offers only red, the group he was invited to, and the
        // invite completion lists Alex and Bob but not Steve himself. Once the inventorysync.group
        // permission is removed, nothing is offered.
        String out = console(GROUP + """
                join Bob
                as Steve invsync invite Bob red
                tab Steve invsync\s
                tab Bob invsync\s
                tab Bob invsync join\s
                tab Steve invsync invite\s
                perm Bob inventorysync.group false
                tab Bob invsync\s
                """);
        has(out, "[tab] create, join, leave, info, delete, invite", "[tab] create, join, leave, info",
                "[tab] red", "[tab] Alex, Bob", "[tab] ");
    }

    @Test
    void theConsoleAndPlayersWithoutThePermissionAreRefused() throws Exception {
        // A player without the permission and the console are refused with different messages.
        String out = console("join Steve\nperm Steve inventorysync.group false\nas Steve invsync create red\ninvsync create red\n");
        has(out, "[Steve] [InventorySync] You do not have permission to do that.",
                "[console] [InventorySync] Only players can use this command.");
    }
}
