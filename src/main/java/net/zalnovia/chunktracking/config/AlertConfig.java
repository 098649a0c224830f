/*
 * Keeps one process-wide, insertion-ordered set of block ids in a static field, stored as a
 * pretty-printed JSON array under the working directory's config folder. load replaces the set
 * from disk. addAlert and removeAlert lowercase their argument and rewrite the whole file only
 * when the set actually changed; removeAlert also drops that id's entries from AlertStore.
 * getAlertBlocks and isAlertBlock only read the set.
 */
package net.zalnovia.chunktracking.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.zalnovia.chunktracking.ChunkTracking;
import net.zalnovia.chunktracking.WorldContext;
import net.zalnovia.chunktracking.gui.AlertStore;

/**
 * Manages a persistent list of block IDs the user wants alerts for.
 * Stored in config/chunktracking_alerts.json.
 */
public class AlertConfig {

    private static final Path CONFIG_PATH = Paths.get("config", "chunktracking_alerts.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // e.g. "minecraft:netherite_block"
    private static Set<String> alertBlocks = new LinkedHashSet<>();

    /**
     * Replaces the set rather than refilling it. A missing file, an empty file (Gson yields null),
     * a read error or a file that holds no list of ids all leave an empty set.
     */
    public static void load() {
        if (!Files.exists(CONFIG_PATH)) {
            alertBlocks = new LinkedHashSet<>();
            ChunkTracking.LOGGER.info("[ChunkTracking] No alert config found, starting fresh.");
            return;
        }
        try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
            // The anonymous TypeToken subclass keeps the element type Set<String>, which a plain
            // Set.class would lose, so Gson reads the file as a JSON array of strings.
            Type type = new TypeToken<Set<String>>(){}.getType();
            Set<String> loaded = GSON.fromJson(reader, type);
            // Copying into a LinkedHashSet gives a mutable set for addAlert and removeAlert and
            // keeps the order the ids had in the file.
            alertBlocks = loaded != null ? new LinkedHashSet<>(loaded) : new LinkedHashSet<>();
            ChunkTracking.LOGGER.info("[ChunkTracking] Loaded {} alert block(s).", alertBlocks.size());
        } catch (IOException | JsonParseException e) {
            ChunkTracking.LOGGER.error("[ChunkTracking] Failed to load alert config: {}", e.getMessage());
            alertBlocks = new LinkedHashSet<>();
            WorldContext.keepAside(CONFIG_PATH);
        }
    }

    public static void save() {
        try {
            // Creates the config folder on the first save, and the writer then truncates and
            // replaces the whole file. A failure is only logged, and the in-memory set keeps the
            // change.
            Files.createDirectories(CONFIG_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
                GSON.toJson(alertBlocks, writer);
            }
        } catch (IOException e) {
            ChunkTracking.LOGGER.error("[ChunkTracking] Failed to save alert config: {}", e.getMessage());
        }
    }

    public static boolean addAlert(String blockId) {
        // Lowercasing makes "Minecraft:Stone" and "minecraft:stone" one entry; a duplicate returns
        // false and skips the write.
        boolean added = alertBlocks.add(blockId.toLowerCase());
        if (added) save();
        return added;
    }

    public static boolean removeAlert(String blockId) {
        boolean removed = alertBlocks.remove(blockId.toLowerCase());
        if (removed) {
            save();
            // Remove stale entries from the store immediately
            AlertStore.removeBlock(blockId.toLowerCase());
        }
        return removed;
    }

    public static Set<String> getAlertBlocks() {
        // The view tracks later adds and removes, but load swaps in a new set, so a view taken
        // before load keeps showing the old one.
        return Collections.unmodifiableSet(alertBlocks);
    }

    public static boolean isAlertBlock(String blockId) {
        return alertBlocks.contains(blockId.toLowerCase());
    }
}
