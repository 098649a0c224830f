// Stand-in for Minecraft's Block (stubs/, see README): its default state and the kind of block
// entity it carries, if any.
package net.minecraft;

public class class_2248 {
    private final String blockEntityKind;
    private final class_2680 defaultState;

    public class_2248(String blockEntityKind) {
        this.blockEntityKind = blockEntityKind;
        this.defaultState = new class_2680(this, new java.util.LinkedHashMap<>());
    }

    public class_2680 method_9564() { return defaultState; }

    /** A new block entity of this block's kind, or null for a block that carries none. */
    public class_2586 createBlockEntity(class_2338 pos) {
        if (blockEntityKind == null) return null;
        return switch (blockEntityKind) {
            case "container" -> new class_2624(pos, 27);
            case "sign" -> new class_2625(pos);
            case "lectern" -> new class_3722(pos);
            case "spawner" -> new class_2636(pos);
            case "banner" -> new class_2573(pos);
            case "beacon" -> new class_2580(pos);
            case "brewing_stand" -> new class_2589(pos);
            default -> throw new IllegalStateException("Unknown block entity kind " + blockEntityKind);
        };
    }

    @Override public String toString() { return String.valueOf(class_7923.field_41175.method_10221(this)); }
}
