// The stand-in client (stubs/, see README): plays the host's part for the mod, as Minecraft with
// Fabric Loader would. It loads the entrypoints named in fabric.mod.json, ticks a client thread 20
// times a second and applies typed lines, one host event each, in order.
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1299;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2624;
import net.minecraft.class_2625;
import net.minecraft.class_2626;
import net.minecraft.class_2636;
import net.minecraft.class_2637;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2791;
import net.minecraft.class_2818;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_3449;
import net.minecraft.class_3722;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_7157;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9779;
import net.minecraft.server.MinecraftServer;

public class Client {
    private static Client instance;

    public final class_310 mc = class_310.method_1551();
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Render thread");
        t.setDaemon(true);
        return t;
    });
    // The world as generated: one set of chunks per dimension, and which of them the client loaded
    private final Map<class_5321<class_1937>, Map<Long, class_2818>> chunks = new HashMap<>();
    private final Map<class_5321<class_1937>, Set<Long>> loaded = new HashMap<>();
    private MinecraftServer server;
    // The player as the server has it, moved with the client's
    private class_3222 serverPlayer;
    private class_634 handler;
    private int mouseX, mouseY;

    private final FabricClientCommandSource source = new FabricClientCommandSource() {
        @Override public void sendFeedback(class_2561 message) { mc.addChat(message.getString()); }

        @Override public void sendError(class_2561 message) { mc.addChat("[error] " + message.getString()); }
    };

    /** Loads the mod as Fabric Loader does, once a JVM, and starts the client thread. */
    public static synchronized Client start() throws Exception {
        if (instance != null) return instance;
        instance = new Client();
        ModMetadata mod = ModMetadata.read();
        for (String name : mod.entrypoints("main")) ((ModInitializer) create(name)).onInitialize();
        for (String name : mod.entrypoints("client")) ((ClientModInitializer) create(name)).onInitializeClient();
        // Data generation entrypoints belong to data runs; here they only need to load.
        for (String name : mod.entrypoints("fabric-datagen")) Class.forName(name);
        // Client commands are registered once, at start, with a fresh class_7157, so they work
        // before any world is joined and stay across joins; Fabric API registers them when a world
        // is joined.
        ClientCommandRegistrationCallback.EVENT.invoker().register(instance.dispatcher, new class_7157());
        instance.thread.scheduleAtFixedRate(instance::tick, 50, 50, TimeUnit.MILLISECONDS);
        return instance;
    }

    private static Object create(String name) throws Exception {
        return Class.forName(name).getDeclaredConstructor().newInstance();
    }

    private void tick() {
        // Only END_CLIENT_TICK is fired, never START_CLIENT_TICK; a throw is printed and ticking
        // goes on, where Minecraft would crash, and without this catch scheduleAtFixedRate would
        // suppress every later tick.
        try {
            mc.runTasks();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void main(String[] args) throws Exception {
        Client client = start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.stripLeading();
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            try {
                client.line(line);
            } catch (Exception e) {
                System.out.println("[host] " + e.getMessage());
            }
        }
        System.exit(0);
    }

    /** Applies one typed line on the client thread; a wait keeps the client ticking meanwhile. */
    public void line(String line) throws Exception {
        String[] a = line.split(" ");
        if (a[0].equals("wait")) {
            Thread.sleep(Long.parseLong(a[1]));
            return;
        }
        onThread(() -> {
            apply(line, a);
            return null;
        });
    }

    /** Runs a task on the client thread and returns its result. */
    public <T> T onThread(Callable<T> task) throws Exception {
        try {
            return thread.submit(task).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ex ? ex : e;
        }
    }

    private void apply(String line, String[] a) throws Exception {
        if (line.startsWith("/")) {
            try {
                dispatcher.execute(line.substring(1), source);
            } catch (CommandSyntaxException e) {
                mc.addChat("[error] " + e.getMessage());
            }
            return;
        }
        switch (a[0]) {
            case "join" -> join(a[1], true, null);
            case "connect" -> join(null, a.length < 3 || !a[2].equals("vanilla"), a[1]);
            case "leave" -> leave();
            case "set" -> setBlocks(Map.of(pos(a, 1), state(a[4])));
            case "fill" -> {
                Map<class_2338, class_2680> blocks = new LinkedHashMap<>();
                class_2680 state = state(a[7]);
                for (int x = Math.min(i(a[1]), i(a[4])); x <= Math.max(i(a[1]), i(a[4])); x++)
                    for (int y = Math.min(i(a[2]), i(a[5])); y <= Math.max(i(a[2]), i(a[5])); y++)
                        for (int z = Math.min(i(a[3]), i(a[6])); z <= Math.max(i(a[3]), i(a[6])); z++)
                            blocks.put(new class_2338(x, y, z), state);
                setBlocks(blocks);
            }
            case "biome" -> chunk(i(a[1]), i(a[2])).setBiome(class_2791.biomeEntry(id(a[3])));
            case "structure" -> chunk(i(a[1]), i(a[2])).method_12016()
                    .put(class_5455.INSTANCE.method_30530(class_7924.field_41246).method_10223(id(a[3])), new class_3449(true));
            case "load" -> {
                int x2 = a.length > 4 ? i(a[3]) : i(a[1]), z2 = a.length > 4 ? i(a[4]) : i(a[2]);
                for (int x = i(a[1]); x <= x2; x++) for (int z = i(a[2]); z <= z2; z++) {
                    loaded().add(class_1923.method_8331(x, z));
                    ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(mc.field_1687, mc.field_1687.method_8497(x, z));
                }
            }
            case "items" -> {
                class_2624 container = blockEntity(a, class_2624.class);
                for (int k = 4, slot = 0; k + 1 < a.length; k += 2, slot++)
                    container.setStack(slot, new class_1799(class_7923.field_41178.method_10223(id(a[k])), i(a[k + 1]), null));
            }
            case "book" -> blockEntity(a, class_3722.class).setBook(new class_1799(class_7923.field_41178.method_10223(id(a[4])), 1,
                    a.length > 5 ? String.join(" ", Arrays.copyOfRange(a, 5, a.length)) : null));
            case "name" -> blockEntity(a, class_2624.class).setCustomName(String.join(" ", Arrays.copyOfRange(a, 4, a.length)));
            case "sign" -> {
                String[] lines = String.join(" ", Arrays.copyOfRange(a, 4, a.length)).split("\\|");
                for (int k = 0; k < lines.length && k < 4; k++) blockEntity(a, class_2625.class).method_49853().setLine(k, lines[k]);
            }
            case "spawner" -> blockEntity(a, class_2636.class).method_11390().setEntityType(new class_1299(id(a[4])));
            // The position is written straight onto both players; no movement packet is sent, as
            // Minecraft would send one.
            case "move" -> {
                class_1657 player = player();
                player.x = Double.parseDouble(a[1]);
                player.y = Double.parseDouble(a[2]);
                player.z = Double.parseDouble(a[3]);
                if (serverPlayer != null) {
                    serverPlayer.x = player.x;
                    serverPlayer.y = player.y;
                    serverPlayer.z = player.z;
                }
                if (a.length > 5) {
                    player.yaw = Float.parseFloat(a[4]);
                    player.pitch = Float.parseFloat(a[5]);
                }
            }
            case "suggest" -> System.out.println("[suggest] " + suggestions(line.substring(line.indexOf(' ') + 1)));
            case "key" -> KeyBindingHelper.REGISTERED.stream()
                    .filter(k -> k.getTranslationKey().equals("key.chunktracking.open_gui")).forEach(k -> k.press());
            // Only mouseClicked with the left button is sent, never mouseReleased.
            case "click" -> screen().method_25402(mouseX = i(a[1]), mouseY = i(a[2]), 0);
            case "scroll" -> screen().method_25401(i(a[1]), i(a[2]), 0, Double.parseDouble(a[3]));
            // Each character goes only to charTyped; Minecraft also sends keyPressed for each key,
            // so a screen that reacts to key codes sees none here.
            case "type" -> line.substring(5).chars().forEach(c -> screen().method_25400((char) c, 0));
            // The codes are GLFW key codes; only keyPressed is sent, never keyReleased.
            case "press" -> screen().method_25404(switch (a[1]) {
                case "escape" -> 256;
                case "enter" -> 257;
                case "backspace" -> 259;
                default -> throw new IllegalArgumentException("Unknown key " + a[1]);
            }, 0, 0);
            case "render" -> frame().forEach(System.out::println);
            default -> throw new IllegalArgumentException("Unknown line: " + line);
        }
    }

    private void join(String levelName, boolean modded, String address) {
        if (mc.field_1687 != null) leave();
        class_5321<class_1937> overworld = dimension("overworld");
        Map<class_5321<class_1937>, class_3218> worlds = new HashMap<>();
        // The server worlds and the client world share the same chunk maps and loaded sets, so
        // both sides see one copy of each chunk, where Minecraft's client keeps its own copies
        // filled from packets.
        for (String dim : List.of("overworld", "the_nether", "the_end")) {
            worlds.put(dimension(dim), new class_3218(dimension(dim), chunks(dimension(dim)), loaded(dimension(dim))));
        }
        server = new MinecraftServer(levelName, worlds);
        // A connect line still runs a MinecraftServer in this JVM; only integratedServer and
        // serverEntry tell a singleplayer join from a connect.
        mc.integratedServer = levelName != null ? server : null;
        mc.serverEntry = address != null ? new class_642(address) : null;
        mc.field_1687 = new class_638(overworld, chunks(overworld), loaded(overworld));
        mc.field_1724 = new class_1657();
        mc.field_1724.y = 64;
        handler = new class_634(mc.field_1687);
        serverPlayer = new class_3222(worlds.get(overworld));
        serverPlayer.y = 64;
        ClientPlayNetworking.connect(modded ? server : null, serverPlayer);
        if (address != null) System.out.println("[host] connected to " + address + "; the server "
                + (modded ? "has" : "lacks") + " the mod's channel");
        // The packet sender passed to JOIN is null, where Fabric API passes one, so a handler that
        // sends through it fails.
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, null, mc);
    }

    private void leave() {
        if (mc.field_1687 == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, mc);
        if (mc.field_1755 != null) mc.method_1507(null);
        ClientPlayNetworking.connect(null, null);
        loaded.values().forEach(Set::clear);
        server.stop();
        mc.integratedServer = null;
        mc.serverEntry = null;
        mc.field_1687 = null;
        mc.field_1724 = null;
        serverPlayer = null;
        handler = null;
    }

    /**
     * Before its chunk is loaded a block is the world as generated; after, the change reaches the
     * client as the server's block update packet, one position or several.
     */
    private void setBlocks(Map<class_2338, class_2680> blocks) {
        // Changes are grouped by chunk column, so one delta packet can cover several 16-block-high
        // sections, where Minecraft sends one per section.
        Map<Long, Map<class_2338, class_2680>> byChunk = new LinkedHashMap<>();
        blocks.forEach((pos, state) -> byChunk.computeIfAbsent(
                class_1923.method_8331(pos.method_10263() >> 4, pos.method_10260() >> 4), k -> new LinkedHashMap<>()).put(pos, state));
        for (Map<class_2338, class_2680> changes : byChunk.values()) {
            class_2338 first = changes.keySet().iterator().next();
            if (handler == null || !loaded().contains(class_1923.method_8331(first.method_10263() >> 4, first.method_10260() >> 4))) {
                changes.forEach((pos, state) -> chunk(pos.method_10263() >> 4, pos.method_10260() >> 4).setBlockState(pos, state, null));
            } else if (changes.size() == 1) {
                handler.method_11136(new class_2626(first, changes.get(first)));
            } else {
                handler.method_11100(new class_2637(changes));
            }
        }
    }

    /** What the player would see this frame: world lines, the HUD and the open screen. */
    public List<String> frame() {
        List<String> out = new ArrayList<>();
        if (mc.field_1687 != null) {
            class_4597.class_4598 immediate = new class_4597.class_4598();
            // Only BEFORE_DEBUG_RENDER is fired; no other world render event runs.
            WorldRenderEvents.BEFORE_DEBUG_RENDER.invoker().beforeDebugRender(
                    new WorldRenderContext(new class_4587(), immediate, mc.field_1773.method_19418()));
            class_243 cam = mc.field_1773.method_19418().method_19326();
            Map<String, float[]> bounds = new TreeMap<>();
            Map<String, Integer> counts = new TreeMap<>();
            for (int n = 0; n < immediate.segments.size(); n++) {
                float[] s = immediate.segments.get(n);
                String colour = immediate.colours.get(n);
                float[] b = bounds.computeIfAbsent(colour, k -> new float[]{Float.MAX_VALUE, -Float.MAX_VALUE,
                        Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE});
                counts.merge(colour, 1, Integer::sum);
                for (int k = 0; k < 6; k++) {
                    double world = s[k] + (k % 3 == 0 ? cam.field_1352 : k % 3 == 1 ? cam.field_1351 : cam.field_1350);
                    b[(k % 3) * 2] = (float) Math.min(b[(k % 3) * 2], Math.round(world));
                    b[(k % 3) * 2 + 1] = (float) Math.max(b[(k % 3) * 2 + 1], Math.round(world));
                }
            }
            bounds.forEach((colour, b) -> out.add(String.format("[world] lines %s: %d segments, x %.0f..%.0f, y %.0f..%.0f, z %.0f..%.0f",
                    colour, counts.get(colour), b[0], b[1], b[2], b[3], b[4], b[5])));
            class_332 hud = new class_332();
            HudRenderCallback.EVENT.invoker().onHudRender(hud, new class_9779());
            hud.drawn.forEach(d -> out.add("[hud] " + d));
        }
        if (mc.field_1755 != null) {
            class_332 screen = new class_332();
            mc.field_1755.method_25394(screen, mouseX, mouseY, 0);
            screen.drawn.forEach(d -> out.add("[screen] " + d));
        }
        return out;
    }

    public List<String> suggestions(String partial) throws Exception {
        return dispatcher.getCompletionSuggestions(partial.replaceFirst("^/", ""), source).get().getList();
    }

    private class_5321<class_1937> dimension(String path) {
        return class_5321.method_29179(class_7924.field_41223, class_2960.method_60655("minecraft", path));
    }

    private Map<Long, class_2818> chunks(class_5321<class_1937> dim) {
        return chunks.computeIfAbsent(dim, k -> new ConcurrentHashMap<>());
    }

    private Set<Long> loaded(class_5321<class_1937> dim) {
        return loaded.computeIfAbsent(dim, k -> ConcurrentHashMap.newKeySet());
    }

    private Set<Long> loaded() { return loaded(world().method_27983()); }

    private class_638 world() {
        if (mc.field_1687 == null) throw new IllegalStateException("Not in a world: join one first");
        return mc.field_1687;
    }

    private class_1657 player() {
        world();
        return mc.field_1724;
    }

    private net.minecraft.class_437 screen() {
        if (mc.field_1755 == null) throw new IllegalStateException("No screen is open");
        return mc.field_1755;
    }

    private class_2818 chunk(int chunkX, int chunkZ) {
        class_5321<class_1937> dim = mc.field_1687 != null ? mc.field_1687.method_27983() : dimension("overworld");
        return chunks(dim).computeIfAbsent(class_1923.method_8331(chunkX, chunkZ), k -> new class_2818(new class_1923(chunkX, chunkZ)));
    }

    private <T extends class_2586> T blockEntity(String[] a, Class<T> type) {
        class_2338 pos = pos(a, 1);
        class_2586 be = chunk(pos.method_10263() >> 4, pos.method_10260() >> 4).method_8321(pos);
        if (!type.isInstance(be)) throw new IllegalArgumentException("No " + type.getSimpleName() + " at " + pos);
        return type.cast(be);
    }

    /** "minecraft:chest[facing=north,waterlogged=false]"; a bare path means minecraft. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static class_2680 state(String text) {
        int bracket = text.indexOf('[');
        class_2248 block = class_7923.field_41175.method_10223(id(bracket < 0 ? text : text.substring(0, bracket)));
        if (block == null) throw new IllegalArgumentException("Unknown block " + text);
        Map<class_2769<?>, Comparable<?>> values = new LinkedHashMap<>();
        if (bracket >= 0) {
            for (String pair : text.substring(bracket + 1, text.length() - 1).split(",")) {
                String[] kv = pair.split("=");
                Comparable<?> value = kv[1].matches("true|false") ? Boolean.valueOf(kv[1])
                        : kv[1].matches("-?\\d+") ? Integer.valueOf(kv[1]) : kv[1];
                values.put(new class_2769(kv[0]), value);
            }
        }
        return values.isEmpty() ? block.method_9564() : new class_2680(block, values);
    }

    private static class_2960 id(String text) {
        class_2960 id = class_2960.method_12829(text);
        if (id == null) throw new IllegalArgumentException("Not an id: " + text);
        return id;
    }

    private static class_2338 pos(String[] a, int from) { return new class_2338(i(a[from]), i(a[from + 1]), i(a[from + 2])); }

    private static int i(String text) { return Integer.parseInt(text); }
}
