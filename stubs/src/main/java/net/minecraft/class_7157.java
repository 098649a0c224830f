// Stand-in for Minecraft's CommandRegistryAccess (stubs/, see README).
package net.minecraft;

public class class_7157 {
}
