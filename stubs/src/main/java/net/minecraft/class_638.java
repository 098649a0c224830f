// Stand-in for Minecraft's ClientWorld (stubs/, see README).
package net.minecraft;

import java.util.Map;
import java.util.Set;

public class class_638 extends class_1937 {
    public class_638(class_5321<class_1937> key, Map<Long, class_2818> chunks, Set<Long> loaded) {
        super(key, chunks, loaded);
    }
}
