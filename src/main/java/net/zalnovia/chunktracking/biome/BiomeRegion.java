/*
 * Holds one connected patch of chunks sharing a biome within one dimension, as a set of packed
 * chunk keys. It recomputes a block-coordinate centre every time a chunk is added; BiomeStore
 * builds these regions and the renderer reads the keys and centre.
 */
package net.zalnovia.chunktracking.biome;

import java.util.HashSet;
import java.util.Set;

public class BiomeRegion {
    public final String displayName;
    public final String id;
    public final String dimension;

    // Chunk coordinates packed as (chunkX << 32 | chunkZ)
    public final Set<Long> chunkKeys = new HashSet<>();

    public int centerX, centerZ; // actual block coords

    public BiomeRegion(String displayName, String id, String dimension) {
        this.displayName = displayName;
        this.id          = id;
        this.dimension   = dimension;
    }

    public void addChunk(int chunkX, int chunkZ) {
        chunkKeys.add(pack(chunkX, chunkZ));
        recalcCenter();
    }

    public boolean containsChunk(String dim, int chunkX, int chunkZ) {
        return dimension.equals(dim) && chunkKeys.contains(pack(chunkX, chunkZ));
    }

    private void recalcCenter() {
        long sumX = 0, sumZ = 0;
        for (long key : chunkKeys) {
            sumX += unpackX(key);
            sumZ += unpackZ(key);
        }
        int n = chunkKeys.size();
        // Long division truncates toward zero before scaling to blocks. For example, chunks 0 and
        // -1 sum to -1, and -1/2 = 0 gives centerX 8. The full recount on every addChunk makes
        // building an n-chunk region cost O(n²).
        centerX = (int)(sumX / n) * 16 + 8;
        centerZ = (int)(sumZ / n) * 16 + 8;
    }

    /**
     * z is masked so that a negative value cannot fill the high half. pack(1,-1) is
     * 0x00000001FFFFFFFF, and unpackZ casts the low half back to -1.
     */
    public static long pack(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }
    public static int unpackX(long key) { return (int)(key >> 32); }
    public static int unpackZ(long key) { return (int)(key & 0xFFFFFFFFL); }
}
