// Stand-in for Minecraft's StructureAccessor (stubs/, see README).
package net.minecraft;

public class class_5138 {
    public class_3449 method_26975(class_4076 pos, class_3195 structure, class_2791 holder) {
        return holder.method_12016().get(structure);
    }
}
