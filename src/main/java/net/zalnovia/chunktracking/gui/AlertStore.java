package net.zalnovia.chunktracking.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Single source of truth for all alert entries.
 * The version counter increases whenever the entries change.
 */
public class AlertStore {
    /**
     * LinkedHashMap keeps insertion order for getAll. All access to it goes through synchronized
     * methods.
     */
    private static final Map<String, AlertEntry> entries = new LinkedHashMap<>();
    private static final AtomicInteger version = new AtomicInteger(0);

    /**
     * Removes old entries for this chunk and adds current results,
     * so the list always reflects the latest data for the chunk.
     */
    public static synchronized void updateChunk(String dimension, int chunkX, int chunkZ,
                                         Map<String, Integer> foundBlocks) {
        // Drops every entry of this chunk, whatever its block, so blocks no longer found
        // disappear. Re-added entries move to the end of the order.
        boolean changed = entries.entrySet()
                .removeIf(e -> e.getValue().dimension.equals(dimension)
                        && e.getValue().chunkX == chunkX
                        && e.getValue().chunkZ == chunkZ);

        for (Map.Entry<String, Integer> found : foundBlocks.entrySet()) {
            AlertEntry entry = new AlertEntry(found.getKey(), dimension, chunkX, chunkZ, found.getValue());
            entries.put(entry.key(), entry);
            changed = true;
        }

        // The version stays unchanged only when nothing was removed and foundBlocks was empty.
        if (changed) version.incrementAndGet();
    }

    public static synchronized void removeBlock(String blockId) {
        // Exact, case-sensitive match on blockId.
        boolean changed = entries.entrySet().removeIf(e -> e.getValue().blockId.equals(blockId));
        if (changed) version.incrementAndGet();
    }

    public static synchronized boolean contains(AlertEntry entry) {
        return entries.containsKey(entry.key());
    }

    public static synchronized List<AlertEntry> getAll() {
        // Returns a copy so callers can iterate without holding the lock.
        return new ArrayList<>(entries.values());
    }

    /**
     * Not synchronized; the atomic read is enough for polling whether to refresh.
     */
    public static int getVersion() {
        return version.get();
    }

    public static synchronized void clear() {
        entries.clear();
        // Bumps the version even if the map was already empty.
        version.incrementAndGet();
    }
}
