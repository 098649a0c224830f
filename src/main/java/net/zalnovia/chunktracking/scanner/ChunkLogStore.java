package net.zalnovia.chunktracking.scanner;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.zalnovia.chunktracking.WorldContext;

// In-memory cache with debounced disk writes.
//
// Format (all numeric IDs):
//   <worldlog-root>/<dimension-key with : replaced by __>.json.gz
//
//   GZIP compressed:
//   {
//     "b": { "0": "minecraft:dirt", "1": "minecraft:stone", ... },
//     "c": { "0,0": { "0": 12541, "1": 8823, ... }, ... }
//   }
//
public class ChunkLogStore {

    private static final Set<String> AIR = Set.of(
        "minecraft:air", "minecraft:cave_air", "minecraft:void_air"
    );

    /**
     * Each dimension is loaded once on first use and then served from memory until clearCache.
     * Every entry is guarded by its own lock.
     */
    private static final Map<String, DimData> cache = new ConcurrentHashMap<>();

    /**
     * Replaces the whole entry for this chunk, with air removed. The disk write starts after the
     * write lock is released, so readers are not blocked while the file is written. writeToDisk
     * takes the read lock itself. A failed write is dropped; the next one writes the chunk again.
     */
    public static void saveChunk(String dimensionKey, int chunkX, int chunkZ, Map<String, Integer> blockCounts) {
        DimData dim = getOrLoad(dimensionKey);
        String chunkKey = chunkX + "," + chunkZ;

        dim.lock.writeLock().lock();
        try {
            Map<Integer, Integer> encoded = new LinkedHashMap<>();
            for (Map.Entry<String, Integer> e : blockCounts.entrySet()) {
                if (AIR.contains(e.getKey())) continue;
                // blockIndex changes both index maps, so it must run under the write lock.
                encoded.put(dim.blockIndex(e.getKey()), e.getValue());
            }
            dim.chunks.put(chunkKey, encoded);
        } finally {
            dim.lock.writeLock().unlock();
        }
        try {
            writeToDisk(dimensionKey, dimFile(dimensionKey), dim, true);
        } catch (IOException ignored) {}
    }

    public static Map<String, Integer> getChunk(String dimensionKey, int chunkX, int chunkZ) {
        DimData dim = getOrLoad(dimensionKey);
        dim.lock.readLock().lock();
        try {
            Map<Integer, Integer> encoded = dim.chunks.get(chunkX + "," + chunkZ);
            // A chunk that was never saved gives an immutable empty map.
            return encoded == null ? Collections.emptyMap() : decode(encoded, dim);
        } finally {
            dim.lock.readLock().unlock();
        }
    }

    public static Map<String, Map<String, Integer>> getDimension(String dimensionKey) {
        DimData dim = getOrLoad(dimensionKey);
        dim.lock.readLock().lock();
        try {
            Map<String, Map<String, Integer>> result = new LinkedHashMap<>();
            for (Map.Entry<String, Map<Integer, Integer>> e : dim.chunks.entrySet()) {
                result.put(e.getKey(), decode(e.getValue(), dim));
            }
            return result;
        } finally {
            dim.lock.readLock().unlock();
        }
    }

    /**
     * Lists files on disk, not the cache, so a dimension whose writes were all skipped by the
     * debounce does not appear.
     */
    public static List<String> getAvailableDimensions() {
        List<String> dims = new ArrayList<>();
        Path root = WorldContext.getLogRoot();
        if (!Files.exists(root)) return dims;

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(root, "*.json.gz")) {
            for (Path p : stream) {
                String name = p.getFileName().toString().replace(".json.gz", "").replace("__", ":");
                dims.add(name);
            }
        } catch (IOException ignored) {}
        return dims;
    }

    /**
     * Merges into the existing data and replaces chunks that have the same key. It writes to disk
     * once for the whole batch, right away, and throws if that write fails.
     */
    public static void saveBatch(String dimensionKey, Map<String, Map<String, Integer>> chunks) throws IOException {
        DimData dim = getOrLoad(dimensionKey);
        dim.lock.writeLock().lock();
        try {
            for (Map.Entry<String, Map<String, Integer>> chunkEntry : chunks.entrySet()) {
                Map<Integer, Integer> encoded = new LinkedHashMap<>();
                for (Map.Entry<String, Integer> e : chunkEntry.getValue().entrySet()) {
                    if (AIR.contains(e.getKey())) continue;
                    encoded.put(dim.blockIndex(e.getKey()), e.getValue());
                }
                dim.chunks.put(chunkEntry.getKey(), encoded);
            }
        } finally {
            dim.lock.writeLock().unlock();
        }
        writeToDisk(dimensionKey, dimFile(dimensionKey), dim, false);
    }

    public static void clearCache() { cache.clear(); }

    private static DimData getOrLoad(String dimensionKey) {
        // computeIfAbsent is atomic per key, so concurrent first callers share a single load.
        return cache.computeIfAbsent(dimensionKey, k -> {
            Path file = dimFile(k);
            return Files.exists(file) ? loadFromDisk(file) : new DimData();
        });
    }

    private static Path dimFile(String dimensionKey) {
        return WorldContext.getLogRoot().resolve(dimensionKey.replace(":", "__") + ".json.gz");
    }

    private static Map<String, Integer> decode(Map<Integer, Integer> encoded, DimData dim) {
        Map<String, Integer> result = new LinkedHashMap<>();
        for (Map.Entry<Integer, Integer> e : encoded.entrySet()) {
            // Indices that are missing from the dictionary are dropped.
            String name = dim.indexToBlock.get(e.getKey());
            if (name != null) result.put(name, e.getValue());
        }
        return result;
    }

    /**
     * Parse or I/O errors keep whatever was read before the failure, which may be an empty DimData.
     * The unreadable file is kept aside, so the next write does not replace the chunks it holds.
     */
    private static DimData loadFromDisk(Path file) {
        DimData dim = new DimData();
        try (InputStream fis = Files.newInputStream(file);
             GZIPInputStream gzip = new GZIPInputStream(fis);
             Reader reader = new InputStreamReader(gzip)) {
            JsonObject root = new Gson().fromJson(reader, JsonObject.class);
            // A file cut off just after its header reads as no document: it is unreadable too
            if (root == null) throw new EOFException();

            JsonObject bDict = root.getAsJsonObject("b");
            if (bDict != null) {
                for (Map.Entry<String, JsonElement> e : bDict.entrySet()) {
                    int idx = Integer.parseInt(e.getKey());
                    String name = e.getValue().getAsString();
                    dim.blockToIndex.put(name, idx);
                    dim.indexToBlock.put(idx, name);
                    // Keeps new indices above every loaded one: loading {0,1,5} gives nextIndex 6.
                    if (idx >= dim.nextIndex) dim.nextIndex = idx + 1;
                }
            }

            JsonObject chunks = root.getAsJsonObject("c");
            if (chunks != null) {
                for (Map.Entry<String, JsonElement> ce : chunks.entrySet()) {
                    Map<Integer, Integer> blocks = new LinkedHashMap<>();
                    if (ce.getValue().isJsonObject()) {
                        for (Map.Entry<String, JsonElement> be : ce.getValue().getAsJsonObject().entrySet()) {
                            blocks.put(Integer.parseInt(be.getKey()), be.getValue().getAsInt());
                        }
                    }
                    dim.chunks.put(ce.getKey(), blocks);
                }
            }
        } catch (IOException | JsonParseException e) {
            WorldContext.keepAside(file);
        }
        return dim;
    }

    // Minimum interval between debounced disk writes per dimension (3 seconds)
    private static final Map<String, Long> lastWriteTime = new ConcurrentHashMap<>();
    private static final long WRITE_DEBOUNCE_MS = 3000;
    // Dimensions whose write waits for the end of its window
    private static final Set<DimData> deferred = ConcurrentHashMap.newKeySet();
    private static final ScheduledExecutorService WRITE_EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ChunkTrack-LogWrite");
        t.setDaemon(true);
        return t;
    });

    /**
     * Synchronized, so two threads never write at once and the window check and its update are
     * one step.
     */
    private static synchronized void writeToDisk(String dimensionKey, Path file, DimData dim, boolean debounce) throws IOException {
        long now = System.currentTimeMillis();
        Long last = lastWriteTime.get(dimensionKey);
        // A debounced write within 3000 ms of the previous attempt for this dimension is deferred
        // to the end of that window, to the file it was meant for. One deferred write carries
        // every change made meanwhile. The time is recorded before the attempt, so a failed write
        // still starts the window.
        if (debounce && last != null && now - last < WRITE_DEBOUNCE_MS) {
            if (deferred.add(dim)) WRITE_EXECUTOR.schedule(() -> {
                deferred.remove(dim);
                try {
                    writeToDisk(dimensionKey, file, dim, false);
                } catch (IOException ignored) {}
            }, last + WRITE_DEBOUNCE_MS - now, TimeUnit.MILLISECONDS);
            return;
        }
        lastWriteTime.put(dimensionKey, now);

        Files.createDirectories(file.getParent());

        // Held for the whole serialization, so the dictionary and chunk maps cannot change
        // mid-write. Saves block until it is released.
        dim.lock.readLock().lock();
        try (OutputStream fos = Files.newOutputStream(file);
             GZIPOutputStream gzip = new GZIPOutputStream(fos);
             Writer writer = new OutputStreamWriter(gzip)) {

            // Names and chunk keys are written without JSON escaping. This relies on them
            // containing no '"' or '\'.
            StringBuilder sb = new StringBuilder();
            sb.append("{\"b\":{");
            boolean first = true;
            for (Map.Entry<Integer, String> e : dim.indexToBlock.entrySet()) {
                if (!first) sb.append(',');
                sb.append('"').append(e.getKey()).append("\":\"").append(e.getValue()).append('"');
                first = false;
            }
            sb.append("},\"c\":{");
            first = true;
            for (Map.Entry<String, Map<Integer, Integer>> chunk : dim.chunks.entrySet()) {
                if (!first) sb.append(',');
                sb.append('"').append(chunk.getKey()).append("\":{");
                boolean fb = true;
                for (Map.Entry<Integer, Integer> be : chunk.getValue().entrySet()) {
                    if (!fb) sb.append(',');
                    sb.append('"').append(be.getKey()).append("\":").append(be.getValue());
                    fb = false;
                }
                sb.append('}');
                first = false;
            }
            sb.append("}}");
            writer.write(sb.toString());
        } finally {
            dim.lock.readLock().unlock();
        }
    }

    /**
     * blockToIndex and indexToBlock are inverses and must only change together, through blockIndex
     * or loadFromDisk. Every field is accessed under lock.
     */
    private static class DimData {
        final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        final Map<String, Integer> blockToIndex = new LinkedHashMap<>();
        final Map<Integer, String> indexToBlock = new LinkedHashMap<>();
        final Map<String, Map<Integer, Integer>> chunks = new LinkedHashMap<>();
        int nextIndex = 0;

        /**
         * For example, "minecraft:stone" gets 0, then "minecraft:dirt" gets 1, and stone again
         * returns 0.
         */
        int blockIndex(String blockId) {
            return blockToIndex.computeIfAbsent(blockId, k -> {
                int idx = nextIndex++;
                indexToBlock.put(idx, k);
                return idx;
            });
        }
    }
}
