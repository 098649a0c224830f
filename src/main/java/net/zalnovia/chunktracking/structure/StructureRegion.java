package net.zalnovia.chunktracking.structure;

import java.util.HashSet;
import java.util.Set;

/**
 * A connected group of chunks that belong to the same structure type
 * in the same dimension. Auto-assigned a number like "Village 1", "Village 2".
 */
public class StructureRegion {

    public final String displayName;  // prefix name, e.g. "Village"
    /**
     * The id is the display name plus a number counting regions of that name across all dimensions
     * in one rebuild.
     */
    public final String id;           // unique key, e.g. "Village 1"
    public final String dimension;
    // Packed (chunkX,chunkZ) keys for member chunks
    public final Set<Long> chunkKeys = new HashSet<>();
    // Cached center in world-block coords for navigation
    public int centerX, centerZ;

    public StructureRegion(String displayName, String id, String dimension) {
        this.displayName = displayName;
        this.id = id;
        this.dimension = dimension;
    }

    public void addChunk(int chunkX, int chunkZ) {
        chunkKeys.add(pack(chunkX, chunkZ));
        // The center is recomputed over all chunks on every add, so building a region of n chunks
        // costs O(n²).
        recalcCenter();
    }

    public boolean containsChunk(String dim, int chunkX, int chunkZ) {
        return this.dimension.equals(dim) && chunkKeys.contains(pack(chunkX, chunkZ));
    }

    private void recalcCenter() {
        long sumX = 0, sumZ = 0;
        for (long k : chunkKeys) {
            sumX += unpackX(k);
            sumZ += unpackZ(k);
        }
        int n = chunkKeys.size();
        // This is the integer mean of chunk coordinates, truncated toward zero, then the block
        // centre of that chunk. For example, chunks 0 and 1 give 1/2 = 0, so centerX = 8.
        centerX = (int)(sumX / n) * 16 + 8;
        centerZ = (int)(sumZ / n) * 16 + 8;
    }

    /**
     * Masking z to 32 bits stops the sign extension of a negative z from overwriting the x half.
     * pack(-1, 2) keeps 2 in the low word and -1 in the high word.
     */
    public static long pack(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }
    public static int unpackX(long k) { return (int)(k >> 32); }
    public static int unpackZ(long k) { return (int)(k & 0xFFFFFFFFL); }
}
