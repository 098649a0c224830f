// Stand-in for Minecraft's DrawContext (stubs/, see README): nothing is rendered, each fill and
// text is recorded so that the stand-in client can print it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    public final List<String> drawn = new ArrayList<>();

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        drawn.add(String.format("fill %d,%d..%d,%d #%08X", x1, y1, x2, y2, color));
    }

    public int method_27535(class_327 renderer, class_2561 text, int x, int y, int color) {
        drawn.add(String.format("text \"%s\" at %d,%d", text.getString(), x, y));
        return x + renderer.method_1727(text.getString());
    }
}
