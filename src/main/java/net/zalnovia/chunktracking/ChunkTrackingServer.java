/*
 * Answers a client's request for details about one block type inside one chunk, using the request
 * and response payloads registered here. The receiver queues its work on the server, then checks
 * the dimension, the player's world and distance, and that the chunk is loaded. It scans the
 * chunk's block entity positions for the block. Each hit becomes an "x,y,z||line||line" string
 * built from formatBlockEntity and formatStateProperties, up to MAX_ENTRIES. When no block entity
 * position holds the block, findFirstMatchingBlock supplies one position that reports only state
 * properties. Any exception drops the reply silently.
 */
package net.zalnovia.chunktracking;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.zalnovia.chunktracking.network.NbtRequestPayload;
import net.zalnovia.chunktracking.network.NbtResponsePayload;
import net.minecraft.class_1263;
import net.minecraft.class_1275;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_1917;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2573;
import net.minecraft.class_2580;
import net.minecraft.class_2586;
import net.minecraft.class_2589;
import net.minecraft.class_2625;
import net.minecraft.class_2636;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2818;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3722;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8242;
import net.minecraft.server.MinecraftServer;

public class ChunkTrackingServer implements ModInitializer {

    /**
     * The size check runs after each add, so the scan stops at exactly 8 entries; the fallback
     * path only runs with an empty list and adds at most one.
     */
    private static final int MAX_ENTRIES = 8;

    @Override
    public void onInitialize() {
        // Register payload types on the server side
        PayloadTypeRegistry.playC2S().register(NbtRequestPayload.ID, NbtRequestPayload.CODEC);
        // Requests are registered client-to-server and responses server-to-client, matching the
        // receiver and the send call below.
        PayloadTypeRegistry.playS2C().register(NbtResponsePayload.ID, NbtResponsePayload.CODEC);

        // Handle block NBT requests from clients
        ServerPlayNetworking.registerGlobalReceiver(NbtRequestPayload.ID, (payload, context) -> {
            MinecraftServer server = context.server();
            // Everything after this point runs as a task handed to the server's execute, not
            // inside the receiver callback itself.
            server.execute(() -> {
                // Any exception thrown while handling the request ends it with no response sent.
                try {
                    // Resolve dimension
                    class_2960 dimId = class_2960.method_12829(payload.dimensionKey());
                    // A dimension string that does not parse yields null, and the request gets no
                    // answer.
                    if (dimId == null) return;
                    class_5321<class_1937> worldKey = class_5321.method_29179(class_7924.field_41223, dimId);
                    class_3218 world = server.method_3847(worldKey);
                    if (world == null) return;

                    // Answer only for a chunk the requesting player can see: in its own world and
                    // within the server's view distance
                    class_3222 player = context.player();
                    class_1923 playerChunk = player.method_31476();
                    int viewDistance = server.method_3760().method_14568();
                    // Each axis is checked on its own, giving a square of chunks: with the player
                    // in chunk (10, -3) and a view distance of 8, chunk (18, -3) passes and (19,
                    // -3) is refused.
                    if (player.method_51469() != world
                            || Math.abs(payload.chunkX() - playerChunk.field_9181) > viewDistance
                            || Math.abs(payload.chunkZ() - playerChunk.field_9180) > viewDistance) return;

                    // Ensure chunk is loaded
                    if (!world.method_8393(payload.chunkX(), payload.chunkZ())) return;
                    class_2818 chunk = world.method_8497(payload.chunkX(), payload.chunkZ());

                    // Resolve block type
                    class_2960 requestedBlockId = class_2960.method_12829(payload.blockId());
                    if (requestedBlockId == null) return;
                    class_2248 requestedBlock = class_7923.field_41175.method_10223(requestedBlockId);

                    List<String> entries = new ArrayList<>();
                    // This is set for any matching position, including ones that end up with no
                    // lines, so the fallback scan runs only when no block entity position holds
                    // the requested block.
                    boolean foundAny = false;

                    // Scan all block entity positions in the chunk
                    for (class_2338 pos : chunk.method_12021()) {
                        class_2680 state = chunk.method_8320(pos);
                        // Blocks are compared by identity with the registry lookup result, not by
                        // id string.
                        if (state.method_26204() != requestedBlock) continue;
                        foundAny = true;

                        class_2586 be = chunk.method_8321(pos);
                        List<String> lines = new ArrayList<>();

                        if (be != null) {
                            lines.addAll(formatBlockEntity(be));
                        }

                        // Format block state properties
                        lines.addAll(formatStateProperties(state));

                        // Skip positions with nothing to report
                        if (lines.isEmpty()) continue;

                        // Build entry string: x,y,z||line1||line2||...
                        StringBuilder sb = new StringBuilder();
                        // A chest at (16, 64, -5) holding 74 stone would give
                        // "16,64,-5||ITEM§minecraft:stone§74§Stone" followed by one TXT line per
                        // state property.
                        sb.append(pos.method_10263()).append(",").append(pos.method_10264()).append(",").append(pos.method_10260());
                        for (String line : lines) {
                            sb.append("||").append(line);
                        }
                        entries.add(sb.toString());

                        // The check sits after the add, so at most MAX_ENTRIES positions are
                        // reported even if more match.
                        if (entries.size() >= MAX_ENTRIES) break;
                    }

                    // If no block entities matched, pick the first matching position for state info
                    if (!foundAny) {
                        // The world's Y bounds are passed so the search covers the chunk's full
                        // height, with the upper bound exclusive.
                        class_2338 examplePos = findFirstMatchingBlock(chunk, requestedBlock, world.method_31607(), world.method_31600());
                        if (examplePos != null) {
                            class_2680 state = chunk.method_8320(examplePos);
                            List<String> lines = formatStateProperties(state);
                            if (!lines.isEmpty()) {
                                StringBuilder sb = new StringBuilder();
                                sb.append(examplePos.method_10263()).append(",").append(examplePos.method_10264()).append(",").append(examplePos.method_10260());
                                for (String l : lines) {
                                    sb.append("||").append(l);
                                }
                                entries.add(sb.toString());
                            }
                        }
                    }

                    // Send response back to requesting player
                    NbtResponsePayload response = new NbtResponsePayload(
                            payload.chunkX(), payload.chunkZ(),
                            payload.blockId(), entries);
                    // A response is sent even when entries is empty, so the client always gets an
                    // answer for a request that passed the checks.
                    ServerPlayNetworking.send(context.player(), response);
                } catch (Exception e) {
                    // Silently ignore errors on server side
                }
            });
        });
    }

    /**
     * Scans a chunk to find the first block matching the target.
     */
    private static class_2338 findFirstMatchingBlock(class_2818 chunk, class_2248 target, int minY, int maxY) {
        // Columns are visited x-major, then z, with y innermost. The first hit is therefore the
        // lowest match in the first column that has one. For a height of 384, a miss costs
        // 16·16·384 = 98,304 state reads.
        int baseX = chunk.method_12004().method_8326();
        int baseZ = chunk.method_12004().method_8328();
        class_2338.class_2339 mutable = new class_2338.class_2339();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = minY; y < maxY; y++) {
                    mutable.method_10103(baseX + x, y, baseZ + z);
                    if (chunk.method_8320(mutable).method_26204() == target) {
                        return mutable.method_10062();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Produces one "TXT§Name: value" line per property, using formatName for the label and the
     * value's toString; a block with no properties yields an empty list.
     */
    private static List<String> formatStateProperties(class_2680 state) {
        List<String> lines = new ArrayList<>();
        for (class_2769<?> prop : state.method_28501()) {
            Comparable<?> value = state.method_11654(prop);
            lines.add("TXT\u00A7" + formatName(prop.method_11899()) + ": " + value);
        }
        return lines;
    }

    /**
     * Each kind of block entity is checked in its own try, so a failure in one section keeps the
     * lines already gathered. A block entity matching several kinds gets lines from each, in the
     * order below.
     */
    private static List<String> formatBlockEntity(class_2586 be) {
        List<String> lines = new ArrayList<>();

        // Nameable
        try {
            if (be instanceof class_1275 nameable) {
                if (nameable.method_16914()) {
                    lines.add("TXT\u00A7Name: " + nameable.method_5477().getString());
                }
            }
        } catch (Exception e) {}

        // Inventory
        try {
            if (be instanceof class_1263 inv) {
                // Linked maps keep item ids in first-seen slot order, so the output order follows
                // the inventory.
                Map<String, int[]> itemData = new LinkedHashMap<>();
                Map<String, String> displayNames = new LinkedHashMap<>();
                for (int i = 0; i < inv.method_5439(); i++) {
                    class_1799 stack = inv.method_5438(i);
                    if (!stack.method_7960()) {
                        String id = class_7923.field_41178.method_10221(stack.method_7909()).toString();
                        // Counts are summed across slots per item id: slots with 64 and 10 of the
                        // same item give one line with 74.
                        itemData.computeIfAbsent(id, k -> new int[1])[0] += stack.method_7947();
                        // The display name comes from the first stack seen for that id; later
                        // stacks with other names do not change it.
                        displayNames.putIfAbsent(id, stack.method_7964().getString());
                    }
                }
                if (!itemData.isEmpty()) {
                    for (var e : itemData.entrySet()) {
                        lines.add("ITEM\u00A7" + e.getKey() + "\u00A7" + e.getValue()[0] + "\u00A7" + displayNames.get(e.getKey()));
                    }
                } else {
                    // An inventory with every slot empty still reports a line, unlike the other
                    // sections.
                    lines.add("TXT\u00A7Empty");
                }
            }
        } catch (Exception e) {}

        // Signs
        try {
            if (be instanceof class_2625 sign) {
                List<String> frontLines = new ArrayList<>();
                class_8242 text = sign.method_49853();
                for (class_2561 line : text.method_49877(false)) {
                    // Blank lines are dropped after trimming, and the rest are joined with " / ";
                    // a sign with no text adds nothing.
                    String s = line.getString().trim();
                    if (!s.isEmpty()) frontLines.add(s);
                }
                if (!frontLines.isEmpty()) {
                    lines.add("TXT\u00A7Text: " + String.join(" / ", frontLines));
                }
            }
        } catch (Exception e) {}

        // Banners
        try {
            if (be instanceof class_2573) {
                lines.add("TXT\u00A7Banner (custom patterns)");
            }
        } catch (Exception e) {}

        // Beacons
        try {
            if (be instanceof class_2580) {
                lines.add("TXT\u00A7Beacon");
            }
        } catch (Exception e) {}

        // Brewing Stands
        try {
            if (be instanceof class_2589) {
                lines.add("TXT\u00A7Brewing Stand");
            }
        } catch (Exception e) {}

        // Lecterns
        try {
            if (be instanceof class_3722 lectern) {
                class_1799 book = lectern.method_17520();
                if (!book.method_7960()) {
                    String id = class_7923.field_41178.method_10221(book.method_7909()).toString();
                    // The count is always written as 1 for the held book.
                    lines.add("ITEM\u00A7" + id + "\u00A7" + 1 + "\u00A7" + book.method_7964().getString());
                }
            }
        } catch (Exception e) {}

        // Spawners
        try {
            if (be instanceof class_2636 spawner) {
                class_1917 logic = spawner.method_11390();
                class_1297 entry = logic.method_8283(spawner.method_10997(), spawner.method_11016());
                // No line is added when the spawner yields no entity for this world and position.
                if (entry != null) {
                    lines.add("TXT\u00A7Spawns: " + entry.method_5864().method_5897().getString());
                }
            }
        } catch (Exception e) {}

        return lines;
    }

    /**
     * Splits on underscores and capitalises the first letter of each part, leaving the rest
     * unchanged: "light_level" becomes "Light Level". Empty parts from doubled or edge underscores
     * are skipped, so "a__b" becomes "A B".
     */
    private static String formatName(String path) {
        String[] words = path.split("_");
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            if (!word.isEmpty()) {
                if (sb.length() > 0) sb.append(" ");
                sb.append(Character.toUpperCase(word.charAt(0)));
                sb.append(word.substring(1));
            }
        }
        return sb.toString();
    }
}
