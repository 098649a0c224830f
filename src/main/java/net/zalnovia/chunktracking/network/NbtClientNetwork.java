package net.zalnovia.chunktracking.network;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * Client-side cache of chunk scan replies, keyed "chunkX,chunkZ:blockId" with no dimension, so
 * equal coordinates in two dimensions share one entry.
 */
public class NbtClientNetwork {
    // Results received from the server: chunk_x,chunk_z:block_id -> entry list
    private static final Map<String, List<String>> responseCache = new ConcurrentHashMap<>();
    // Time of the last request per chunk+block, used for throttling
    private static final Map<String, Long> lastRequestTime = new ConcurrentHashMap<>();
    private static final long REQUEST_THROTTLE_MS = 250; // minimum ms between re-requests for same chunk+block

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(NbtResponsePayload.ID,
                (payload, context) -> {
                    // The receiver runs off the client thread; execute() hands the cache write to
                    // the client thread.
                    context.client().execute(() -> {
                        String key = payload.chunkX() + "," + payload.chunkZ() + ":" + payload.blockId();
                        // A later reply for the same key replaces the earlier list instead of
                        // merging with it.
                        responseCache.put(key, payload.entries());
                    });
                });
    }

    /** Request NBT scan for a chunk+block from the server. Throttled to avoid spam. */
    public static void requestChunk(String dimensionKey, int chunkX, int chunkZ, String blockId) {
        String key = chunkX + "," + chunkZ + ":" + blockId;
        long now = System.currentTimeMillis();
        Long last = lastRequestTime.get(key);
        // A repeat request for the same key within 250 ms is dropped, e.g. at 1000 and then 1200
        // the second is skipped, while one at 1250 goes out.
        if (last != null && now - last < REQUEST_THROTTLE_MS) return;
        // The timestamp is stored before the send check, so a request that could not be sent still
        // starts the throttle window.
        lastRequestTime.put(key, now);

        // When the server has no receiver for this channel, nothing is sent and nothing is
        // reported back.
        if (ClientPlayNetworking.canSend(NbtRequestPayload.ID)) {
            ClientPlayNetworking.send(new NbtRequestPayload(dimensionKey, chunkX, chunkZ, blockId));
        }
    }

    /** Returns the server's results for this chunk+block, or null if none have arrived yet. */
    public static List<String> getCachedResponse(int chunkX, int chunkZ, String blockId) {
        return responseCache.get(chunkX + "," + chunkZ + ":" + blockId);
    }

    /**
     * Drops both cached replies and throttle times, so the next request for any key goes out at
     * once.
     */
    public static void clear() {
        responseCache.clear();
        lastRequestTime.clear();
    }
}
