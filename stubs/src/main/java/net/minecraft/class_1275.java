// Stand-in for Minecraft's Nameable (stubs/, see README).
package net.minecraft;

public interface class_1275 {
    boolean method_16914();

    class_2561 method_5477();
}
