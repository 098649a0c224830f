// Stand-in for Minecraft's RenderTickCounter (stubs/, see README).
package net.minecraft;

/**
 * Empty here; Minecraft's counter gives the tick delta for the frame.
 */
public class class_9779 {
}
