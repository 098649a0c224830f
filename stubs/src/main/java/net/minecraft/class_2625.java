// Stand-in for Minecraft's SignBlockEntity (stubs/, see README).
package net.minecraft;

public class class_2625 extends class_2586 {
    private final class_8242 frontText = new class_8242();

    public class_2625(class_2338 pos) { super(pos); }

    public class_8242 method_49853() { return frontText; }
}
