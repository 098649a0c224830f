/*
 * Keeps, for each chunk keyed as "dimension:x,z", the set of structure names found there, and
 * derives numbered regions of connected chunks from it. addChunk and loadFromDisk change the map,
 * bump version and schedule a debounced rebuild on one scheduled thread. That rebuild flood-fills
 * chunks into StructureRegion objects and swaps the new list into cachedRegions, so getAll and
 * getRegion see only the last finished rebuild. addChunk writes the whole map as gzip JSON on a
 * fresh thread, at most once per two-second gap. loadFromDisk reads only once until clear resets
 * loaded.
 */
package net.zalnovia.chunktracking.structure;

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

/**
 * Central store for structure data, persisted to disk.
 */
public class StructureStore {

    // chunkKey -> set of structure names. The sets are concurrent, because the save and rebuild
    // threads read them while a scan adds to them.
    private static final Map<String, Set<String>> chunkStructures = new ConcurrentHashMap<>();

    /**
     * This class only replaces the list and never changes one already published.
     */
    private static volatile List<StructureRegion> cachedRegions = new ArrayList<>();
    private static volatile boolean regionsDirty = true;
    /**
     * Each scheduled rebuild compares its own request time with this value to tell whether a later
     * request replaced it.
     */
    private static volatile long lastRebuildRequest = 0;
    private static volatile long lastSaveTime = 0;
    private static final long REBUILD_DEBOUNCE_MS = 500;
    private static final long SAVE_DEBOUNCE_MS = 2000;
    /**
     * The value goes up on every add, load and clear, so callers can poll getVersion to notice
     * changes.
     */
    private static volatile int version = 0;
    private static volatile boolean loaded = false;

    /**
     * A single thread keeps rebuilds from overlapping.
     */
    private static final ScheduledExecutorService REBUILD_EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ChunkTrack-StructureRebuild");
        t.setDaemon(true);
        return t;
    });

    /**
     * Keys look like "minecraft:overworld:3,-2". Adding a name the chunk already has changes
     * nothing in the set, but still bumps version and reschedules the rebuild. An add within 2 s
     * of the last save does not save on its own; its data is written by the next save that does
     * run.
     */
    public static synchronized void addChunk(String dimension, int chunkX, int chunkZ, String structureName) {
        String key = dimension + ":" + chunkX + "," + chunkZ;
        chunkStructures.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet()).add(structureName);
        regionsDirty = true;
        version++;
        scheduleRebuild();
        long now = System.currentTimeMillis();
        if (now - lastSaveTime > SAVE_DEBOUNCE_MS) {
            lastSaveTime = now;
            saveToDisk();
        }
    }

    /**
     * Only chunk b's entry is consulted; a chunk with no entry counts as not matching.
     */
    public static boolean isSameStructure(String dimension, String structureName, int ax, int az, int bx, int bz) {
        String bKey = dimension + ":" + bx + "," + bz;
        Set<String> bStructures = chunkStructures.get(bKey);
        if (bStructures == null) return false;
        return bStructures.contains(structureName);
    }

    public static List<StructureRegion> getAll() {
        return cachedRegions;
    }

    /**
     * Returns the first matching region from the last finished rebuild, or null before any rebuild
     * has completed.
     */
    public static StructureRegion getRegion(String dimension, String structureName, int chunkX, int chunkZ) {
        for (StructureRegion r : cachedRegions) {
            if (r.dimension.equals(dimension) && r.displayName.equals(structureName)
                    && r.containsChunk(dimension, chunkX, chunkZ)) {
                return r;
            }
        }
        return null;
    }

    public static int getVersion() {
        return version;
    }

    /**
     * Resetting loaded lets a later loadFromDisk read the file again.
     */
    public static synchronized void clear() {
        chunkStructures.clear();
        cachedRegions = new ArrayList<>();
        regionsDirty = false;
        loaded = false;
        version++;
    }

    /**
     * loaded is set before reading, so a missing or unreadable file is not retried until clear.
     * Entries loaded here replace any set already held under the same key.
     */
    public static synchronized void loadFromDisk() {
        if (loaded) return;
        loaded = true;
        Path path = file();
        if (!Files.exists(path)) return;
        try (InputStream fis = Files.newInputStream(path);
             GZIPInputStream gz = new GZIPInputStream(fis);
             Reader r = new InputStreamReader(gz)) {
            JsonObject root = new Gson().fromJson(r, JsonObject.class);
            // A file cut off just after its header reads as no document: it is unreadable too
            if (root == null) throw new EOFException();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                Set<String> names = ConcurrentHashMap.newKeySet();
                for (JsonElement el : e.getValue().getAsJsonArray()) {
                    names.add(el.getAsString());
                }
                chunkStructures.put(e.getKey(), names);
            }
            regionsDirty = true;
            version++;
            scheduleRebuild();
        } catch (IOException | JsonParseException e) {
            // The unreadable file is handed to WorldContext.keepAside; any entries read before the
            // failure stay in the map.
            WorldContext.keepAside(path);
        }
    }

    /**
     * Each call stamps the time, and the task runs 500 ms later only if no newer request came. For
     * adds at 0, 200 and 400 ms, only the last one's task rebuilds, at about 900 ms. Two requests
     * in the same millisecond both rebuild.
     */
    private static void scheduleRebuild() {
        lastRebuildRequest = System.currentTimeMillis();
        long requestTime = lastRebuildRequest;
        REBUILD_EXECUTOR.schedule(() -> {
            if (requestTime != lastRebuildRequest) return;
            cachedRegions = doRebuild();
            regionsDirty = false;
        }, REBUILD_DEBOUNCE_MS, TimeUnit.MILLISECONDS);
    }

    private static List<StructureRegion> doRebuild() {
        List<StructureRegion> result = new ArrayList<>();
        Map<String, Integer> nameCount = new HashMap<>();

        // Group by dimension
        Map<String, Map<Long, Set<String>>> byDim = new LinkedHashMap<>();
        // Working on a copy lets scans keep adding while this walks the keys.
        for (Map.Entry<String, Set<String>> e : new LinkedHashMap<>(chunkStructures).entrySet()) {
            // Key format: "dim:x,z" — dim itself contains ":" so find the last ":"
            // parts of x,z are separated by ","
            String fullKey = e.getKey();
            // The dimension id itself contains colons, so the search goes from the end to the
            // colon followed by "x,z". "minecraft:overworld:3,-2" gives dim "minecraft:overworld".
            // Keys without such a suffix are skipped.
            int lastColon = -1;
            for (int i = fullKey.length() - 1; i >= 0; i--) {
                if (fullKey.charAt(i) == ':') {
                    // Check if part after colon is "x,z" (numeric coords)
                    String suffix = fullKey.substring(i + 1);
                    if (suffix.matches("-?\\d+,-?\\d+")) { lastColon = i; break; }
                }
            }
            if (lastColon == -1) continue;
            String dim = fullKey.substring(0, lastColon);
            String[] parts = fullKey.substring(lastColon + 1).split(",");
            if (parts.length != 2) continue;
            try {
                int cx = Integer.parseInt(parts[0]);
                int cz = Integer.parseInt(parts[1]);
                byDim.computeIfAbsent(dim, k -> new LinkedHashMap<>())
                        .put(StructureRegion.pack(cx, cz), e.getValue());
            } catch (NumberFormatException ignored) {}
        }

        for (Map.Entry<String, Map<Long, Set<String>>> dimEntry : byDim.entrySet()) {
            String dim = dimEntry.getKey();
            Map<Long, Set<String>> structuresByChunk = dimEntry.getValue();

            Set<String> allNames = new HashSet<>();
            for (Set<String> s : structuresByChunk.values()) allNames.addAll(s);

            // Each name is flood-filled on its own, so one chunk can belong to regions of several
            // names.
            for (String structName : allNames) {
                Set<Long> visited = new HashSet<>();
                for (Map.Entry<Long, Set<String>> entry : structuresByChunk.entrySet()) {
                    long key = entry.getKey();
                    if (!entry.getValue().contains(structName) || visited.contains(key)) continue;

                    // The counter is shared across dimensions, so numbers keep rising from one
                    // dimension to the next. The order follows the iteration of the copied map and
                    // the name set.
                    int num = nameCount.merge(structName, 1, Integer::sum);
                    StructureRegion region = new StructureRegion(structName, structName + " " + num, dim);

                    Queue<long[]> queue = new ArrayDeque<>();
                    queue.add(new long[]{StructureRegion.unpackX(key), StructureRegion.unpackZ(key)});
                    visited.add(key);

                    while (!queue.isEmpty()) {
                        long[] pos = queue.poll();
                        int cx = (int) pos[0], cz = (int) pos[1];
                        region.addChunk(cx, cz);
                        // Only the four side neighbours are followed, so chunks that touch only at
                        // a corner form separate regions.
                        for (int[] n : new int[][]{{cx+1,cz},{cx-1,cz},{cx,cz+1},{cx,cz-1}}) {
                            long nk = StructureRegion.pack(n[0], n[1]);
                            Set<String> ns = structuresByChunk.get(nk);
                            if (!visited.contains(nk) && ns != null && ns.contains(structName)) {
                                visited.add(nk);
                                queue.add(new long[]{n[0], n[1]});
                            }
                        }
                    }
                    result.add(region);
                }
            }
        }
        return result;
    }

    /**
     * The file sits under WorldContext's log root, so it follows whatever root that returns when
     * called.
     */
    private static Path file() {
        return WorldContext.getLogRoot().resolve("structures.json.gz");
    }

    /**
     * Each call starts its own daemon thread and rewrites the file whole. The snapshot copies the
     * map, but the name sets inside it are shared, so adds during the write can still appear. An
     * IOException is ignored.
     */
    private static void saveToDisk() {
        Thread t = new Thread(() -> {
            Path f = file();
            // Snapshot the current data before writing
            Map<String, Set<String>> snapshot = new LinkedHashMap<>(chunkStructures);
            try {
                Files.createDirectories(f.getParent());
                StringBuilder sb = new StringBuilder("{");
                boolean first = true;
                for (Map.Entry<String, Set<String>> e : snapshot.entrySet()) {
                    if (!first) sb.append(',');
                    sb.append('"').append(e.getKey()).append("\":[");
                    boolean fi = true;
                    for (String s : e.getValue()) {
                        if (!fi) sb.append(',');
                        sb.append('"').append(s).append('"');
                        fi = false;
                    }
                    sb.append(']');
                    first = false;
                }
                sb.append('}');
                try (OutputStream fos = Files.newOutputStream(f);
                     GZIPOutputStream gz = new GZIPOutputStream(fos);
                     Writer w = new OutputStreamWriter(gz)) {
                    w.write(sb.toString());
                }
            } catch (IOException ignored) {}
        }, "ChunkTrack-StructureSave");
        t.setDaemon(true);
        t.start();
    }
}
