// Stand-in for Minecraft's Entity (stubs/, see README): type, position, yaw and pitch.
package net.minecraft;

public class class_1297 {
    private final class_1299 type;
    public double x, y, z;
    public float yaw, pitch;

    public class_1297(class_1299 type) { this.type = type; }

    public class_1299 method_5864() { return type; }

    public float method_36454() { return yaw; }

    public float method_36455() { return pitch; }

    public class_2338 method_24515() { return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }

    public class_1923 method_31476() { return new class_1923(method_24515()); }
}
