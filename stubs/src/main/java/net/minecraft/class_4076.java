// Stand-in for Minecraft's ChunkSectionPos (stubs/, see README).
package net.minecraft;

public class class_4076 {
    public final class_1923 chunk;
    public final int sectionY;

    private class_4076(class_1923 chunk, int sectionY) {
        this.chunk = chunk;
        this.sectionY = sectionY;
    }

    /**
     * Keeps the chunk object rather than section coordinates.
     */
    public static class_4076 method_18681(class_1923 chunk, int sectionY) { return new class_4076(chunk, sectionY); }
}
