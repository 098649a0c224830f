// Stand-in for Minecraft's World (stubs/, see README): a view of one dimension's set of chunks,
// which the client world and the integrated server's world share.
package net.minecraft;

import java.util.Map;
import java.util.Set;

public class class_1937 {
    private final class_5321<class_1937> key;
    protected final Map<Long, class_2818> chunks;
    protected final Set<Long> loaded;

    public class_1937(class_5321<class_1937> key, Map<Long, class_2818> chunks, Set<Long> loaded) {
        this.key = key;
        this.chunks = chunks;
        this.loaded = loaded;
    }

    public class_5321<class_1937> method_27983() { return key; }

    public class_5455 method_30349() { return class_5455.INSTANCE; }

    /**
     * Fixed for every dimension; Minecraft takes these bounds from the dimension type.
     */
    public int method_31607() { return -64; }

    public int method_31600() { return 320; }

    public boolean method_8393(int chunkX, int chunkZ) { return loaded.contains(class_1923.method_8331(chunkX, chunkZ)); }

    public class_2818 method_8497(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(class_1923.method_8331(chunkX, chunkZ), k -> new class_2818(new class_1923(chunkX, chunkZ)));
    }

    /** The biome of the chunk at pos; plains where no chunk exists. */
    public class_6880<class_1959> method_23753(class_2338 pos) {
        class_2818 chunk = chunks.get(class_1923.method_8331(pos.method_10263() >> 4, pos.method_10260() >> 4));
        return chunk != null ? chunk.getBiome() : class_2791.PLAINS;
    }

    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        return method_8497(pos.method_10263() >> 4, pos.method_10260() >> 4).setBlockState(pos, state, this);
    }
}
