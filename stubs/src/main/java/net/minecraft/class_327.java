// Stand-in for Minecraft's TextRenderer (stubs/, see README): 6 pixels a visible character.
package net.minecraft;

public class class_327 {
    /**
     * A fixed six pixels each, whereas Minecraft uses each glyph's own width.
     */
    public int method_1727(String text) { return 6 * text.replaceAll("§.", "").length(); }
}
