/*
 * Finds which structures have starts in each loaded chunk and hands every found name to
 * StructureStore on one background thread. scanChunk first asks the server-side world for the
 * chunk's stored starts, one query per registered structure type. Once that server chunk is found
 * it returns, whether or not anything matched. Otherwise, or after an exception, it reads the
 * starts the client chunk carries. Every store call made here goes through the same single-thread
 * executor, so adds, load and clear run in the order they were submitted.
 */
package net.zalnovia.chunktracking.structure;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.zalnovia.chunktracking.ChunkTracking;
import net.minecraft.class_1923;
import net.minecraft.class_2791;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_310;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3449;
import net.minecraft.class_4076;
import net.minecraft.class_5138;
import net.minecraft.class_638;
import net.minecraft.class_7924;

/**
 * Scans chunk data for structure starts and persists them via StructureStore.
 */
public class StructureScanner {

    /**
     * One daemon thread keeps store calls in order and does not hold the JVM open at shutdown.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ChunkTrack-StructureScanner");
        t.setDaemon(true);
        return t;
    });

    public static void scanChunk(class_638 world, class_2818 chunk) {
        class_1923 chunkPos = chunk.method_12004();
        String dimension = world.method_27983().method_29177().toString();

        // Try the integrated server's chunk first, fall back to the client chunk
        class_310 client = class_310.method_1551();
        // The server path is tried only when the client returns a server object.
        if (client.method_1576() != null) {
            try {
                class_3218 serverWorld = client.method_1576().method_3847(world.method_27983());
                if (serverWorld != null) {
                    class_5138 accessor = serverWorld.method_27056();
                    // With the final argument false the chunk is not loaded on demand; a null
                    // result falls through to the client chunk below.
                    class_2791 serverChunk = serverWorld.method_8402(chunkPos.field_9181, chunkPos.field_9180, class_2806.field_16423, false);
                    if (serverChunk != null) {
                        // Each registered structure type is queried for a start at the chunk's
                        // section at y 0.
                        for (class_3195 structure : serverWorld.method_30349().method_30530(class_7924.field_41246).method_10220().toList()) {
                            class_3449 start = accessor.method_26975(
                                    class_4076.method_18681(chunkPos, 0), structure, serverChunk);
                            // Only non-null starts for which method_16657 returns true are
                            // recorded.
                            if (start != null && start.method_16657()) {
                                serverWorld.method_30349().method_30530(class_7924.field_41246)
                                        .method_29113(structure)
                                        .ifPresent(key -> {
                                            // The registry key path is turned into a display name,
                                            // for example "village_plains" into "Village Plains".
                                            String name = formatName(key.method_29177().method_12832());
                                            EXECUTOR.submit(() -> StructureStore.addChunk(dimension, chunkPos.field_9181, chunkPos.field_9180, name));
                                        });
                            }
                        }
                        // Returning here skips the client-chunk pass even when no structure was
                        // found.
                        return;
                    }
                }
            } catch (Exception e) {
                // A failure is logged and the client-chunk pass still runs.
                ChunkTracking.LOGGER.warn("[ChunkTracking] Structure scan (server) failed: {}", e.getMessage());
            }
        }

        try {
            chunk.method_12016().forEach((structure, start) -> {
                if (start != null && start.method_16657()) {
                    world.method_30349().method_30530(class_7924.field_41246)
                            .method_29113(structure)
                            .ifPresent(key -> {
                                String name = formatName(key.method_29177().method_12832());
                                EXECUTOR.submit(() -> StructureStore.addChunk(dimension, chunkPos.field_9181, chunkPos.field_9180, name));
                            });
                }
            });
        } catch (Exception e) {
            ChunkTracking.LOGGER.warn("[ChunkTracking] Structure scan (client) failed: {}", e.getMessage());
        }
    }

    /**
     * Uses the same queue as scanChunk, so this add is ordered with the others.
     */
    public static void submitChunk(String dimension, int chunkX, int chunkZ, String structureName) {
        EXECUTOR.submit(() -> StructureStore.addChunk(dimension, chunkX, chunkZ, structureName));
    }

    /**
     * Queuing the load and the clear keeps them in order with adds that are already pending.
     */
    public static void loadFromDisk() {
        EXECUTOR.submit(StructureStore::loadFromDisk);
    }

    public static void clear() {
        EXECUTOR.submit(StructureStore::clear);
    }

    /**
     * Splits on underscores, capitalises the first letter of each piece and joins the pieces with
     * single spaces. Empty pieces from doubled or edge underscores are dropped, so
     * "_ancient__city" gives "Ancient City" and an empty path gives "".
     */
    public static String formatName(String path) {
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
