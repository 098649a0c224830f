// Stand-in for Minecraft's Structure (stubs/, see README): known by its registry id alone.
package net.minecraft;

public class class_3195 {
}
