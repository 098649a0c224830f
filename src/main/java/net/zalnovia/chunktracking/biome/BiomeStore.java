/*
 * Keeps a map from "dimension:x,z" chunk keys to biome names, and builds from it a list of
 * connected same-biome regions. Each accepted change schedules a debounced rebuild on a dedicated
 * thread, so readers see the last finished list, which can lag the map by about half a second.
 * Changes also bump a version counter and save the whole map as gzipped JSON at most once per two
 * seconds. Loading happens once until clear resets the loaded flag.
 */
package net.zalnovia.chunktracking.biome;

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
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.zalnovia.chunktracking.WorldContext;

public class BiomeStore {

    /**
     * Dimension ids contain a colon themselves, which is why buildRegions locates the separator by
     * searching from the end.
     */
    private static final Map<String, String> chunkBiomes = new ConcurrentHashMap<>();
    private static volatile List<BiomeRegion> cachedRegions = new ArrayList<>();
    private static volatile boolean regionsDirty = true;
    /**
     * Raised on each accepted change, load and clear; callers compare it against their last seen
     * value to notice changes.
     */
    private static volatile int version = 0;
    private static volatile boolean loaded = false;
    private static final ScheduledExecutorService REBUILD_EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ChunkTrack-BiomeRebuild");
        t.setDaemon(true);
        return t;
    });
    private static volatile long lastSaveTime = 0L;
    private static final long SAVE_DEBOUNCE_MS = 2000L;

    public static void addChunk(String dimension, int chunkX, int chunkZ, String biomeName) {
        String key = dimension + ":" + chunkX + "," + chunkZ;
        String existing = chunkBiomes.get(key);
        // Skip if biome hasn't changed
        if (biomeName.equals(existing)) return;
        // A repeat of the same biome returns before this, so it causes no rebuild, no version bump
        // and no save.
        chunkBiomes.put(key, biomeName);
        scheduleRebuild();
        version++;
        long now = System.currentTimeMillis();
        // A save only happens when more than 2 s have passed since the last one. For example,
        // changes at 0, 1000 and 2500 ms save at 0 and 2500, and the 1000 ms change reaches disk
        // only inside the 2500 ms snapshot.
        if (now - lastSaveTime > SAVE_DEBOUNCE_MS) {
            lastSaveTime = now;
            saveToDisk();
        }
    }

    private static volatile long lastRebuildRequest = 0L;
    private static final long REBUILD_DEBOUNCE_MS = 500L;

    private static void scheduleRebuild() {
        regionsDirty = true;
        lastRebuildRequest = System.currentTimeMillis();
        final long requestTime = lastRebuildRequest;
        // Every request queues a task, but only the task whose timestamp still equals the latest
        // request rebuilds. For example, requests at 0 and 300 ms mean the 500 ms task returns and
        // the 800 ms task does the work.
        REBUILD_EXECUTOR.schedule(() -> {
            // Only rebuild if no newer request came in during the delay
            if (requestTime != lastRebuildRequest) return;
            cachedRegions = buildRegions();
            regionsDirty = false;
        }, REBUILD_DEBOUNCE_MS, TimeUnit.MILLISECONDS);
    }

    public static String getBiome(String dimension, int chunkX, int chunkZ) {
        return chunkBiomes.get(dimension + ":" + chunkX + "," + chunkZ);
    }

    public static boolean isSameBiome(String dimension, int ax, int az, int bx, int bz) {
        String bKey = dimension + ":" + bx + "," + bz;
        String bBiome = chunkBiomes.get(bKey);
        // A known neighbour next to an unknown chunk compares as different.
        if (bBiome == null) return true; // unknown neighbour counts as the same biome
        String aBiome = chunkBiomes.get(dimension + ":" + ax + "," + az);
        return aBiome != null && aBiome.equals(bBiome);
    }

    public static List<BiomeRegion> getAll() {
        return cachedRegions;
    }

    /**
     * Linear scan that returns the first region containing the chunk, or null when none does.
     */
    public static synchronized BiomeRegion getRegion(String dimension, int chunkX, int chunkZ) {
        for (BiomeRegion r : cachedRegions)
            if (r.containsChunk(dimension, chunkX, chunkZ)) return r;
        return null;
    }

    public static int getVersion() { return version; }

    public static synchronized void clear() {
        chunkBiomes.clear();
        cachedRegions = new ArrayList<>();
        // A rebuild already queued can still run afterwards; it then builds from the emptied map.
        regionsDirty = false;
        loaded = false;
        version++;
    }

    // Persistence

    public static synchronized void loadFromDisk() {
        // The flag is set before reading, so a missing or unreadable file is not tried again until
        // clear.
        if (loaded) return; // already loaded
        loaded = true;
        Path f = file();
        if (!Files.exists(f)) return;
        try (InputStream fis = Files.newInputStream(f);
             GZIPInputStream gz = new GZIPInputStream(fis);
             Reader r = new InputStreamReader(gz)) {
            JsonObject root = new Gson().fromJson(r, JsonObject.class);
            // A file cut off just after its header reads as no document: it is unreadable too
            if (root == null) throw new EOFException();
            for (Map.Entry<String, JsonElement> e : root.entrySet())
                chunkBiomes.put(e.getKey(), e.getValue().getAsString());
            scheduleRebuild();
            version++;
        } catch (IOException | JsonParseException e) {
            // On a read or parse failure the file is handed to WorldContext.keepAside; entries
            // already copied into the map stay there.
            WorldContext.keepAside(f);
        }
    }

    private static Path file() {
        return WorldContext.getLogRoot().resolve("biomes.json.gz");
    }

    private static void saveToDisk() {
        Thread t = new Thread(() -> {
            Path f = file();
            // The snapshot is taken on the save thread, so it can include changes made after this
            // save was requested.
            Map<String, String> snapshot = new LinkedHashMap<>(chunkBiomes);
            try {
                Files.createDirectories(f.getParent());
                StringBuilder sb = new StringBuilder("{");
                boolean first = true;
                for (Map.Entry<String, String> e : snapshot.entrySet()) {
                    if (!first) sb.append(',');
                    sb.append('"').append(e.getKey()).append("\":\"")
                      .append(e.getValue()).append('"');
                    first = false;
                }
                sb.append('}');
                // The file is overwritten in place with the new content.
                try (OutputStream fos = Files.newOutputStream(f);
                     GZIPOutputStream gz = new GZIPOutputStream(fos);
                     Writer w = new OutputStreamWriter(gz)) {
                    w.write(sb.toString());
                }
            } catch (IOException ignored) {}
        }, "ChunkTrack-BiomeSave");
        t.setDaemon(true);
        t.start();
    }

    // Region building

    private static List<BiomeRegion> buildRegions() {
        // Rebuilds every region from scratch out of a copy of the map.
        List<BiomeRegion> result = new ArrayList<>();
        Map<String, Integer> nameCount = new HashMap<>();

        // Group chunks by dimension
        Map<String, Map<Long, String>> byDim = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : new LinkedHashMap<>(chunkBiomes).entrySet()) {
            String fullKey = e.getKey();
            int lastColon = -1;
            // Walks back to the last colon that is followed by "int,int". So "a:b:3,-4" gives
            // dimension "a:b" and chunk (3,-4); keys with no such suffix are skipped.
            for (int i = fullKey.length() - 1; i >= 0; i--) {
                if (fullKey.charAt(i) == ':') {
                    String suffix = fullKey.substring(i + 1);
                    if (suffix.matches("-?\\d+,-?\\d+")) {
                        lastColon = i;
                        break;
                    }
                }
            }
            if (lastColon == -1) continue;
            String dim = fullKey.substring(0, lastColon);
            String[] parts = fullKey.substring(lastColon + 1).split(",");
            if (parts.length != 2) continue;
            try {
                int cx = Integer.parseInt(parts[0]);
                int cz = Integer.parseInt(parts[1]);
                // Numbers too large for int throw and are skipped through the catch below.
                byDim.computeIfAbsent(dim, k -> new LinkedHashMap<>()).put(BiomeRegion.pack(cx, cz), e.getValue());
            } catch (NumberFormatException ignored) {}
        }

        // BFS flood-fill region building
        for (Map.Entry<String, Map<Long, String>> dimEntry : byDim.entrySet()) {
            // Regions never cross dimensions, because each dimension gets its own map and visited
            // set.
            String dim = dimEntry.getKey();
            Map<Long, String> biomeByChunk = dimEntry.getValue();
            Set<Long> visited = new HashSet<>();

            for (Map.Entry<Long, String> entry : biomeByChunk.entrySet()) {
                long key = entry.getKey();
                if (visited.contains(key)) continue;

                String biomeName = entry.getValue();
                // Numbering runs per biome name across all dimensions, in map order. Ids such as
                // "Plains 2" can therefore shift between rebuilds as order or connectivity
                // changes.
                int num = nameCount.merge(biomeName, 1, Integer::sum);
                BiomeRegion region = new BiomeRegion(biomeName, biomeName + " " + num, dim);

                Queue<long[]> queue = new ArrayDeque<>();
                queue.add(new long[]{BiomeRegion.unpackX(key), BiomeRegion.unpackZ(key)});
                visited.add(key);

                // Breadth-first fill over the four side neighbours. Chunks are marked visited when
                // queued, so each chunk joins exactly one region and is never queued twice.
                while (!queue.isEmpty()) {
                    long[] pos = queue.poll();
                    int cx = (int) pos[0], cz = (int) pos[1];
                    region.addChunk(cx, cz);

                    int[][] nb = {{cx+1,cz},{cx-1,cz},{cx,cz+1},{cx,cz-1}};
                    for (int[] n : nb) {
                        long nk = BiomeRegion.pack(n[0], n[1]);
                        if (!visited.contains(nk) && biomeName.equals(biomeByChunk.get(nk))) {
                            visited.add(nk);
                            queue.add(new long[]{n[0], n[1]});
                        }
                    }
                }
                result.add(region);
            }
        }
        return result;
    }
}
