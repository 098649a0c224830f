// Stand-in for Minecraft's SoundInstance (stubs/, see README).
package net.minecraft;

public interface class_1113 {
}
