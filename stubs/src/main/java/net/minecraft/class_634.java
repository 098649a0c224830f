// Stand-in for Minecraft's ClientPlayNetworkHandler (stubs/, see README): block update packets
// set the block in the client world.
package net.minecraft;

public class class_634 {
    private final class_638 world;

    public class_634(class_638 world) { this.world = world; }

    public class_638 method_2890() { return world; }

    public void method_11136(class_2626 packet) {
        world.method_8652(packet.method_11309(), packet.method_11308(), 19);
    }

    public void method_11100(class_2637 packet) {
        packet.method_30621((pos, state) -> world.method_8652(pos, state, 19));
    }
}
