// Stand-in for Minecraft's EntityType (stubs/, see README): an id and its name in words.
package net.minecraft;

public class class_1299 {
    private final class_2960 id;

    public class_1299(class_2960 id) { this.id = id; }

    /**
     * The id path in words; Minecraft returns a translated name.
     */
    public class_2561 method_5897() { return class_2561.method_43470(class_1799.words(id.method_12832())); }
}
