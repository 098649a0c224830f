// Stand-in for Minecraft's BrewingStandBlockEntity (stubs/, see README).
package net.minecraft;

public class class_2589 extends class_2624 {
    public class_2589(class_2338 pos) { super(pos, 5); }
}
