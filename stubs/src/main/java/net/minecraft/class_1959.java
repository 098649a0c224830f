// Stand-in for Minecraft's Biome (stubs/, see README): known by its registry id alone.
package net.minecraft;

public class class_1959 {
}
