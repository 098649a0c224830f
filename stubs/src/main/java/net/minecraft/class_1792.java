// Stand-in for Minecraft's Item (stubs/, see README).
package net.minecraft;

public class class_1792 {
    final class_2960 id;

    public class_1792(class_2960 id) { this.id = id; }
}
