// Stand-in for Minecraft's LockableContainerBlockEntity (stubs/, see README): the chest's and the
// barrel's block entity, slots and an optional custom name.
package net.minecraft;

import java.util.Arrays;

public class class_2624 extends class_2586 implements class_1263, class_1275 {
    private final class_1799[] slots;
    private String customName;

    public class_2624(class_2338 pos, int size) {
        super(pos);
        slots = new class_1799[size];
        Arrays.fill(slots, class_1799.EMPTY);
    }

    @Override public int method_5439() { return slots.length; }

    @Override public class_1799 method_5438(int slot) { return slots[slot]; }

    public void setStack(int slot, class_1799 stack) { slots[slot] = stack; }

    public void setCustomName(String name) { customName = name; }

    @Override public boolean method_16914() { return customName != null; }

    @Override public class_2561 method_5477() { return class_2561.method_43470(customName != null ? customName : "Container"); }
}
