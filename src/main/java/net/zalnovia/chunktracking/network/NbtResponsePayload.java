/*
 * Declares the server-to-client reply that carries the scan results for one chunk and block id as
 * a list of strings, without a dimension. NbtClientNetwork receives it and caches the list under
 * "chunkX,chunkZ:blockId".
 */
package net.zalnovia.chunktracking.network;

import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * S2C: server sends scan results back as a list of strings.
 */
public record NbtResponsePayload(int chunkX, int chunkZ, String blockId, List<String> entries)
        implements class_8710 {

    /**
     * Channel id "chunktracking:nbt_response", which NbtClientNetwork registers its receiver on.
     */
    public static final class_8710.class_9154<NbtResponsePayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("chunktracking", "nbt_response"));

    /**
     * Field order is chunkX, chunkZ, blockId, then entries; entries reuses blockId's string codec,
     * adapted by method_56433 to encode the whole list.
     */
    public static final class_9139<class_9129, NbtResponsePayload> CODEC =
            class_9139.method_56905(
                    class_9135.field_48550,                                     NbtResponsePayload::chunkX,
                    class_9135.field_48550,                                     NbtResponsePayload::chunkZ,
                    class_9135.field_48554,                                     NbtResponsePayload::blockId,
                    class_9135.field_48554.method_56433(class_9135.method_56363()), NbtResponsePayload::entries,
                    NbtResponsePayload::new
            );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        // Every instance reports the single shared ID.
        return ID;
    }
}
