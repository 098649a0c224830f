// Stand-in for Minecraft's MobSpawnerLogic (stubs/, see README): the entity type it spawns.
package net.minecraft;

public class class_1917 {
    private class_1299 type;
    private class_1297 rendered;

    public void setEntityType(class_1299 type) {
        this.type = type;
        this.rendered = null;
    }

    public class_1297 method_8283(class_1937 world, class_2338 pos) {
        if (rendered == null && type != null) rendered = new class_1297(type);
        return rendered;
    }
}
