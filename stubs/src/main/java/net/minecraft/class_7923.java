// Stand-in for Minecraft's Registries (stubs/, see README), filled from standin/registries.txt.
package net.minecraft;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class class_7923 {
    public static final class_2378<class_2248> field_41175 = new class_2378<>(class_7924.field_41254);
    public static final class_2378<class_1792> field_41178 = new class_2378<>(class_7924.field_41197);
    static final class_2378<class_1959> BIOMES = new class_2378<>(class_7924.field_41236);
    static final class_2378<class_3195> STRUCTURES = new class_2378<>(class_7924.field_41246);

    static {
        // Loads entries from a text resource at class load, and a missing resource throws
        // NullPointerException.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                class_7923.class.getResourceAsStream("/standin/registries.txt"), StandardCharsets.UTF_8))) {
            String section = "", line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.startsWith("[")) { section = line; continue; }
                String[] parts = line.split(" ");
                class_2960 id = class_2960.method_12829(parts[0]);
                switch (section) {
                    case "[block]" -> field_41175.add(id, new class_2248(parts.length > 1 ? parts[1] : null));
                    case "[item]" -> field_41178.add(id, new class_1792(id));
                    case "[biome]" -> BIOMES.add(id, new class_1959());
                    case "[structure]" -> STRUCTURES.add(id, new class_3195());
                    // A line that comes before any section header lands here and throws.
                    default -> throw new IllegalStateException("No registry section for " + line);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
