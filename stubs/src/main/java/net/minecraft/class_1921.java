// Stand-in for Minecraft's RenderLayer (stubs/, see README).
package net.minecraft;

public class class_1921 {
    public static final class_1921 field_21695 = new class_1921("lines");

    private final String name;

    private class_1921(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
