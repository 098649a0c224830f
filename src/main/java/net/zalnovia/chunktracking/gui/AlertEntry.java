package net.zalnovia.chunktracking.gui;

/**
 * A block found in a chunk, with how often it occurs there.
 * Keyed by blockId + dimension + chunkX + chunkZ.
 */
public class AlertEntry {
    public final String blockId;
    public final String dimension;
    public final int chunkX;
    public final int chunkZ;
    public final int centerX;
    public final int centerZ;
    /** Number of matching blocks in the chunk. */
    public int count;

    public AlertEntry(String blockId, String dimension, int chunkX, int chunkZ, int count) {
        this.blockId   = blockId;
        this.dimension = dimension;
        this.chunkX    = chunkX;
        this.chunkZ    = chunkZ;
        // Block coordinates of the chunk's middle: chunkX -2 gives -2*16+8 = -24, inside the
        // chunk's span of -32..-17.
        this.centerX   = chunkX * 16 + 8;
        this.centerZ   = chunkZ * 16 + 8;
        this.count     = count;
    }

    /** Unique key for deduplication. */
    public String key() {
        // Format is "dimension;chunkX;chunkZ;blockId". Including the dimension keeps equal chunk
        // coordinates in different dimensions apart.
        return dimension + ";" + chunkX + ";" + chunkZ + ";" + blockId;
    }
}
