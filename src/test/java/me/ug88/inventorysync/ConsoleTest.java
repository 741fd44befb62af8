package me.ug88.inventorysync;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Runs the stand-in server on the built plugin, as the README's start command does, with a script of
 * console lines, and gives back what it printed.
 */
abstract class ConsoleTest {
    /** Steve owns group red and Alex joined it by invite. */
    static final String GROUP = """
            join Steve
            join Alex
            as Steve invsync create red
            as Steve invsync invite Alex red
            as Alex invsync join red
            """;

    @TempDir
    Path folder;

    String console(String script) throws Exception {
        return consoleAt("1.20.4", script);
    }

    String consoleAt(String minecraftVersion, String script) throws Exception {
        return console(minecraftVersion, () -> { }, script);
    }

    /** afterEnable runs once the plugin is enabled, before the first line. */
    String console(String minecraftVersion, Runnable afterEnable, String script) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StandInServer server = new StandInServer(folder.toFile(), minecraftVersion,
                new PrintStream(out, true, StandardCharsets.UTF_8));
        server.load(new File("target/classes"));
        afterEnable.run();
        server.run(new BufferedReader(new StringReader(script)));
        return out.toString(StandardCharsets.UTF_8);
    }

    Path dataFile(String name) {
        return folder.resolve("plugins/InventorySync/" + name);
    }

    /** Sets groups.max-size to 2 before the first start. */
    void maxGroupSizeTwo() throws IOException {
        Files.createDirectories(dataFile(""));
        Files.writeString(dataFile("config.yml"), "groups:\n  max-size: 2\n");
    }

    static void has(String out, String... lines) {
        for (String line : lines) {
            assertTrue(out.contains(line + System.lineSeparator()), "no line '" + line + "' in:\n" + out);
        }
    }

    static void hasNot(String out, String... texts) {
        for (String text : texts) {
            assertFalse(out.contains(text), "'" + text + "' in:\n" + out);
        }
    }
}
