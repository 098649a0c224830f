// Stand-in for Minecraft's PlayerManager (stubs/, see README): the server's view distance, in chunks.
package net.minecraft;

public class class_3324 {
    // server.properties' default view-distance
    private final int viewDistance = 10;

    public int method_14568() { return viewDistance; }
}
