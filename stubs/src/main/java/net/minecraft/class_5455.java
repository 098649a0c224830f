// Stand-in for Minecraft's DynamicRegistryManager (stubs/, see README): biomes and structures.
package net.minecraft;

public class class_5455 {
    public static final class_5455 INSTANCE = new class_5455();

    @SuppressWarnings("unchecked")
    public <E> class_2378<E> method_30530(class_5321<class_2378<E>> key) {
        // Knows only the structure and biome registries, so every other key throws.
        if (key.equals(class_7924.field_41246)) return (class_2378<E>) class_7923.STRUCTURES;
        if (key.equals(class_7924.field_41236)) return (class_2378<E>) class_7923.BIOMES;
        throw new IllegalStateException("Missing registry: " + key);
    }
}
