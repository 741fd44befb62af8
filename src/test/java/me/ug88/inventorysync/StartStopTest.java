/*
 * Checks the plugin's life cycle across separate console runs that share one data folder. The
 * first start writes config.yml, and an edited messages.yml is kept and used on the next start. A
 * server version outside 1.18–1.20 disables the plugin before it writes messages.yml. Groups
 * written to groups.yml on stop are loaded on the next start. The reload test edits messages.yml
 * after enable and checks that the edit takes effect only after a permitted reload.
 */
package me.ug88.inventorysync;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Jobs 1-3 and 19: enable, refuse a version, disable with groups kept, reload. */
class StartStopTest extends ConsoleTest {
    @Test
    void enableWritesTheDefaultsAndKeepsAnEditedMessagesFile() throws Exception {
        String out = console("join Steve\nas Steve invsync create red\n");
        has(out, "[INFO] [InventorySync] InventorySync by ExampleAuthor has been enabled!",
                "[Steve] Group red created.");
        // The first start writes the default config, with armor sync turned on.
        assertTrue(Files.readString(dataFile("config.yml")).contains("sync-armor: true"));

        // The edited file holds only one key. The second start uses it and leaves the file's start
        // unchanged, which shows that the defaults did not overwrite it.
        Files.writeString(dataFile("messages.yml"), "group_created: 'Made %group%'\n");
        out = console("join Alex\nas Alex invsync create blue\n");
        has(out, "[Alex] Made blue");
        assertTrue(Files.readString(dataFile("messages.yml")).startsWith("group_created: 'Made %group%'"));
    }

    @Test
    void anUnsupportedVersionDisablesThePlugin() throws Exception {
        // On the refused version the commands are never registered, so Steve gets the server's
        // unknown-command line.
        String out = consoleAt("1.21", "join Steve\nas Steve invsync create red\n");
        has(out, "[WARNING] [InventorySync] InventorySync does not support your server version: StandIn-Server (MC: 1.21)",
                "[WARNING] [InventorySync] Supported versions: 1.18.x, 1.19.x, 1.20.x",
                "[WARNING] [InventorySync] Disabling plugin...",
                "[INFO] [InventorySync] InventorySync has been disabled!",
                "[Steve] Unknown command. Type \"/help\" for help.");
        assertFalse(Files.exists(dataFile("messages.yml")));
    }

    @Test
    void groupsAreSavedOnStopAndLoadedOnStart() throws Exception {
        // The stop line makes the plugin save, and the check only looks for red mapped to a list
        // that begins with that id.
        console("join Steve\nas Steve invsync create red\nstop\n");
        assertTrue(Files.readString(dataFile("groups.yml")).contains("red:\n  - 5627dd98-e6be-3c21-b8a8-e92344183641"));

        // The next start loads red with one member, and Steve is still its owner and can delete
        // it.
        has(console("join Steve\ninvsyncadmin groups\nas Steve invsync delete\n"),
                "[console] red - owner: Steve, members: 1", "[Steve] Group red deleted.");
    }

    @Test
    void reloadReadsEditedMessagesForThoseAllowedToReload() throws Exception {
        // afterEnable rewrites the created message after the plugin has read messages.yml, so the
        // old text stays in use until a reload.
        String out = console("1.20.4", () -> assertDoesNotThrow(() -> Files.writeString(dataFile("messages.yml"),
                Files.readString(dataFile("messages.yml")).replace("'Group %group% created.'", "'Made %group%'"))), """
                join Steve
                join Alex
                perm Alex inventorysync.admin true
                as Alex invsyncadmin reload
                as Steve invsync create red
                invsyncadmin reload
                as Alex invsync create blue
                """);
        // Alex holds the admin permission but is still refused reload. The console's reload then
        // makes Alex see the edited text.
        has(out, "[Alex] [InventorySync] You may not reload InventorySync.",
                "[Steve] Group red created.",
                "[console] [InventorySync] config.yml and messages.yml reloaded.",
                "[Alex] Made blue");
    }
}
