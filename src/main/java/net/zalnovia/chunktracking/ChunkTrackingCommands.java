/*
 * Registers the client-side /chunktrack command tree with Brigadier: watchlist edits backed by
 * AlertConfig, chunk and biome renames backed by RenameStore and BiomeStore, a block count of the
 * current chunk from ChunkScanner, a GUI trigger and a help message. Suggestion providers feed tab
 * completion from the block registry, the current watchlist and the saved renames, and the rename
 * remove handler parses back the "name (key)" text that RENAMED_KEYS offers. Handlers report in
 * chat and return 1, or send an error and return 0; handlers that need the player or world return
 * 0 silently when either is missing.
 */
package net.zalnovia.chunktracking;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.zalnovia.chunktracking.biome.BiomeRegion;
import net.zalnovia.chunktracking.biome.BiomeStore;
import net.zalnovia.chunktracking.config.AlertConfig;
import net.zalnovia.chunktracking.rename.RenameStore;
import net.zalnovia.chunktracking.scanner.ChunkScanner;
import net.minecraft.class_1923;
import net.minecraft.class_2172;
import net.minecraft.class_2561;
import net.minecraft.class_2818;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;

public class ChunkTrackingCommands {

    /**
     * Suggests every registered block id that contains the typed text anywhere, with only the
     * input lowercased; typing "oak" offers any id with oak in it, such as minecraft:oak_log, in
     * alphabetical order.
     */
    private static final SuggestionProvider<FabricClientCommandSource> ALL_BLOCKS =
            (ctx, builder) -> {
                String remaining = builder.getRemaining().toLowerCase();
                class_7923.field_41175.method_10235().stream()
                        .map(class_2960::toString)
                        .filter(id -> id.contains(remaining))
                        .sorted()
                        .forEach(builder::suggest);
                return builder.buildFuture();
            };

    /**
     * Offers only ids already in the watchlist, filtered by a substring match on the lowercased
     * input and sorted, so remove completion shows what can actually be removed; the list and the
     * builder are handed to class_2172.method_9265 to produce the suggestions.
     */
    private static final SuggestionProvider<FabricClientCommandSource> ALERT_BLOCKS =
            (ctx, builder) -> class_2172.method_9265(
                    AlertConfig.getAlertBlocks().stream()
                            .filter(b -> b.contains(builder.getRemaining().toLowerCase()))
                            .sorted()
                            .collect(Collectors.toList()),
                    builder
            );

    /**
     * Each rename is shown as "name (key)", the same text the remove handler splits on its last
     * parentheses, so a picked suggestion works without retyping the key; matching is a
     * case-insensitive substring test on the whole label.
     */
    private static final SuggestionProvider<FabricClientCommandSource> RENAMED_KEYS =
            (ctx, builder) -> class_2172.method_9265(
                    RenameStore.getAll().stream()
                            .map(e -> e.name + " (" + e.key + ")")
                            .filter(s -> s.toLowerCase().contains(builder.getRemaining().toLowerCase()))
                            .collect(Collectors.toList()),
                    builder
            );

    /**
     * Suggests each distinct block namespace other than minecraft that starts with the typed text,
     * a prefix match unlike the substring match of ALL_BLOCKS; distinct() keeps a namespace with
     * many blocks to a single entry.
     */
    private static final SuggestionProvider<FabricClientCommandSource> MOD_NAMESPACES =
            (ctx, builder) -> {
                String remaining = builder.getRemaining().toLowerCase();
                class_7923.field_41175.method_10235().stream()
                        .map(class_2960::method_12836)
                        .filter(ns -> !ns.equals("minecraft") && ns.startsWith(remaining))
                        .distinct()
                        .sorted()
                        .forEach(builder::suggest);
                return builder.buildFuture();
            };

    /**
     * A string method_12829 cannot parse comes back null and counts as invalid; otherwise the
     * result is whether the block registry holds that id, so add rejects unknown ids before
     * AlertConfig is touched.
     */
    private static boolean isValidBlock(String blockId) {
        class_2960 id = class_2960.method_12829(blockId);
        if (id == null) return false;
        return class_7923.field_41175.method_10250(id);
    }

    /**
     * Collects every block id whose namespace equals the argument exactly, as full namespace:path
     * strings in sorted order; an unknown namespace yields an empty list, which addmod reports as
     * an error and removemod as zero removed.
     */
    private static List<String> getModBlocks(String namespace) {
        return class_7923.field_41175.method_10235().stream()
                .filter(id -> id.method_12836().equals(namespace))
                .map(class_2960::toString)
                .sorted()
                .toList();
    }

    /**
     * The tree is built inside Fabric's client command callback rather than here, with every
     * branch under the literal chunktrack and the executes on the root handling the bare command.
     */
    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->

                dispatcher.register(
                        ClientCommandManager.literal("chunktrack")

                                // /chunktrack alert add <blockId>
                                .then(ClientCommandManager.literal("alert")
                                        .then(ClientCommandManager.literal("add")
                                                .then(ClientCommandManager.argument("blockId", StringArgumentType.greedyString())
                                                        .suggests(ALL_BLOCKS)
                                                        .executes(ctx -> {
                                                            // Trimmed and lowercased before validation, so "
                                                            // Minecraft:Stone " is checked and stored as
                                                            // minecraft:stone; greedyString lets the argument
                                                            // run to the end of the line.
                                                            String blockId = StringArgumentType.getString(ctx, "blockId").trim().toLowerCase();
                                                            if (!isValidBlock(blockId)) {
                                                                // The § codes are Minecraft chat formatting: §c red,
                                                                // §f white, §a green, §e yellow, §6 gold, §7 gray.
                                                                ctx.getSource().sendError(class_2561.method_43470("§c[ChunkTrack] Unknown block: §f" + blockId));
                                                                return 0;
                                                            }
                                                            // addAlert returns false for an id already present,
                                                            // which is reported in yellow but still counts as
                                                            // success.
                                                            boolean added = AlertConfig.addAlert(blockId);
                                                            ctx.getSource().sendFeedback(class_2561.method_43470(
                                                                    added
                                                                            ? "§a[ChunkTrack] Now alerting for: §f" + blockId
                                                                            : "§e[ChunkTrack] Already watching: §f" + blockId
                                                            ));
                                                            return 1;
                                                        })
                                                ))

                                        // /chunktrack alert remove <blockId>
                                        .then(ClientCommandManager.literal("remove")
                                                .then(ClientCommandManager.argument("blockId", StringArgumentType.greedyString())
                                                        .suggests(ALERT_BLOCKS)
                                                        .executes(ctx -> {
                                                            // No registry check here, so an id that would fail
                                                            // isValidBlock can still be removed; the boolean
                                                            // from removeAlert picks between the removed and
                                                            // not-in-watchlist messages, and both return 1.
                                                            String blockId = StringArgumentType.getString(ctx, "blockId").trim().toLowerCase();
                                                            boolean removed = AlertConfig.removeAlert(blockId);
                                                            ctx.getSource().sendFeedback(class_2561.method_43470(
                                                                    removed
                                                                            ? "§c[ChunkTrack] Removed alert for: §f" + blockId
                                                                            : "§e[ChunkTrack] Not in watchlist: §f" + blockId
                                                            ));
                                                            return 1;
                                                        })
                                                ))

                                        // /chunktrack alert addmod <namespace>
                                        .then(ClientCommandManager.literal("addmod")
                                                .then(ClientCommandManager.argument("namespace", StringArgumentType.word())
                                                        .suggests(MOD_NAMESPACES)
                                                        .executes(ctx -> {
                                                            // word() limits the namespace to one unquoted token,
                                                            // which is normalised like block ids.
                                                            String ns = StringArgumentType.getString(ctx, "namespace").trim().toLowerCase();
                                                            List<String> blocks = getModBlocks(ns);
                                                            // Only addmod treats an empty namespace as an error.
                                                            if (blocks.isEmpty()) {
                                                                ctx.getSource().sendError(class_2561.method_43470("§c[ChunkTrack] No blocks found for mod: §f" + ns));
                                                                return 0;
                                                            }
                                                            // Counts only ids that addAlert newly inserted: a
                                                            // namespace with 10 blocks of which 3 are already
                                                            // watched reports Added 7.
                                                            int added = 0;
                                                            for (String b : blocks) {
                                                                if (AlertConfig.addAlert(b)) added++;
                                                            }
                                                            ctx.getSource().sendFeedback(class_2561.method_43470(
                                                                    "§a[ChunkTrack] Added §f" + added + "§a blocks from §f" + ns
                                                            ));
                                                            return 1;
                                                        })
                                                ))

                                        // /chunktrack alert removemod <namespace>
                                        .then(ClientCommandManager.literal("removemod")
                                                .then(ClientCommandManager.argument("namespace", StringArgumentType.word())
                                                        .suggests(MOD_NAMESPACES)
                                                        .executes(ctx -> {
                                                            String ns = StringArgumentType.getString(ctx, "namespace").trim().toLowerCase();
                                                            List<String> blocks = getModBlocks(ns);
                                                            // Removal walks the namespace's blocks as listed by
                                                            // the registry now, not the watchlist, so a watched
                                                            // id from that namespace that the registry does not
                                                            // list stays in place; an unknown namespace simply
                                                            // reports 0 removed.
                                                            int removed = 0;
                                                            for (String b : blocks) {
                                                                if (AlertConfig.removeAlert(b)) removed++;
                                                            }
                                                            ctx.getSource().sendFeedback(class_2561.method_43470(
                                                                    "§c[ChunkTrack] Removed §f" + removed + "§c blocks from §f" + ns
                                                            ));
                                                            return 1;
                                                        })
                                                ))

                                        // /chunktrack alert list
                                        .then(ClientCommandManager.literal("list")
                                                .executes(ctx -> {
                                                    // Lines follow the iteration order of the set
                                                    // AlertConfig returns: one header with the count,
                                                    // then one line per id.
                                                    Set<String> alerts = AlertConfig.getAlertBlocks();
                                                    if (alerts.isEmpty()) {
                                                        ctx.getSource().sendFeedback(class_2561.method_43470("§7[ChunkTrack] No blocks in watchlist."));
                                                    } else {
                                                        ctx.getSource().sendFeedback(class_2561.method_43470("§6[ChunkTrack] Watching " + alerts.size() + " block(s):"));
                                                        for (String b : alerts) {
                                                            ctx.getSource().sendFeedback(class_2561.method_43470("§7  - §f" + b));
                                                        }
                                                    }
                                                    return 1;
                                                })
                                        )
                                )

                                // /chunktrack rename
                                .then(ClientCommandManager.literal("rename")

                                        // /chunktrack rename chunk <name>
                                        .then(ClientCommandManager.literal("chunk")
                                                .then(ClientCommandManager.argument("name", StringArgumentType.greedyString())
                                                        .executes(ctx -> {
                                                            // With no player or world the command fails quietly,
                                                            // returning 0 without a message.
                                                            class_310 client = class_310.method_1551();
                                                            if (client.field_1724 == null || client.field_1687 == null) return 0;

                                                            // The name keeps its case and inner spaces; only the
                                                            // ends are trimmed, so a name of only spaces is
                                                            // rejected as empty.
                                                            String name = StringArgumentType.getString(ctx, "name").trim();
                                                            if (name.isEmpty()) {
                                                                ctx.getSource().sendError(class_2561.method_43470("§c[ChunkTrack] Name cannot be empty."));
                                                                return 0;
                                                            }

                                                            // RenameStore receives the dimension id string
                                                            // together with the x and z of the chunk the player
                                                            // is in, so the rename targets that chunk, not a
                                                            // block position.
                                                            class_1923 pos = client.field_1724.method_31476();
                                                            String dim = client.field_1687.method_27983().method_29177().toString();
                                                            RenameStore.setChunkName(dim, pos.field_9181, pos.field_9180, name);
                                                            ctx.getSource().sendFeedback(class_2561.method_43470(
                                                                    "§a[ChunkTrack] Chunk [" + pos.field_9181 + ", " + pos.field_9180 + "] renamed to: §f" + name
                                                            ));
                                                            return 1;
                                                        })
                                                ))

                                        // /chunktrack rename biome <name>
                                        .then(ClientCommandManager.literal("biome")
                                                .then(ClientCommandManager.argument("name", StringArgumentType.greedyString())
                                                        .executes(ctx -> {
                                                            class_310 client = class_310.method_1551();
                                                            if (client.field_1724 == null || client.field_1687 == null) return 0;

                                                            String name = StringArgumentType.getString(ctx, "name").trim();
                                                            if (name.isEmpty()) {
                                                                ctx.getSource().sendError(class_2561.method_43470("§c[ChunkTrack] Name cannot be empty."));
                                                                return 0;
                                                            }

                                                            // The dimension id is the identifier of the world's
                                                            // registry key, the same form used by the chunk
                                                            // rename.
                                                            String dim = client.field_1687.method_27983().method_29177().toString();
                                                            class_1923 cp = client.field_1724.method_31476();
                                                            // BiomeStore looks up a region by dimension and the
                                                            // player's chunk coordinates; null means it holds no
                                                            // region for this chunk, which is reported as an
                                                            // error.
                                                            BiomeRegion region = BiomeStore.getRegion(dim, cp.field_9181, cp.field_9180);

                                                            if (region == null) {
                                                                ctx.getSource().sendError(class_2561.method_43470("§c[ChunkTrack] No biome region found at your location."));
                                                                return 0;
                                                            }

                                                            // The rename is attached to the region id, with the
                                                            // region's center coordinates rather than the
                                                            // player's position passed along.
                                                            RenameStore.setBiomeName(region.id, dim, region.centerX, region.centerZ, name);
                                                            ctx.getSource().sendFeedback(class_2561.method_43470(
                                                                    "§a[ChunkTrack] Biome '" + region.id + "' renamed to: §f" + name
                                                            ));
                                                            return 1;
                                                        })
                                                ))

                                        // /chunktrack rename remove <key or name>
                                        .then(ClientCommandManager.literal("remove")
                                                .then(ClientCommandManager.argument("key", StringArgumentType.greedyString())
                                                        .suggests(RENAMED_KEYS)
                                                        .executes(ctx -> {
                                                            String input = StringArgumentType.getString(ctx, "key").trim();
                                                            // Extract key if input is in "name (key)" format
                                                            String key = input;
                                                            // The key is taken between the last '(' and the last
                                                            // ')': "Base (k1)" gives k1, and "My (old) base
                                                            // (k1)" also gives k1 because the last pair wins.
                                                            // With no '(' or when the last ')' comes before it,
                                                            // the whole trimmed input is the key, so a bare key
                                                            // typed by hand also works.
                                                            int ps = input.lastIndexOf('(');
                                                            int pe = input.lastIndexOf(')');
                                                            if (ps != -1 && pe > ps) key = input.substring(ps + 1, pe).trim();

                                                            // Unknown keys are reported and return 0 before
                                                            // remove is called.
                                                            if (!RenameStore.has(key)) {
                                                                ctx.getSource().sendError(class_2561.method_43470("§c[ChunkTrack] No rename found for: §f" + key));
                                                                return 0;
                                                            }
                                                            RenameStore.remove(key);
                                                            ctx.getSource().sendFeedback(class_2561.method_43470("§c[ChunkTrack] Removed rename for: §f" + key));
                                                            return 1;
                                                        })
                                                ))

                                        // /chunktrack rename list
                                        .then(ClientCommandManager.literal("list")
                                                .executes(ctx -> {
                                                    List<RenameStore.RenameEntry> all = RenameStore.getAll();
                                                    // An empty list gives one gray notice instead of a
                                                    // header.
                                                    if (all.isEmpty()) {
                                                        ctx.getSource().sendFeedback(class_2561.method_43470("§7[ChunkTrack] No renames saved."));
                                                    } else {
                                                        ctx.getSource().sendFeedback(class_2561.method_43470("§6[ChunkTrack] Renamed areas:"));
                                                        for (RenameStore.RenameEntry e : all) {
                                                            // Entries of type CHUNK are labelled Chunk in aqua;
                                                            // any other type is labelled Biome in light purple.
                                                            String typeLabel = e.type == RenameStore.Type.CHUNK ? "§bChunk" : "§dBiome";
                                                            ctx.getSource().sendFeedback(class_2561.method_43470(
                                                                    "§7  " + typeLabel + " §f" + e.name + " §7(" + e.key + ")"
                                                            ));
                                                        }
                                                    }
                                                    return 1;
                                                })
                                        )
                                )

                                // /chunktrack gui
                                .then(ClientCommandManager.literal("gui")
                                        .executes(ctx -> {
                                            // Only raises the flag; the client tick handler opens
                                            // AlertScreen once no screen is showing, so the screen
                                            // is not opened from inside command execution.
                                            ChunkTrackingClient.openGuiNextTick = true;
                                            return 1;
                                        })
                                )

                                // /chunktrack list
                                .then(ClientCommandManager.literal("list")
                                        .executes(ctx -> {
                                            class_310 client = class_310.method_1551();
                                            // Fails quietly with 0 when there is no player or
                                            // world.
                                            if (client.field_1724 == null || client.field_1687 == null) return 0;

                                            class_1923 chunkPos = client.field_1724.method_31476();
                                            // The chunk is looked up at the player's chunk
                                            // coordinates and passed straight to countBlocks.
                                            class_2818 chunk =
                                                    client.field_1687.method_8497(chunkPos.field_9181, chunkPos.field_9180);

                                            // countBlocks returns a map from block id string to
                                            // count for the chunk object fetched above.
                                            Map<String, Integer> counts =
                                                    ChunkScanner.countBlocks(chunk);

                                            ctx.getSource().sendFeedback(class_2561.method_43470(
                                                    "§6[ChunkTrack] Blocks in chunk [" + chunkPos.field_9181 + ", " + chunkPos.field_9180 + "]:"
                                            ));

                                            // Air and cave air are dropped, then entries sort by
                                            // count from highest to lowest with ties broken by id;
                                            // stone 3000, dirt 500, diorite 12 and andesite 12
                                            // print as stone, dirt, andesite, diorite, each as its
                                            // own feedback line.
                                            counts.entrySet().stream()
                                                    .filter(e -> !e.getKey().equals("minecraft:air")
                                                            && !e.getKey().equals("minecraft:cave_air"))
                                                    .sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder())
                                                            .thenComparing(Map.Entry.comparingByKey()))
                                                    .forEach(e -> ctx.getSource().sendFeedback(
                                                            class_2561.method_43470("§7  " + e.getKey() + " §fx" + e.getValue())
                                                    ));
                                            return 1;
                                        })
                                )

                                // /chunktrack (help)
                                .executes(ctx -> {
                                    // The bare /chunktrack sends the help as a single message
                                    // whose lines are split by newline characters, and returns 1.
                                    ctx.getSource().sendFeedback(class_2561.method_43470(
                                            "§6[ChunkTrack] Commands:\n" +
                                                    "§f/chunktrack alert add <block>\n" +
                                                    "§f/chunktrack alert remove <block>\n" +
                                                    "§f/chunktrack alert list\n" +
                                                    "§f/chunktrack rename chunk <name>\n" +
                                                    "§f/chunktrack rename biome <name>\n" +
                                                    "§f/chunktrack rename remove <key>\n" +
                                                    "§f/chunktrack rename list\n" +
                                                    "§f/chunktrack gui\n" +
                                                    "§f/chunktrack list"
                                    ));
                                    return 1;
                                })
                )
        );
    }
}
