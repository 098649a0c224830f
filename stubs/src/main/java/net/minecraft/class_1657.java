// Stand-in for Minecraft's PlayerEntity (stubs/, see README).
package net.minecraft;

public class class_1657 extends class_1297 {
    public class_1657() { super(new class_1299(class_2960.method_60655("minecraft", "player"))); }
}
