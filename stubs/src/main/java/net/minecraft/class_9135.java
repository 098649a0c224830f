// Stand-in for Minecraft's PacketCodecs (stubs/, see README): var-int, string and list codecs.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_9135 {
    public static final class_9139<class_9129, Integer> field_48550 = new class_9139<>() {
        @Override public Integer decode(class_9129 buf) { return buf.readVarInt(); }

        @Override public void encode(class_9129 buf, Integer value) { buf.writeVarInt(value); }
    };

    /**
     * Unlike Minecraft's string codec, which limits strings to 32767 characters, this one relies
     * on the stub buffer, which checks no length.
     */
    public static final class_9139<class_9129, String> field_48554 = new class_9139<>() {
        @Override public String decode(class_9129 buf) { return buf.readString(); }

        @Override public void encode(class_9129 buf, String value) { buf.writeString(value); }
    };

    public static <B extends class_9129, V> class_9139.class_9140<B, V, List<V>> method_56363() {
        return element -> new class_9139<>() {
            @Override public List<V> decode(B buf) {
                int size = buf.readVarInt();
                List<V> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) list.add(element.decode(buf));
                return list;
            }

            @Override public void encode(B buf, List<V> value) {
                buf.writeVarInt(value.size());
                for (V v : value) element.encode(buf, v);
            }
        };
    }
}
