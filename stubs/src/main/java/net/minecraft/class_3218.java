// Stand-in for Minecraft's ServerWorld (stubs/, see README).
package net.minecraft;

import java.util.Map;
import java.util.Set;

public class class_3218 extends class_1937 {
    private final class_5138 structureAccessor = new class_5138();

    public class_3218(class_5321<class_1937> key, Map<Long, class_2818> chunks, Set<Long> loaded) {
        super(key, chunks, loaded);
    }

    public class_5138 method_27056() { return structureAccessor; }

    /** The chunk if the server has it, else null (or a new one when create is set). */
    public class_2791 method_8402(int chunkX, int chunkZ, class_2806 status, boolean create) {
        return create ? method_8497(chunkX, chunkZ) : chunks.get(class_1923.method_8331(chunkX, chunkZ));
    }
}
