// Stand-in for Minecraft's ItemStack (stubs/, see README): item, count and an optional custom name.
package net.minecraft;

public class class_1799 {
    public static final class_1799 EMPTY = new class_1799(null, 0, null);

    private final class_1792 item;
    private final int count;
    private final String customName;

    public class_1799(class_1792 item, int count, String customName) {
        this.item = item;
        this.count = count;
        this.customName = customName;
    }

    public boolean method_7960() { return item == null || count <= 0 || item.id.method_12832().equals("air"); }

    public class_1792 method_7909() { return item; }

    public int method_7947() { return count; }

    /** The custom name, or the item's path in words. */
    public class_2561 method_7964() {
        // Builds a literal from the path; Minecraft gives the item's translated name.
        return class_2561.method_43470(customName != null ? customName : words(item.id.method_12832()));
    }

    /** A registry path in words: "diamond_sword" gives "Diamond Sword". */
    static String words(String path) {
        StringBuilder sb = new StringBuilder();
        for (String word : path.split("_")) {
            if (word.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }
}
