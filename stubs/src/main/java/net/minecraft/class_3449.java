// Stand-in for Minecraft's StructureStart (stubs/, see README).
package net.minecraft;

public class class_3449 {
    private final boolean hasChildren;

    public class_3449(boolean hasChildren) { this.hasChildren = hasChildren; }

    public boolean method_16657() { return hasChildren; }
}
