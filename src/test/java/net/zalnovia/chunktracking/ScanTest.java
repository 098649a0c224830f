/*
 * Checks the block scanner end to end through the Game helpers: the alert for a watched block with
 * its log line, sound and GUI row, silent rescans after block changes, the gzipped per-dimension
 * JSON log and its reading back, and rescans reached through each block-change path. Alert counts
 * come from AlertStore entries matched on block, chunk x and chunk z, while log lines are counted
 * in Game.printed. Each test joins a world of its own, so its files go under chunk_logs/<that
 * name>.
 */
package net.zalnovia.chunktracking;

import static net.zalnovia.chunktracking.Game.await;
import static net.zalnovia.chunktracking.Game.client;
import static net.zalnovia.chunktracking.Game.command;
import static net.zalnovia.chunktracking.Game.frameHas;
import static net.zalnovia.chunktracking.Game.join;
import static net.zalnovia.chunktracking.Game.printed;
import static net.zalnovia.chunktracking.Game.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

import net.zalnovia.chunktracking.gui.AlertEntry;
import net.zalnovia.chunktracking.gui.AlertStore;
import net.zalnovia.chunktracking.scanner.ChunkLogStore;
import net.minecraft.class_2338;
import net.minecraft.class_2626;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_7923;
import net.minecraft.class_2960;

/** Scanning loaded chunks: alerts, the per-dimension block log, and rescans on block changes. */
class ScanTest {

    /**
     * Counts printed lines ending with the text, so any prefix before the alert text still
     * matches; the stream runs while holding printed's monitor.
     */
    private static long alertLines(String line) {
        synchronized (printed) {
            return printed.stream().filter(l -> l.endsWith(line)).count();
        }
    }

    /**
     * Gives the count of the first matching entry, or 0 when the chunk has none, which the waits
     * for a block to be gone rely on.
     */
    private static int count(String blockId, int chunkX, int chunkZ) {
        return AlertStore.getAll().stream()
                .filter(e -> e.blockId.equals(blockId) && e.chunkX == chunkX && e.chunkZ == chunkZ)
                .mapToInt(e -> e.count).findFirst().orElse(0);
    }

    @Test
    void watchedBlockInALoadedChunkAlertsWithLogSoundAndGuiEntry() {
        join("alerts");
        command("/chunktrack alert add minecraft:ancient_debris");
        // Taking the sound count first lets the wait below demand exactly one new sound.
        int sounds = client.mc.method_1483().played.size();
        // Both blocks are in chunk 62, 62 (1000 / 16 = 62.5 and 1002 / 16 = 62.6, rounded down),
        // so they give one alert line for the chunk and x2 in its GUI row.
        run("set 1000 20 1000 minecraft:ancient_debris", "set 1001 21 1002 minecraft:ancient_debris", "load 62 62");
        String line = "[ChunkTracking] Alert: minecraft:ancient_debris in chunk [62, 62] (minecraft:overworld)";
        await("the alert line", () -> alertLines(line) == 1);
        await("the alert sound", () -> client.mc.method_1483().played.size() == sounds + 1);
        run("/chunktrack gui");
        await("the GUI entry", () -> frameHas("minecraft:ancient_debris x2 [62, 62] overworld"));
        run("press escape");

        // Loading the chunk again finds nothing new to alert on
        run("load 62 62", "wait 300");
        assertEquals(1, alertLines(line));
    }

    @Test
    void silentRescansUpdateTheListAndABlockThatCameBackAlertsAgain() {
        join("realert");
        command("/chunktrack alert add minecraft:deepslate_diamond_ore");
        run("set 1100 5 1100 minecraft:deepslate_diamond_ore", "load 68 68");
        String line = "[ChunkTracking] Alert: minecraft:deepslate_diamond_ore in chunk [68, 68] (minecraft:overworld)";
        await("the first alert", () -> alertLines(line) == 1);
        // A block change rescans silently: the list follows, the log does not
        run("set 1101 5 1100 minecraft:deepslate_diamond_ore");
        await("the rescan", () -> count("minecraft:deepslate_diamond_ore", 68, 68) == 2);
        // Filling both ore positions with stone leaves no ore, and count reads 0 once the entry is
        // gone.
        run("fill 1100 5 1100 1101 5 1100 minecraft:stone");
        await("the block gone", () -> count("minecraft:deepslate_diamond_ore", 68, 68) == 0);
        run("set 1102 5 1100 minecraft:deepslate_diamond_ore");
        await("the block back", () -> count("minecraft:deepslate_diamond_ore", 68, 68) == 1);
        // The returned block is listed again but not logged; only reloading the chunk below writes
        // a second line.
        assertEquals(1, alertLines(line));
        run("load 68 68");
        await("the second alert", () -> alertLines(line) == 2);
    }

    @Test
    void loadedChunkIsLoggedToItsDimensionFileAndListed() throws Exception {
        join("logs");
        // The 4 by 4 stone layer at y 0 gives 16 stone in chunk 125, 125 (2000 / 16 = 125), and
        // the dirt and bedrock at y 1 add one each.
        run("fill 2000 0 2000 2003 0 2003 minecraft:stone", "set 2001 1 2001 minecraft:dirt",
                "set 2002 1 2001 minecraft:bedrock", "move 2001 64 2001");
        // Writes of one dimension within 3 s of the last wait for the end of that window, so start outside it
        run("wait 3100", "load 125 125");
        Path file = Paths.get("chunk_logs", "logs", "minecraft__overworld.json.gz");
        // read gives an empty object while the file is missing or half written, so the wait keeps
        // polling until the c section appears.
        await("the dimension file", () -> Files.exists(file) && read(file).has("c"));
        JsonObject root = read(file);
        // Under c each chunk, keyed "x,z", maps short keys to counts; b maps those keys to block
        // ids, which this loop swaps in.
        JsonObject chunk = root.getAsJsonObject("c").getAsJsonObject("125,125");
        JsonObject names = root.getAsJsonObject("b");
        Map<String, Integer> counts = new java.util.TreeMap<>();
        chunk.entrySet().forEach(e -> counts.put(names.get(e.getKey()).getAsString(), e.getValue().getAsInt()));
        assertEquals(Map.of("minecraft:stone", 16, "minecraft:dirt", 1, "minecraft:bedrock", 1), counts);

        // Emptying the cache makes getChunk answer from the file just checked.
        ChunkLogStore.clearCache();
        assertEquals(counts, new java.util.TreeMap<>(ChunkLogStore.getChunk("minecraft:overworld", 125, 125)));
        // A chunk loaded within the window still reaches the file, at the window's end
        run("load 126 125");
        await("the second chunk in the file", () -> {
            JsonObject written = read(file).getAsJsonObject("c");
            return written != null && written.has("126,125");
        });

        // list reports the player's chunk, 125, 125 from the move above; stone with 16 comes
        // first, then the two single blocks in name order.
        assertEquals(List.of("§6[ChunkTrack] Blocks in chunk [125, 125]:", "§7  minecraft:stone §fx16",
                "§7  minecraft:bedrock §fx1", "§7  minecraft:dirt §fx1"), command("/chunktrack list"));
    }

    /**
     * Any failure, whether a missing file, bad gzip or bad JSON, gives an empty object instead of
     * an exception.
     */
    private static JsonObject read(Path file) {
        try (Reader r = new InputStreamReader(new GZIPInputStream(Files.newInputStream(file)))) {
            return JsonParser.parseReader(r).getAsJsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    @Test
    void blockChangesRescanThroughEachMixin() throws Exception {
        join("rescan");
        command("/chunktrack alert add minecraft:iron_ore");
        run("set 3200 5 3200 minecraft:iron_ore", "load 200 200");
        await("the first scan", () -> count("minecraft:iron_ore", 200, 200) == 1);
        var iron = class_7923.field_41175.method_10223(class_2960.method_12829("minecraft:iron_ore")).method_9564();
        class_638 world = client.mc.field_1687;

        // BlockChangeMixin: the client world's own setBlockState
        client.onThread(() -> world.method_8652(new class_2338(3201, 5, 3200), iron, 3));
        await("the world change rescan", () -> count("minecraft:iron_ore", 200, 200) == 2);

        // BlockUpdateMixin: a packet that changes nothing in the client world still rescans
        class_2338 pos = new class_2338(3202, 5, 3200);
        // Putting iron at this position before the packet makes the packet's state match what the
        // chunk already holds.
        world.method_8497(200, 200).setBlockState(pos, iron, null);
        client.onThread(() -> {
            new class_634(world).method_11136(new class_2626(pos, iron));
            return null;
        });
        await("the packet rescan", () -> count("minecraft:iron_ore", 200, 200) == 3);

        // Several positions at once arrive as one multi-block packet
        run("fill 3203 5 3200 3204 5 3201 minecraft:iron_ore");
        // The fill covers 2 by 2 positions, so four more ores bring the count from 3 to 7.
        await("the multi-block rescan", () -> count("minecraft:iron_ore", 200, 200) == 7);
        assertFalse(AlertStore.getAll().isEmpty());
        // The entry holds the block, the dimension, chunk 200, 200 (3200 / 16 = 200) and the count
        // 7.
        assertTrue(AlertStore.contains(new AlertEntry("minecraft:iron_ore", "minecraft:overworld", 200, 200, 7)));
    }
}
