/*
 * Runs the /chunktrack alert commands through chat and checks their replies, their suggestions and
 * the JSON watch list under config. It also covers how a hand-edited, empty or unreadable file
 * loads. The watch list lives on across tests in one JVM, so each test removes what it added.
 */
package net.zalnovia.chunktracking;

import static net.zalnovia.chunktracking.Game.client;
import static net.zalnovia.chunktracking.Game.command;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.zalnovia.chunktracking.config.AlertConfig;

/** The watch list commands, their suggestions and file, and the bare /chunktrack help. */
class CommandsTest {
    private static final Path CONFIG = Paths.get("config", "chunktracking_alerts.json");

    @Test
    void watchListCommandsChangeTheListAndItsFile() throws Exception {
        // The mixed-case id is expected back lowercased.
        assertEquals(List.of("§a[ChunkTrack] Now alerting for: §fminecraft:gold_ore"),
                command("/chunktrack alert add Minecraft:Gold_Ore"));
        // examplemod is expected to provide three blocks; the list and the file are each checked
        // for one of them.
        assertEquals(List.of("§a[ChunkTrack] Added §f3§a blocks from §fexamplemod"),
                command("/chunktrack alert addmod examplemod"));
        List<String> list = command("/chunktrack alert list");
        assertTrue(list.contains("§7  - §fminecraft:gold_ore"), list.toString());
        assertTrue(list.contains("§7  - §fexamplemod:sapphire_ore"), list.toString());
        assertTrue(Files.readString(CONFIG).contains("\"examplemod:ruby_ore\""));

        assertEquals(List.of("§c[ChunkTrack] Removed §f3§c blocks from §fexamplemod"),
                command("/chunktrack alert removemod examplemod"));
        assertEquals(List.of("§c[ChunkTrack] Removed alert for: §fminecraft:gold_ore"),
                command("/chunktrack alert remove minecraft:gold_ore"));
        String file = Files.readString(CONFIG);
        // Neither the single id nor any of the mod's ids may remain in the file.
        assertFalse(file.contains("gold_ore") || file.contains("examplemod"), file);
    }

    @Test
    void rejectsWhatItCannotWatch() {
        // Rejections arrive with an "[error]" prefix; the removemod and remove replies below are
        // plain chat.
        assertEquals(List.of("[error] §c[ChunkTrack] Unknown block: §fminecraft:no_such_block"),
                command("/chunktrack alert add minecraft:no_such_block"));
        assertEquals(List.of("[error] §c[ChunkTrack] Unknown block: §fnot an id!"),
                command("/chunktrack alert add not an id!"));
        assertEquals(List.of("[error] §c[ChunkTrack] No blocks found for mod: §fnosuchmod"),
                command("/chunktrack alert addmod nosuchmod"));
        // Removing a mod with no watched blocks is not an error; it reports 0.
        assertEquals(List.of("§c[ChunkTrack] Removed §f0§c blocks from §fnosuchmod"),
                command("/chunktrack alert removemod nosuchmod"));
        assertEquals(List.of("§e[ChunkTrack] Not in watchlist: §fminecraft:stone"),
                command("/chunktrack alert remove minecraft:stone"));
        command("/chunktrack alert add minecraft:dirt");
        // A duplicate add is answered with a warning, and the list keeps one copy.
        assertEquals(List.of("§e[ChunkTrack] Already watching: §fminecraft:dirt"),
                command("/chunktrack alert add minecraft:dirt"));
        command("/chunktrack alert remove minecraft:dirt");
        // The rejected add left nothing watched.
        assertFalse(AlertConfig.isAlertBlock("minecraft:no_such_block"));
    }

    @Test
    void suggestsBlocksNamespacesAndWatchedIds() throws Exception {
        // Matching ignores case and also finds the text past the start of the path, as in
        // deepslate_diamond_ore.
        assertEquals(List.of("minecraft:deepslate_diamond_ore", "minecraft:diamond_ore"),
                client.suggestions("/chunktrack alert add DIAMOND"));
        assertEquals(List.of("examplemod"), client.suggestions("/chunktrack alert addmod "));
        command("/chunktrack alert add minecraft:bedrock");
        // Remove suggests only from the watched ids.
        assertEquals(List.of("minecraft:bedrock"), client.suggestions("/chunktrack alert remove minecraft:bedr"));
        command("/chunktrack alert remove minecraft:bedrock");
    }

    @Test
    void watchListIsReadBackFromItsFile() throws Exception {
        Files.writeString(CONFIG, "[\"minecraft:coal_ore\", \"minecraft:Iron_Ore\"]");
        AlertConfig.load();
        // Queries are lowercased; ids read from the file are kept as written
        assertTrue(AlertConfig.isAlertBlock("MINECRAFT:COAL_ORE"));
        // Iron_Ore is kept as written, so the lowercased query misses it.
        assertFalse(AlertConfig.isAlertBlock("minecraft:iron_ore"));
        Files.writeString(CONFIG, "");
        AlertConfig.load();
        // An empty file loads as an empty list.
        assertTrue(AlertConfig.getAlertBlocks().isEmpty());
        // A file that holds no list of ids loads as an empty list and is kept aside from the next save
        Files.writeString(CONFIG, "{\"minecraft:coal_ore\": true}");
        AlertConfig.load();
        assertTrue(AlertConfig.getAlertBlocks().isEmpty());
        // The save this add triggers is what moves the unreadable file aside.
        command("/chunktrack alert add minecraft:dirt");
        // The set-aside copy keeps the original contents unchanged.
        assertEquals("{\"minecraft:coal_ore\": true}", Files.readString(Paths.get("config", "chunktracking_alerts.json.unreadable")));
        command("/chunktrack alert remove minecraft:dirt");
    }

    @Test
    void bareCommandShowsHelp() {
        List<String> help = command("/chunktrack");
        assertEquals(1, help.size());
        // Help is one chat line, with the commands separated by newlines.
        assertTrue(help.get(0).startsWith("§6[ChunkTrack] Commands:\n§f/chunktrack alert add <block>\n"), help.get(0));
        assertTrue(help.get(0).endsWith("§f/chunktrack gui\n§f/chunktrack list"), help.get(0));
    }
}
