package net.zalnovia.chunktracking;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import net.minecraft.class_310;
import net.minecraft.class_642;

public class WorldContext {

    /**
     * Null means unresolved. It is volatile so a value cached or cleared on one thread is seen by
     * others.
     */
    private static volatile Path cachedLogRoot = null;

    /**
     * Resolves the log root for the current world and caches it.
     */
    public static void resolveAndCache() {
        cachedLogRoot = resolve();
        ChunkTracking.LOGGER.info("[ChunkTracking] Log root resolved to: {}", cachedLogRoot);
    }

    /**
     * Returns the cached log root, resolving it directly if nothing is cached.
     */
    public static Path getLogRoot() {
        // Read once into a local so a concurrent clearCache cannot null it between the check and
        // the return.
        Path cached = cachedLogRoot;
        if (cached != null) return cached;
        // Nothing cached yet - resolve without caching
        return resolve();
    }

    /**
     * Forgets the cached log root.
     */
    public static void clearCache() {
        cachedLogRoot = null;
    }

    private static Path resolve() {
        class_310 client = class_310.method_1551();

        // Singleplayer - get level name from integrated server
        if (client.method_1576() != null &&
                client.method_1576().method_27728() != null) {
            // A singleplayer world name takes precedence over any server address. All roots are
            // relative paths under "chunk_logs", so a world and a server whose names sanitize
            // alike share a folder.
            String levelName = client.method_1576().method_27728().method_150();
            if (levelName != null && !levelName.isBlank()) {
                return Paths.get("chunk_logs", sanitize(levelName));
            }
        }

        // Multiplayer - get server address
        class_642 serverInfo = client.method_1558();
        if (serverInfo != null && serverInfo.field_3761 != null && !serverInfo.field_3761.isBlank()) {
            return Paths.get("chunk_logs", sanitize(serverInfo.field_3761));
        }

        // Every context that resolves to neither shares this folder.
        return Paths.get("chunk_logs", "unknown");
    }

    /**
     * Moves a data file that could not be read to "<name>.unreadable" beside it, so the next save
     * does not replace what it holds.
     */
    public static void keepAside(Path file) {
        try {
            // REPLACE_EXISTING overwrites an earlier ".unreadable" copy. If the move fails, the
            // file stays where it was.
            Files.move(file, file.resolveSibling(file.getFileName() + ".unreadable"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignored) {}
    }

    private static String sanitize(String name) {
        // Each of \ / : * ? " < > | becomes "_", then surrounding spaces are trimmed, so "a:b"
        // becomes "a_b".
        return name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
    }
}
