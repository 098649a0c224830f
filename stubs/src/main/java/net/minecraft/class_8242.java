// Stand-in for Minecraft's SignText (stubs/, see README): four lines.
package net.minecraft;

public class class_8242 {
    private final class_2561[] lines = new class_2561[4];

    public class_8242() {
        for (int i = 0; i < lines.length; i++) lines[i] = class_2561.method_43470("");
    }

    /**
     * Ignores filtered, unlike Minecraft, which returns the filtered lines when it is true.
     */
    public class_2561[] method_49877(boolean filtered) { return lines.clone(); }

    public void setLine(int index, String text) { lines[index] = class_2561.method_43470(text); }
}
