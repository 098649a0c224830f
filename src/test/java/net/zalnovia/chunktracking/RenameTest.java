/*
 * Checks the chunktrack rename command through the Game helpers: naming the chunk and the biome
 * region at the player's position, listing and removing those names, showing a chunk's name in
 * place of its coordinates in the GUI row and on the HUD, and keeping names in
 * chunk_logs/<world>/names.json across a leave and a rejoin. Replies are compared as exact chat
 * lines, colour codes included.
 */
package net.zalnovia.chunktracking;

import static net.zalnovia.chunktracking.Game.await;
import static net.zalnovia.chunktracking.Game.clickRow;
import static net.zalnovia.chunktracking.Game.command;
import static net.zalnovia.chunktracking.Game.frameHas;
import static net.zalnovia.chunktracking.Game.join;
import static net.zalnovia.chunktracking.Game.openGui;
import static net.zalnovia.chunktracking.Game.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.zalnovia.chunktracking.biome.BiomeRegion;
import net.zalnovia.chunktracking.biome.BiomeStore;
import net.zalnovia.chunktracking.rename.RenameStore;

/** /chunktrack rename: chunk and biome names, their list and removal, and the name on the HUD. */
class RenameTest {

    @Test
    void renamesAreListedRemovedAndShownOnTheHud() {
        join("renames");
        command("/chunktrack alert add minecraft:beacon");
        // The beacon at 8005, 8003 and the player at 8008, 8008 both lie in chunk 500, 500, since
        // 8008 / 16 = 500.5 rounds down to 500.
        run("set 8005 40 8003 minecraft:beacon", "load 500 500", "move 8008 64 8008");
        // Polling until a region covers chunk 500, 500 keeps region.id below from being read while
        // the lookup still gives null.
        await("the biome region", () -> BiomeStore.getRegion("minecraft:overworld", 500, 500) != null);
        BiomeRegion region = BiomeStore.getRegion("minecraft:overworld", 500, 500);

        // The chunk renamed is the player's, and every word after chunk, spaces included, makes up
        // the name.
        assertEquals(List.of("§a[ChunkTrack] Chunk [500, 500] renamed to: §fBeacon Base"),
                command("/chunktrack rename chunk Beacon Base"));
        assertEquals(List.of("§a[ChunkTrack] Biome '" + region.id + "' renamed to: §fMeadow"),
                command("/chunktrack rename biome Meadow"));
        List<String> list = command("/chunktrack rename list");
        assertEquals("§6[ChunkTrack] Renamed areas:", list.get(0));
        // Each list row ends with the stored key: chunk:<dimension>:<x>,<z> for a chunk,
        // biome:<region id> for a region.
        assertTrue(list.contains("§7  §bChunk §fBeacon Base §7(chunk:minecraft:overworld:500,500)"), list.toString());
        assertTrue(list.contains("§7  §dBiome §fMeadow §7(biome:" + region.id + ")"), list.toString());

        openGui(10);
        await("the alert row", () -> frameHas("Beacon Base: minecraft:beacon x1"));
        clickRow("Beacon Base");
        assertTrue(frameHas("[hud] text \"§fBeacon Base\""));
        run("press escape");

        // remove takes either the row text (a name followed by the key in parentheses) or the bare
        // key, as the next call shows.
        assertEquals(List.of("§c[ChunkTrack] Removed rename for: §fchunk:minecraft:overworld:500,500"),
                command("/chunktrack rename remove Beacon Base (chunk:minecraft:overworld:500,500)"));
        assertEquals(List.of("§c[ChunkTrack] Removed rename for: §fbiome:" + region.id),
                command("/chunktrack rename remove biome:" + region.id));
        assertEquals(List.of("§7[ChunkTrack] No renames saved."), command("/chunktrack rename list"));
    }

    @Test
    void rejectsEmptyNamesUnknownKeysAndPlacesWithoutARegion() {
        join("badrenames");
        run("move 88888 64 88888");
        assertEquals(List.of("[error] §c[ChunkTrack] Name cannot be empty."), command("/chunktrack rename chunk    "));
        assertEquals(List.of("[error] §c[ChunkTrack] No biome region found at your location."),
                command("/chunktrack rename biome Nowhere"));
        // The key is read from the last parentheses, so chunk:nowhere is reported even though the
        // name itself holds (name).
        assertEquals(List.of("[error] §c[ChunkTrack] No rename found for: §fchunk:nowhere"),
                command("/chunktrack rename remove Old (name) (chunk:nowhere)"));
    }

    @Test
    void namesAreSavedPerWorldAndReadBackOnJoin() throws Exception {
        join("savednames");
        // Block -100 lies in chunk -7, as -100 / 16 = -6.25 rounds down, and that is the key read
        // back below.
        run("move -100 64 -100", "/chunktrack rename chunk Camp");
        Path names = Paths.get("chunk_logs", "savednames", "names.json");
        await("names.json", () -> Files.exists(names));
        run("leave");
        // After leave the store holds nothing, so the name seen after the next join can only have
        // come from the file.
        assertTrue(RenameStore.getAll().isEmpty());
        run("join savednames");
        assertEquals("Camp", RenameStore.getOrDefault(RenameStore.chunkKey("minecraft:overworld", -7, -7), null));

        // A names file cut off mid-write is kept aside, not replaced by the next rename
        String cut = Files.readString(names).substring(0, 40);
        run("leave");
        Files.writeString(names, cut);
        run("join savednames", "/chunktrack rename chunk Tent");
        await("the new names.json", () -> {
            try {
                return Files.readString(names).contains("Tent");
            } catch (IOException e) {
                return false;
            }
        });
        // The unreadable file is kept aside with exactly the text it was cut to.
        assertEquals(cut, Files.readString(names.resolveSibling("names.json.unreadable")));
    }
}
