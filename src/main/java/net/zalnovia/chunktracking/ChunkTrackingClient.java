/*
 * Client entry point that wires the mod into the game: it registers network receivers first, loads
 * the alert config, binds a key for the alert GUI, and hooks client tick, chunk load, join and
 * disconnect events. Every loaded chunk goes to the block scanner, and also to the biome and
 * structure scanners when the world is a class_638. Joining a server clears the per-session
 * stores, reloads saved data and starts a background chunk-log migration, while disconnecting
 * clears them again. The GUI opens from the key or from the openGuiNextTick flag set by the gui
 * command, both checked at the end of each client tick.
 */
package net.zalnovia.chunktracking;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.zalnovia.chunktracking.biome.BiomeBorderRenderer;
import net.zalnovia.chunktracking.biome.BiomeHighlightRenderer;
import net.zalnovia.chunktracking.biome.BiomeScanner;
import net.zalnovia.chunktracking.config.AlertConfig;
import net.zalnovia.chunktracking.gui.AlertScreen;
import net.zalnovia.chunktracking.gui.AlertStore;
import net.zalnovia.chunktracking.nbt.NbtStore;
import net.zalnovia.chunktracking.network.NbtClientNetwork;
import net.zalnovia.chunktracking.rename.RenameStore;
import net.zalnovia.chunktracking.render.ChunkHighlightRenderer;
import net.zalnovia.chunktracking.scanner.ChunkLogMigrator;
import net.zalnovia.chunktracking.scanner.ChunkLogStore;
import net.zalnovia.chunktracking.scanner.ChunkScanner;
import net.zalnovia.chunktracking.structure.StructureHighlightRenderer;
import net.zalnovia.chunktracking.structure.StructureScanner;
import net.minecraft.class_304;
import net.minecraft.class_3675;
import net.minecraft.class_638;

public class ChunkTrackingClient implements ClientModInitializer {

    /**
     * Assigned once in onInitializeClient and read by the tick handler, so it stays null until
     * client initialization has run.
     */
    public static class_304 openGuiKey;

    // Set by the gui command; the screen is opened on the next client tick
    public static volatile boolean openGuiNextTick = false;

    @Override
    public void onInitializeClient() {

        // Register network receivers first
        NbtClientNetwork.register();

        AlertConfig.load();

        // Key code -1 is GLFW's unknown key, so the binding starts with no key assigned.
        openGuiKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.chunktracking.open_gui",
                class_3675.class_307.field_1668,
                -1,
                "category.chunktracking"
        ));

        // Client tick — handle open GUI key
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The loop consumes every press of the key, but a screen is only opened while no other
            // screen is set, so presses that come in while a screen is showing have no effect.
            while (openGuiKey.method_1436()) {
                if (client.field_1755 == null) {
                    // The stale search cache is cleared before each new AlertScreen, on both the
                    // key path and the command path.
                    AlertScreen.clearStaleSearchCache();
                    client.method_1507(new AlertScreen());
                }
            }
            // The flag is reset only when the screen actually opens; while another screen is
            // showing it stays set and is retried on each later tick.
            if (openGuiNextTick && client.field_1755 == null) {
                openGuiNextTick = false;
                AlertScreen.clearStaleSearchCache();
                client.method_1507(new AlertScreen());
            }
        });

        // Scan every chunk as it loads from the server — block, biome and structure scanning
        ClientChunkEvents.CHUNK_LOAD.register((world, chunk) -> {
            ChunkScanner.scanChunk(world, chunk);
            // The biome and structure scanners take a class_638, so they run only when the loaded
            // world is one, while ChunkScanner gets every loaded chunk.
            if (world instanceof class_638 cw) {
                BiomeScanner.scanChunk(cw, chunk);
                StructureScanner.scanChunk(cw, chunk);
            }
        });

        // Clear caches and reload data when the player joins a server
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Each store is cleared before its loadFromDisk call, so data left over from a
            // previous server is dropped and the freshly loaded data is not wiped afterward.
            WorldContext.resolveAndCache();
            ChunkLogStore.clearCache();
            AlertStore.clear();
            ChunkScanner.clearAlertMemory();
            BiomeScanner.clear();
            StructureScanner.clear();
            RenameStore.load();
            NbtStore.clear();

            BiomeScanner.loadFromDisk();
            StructureScanner.loadFromDisk();
            NbtStore.loadFromDisk();

            // Migration runs on its own daemon thread, so the join callback returns without
            // waiting for it and the thread cannot keep the JVM alive at exit.
            Thread migrationThread = new Thread(
                    ChunkLogMigrator::migrate,
                    "ChunkTrack-Migrator"
            );
            migrationThread.setDaemon(true);
            migrationThread.start();
        });

        // Clear caches when the player disconnects
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Disconnect mirrors the join reset, also dropping the rename data that join reloads
            // and the state held by NbtClientNetwork.
            ChunkScanner.onDisconnect();
            ChunkLogStore.clearCache();
            AlertStore.clear();
            WorldContext.clearCache();
            BiomeScanner.clear();
            StructureScanner.clear();
            RenameStore.clear();
            NbtStore.clear();
            NbtClientNetwork.clear();
        });

        // Highlight renderers
        ChunkHighlightRenderer.register();
        BiomeHighlightRenderer.register();
        BiomeBorderRenderer.register();
        StructureHighlightRenderer.register();

        // Client commands
        ChunkTrackingCommands.register();
    }
}
