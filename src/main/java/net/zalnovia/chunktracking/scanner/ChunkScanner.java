/*
 * Counts the blocks in chunks and records the result, together with NBT entries and alert matches.
 * Each scan call reads the chunk's block ids on the calling thread. submit then hands that
 * snapshot to one daemon thread, which counts the blocks, saves them through ChunkLogStore, checks
 * alerts and stores NBT entries. Silent scans are throttled per chunk and never log or play a
 * sound; the forced variant skips the throttle but still restarts it. onDisconnect stops new and
 * pending work until clearAlertMemory resets the flag, and both calls clear the alert memory and
 * the silent-scan throttle.
 */
package net.zalnovia.chunktracking.scanner;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.zalnovia.chunktracking.ChunkTracking;
import net.zalnovia.chunktracking.config.AlertConfig;
import net.zalnovia.chunktracking.gui.AlertStore;
import net.zalnovia.chunktracking.nbt.NbtFormatter;
import net.zalnovia.chunktracking.nbt.NbtStore;
import net.minecraft.class_1109;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2818;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_7923;

public class ChunkScanner {

    private static final int MIN_Y = -64;
    private static final int MAX_Y = 320;
    /**
     * 16 * 16 * 384 = 98,304 entries, one per block from y -64 up to 319.
     */
    private static final int BLOCKS_PER_CHUNK = 16 * 16 * (MAX_Y - MIN_Y);

    /**
     * At most 32 tasks may be waiting or running; a submission beyond that is dropped, not queued.
     */
    private static final int MAX_QUEUE_SIZE = 32;
    private static final AtomicInteger queueSize = new AtomicInteger(0);

    private static final long THROTTLE_MS = 2000;
    private static final Map<Long, Long> lastScanTime = new ConcurrentHashMap<>();

    /**
     * Holds "dimension:x,z:blockId" keys that were already logged, so a block is logged once per
     * chunk until it disappears or the memory is cleared.
     */
    private static final Set<String> alreadyAlerted = ConcurrentHashMap.newKeySet();

    // Sound batching — only play one sound per brief window
    private static volatile long lastSoundTime = 0;
    private static final long SOUND_BATCH_MS = 1500;

    /**
     * Tasks check this flag before they start, so work queued before a disconnect does nothing.
     */
    private static final AtomicBoolean disconnected = new AtomicBoolean(false);

    private static final ExecutorService SCAN_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ChunkTrack-Scanner");
        t.setDaemon(true);
        return t;
    });

    /**
     * Not throttled, and the only entry point whose scan may log alerts and play a sound.
     */
    public static void scanChunk(class_1937 world, class_2818 chunk) {
        submit(world, chunk, true);
    }

    public static void scanChunkSilent(class_1937 world, class_2818 chunk) {
        long key = class_1923.method_8331(
            chunk.method_12004().field_9181, chunk.method_12004().field_9180);
        long now = System.currentTimeMillis();
        Long last = lastScanTime.get(key);
        // A second silent scan of the same chunk within 2000 ms is dropped: a scan at t=1000
        // blocks the others until t=3000.
        if (last != null && now - last < THROTTLE_MS) return;
        lastScanTime.put(key, now);
        submit(world, chunk, false);
    }

    // Bypasses throttle
    public static void scanChunkSilentForced(class_1937 world, class_2818 chunk) {
        long key = class_1923.method_8331(
            chunk.method_12004().field_9181, chunk.method_12004().field_9180);
        // Stamping the time makes silent scans of this chunk within the next 2000 ms drop.
        lastScanTime.put(key, System.currentTimeMillis());
        submit(world, chunk, false);
    }

    public static void clearAlertMemory() {
        alreadyAlerted.clear();
        lastScanTime.clear();
        disconnected.set(false);
    }

    public static void onDisconnect() {
        disconnected.set(true);
        alreadyAlerted.clear();
        lastScanTime.clear();
        // The NBT throttle is cleared here only, not in clearAlertMemory.
        lastNbtScanTime.clear();
        queueSize.set(0);
    }

    // Per-chunk NBT scan cooldown, prevents rapid re-scans of the same chunk
    private static final long NBT_THROTTLE_MS = 5000;
    private static final Map<Long, Long> lastNbtScanTime = new ConcurrentHashMap<>();

    private static void submit(class_1937 world, class_2818 chunk, boolean canSound) {
        if (disconnected.get()) return;
        if (queueSize.get() >= MAX_QUEUE_SIZE) return;

        class_1923 chunkPos = chunk.method_12004();
        // Block ids are read on the caller's thread, so the worker touches only the int array and
        // the position, never the chunk.
        int[] blockIds = snapshotBlockIds(chunk);
        String dimensionKey = world.method_27983().method_29177().toString();

        // Decide whether to scan NBT at MC-thread time (cheap check)
        long nbtKey = class_1923.method_8331(chunkPos.field_9181, chunkPos.field_9180);
        long now = System.currentTimeMillis();
        Long lastNbt = lastNbtScanTime.get(nbtKey);
        // NBT is read at most once every 5000 ms per chunk. The time is recorded before the read,
        // so a read that throws still starts the wait and yields empty entries.
        boolean shouldScanNbt = (lastNbt == null || now - lastNbt >= NBT_THROTTLE_MS);
        Map<String, List<String>> nbtEntries = Collections.emptyMap();
        if (shouldScanNbt) {
            lastNbtScanTime.put(nbtKey, now);
            try {
                nbtEntries = NbtFormatter.scanChunk(chunk);
            } catch (Exception ignored) {
                nbtEntries = Collections.emptyMap();
            }
        }
        final Map<String, List<String>> nbtEntriesFinal = nbtEntries;

        // The slot is counted before submission and released in finally, so a task that returns
        // early or throws still frees it.
        queueSize.incrementAndGet();
        SCAN_EXECUTOR.submit(() -> {
            try {
                if (disconnected.get()) return;
                Map<String, Integer> counts = countFromSnapshot(blockIds);
                ChunkLogStore.saveChunk(dimensionKey, chunkPos.field_9181, chunkPos.field_9180, counts);
                // Counts are saved before alerts are checked, so a failing alert check does not
                // lose them.
                checkAlerts(dimensionKey, chunkPos, counts, canSound);

                // Only update NBT store if we actually scanned this chunk's NBT
                if (shouldScanNbt && !nbtEntriesFinal.isEmpty()) {
                    NbtStore.setChunkEntries(
                        dimensionKey, chunkPos.field_9181, chunkPos.field_9180, nbtEntriesFinal);
                }
            } finally {
                queueSize.decrementAndGet();
            }
        });
    }

    private static int[] snapshotBlockIds(class_2818 chunk) {
        class_1923 chunkPos = chunk.method_12004();
        // Index order is x, then z, with y innermost, so block (x, y, z) lands at (x * 16 + z) *
        // 384 + (y + 64); for x=1, z=2, y=-64 that is 6912.
        int[] ids = new int[BLOCKS_PER_CHUNK];
        int i = 0;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = MIN_Y; y < MAX_Y; y++) {
                    class_2338 pos = new class_2338(
                        chunkPos.method_8326() + x, y, chunkPos.method_8328() + z);
                    ids[i++] = class_7923.field_41175
                        .method_10206(chunk.method_8320(pos).method_26204());
                }
            }
        }
        return ids;
    }

    private static Map<String, Integer> countFromSnapshot(int[] blockIds) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (int rawId : blockIds) {
            // An id for which method_10200 returns null is counted as "minecraft:air", which
            // ChunkLogStore drops when saving.
            String blockId = class_7923.field_41175.method_10200(rawId) != null
                ? class_7923.field_41175.method_10221(
                    class_7923.field_41175.method_10200(rawId)).toString()
                : "minecraft:air";
            // Each snapshot entry adds one, so the counts sum to 98,304.
            counts.merge(blockId, 1, Integer::sum);
        }
        return counts;
    }

    /**
     * Runs the snapshot and the count on the calling thread, with no queue, throttle or storage.
     */
    public static Map<String, Integer> countBlocks(class_2818 chunk) {
        return countFromSnapshot(snapshotBlockIds(chunk));
    }

    private static void checkAlerts(String dimensionKey, class_1923 chunkPos,
                                    Map<String, Integer> blockCounts, boolean canSound) {
        Set<String> alertBlocks = AlertConfig.getAlertBlocks();
        // With no alert blocks configured, AlertStore is not updated and the alert memory is
        // untouched.
        if (alertBlocks.isEmpty()) return;

        // Store ALL alert blocks present in this chunk for the GUI
        Map<String, Integer> found = new LinkedHashMap<>();
        for (String alertBlock : alertBlocks) {
            if (blockCounts.containsKey(alertBlock)) {
                found.put(alertBlock, blockCounts.get(alertBlock));
            }
        }
        // found is passed on every scan, silent or not, even when it is empty.
        AlertStore.updateChunk(dimensionKey, chunkPos.field_9181, chunkPos.field_9180, found);

        // Only log/sound if chunk has ANY alert blocks
        if (found.isEmpty()) {
            // Runs only when no alert block is left: the chunk's keys are forgotten so the blocks
            // log and sound again if they come back. If just one of several disappears, its key
            // stays.
            for (String alertBlock : alertBlocks) {
                alreadyAlerted.remove(alertKey(dimensionKey, chunkPos, alertBlock));
            }
            return;
        }

        // Silent scans neither log nor play a sound
        if (!canSound) return;

        boolean hasNew = false;
        for (String blockId : found.keySet()) {
            // add is true only the first time, so each chunk and block pair logs once.
            if (alreadyAlerted.add(alertKey(dimensionKey, chunkPos, blockId))) {
                hasNew = true;
                ChunkTracking.LOGGER.info(
                    "[ChunkTracking] Alert: {} in chunk [{}, {}] ({})",
                    blockId, chunkPos.field_9181, chunkPos.field_9180, dimensionKey);
            }
        }

        if (hasNew) {
            // Batch sound — max once per SOUND_BATCH_MS window
            long now = System.currentTimeMillis();
            // The window is shared by all chunks: with new alerts at t=0, 1000 and 1600 ms, sounds
            // play at 0 and 1600 only.
            if (now - lastSoundTime >= SOUND_BATCH_MS) {
                lastSoundTime = now;
                class_310 client = class_310.method_1551();
                // Playback is queued through client.execute instead of running on the scanner
                // thread, and it is skipped if method_1483 returns null.
                client.execute(() -> {
                    if (client.method_1483() != null)
                        client.method_1483().method_4873(
                            class_1109.method_4757(class_3417.field_14627, 1.5f, 1.0f));
                });
            }
        }
    }

    /**
     * Dimension keys hold a colon too, as in "minecraft:overworld:3,-5:minecraft:diamond_ore";
     * these keys are only compared whole, never split.
     */
    private static String alertKey(String dim, class_1923 pos, String blockId) {
        return dim + ":" + pos.field_9181 + "," + pos.field_9180 + ":" + blockId;
    }
}
