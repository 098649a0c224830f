/*
 * Declares the client-to-server request that asks for a scan of one chunk in a given dimension for
 * one block id; NbtClientNetwork sends it after checking that this ID can be sent.
 */
package net.zalnovia.chunktracking.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * C2S: client asks server to scan a chunk for data matching a given block.
 */
public record NbtRequestPayload(String dimensionKey, int chunkX, int chunkZ, String blockId)
        implements class_8710 {

    /**
     * Channel id in the "chunktracking" namespace with path "nbt_request"; the server side must
     * register the same id, or the client's canSend check fails and requests are silently skipped.
     */
    public static final class_8710.class_9154<NbtRequestPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("chunktracking", "nbt_request"));

    /**
     * Writes the four components in this order and reads them back through the canonical
     * constructor, so the pair order must match the record's constructor parameters.
     */
    public static final class_9139<class_9129, NbtRequestPayload> CODEC =
            class_9139.method_56905(
                    class_9135.field_48554, NbtRequestPayload::dimensionKey,
                    class_9135.field_48550, NbtRequestPayload::chunkX,
                    class_9135.field_48550, NbtRequestPayload::chunkZ,
                    class_9135.field_48554, NbtRequestPayload::blockId,
                    NbtRequestPayload::new
            );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        // Every instance reports the single shared ID, which ties it to this codec.
        return ID;
    }
}
