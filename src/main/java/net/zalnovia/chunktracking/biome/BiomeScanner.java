/*
 * Records the biome of each chunk it is given by sampling one block on the calling thread, then
 * passes the store update to a single daemon worker thread. Chunk additions, disk loads and clears
 * therefore reach BiomeStore one at a time, in the order they were submitted.
 */
package net.zalnovia.chunktracking.biome;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_1923;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2818;
import net.minecraft.class_638;
import net.minecraft.class_6880;

public class BiomeScanner {

    /**
     * One thread, so queued store tasks never overlap; as a daemon it does not keep the JVM alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ChunkTrack-BiomeScanner");
        t.setDaemon(true);
        return t;
    });

    public static void scanChunk(class_638 world, class_2818 chunk) {
        class_1923 chunkPos = chunk.method_12004();

        // Sample biome at the chunk center at Y 64
        int sampleX = chunkPos.method_8326() + 8;
        // One sample at the chunk's middle block at Y 64 labels the whole chunk.
        int sampleZ = chunkPos.method_8328() + 8;
        class_6880<class_1959> biomeEntry = world.method_23753(new class_2338(sampleX, 64, sampleZ));

        // An entry without a registry key is stored as "unknown", which formats to "Unknown".
        String biomeKey = biomeEntry.method_40230()
            .map(k -> k.method_29177().toString())
            .orElse("unknown");
        String biomeName = formatBiomeName(biomeKey);
        String dimension = world.method_27983().method_29177().toString();

        // Dimension and coordinates are captured as plain values here, so the queued task does not
        // touch the world object.
        EXECUTOR.submit(() -> BiomeStore.addChunk(dimension, chunkPos.field_9181, chunkPos.field_9180, biomeName));
    }

    // Load existing biome data from disk
    public static void loadFromDisk() {
        EXECUTOR.submit(BiomeStore::loadFromDisk);
    }

    public static void clear() {
        EXECUTOR.submit(BiomeStore::clear);
    }

    /**
     * Drops everything before the colon, splits on underscores, capitalises each word and joins
     * them with spaces. For example, "ns:dark_forest" becomes "Dark Forest", and empty pieces from
     * doubled underscores are skipped.
     */
    private static String formatBiomeName(String key) {
        String path = key.contains(":") ? key.split(":")[1] : key;
        String[] words = path.split("_");
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            if (!word.isEmpty()) {
                if (sb.length() > 0) sb.append(" ");
                sb.append(Character.toUpperCase(word.charAt(0)));
                sb.append(word.substring(1));
            }
        }
        return sb.toString();
    }
}
