// Stand-in for Minecraft's Chunk (stubs/, see README): block states for y -64..319 (air where
// nothing was set), block entities by position, one biome and its structure starts.
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class class_2791 {
    private final class_1923 pos;
    private final Map<class_2338, class_2680> states = new HashMap<>();
    private final Map<class_2338, class_2586> blockEntities = new LinkedHashMap<>();
    private final Map<class_3195, class_3449> structureStarts = new LinkedHashMap<>();
    public static final class_6880<class_1959> PLAINS = biomeEntry(class_2960.method_60655("minecraft", "plains"));
    private class_6880<class_1959> biome = PLAINS;

    protected class_2791(class_1923 pos) { this.pos = pos; }

    public static class_6880<class_1959> biomeEntry(class_2960 id) {
        return new class_6880<>(class_5321.method_29179(class_7924.field_41236, id));
    }

    public class_1923 method_12004() { return pos; }

    public synchronized class_2680 method_8320(class_2338 pos) {
        class_2680 state = states.get(pos);
        return state != null ? state : class_7923.field_41175.method_10200(0).method_9564();
    }

    public synchronized class_2586 method_8321(class_2338 pos) { return blockEntities.get(pos); }

    public synchronized Set<class_2338> method_12021() { return new LinkedHashSet<>(blockEntities.keySet()); }

    public Map<class_3195, class_3449> method_12016() { return structureStarts; }

    public class_6880<class_1959> getBiome() { return biome; }

    public void setBiome(class_6880<class_1959> biome) { this.biome = biome; }

    /**
     * Sets the state and returns true when it changed. A new block replaces the old block's
     * entity with its own, or with none.
     */
    public synchronized boolean setBlockState(class_2338 pos, class_2680 state, class_1937 world) {
        class_2338 key = new class_2338(pos.method_10263(), pos.method_10264(), pos.method_10260());
        class_2680 old = method_8320(key);
        if (old.equals(state)) return false;
        states.put(key, state);
        if (old.method_26204() != state.method_26204()) {
            blockEntities.remove(key);
            class_2586 be = state.method_26204().createBlockEntity(key);
            if (be != null) {
                be.world = world;
                blockEntities.put(key, be);
            }
        }
        return true;
    }
}
