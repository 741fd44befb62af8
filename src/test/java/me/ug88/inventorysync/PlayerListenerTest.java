/*
 * Checks that players' events reach groups and links through PlayerListener. Script lines such as
 * give, drop, level, world, quit, die and respawn change a player, and inv prints a player's slots
 * as "slot: MATERIAL xN" with level and exp. A member's change is expected to show up in the other
 * member's dump. Two tests run the console twice in the same folder, so the second run starts from
 * the groups the first one saved.
 */
package me.ug88.inventorysync;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Jobs 25-29: players' events through PlayerListener to GroupManager and InventoryManager. */
class PlayerListenerTest extends ConsoleTest {
    @Test
    void aMembersInventoryChangeReachesTheGroup() throws Exception {
        // Slot 39 is the helmet and slot 40 the offhand. Bread lands in slot 1 because the diamond
        // holds slot 0, so dropping slot 0 leaves Alex with everything but the diamond.
        String out = console(GROUP + """
                give Steve DIAMOND 5
                give Steve IRON_HELMET 1 39
                give Steve SHIELD 1 40
                level Steve 7
                give Steve BREAD 3
                inv Alex
                drop Steve 0
                inv Alex
                """);
        has(out, "[inv Alex] 0: DIAMOND x5, 1: BREAD x3, 39: IRON_HELMET x1, 40: SHIELD x1; level 7, exp 0.0",
                "[inv Alex] 1: BREAD x3, 39: IRON_HELMET x1, 40: SHIELD x1; level 7, exp 0.0");
    }

    @Test
    void armorFollowsTheSettingExceptOnEveryFifthChange() throws Exception {
        // Armor sync is turned off in config.yml before the first start, so the setting is in
        // force from the start.
        Files.createDirectories(dataFile("config.yml").getParent());
        Files.writeString(dataFile("config.yml"), "sync:\n  sync-armor: false\n");
        // The helmet is the first change and the coals are the second to fourth, so Alex has no
        // helmet yet. The fourth coal is the fifth change and brings the helmet along.
        String out = console(GROUP + """
                give Steve IRON_HELMET 1 39
                give Steve COAL 1
                give Steve COAL 1
                give Steve COAL 1
                inv Alex
                give Steve COAL 1
                inv Alex
                """);
        has(out, "[inv Alex] 0: COAL x1, 1: COAL x1, 2: COAL x1; level 0, exp 0.0",
                "[inv Alex] 0: COAL x1, 1: COAL x1, 2: COAL x1, 3: COAL x1, 39: IRON_HELMET x1; level 0, exp 0.0");
    }

    @Test
    void joiningQuittingAndChangingWorldTellTheGroup() throws Exception {
        // This first run only builds the group, which the second run loads.
        console(GROUP);
        // After a restart the group syncs again once a member accepts someone.
        String out = console("""
                join Steve
                join Bob
                as Steve invsync accept Bob
                join Alex
                give Steve DIAMOND 1
                world Steve world_nether
                quit Alex
                """);
        // Alex joins after Steve and Bob and is synced from Steve, and Alex's quit is announced to
        // Bob.
        has(out, "[Steve] Alex joined the server.", "[Bob] Alex joined the server.",
                "[Alex] Your inventory was synced from Steve.", "[Bob] Alex left the server.");
    }

    @Test
    void quittingLeavesTheGroupAndATwoMemberGroupDissolves() throws Exception {
        // Bob joins and quits, so red is back to Steve and Alex. Alex's quit then leaves Steve
        // alone, so the group dissolves, Steve is cleared and no groups remain.
        String out = console(GROUP + """
                join Bob
                as Steve invsync invite Bob red
                as Bob invsync join red
                quit Bob
                give Steve DIAMOND 1
                quit Alex
                inv Steve
                invsyncadmin groups
                join Alex
                as Alex invsync leave
                """);
        has(out, "[Steve] Bob disconnected and left the group.", "[Alex] Bob disconnected and left the group.",
                "[Steve] [InventorySync] Your group broke up, so your inventory was cleared.",
                "[inv Steve] empty; level 0, exp 0.0", "[console] [InventorySync] There are no groups.",
                "[Alex] [InventorySync] You are not in a group.");

        // After a restart the other member may be offline when the group dissolves.
        console(GROUP);
        has(console("join Steve\nquit Steve\njoin Alex\nas Alex invsync leave\n"), "[Alex] [InventorySync] You are not in a group.");
    }

    @Test
    void deathTellsTheGroupAndRespawnClearsEveryMember() throws Exception {
        // Steve's death clears both members, including Alex's diamond, and his respawn is
        // announced to Alex.
        String out = console(GROUP + "give Alex DIAMOND 1\ndie Steve\nrespawn Steve\ninv Alex\n");
        has(out, "[Alex] Steve died.", "[Alex] [InventorySync] A group member died, so your inventory was cleared.",
                "[Steve] [InventorySync] A group member died, so your inventory was cleared.",
                "[Alex] Steve respawned.", "[inv Alex] empty; level 0, exp 0.0");
    }

    @Test
    void aLinkedPlayersChangeReachesThePartner() throws Exception {
        // Dropping slot 0 on Alex syncs Alex's storage, slot-39 bread and level to Steve. Steve's
        // diamond was first copied to Alex's slot 0, and it is gone from both after the drop.
        String out = console("""
                join Steve
                join Alex
                invsyncadmin forcelink Steve Alex
                give Steve DIAMOND 5
                give Alex BREAD 3 39
                level Alex 4
                drop Alex 0
                inv Steve
                """);
        has(out, "[inv Steve] 39: BREAD x3; level 4, exp 0.0");
    }
}
