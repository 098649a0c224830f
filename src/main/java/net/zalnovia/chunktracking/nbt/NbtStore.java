/*
 * Holds tagged text lines per block position in a concurrent map keyed "dimension:x,y,z", filled
 * from a gzip-compressed JSON file under WorldContext.getLogRoot() and written back by background
 * threads. loadFromDisk reads the file at most once until clear resets the flag, and it merges
 * into what the map already holds. setEntry and setChunkEntries are the only callers of
 * saveToDisk. Each starts a save when more than two seconds have passed since the last one, so a
 * change made inside that window stays unsaved until a later setter call falls outside it.
 */
package net.zalnovia.chunktracking.nbt;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.zalnovia.chunktracking.WorldContext;

public class NbtStore {

    private static final Map<String, List<String>> nbtData = new ConcurrentHashMap<>();
    private static volatile boolean loaded = false;
    /**
     * Starting at 0 makes the first setter call always save.
     */
    private static volatile long lastSaveTime = 0;
    private static final long SAVE_DEBOUNCE_MS = 2000;

    public static void setEntry(String dimension, int x, int y, int z, List<String> lines) {
        String key = dimension + ":" + x + "," + y + "," + z;
        // ConcurrentHashMap rejects null values, so a null or empty list removes the key instead.
        if (lines == null || lines.isEmpty()) {
            nbtData.remove(key);
        } else {
            nbtData.put(key, lines);
        }
        long now = System.currentTimeMillis();
        // After a save at t=1000 ms, a call at t=2500 skips saving because 1500 is not above 2000,
        // and a call at t=3001 saves.
        if (now - lastSaveTime > SAVE_DEBOUNCE_MS) {
            lastSaveTime = now;
            saveToDisk();
        }
    }

    public static void setChunkEntries(String dimension, int chunkX, int chunkZ,
                                       Map<String, List<String>> posToLines) {
        // Bounds are inclusive: chunkX -1 covers x from -16 to -1.
        int minX = chunkX * 16, maxX = minX + 15;
        int minZ = chunkZ * 16, maxZ = minZ + 15;
        String prefix = dimension + ":";
        // Every key of this dimension whose x and z fall in the chunk is removed, at any y, so
        // block entities missing from posToLines vanish. Keys that do not parse are kept.
        nbtData.keySet().removeIf(k -> {
            if (!k.startsWith(prefix)) return false;
            // For example, "d:-5,70,12" leaves "-5,70,12", and only parts 0 and 2 are parsed.
            String[] coords = k.substring(prefix.length()).split(",");
            if (coords.length != 3) return false;
            try {
                int x = Integer.parseInt(coords[0]);
                int z = Integer.parseInt(coords[2]);
                return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
            } catch (NumberFormatException e) {
                return false;
            }
        });
        for (Map.Entry<String, List<String>> e : posToLines.entrySet()) {
            nbtData.put(prefix + e.getKey(), e.getValue());
        }
        long now = System.currentTimeMillis();
        if (now - lastSaveTime > SAVE_DEBOUNCE_MS) {
            lastSaveTime = now;
            saveToDisk();
        }
    }

    public static List<String> getEntry(String dimension, int x, int y, int z) {
        // Returns the stored list object itself, or null when the position has no entry.
        return nbtData.get(dimension + ":" + x + "," + y + "," + z);
    }

    public static void clear() { nbtData.clear(); loaded = false; }

    public static synchronized void loadFromDisk() {
        // The flag is set before reading, so a missing or unreadable file is not tried again until
        // clear.
        if (loaded) return;
        loaded = true;
        Path f = file();
        if (!Files.exists(f)) return;
        try (InputStream fis   = Files.newInputStream(f);
             GZIPInputStream gz = new GZIPInputStream(fis);
             Reader r          = new InputStreamReader(gz)) {
            JsonObject root =
                    new Gson().fromJson(r, JsonObject.class);
            // A file cut off just after its header reads as no document: it is unreadable too
            if (root == null) throw new EOFException();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                List<String> lines = new ArrayList<>();
                for (JsonElement el : e.getValue().getAsJsonArray())
                    lines.add(el.getAsString());
                nbtData.put(e.getKey(), lines);
            }
        } catch (IOException | JsonParseException e) {
            // Entries read before the failure stay in the map.
            WorldContext.keepAside(f);
        }
    }

    private static Path file() {
        return WorldContext.getLogRoot().resolve("nbt_data.json.gz");
    }

    private static void saveToDisk() {
        // Each save runs on its own daemon thread, which does not keep the JVM alive. The snapshot
        // is taken when the thread runs, not when the save was requested.
        Thread t = new Thread(() -> {
            Path f = file();
            Map<String, List<String>> snapshot = new LinkedHashMap<>(nbtData);
            try {
                Files.createDirectories(f.getParent());
                JsonObject root = new JsonObject();
                for (Map.Entry<String, List<String>> e : snapshot.entrySet()) {
                    JsonArray arr = new JsonArray();
                    for (String line : e.getValue()) arr.add(line);
                    root.add(e.getKey(), arr);
                }
                // Closing the writer closes the gzip stream, which finishes the compressed file;
                // newOutputStream replaces any earlier content.
                try (OutputStream fos     = Files.newOutputStream(f);
                     GZIPOutputStream gz = new GZIPOutputStream(fos);
                     Writer w             = new OutputStreamWriter(gz)) {
                    w.write(new Gson().toJson(root));
                }
            } catch (IOException ignored) {}
        }, "ChunkTrack-NbtSave");
        t.setDaemon(true); t.start();
    }
}
