package net.zalnovia.chunktracking;

import static net.zalnovia.chunktracking.Game.await;
import static net.zalnovia.chunktracking.Game.frame;
import static net.zalnovia.chunktracking.Game.frameHas;
import static net.zalnovia.chunktracking.Game.join;
import static net.zalnovia.chunktracking.Game.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import net.zalnovia.chunktracking.biome.BiomeRegion;
import net.zalnovia.chunktracking.biome.BiomeStore;
import net.zalnovia.chunktracking.structure.StructureRegion;
import net.zalnovia.chunktracking.structure.StructureStore;

/** Biome and structure regions: flood fill, numbering, saved and loaded again, highlighted. */
class RegionTest {

    /** Names and chunk counts of the regions, sorted. */
    private static List<String> biomes() {
        return BiomeStore.getAll().stream().map(r -> r.displayName + ":" + r.chunkKeys.size()).sorted().toList();
    }

    /**
     * Same form as biomes(), read from the structure store.
     */
    private static List<String> structures() {
        return StructureStore.getAll().stream().map(r -> r.displayName + ":" + r.chunkKeys.size()).sorted().toList();
    }

    /** The region ids: each name's regions are numbered from 1, in the order the fill meets them. */
    private static List<String> ids(List<?> regions) {
        // Anything that is not a BiomeRegion is cast to StructureRegion, so another type throws
        // ClassCastException.
        return regions.stream().map(r -> r instanceof BiomeRegion b ? b.id : ((StructureRegion) r).id).sorted().toList();
    }

    /**
     * The expected list must be sorted, as both sources sort; it goes into the message so a
     * timeout shows what was awaited.
     */
    private static void awaitRegions(String what, Supplier<List<String>> regions, List<String> expected) {
        await(what + " " + expected, () -> regions.get().equals(expected));
    }

    /**
     * The highlight checked after this call outlasts the escape that closes the screen.
     */
    private static void select(int tabX, String rowText) {
        Game.openGui(tabX);
        Game.clickRow(rowText);
        run("press escape");
    }

    @Test
    void biomeRegionsAreFloodFilledSavedLoadedAndHighlighted() {
        join("biomes");
        // Two deserts touching only at a corner are two regions; chunks outside them are plains
        run("biome 300 300 desert", "biome 301 300 desert", "biome 302 301 desert", "load 300 300 302 301");
        // The loaded area 300..302 by 300..301 is six chunks: deserts (300,300)+(301,300) and
        // (302,301) alone; plains (300,301)+(301,301) and (302,300) alone.
        List<String> expected = List.of("Desert:1", "Desert:2", "Plains:1", "Plains:2");
        awaitRegions("the biome regions", RegionTest::biomes, expected);
        assertEquals(List.of("Desert 1", "Desert 2", "Plains 1", "Plains 2"), ids(BiomeStore.getAll()));
        // Saves are at most one per 2 s; one more chunk after that writes them all
        run("wait 2100", "biome 303 305 forest", "load 303 305", "wait 300", "leave", "join biomes");
        awaitRegions("the regions read back", RegionTest::biomes,
                List.of("Desert:1", "Desert:2", "Forest:1", "Plains:1", "Plains:2"));

        // Picked by size, not by number, since numbers follow the fill order.
        BiomeRegion desert = BiomeStore.getAll().stream().filter(r -> r.id.startsWith("Desert") && r.chunkKeys.size() == 2)
                .findFirst().orElseThrow();
        // The mean chunk is truncated: chunks 300 and 301 centre on chunk 300's middle
        assertEquals(4808, desert.centerX);
        run("move 4816 64 4808");
        select(160, desert.id);
        // Chunks 300..301 by 300: x from 300×16=4800 to 302×16=4832, z 4800..4816, full height
        // -64..320. The frame goes in the message to show what was drawn instead.
        assertTrue(frameHas("[world] lines 0.4,0.8,1.0,1.0: 81 segments, x 4800..4832, y -64..320, z 4800..4816"), frame().toString());
        // The border silhouette, computed off the render thread, outlines every desert near the player
        await("the border silhouette", () -> frameHas("[world] lines 0.4,0.8,1.0,0.9: 1696 segments, x 4800..4848, y -64..320, z 4800..4832"));
        // §f is the white colour code ahead of the region id.
        assertTrue(frameHas("[hud] text \"§f" + desert.id + "\""));

        // Far to the west and north the silhouette still stands on its biome
        run("biome -1100 -1100 dark_forest", "load -1100 -1100");
        await("the far forest", () -> BiomeStore.getRegion("minecraft:overworld", -1100, -1100) != null);
        select(160, BiomeStore.getRegion("minecraft:overworld", -1100, -1100).id);
        // -1100×16 = -17600, so chunk -1100 spans -17600..-17584 and the player stands at its
        // middle.
        run("move -17592 64 -17592");
        await("the far silhouette", () -> frameHas("[world] lines 0.4,0.8,1.0,0.9: 832 segments, x -17600..-17584, y -64..320, z -17600..-17584"));
    }

    @Test
    void structureRegionsAreGroupedPerNameSavedLoadedAndHighlighted() {
        join("structures");
        // The stronghold sharing chunk 401 with a mineshaft forms its own region; chunk 402 is
        // empty, so the mineshaft at 403 is a second one.
        run("structure 400 400 mineshaft", "structure 401 400 mineshaft", "structure 401 400 stronghold",
                "structure 403 400 mineshaft", "load 400 400 403 400");
        List<String> expected = List.of("Mineshaft:1", "Mineshaft:2", "Stronghold:1");
        awaitRegions("the structure regions", RegionTest::structures, expected);
        assertEquals(List.of("Mineshaft 1", "Mineshaft 2", "Stronghold 1"), ids(StructureStore.getAll()));
        run("wait 2100", "structure 405 400 ancient_city", "load 405 400", "wait 300", "leave", "join structures");
        awaitRegions("the regions read back", RegionTest::structures,
                List.of("Ancient City:1", "Mineshaft:1", "Mineshaft:2", "Stronghold:1"));

        // Only the mineshaft pair at 400..401 has two chunks.
        StructureRegion mineshaft = StructureStore.getAll().stream().filter(r -> r.chunkKeys.size() == 2).findFirst().orElseThrow();
        select(230, mineshaft.id);
        assertTrue(frameHas("[world] lines 0.6,0.1,0.9,1.0: 162 segments, x 6400..6432, y -64..320, z 6400..6416"), frame().toString());
        assertTrue(frameHas("[hud] text \"§f" + mineshaft.id + "\""));
    }

    @Test
    void aWideLoadIsGroupedHalfASecondAfterItsLastChunkNotHalfASecondPerChunk() {
        join("wide");
        // 48 chunks, each with a mineshaft start: one rebuild request per chunk in both stores
        for (int x = 500; x < 508; x++) for (int z = 500; z < 506; z++) run("structure " + x + " " + z + " mineshaft");
        run("biome 500 500 desert", "load 500 500 507 505");
        long start = System.currentTimeMillis();
        awaitRegions("the biome regions", RegionTest::biomes, List.of("Desert:1", "Plains:47"));
        awaitRegions("the structure regions", RegionTest::structures, List.of("Mineshaft:48"));
        long took = System.currentTimeMillis() - start;
        // Half a second per chunk would take 48 × 0.5 s = 24 s; one delay after the last chunk
        // stays well under 5 s.
        assertTrue(took < 5000, "the regions took " + took + " ms");
    }

    @Test
    void withoutAnIntegratedServerStructuresComeFromTheClientChunk() {
        run("leave", "connect structures.example.net vanilla", "structure 420 420 stronghold", "load 420 420");
        awaitRegions("the client chunk's structure", RegionTest::structures, List.of("Stronghold:1"));
    }
}
