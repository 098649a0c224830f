/*
 * Keeps user-given names in a concurrent map keyed by strings from chunkKey or biomeKey, and
 * mirrors the whole map to names.json under WorldContext's log root. load reads the file once and
 * sets a flag, and clear empties the map and resets that flag so the next load reads the file
 * again. Each setter or successful remove rewrites the file on a new daemon thread from a snapshot
 * of the map.
 */
package net.zalnovia.chunktracking.rename;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.zalnovia.chunktracking.WorldContext;

/**
 * Persists custom names for tracked chunks and biome regions.
 * Keys:
 *   "chunk:<dim>:<cx>,<cz>"         → user-given name for the whole chunk
 *   "biome:<regionId>"              → user-given name for a biome region
 */
public class RenameStore {

    public enum Type { CHUNK, BIOME }

    /**
     * Immutable record of one name; for BIOME entries chunkX and chunkZ are 0 and only the centre
     * is meaningful.
     */
    public static class RenameEntry {
        public final String key;
        public final Type   type;
        public final String name;
        public final String dimension;
        // For chunks: the chunk coords
        public final int chunkX, chunkZ;
        // World coords of the named spot (chunk centre for chunks)
        public final int centerX, centerZ;

        public RenameEntry(String key, Type type, String name,
                           String dimension, int chunkX, int chunkZ,
                           int centerX, int centerZ) {
            this.key       = key;
            this.type      = type;
            this.name      = name;
            this.dimension = dimension;
            this.chunkX    = chunkX;
            this.chunkZ    = chunkZ;
            this.centerX   = centerX;
            this.centerZ   = centerZ;
        }
    }

    /**
     * Keyed by the same string held in each entry's key field, so a new name for a key replaces
     * the old one.
     */
    private static final Map<String, RenameEntry> entries = new ConcurrentHashMap<>();
    /**
     * Set before the file is read, so a missing or unreadable file is not retried until clear.
     */
    private static volatile boolean loaded = false;

    // ---- Public API ----

    public static void setChunkName(String dimension, int chunkX, int chunkZ, String name) {
        String key = chunkKey(dimension, chunkX, chunkZ);
        // Block at the chunk's middle: chunkX 3 gives 3*16+8 = 56, and chunkX -1 gives -8.
        int cx = chunkX * 16 + 8, cz = chunkZ * 16 + 8;
        entries.put(key, new RenameEntry(key, Type.CHUNK, name, dimension, chunkX, chunkZ, cx, cz));
        saveToDisk();
    }

    public static void setBiomeName(String regionId, String dimension,
                                    int centerX, int centerZ, String name) {
        String key = biomeKey(regionId);
        // Biome entries get chunk coords 0,0; the centre comes from the caller.
        entries.put(key, new RenameEntry(key, Type.BIOME, name, dimension, 0, 0, centerX, centerZ));
        saveToDisk();
    }

    public static void remove(String key) {
        // Writes only when the key was present, so removing an unknown key costs no disk write.
        if (entries.remove(key) != null) saveToDisk();
    }

    public static String getOrDefault(String key, String fallback) {
        RenameEntry e = entries.get(key);
        return e != null ? e.name : fallback;
    }

    public static boolean has(String key) {
        return entries.containsKey(key);
    }

    public static RenameEntry get(String key) {
        return entries.get(key);
    }

    public static List<RenameEntry> getAll() {
        // Returns a snapshot copy, so callers can iterate while names change.
        return new ArrayList<>(entries.values());
    }

    public static String chunkKey(String dimension, int cx, int cz) {
        // For dimension "d" and chunk 3,-2 this gives "chunk:d:3,-2".
        return "chunk:" + dimension + ":" + cx + "," + cz;
    }

    public static String biomeKey(String regionId) {
        return "biome:" + regionId;
    }

    // ---- Persistence ----

    public static synchronized void load() {
        // Entries already in memory are kept; loaded ones overwrite any with the same key.
        if (loaded) return;
        loaded = true;
        Path f = file();
        if (!Files.exists(f)) return;
        try (Reader r = Files.newBufferedReader(f)) {
            // An empty file yields null here, which leaves the store empty.
            JsonArray arr = new Gson().fromJson(r, JsonArray.class);
            if (arr == null) return;
            for (JsonElement el : arr) {
                // A non-object element throws and lands in the catch, so entries read before it
                // stay loaded.
                JsonObject obj = el.getAsJsonObject();
                String key  = obj.get("key").getAsString();
                // An unknown type name throws IllegalArgumentException, which the catch below
                // takes like any other malformed entry.
                Type   type = Type.valueOf(obj.get("type").getAsString());
                String name = obj.get("name").getAsString();
                String dim  = obj.get("dimension").getAsString();
                int cx = obj.has("chunkX")  ? obj.get("chunkX").getAsInt()  : 0;
                int cz = obj.has("chunkZ")  ? obj.get("chunkZ").getAsInt()  : 0;
                // Older records without centre fields fall back to the chunk middle, which is 8,8
                // when chunk coords are also absent.
                int centerX = obj.has("centerX") ? obj.get("centerX").getAsInt() : cx * 16 + 8;
                int centerZ = obj.has("centerZ") ? obj.get("centerZ").getAsInt() : cz * 16 + 8;
                entries.put(key, new RenameEntry(key, type, name, dim, cx, cz, centerX, centerZ));
            }
        } catch (IOException | RuntimeException e) {
            // On any read or parse failure the file is passed to WorldContext.keepAside.
            WorldContext.keepAside(f);
        }
    }

    public static void clear() {
        // The file is left untouched; only the memory copy and the loaded flag reset.
        entries.clear();
        loaded = false;
    }

    private static Path file() {
        return WorldContext.getLogRoot().resolve("names.json");
    }

    private static void saveToDisk() {
        // A fresh thread per change writes the whole map to names.json, replacing the file.
        Thread t = new Thread(() -> {
            Path f = file();
            try {
                Files.createDirectories(f.getParent());
                JsonArray arr = new JsonArray();
                for (RenameEntry e : new ArrayList<>(entries.values())) {
                    JsonObject obj = new JsonObject();
                    obj.addProperty("key",       e.key);
                    obj.addProperty("type",      e.type.name());
                    obj.addProperty("name",      e.name);
                    obj.addProperty("dimension", e.dimension);
                    obj.addProperty("chunkX",    e.chunkX);
                    obj.addProperty("chunkZ",    e.chunkZ);
                    obj.addProperty("centerX",   e.centerX);
                    obj.addProperty("centerZ",   e.centerZ);
                    arr.add(obj);
                }
                Files.writeString(f, new Gson().toJson(arr));
            } catch (IOException ignored) {}
        }, "ChunkTrack-NameSave");
        // Daemon, so a pending save does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }
}
