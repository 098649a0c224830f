/*
 * Checks where a world's logs go and how older per-chunk .txt logs are moved into the dimension
 * files. The first test expects chunk_logs/<level name or server address> with ':' and '?' turned
 * into '_', and on leave a reset to chunk_logs/unknown and an empty alert list. The second lays
 * out old-style folders under chunk_logs, joins a world, and checks what reached its dimension
 * files, which lines were dropped, which files stayed, and that a failed write keeps the old logs.
 */
package net.zalnovia.chunktracking;

import static net.zalnovia.chunktracking.Game.await;
import static net.zalnovia.chunktracking.Game.command;
import static net.zalnovia.chunktracking.Game.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.zalnovia.chunktracking.gui.AlertStore;
import net.zalnovia.chunktracking.scanner.ChunkLogMigrator;
import net.zalnovia.chunktracking.scanner.ChunkLogStore;

/** The per-world log folder, its reset on join and leave, and the migration of old .txt logs. */
class WorldTest {

    @Test
    void logsGoUnderTheLevelNameOrServerAddressAndResetOnJoinAndLeave() {
        Game.join("My:World?");
        assertEquals(Paths.get("chunk_logs", "My_World_"), WorldContext.getLogRoot());
        command("/chunktrack alert add minecraft:gold_ore");
        // Block 12800 lies in chunk 800, 800 (12800 / 16 = 800).
        run("set 12800 1 12800 minecraft:gold_ore", "load 800 800");
        await("the alert entry", () -> !AlertStore.getAll().isEmpty());
        run("leave");
        assertTrue(AlertStore.getAll().isEmpty());
        assertEquals(Paths.get("chunk_logs", "unknown"), WorldContext.getLogRoot());

        run("wait 3100", "connect mc.example.org:25565", "load 800 800");
        // The server's host and port form the folder name, with the ':' before the port turned
        // into '_'.
        assertEquals(Paths.get("chunk_logs", "mc.example.org_25565"), WorldContext.getLogRoot());
        await("the log under the server's address",
                () -> Files.exists(Paths.get("chunk_logs", "mc.example.org_25565", "minecraft__overworld.json.gz")));
        // The gold_ore watch added before leave still applies: only the entries were emptied, and
        // chunk 800, 800 alerts again.
        await("the alert entry", () -> AlertStore.getAll().size() == 1);
        command("/chunktrack alert remove minecraft:gold_ore");
        assertTrue(AlertStore.getAll().isEmpty());
    }

    @Test
    void oldTextLogsAreMigratedIntoTheDimensionFiles() throws Exception {
        run("leave");
        Path nether = Paths.get("chunk_logs", "old", "the_nether");
        Files.createDirectories(nether);
        // Only the last minecraft:netherrack line (12, replacing 10) and ancient_debris 2 survive;
        // air, a line without " x", a block without a namespace and a count that is no number are
        // dropped, as the map checked below shows.
        Files.writeString(nether.resolve("3,-7.txt"), "minecraft:netherrack x10\nminecraft:air x5\nno separator\n"
                + "netherrack x3\nminecraft:quartz_ore xlots\nminecraft:ancient_debris x2\nminecraft:netherrack x12\n");
        // Spaces and a leading zero in the name still read as chunk 4, 5.
        Files.writeString(nether.resolve(" 4, 05.txt"), "minecraft:stone x1\n");
        Files.writeString(nether.resolve("notes.txt"), "minecraft:stone x1\n");
        Files.writeString(nether.resolve("a,b.txt"), "minecraft:stone x1\n");
        // A "__" in a folder name stands for ':', so mymod__caves becomes mymod:caves, while
        // the_nether gets minecraft: and the bare weird folder gets unknown:.
        Path caves = Paths.get("chunk_logs", "old", "mymod__caves");
        Files.createDirectories(caves);
        Files.writeString(caves.resolve("0,0.txt"), "mymod:crystal x4\n");
        // A second folder of the same dimension, written in the same second as the first
        Path nether2 = Paths.get("chunk_logs", "other", "the_nether");
        Files.createDirectories(nether2);
        Files.writeString(nether2.resolve("6,6.txt"), "minecraft:glowstone x3\n");
        Path weird = Paths.get("chunk_logs", "weird");
        Files.createDirectories(weird);
        Files.writeString(weird.resolve("1,1.txt"), "minecraft:dirt x9\n");

        run("join migrated");
        // Migration counts as done when the emptied folders are gone and currentStatus is back to
        // null.
        await("the migration", () -> !Files.exists(caves) && !Files.exists(weird) && !Files.exists(nether2)
                && ChunkLogMigrator.currentStatus == null);
        // What was migrated is read back from the files, not from memory
        ChunkLogStore.clearCache();
        assertEquals(Map.of("minecraft:netherrack", 12, "minecraft:ancient_debris", 2),
                ChunkLogStore.getChunk("minecraft:the_nether", 3, -7));
        assertEquals(Map.of("minecraft:stone", 1), ChunkLogStore.getChunk("minecraft:the_nether", 4, 5));
        // Chunks from both the_nether folders end up in the one minecraft:the_nether file.
        assertEquals(Map.of("minecraft:glowstone", 3), ChunkLogStore.getChunk("minecraft:the_nether", 6, 6));
        assertEquals(Map.of("mymod:crystal", 4), ChunkLogStore.getChunk("mymod:caves", 0, 0));
        assertEquals(Map.of("minecraft:dirt", 9), ChunkLogStore.getChunk("unknown:weird", 1, 1));
        // The migrated data is written under the joined world's folder, chunk_logs/migrated.
        assertTrue(Files.exists(Paths.get("chunk_logs", "migrated", "minecraft__the_nether.json.gz")));
        // Files whose names are no chunk stay, and so does their folder
        assertTrue(Files.exists(nether.resolve("notes.txt")) && Files.exists(nether.resolve("a,b.txt")));
        assertFalse(Files.exists(nether.resolve("3,-7.txt")));
        Game.delete(nether);

        // Where the dimension file can't be written, the old logs stay for another run
        Files.writeString(Paths.get("chunk_logs", "blocked"), "");
        Path legacy = Paths.get("chunk_logs", "legacy", "overworld");
        Files.createDirectories(legacy);
        Files.writeString(legacy.resolve("2,2.txt"), "minecraft:emerald_ore x4\n");
        Game.join("blocked");
        // The failure line names the old dimension folder.
        await("the failed write", () -> Game.printedHas("[ChunkTracking] Migration write failed for overworld"));
        assertTrue(Files.exists(legacy.resolve("2,2.txt")));
        run("leave");
        Game.delete(legacy.getParent());
    }
}
