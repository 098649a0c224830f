// Stand-in for Minecraft's VertexConsumerProvider (stubs/, see README). Its Immediate records each
// line segment, transformed by the matrix it was given, instead of drawing it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);

    class class_4598 implements class_4597 {
        /** x1, y1, z1, x2, y2, z2 of each segment. */
        public final List<float[]> segments = new ArrayList<>();
        /** The colour of each segment, "r,g,b,a". */
        public final List<String> colours = new ArrayList<>();
        private String colour = "";
        public int flushes;
        private final List<Float> pending = new ArrayList<>();

        @Override public class_4588 getBuffer(class_1921 layer) {
            return new class_4588() {
                @Override public class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
                    Vector3f v = matrix.transformPosition(new Vector3f(x, y, z));
                    pending.add(v.x);
                    pending.add(v.y);
                    pending.add(v.z);
                    if (pending.size() == 6) {
                        float[] segment = new float[6];
                        for (int i = 0; i < 6; i++) segment[i] = pending.get(i);
                        segments.add(segment);
                        colours.add(colour);
                        pending.clear();
                    }
                    return this;
                }

                @Override public class_4588 method_22915(float red, float green, float blue, float alpha) {
                    colour = red + "," + green + "," + blue + "," + alpha;
                    return this;
                }

                // The normal is ignored, whereas Minecraft's buffers store it with the vertex.
                @Override public class_4588 method_22914(float x, float y, float z) { return this; }
            };
        }

        public void method_22994(class_1921 layer) { flushes++; }
    }
}
