/*
 * Walks every dimension ChunkLogStore lists, every chunk in it and every block count in each
 * chunk. It builds a new AlertEntry for each block id that contains the query, ignoring case.
 * Nothing is written to AlertStore.
 */
package net.zalnovia.chunktracking.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.zalnovia.chunktracking.scanner.ChunkLogStore;

/**
 * Searches the shared ChunkLogStore for blocks whose ID contains the query,
 * sorted by count, highest first.
 */
public class ChunkLogSearcher {

    public static List<AlertEntry> search(String query) {
        List<AlertEntry> results = new ArrayList<>();
        String lowerQuery = query.toLowerCase().trim();
        // A blank query would match every id, since every string contains the empty string, so it
        // returns no results instead.
        if (lowerQuery.isEmpty()) return results;

        List<String> dims = ChunkLogStore.getAvailableDimensions();
        for (String dimensionKey : dims) {
            Map<String, Map<String, Integer>> dimData = ChunkLogStore.getDimension(dimensionKey);

            for (Map.Entry<String, Map<String, Integer>> chunkEntry : dimData.entrySet()) {
                // Chunk keys are read as "x,z", so " -3, 7" gives -3 and 7; keys with another
                // number of parts or with non-numeric parts are skipped.
                String[] parts = chunkEntry.getKey().split(",");
                if (parts.length != 2) continue;

                int chunkX, chunkZ;
                try {
                    chunkX = Integer.parseInt(parts[0].trim());
                    chunkZ = Integer.parseInt(parts[1].trim());
                } catch (NumberFormatException e) {
                    continue;
                }

                for (Map.Entry<String, Integer> blockEntry : chunkEntry.getValue().entrySet()) {
                    if (blockEntry.getKey().toLowerCase().contains(lowerQuery)) {
                        results.add(new AlertEntry(
                            blockEntry.getKey(),
                            dimensionKey,
                            chunkX, chunkZ,
                            blockEntry.getValue()
                        ));
                    }
                }
            }
        }

        // List.sort is stable, so entries with equal counts keep the order in which they were
        // found.
        results.sort(Comparator.comparingInt((AlertEntry e) -> e.count).reversed());
        return results;
    }
}
