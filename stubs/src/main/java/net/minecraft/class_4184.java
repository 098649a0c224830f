// Stand-in for Minecraft's Camera (stubs/, see README): at the player's eyes.
package net.minecraft;

public class class_4184 {
    public class_243 method_19326() {
        class_1657 player = class_310.method_1551().field_1724;
        return player == null ? new class_243(0, 0, 0) : new class_243(player.x, player.y + 1.62, player.z);
    }
}
