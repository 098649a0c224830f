/*
 * Moves chunk block counts from text files under the chunk_logs folder into ChunkLogStore, one
 * directory at a time. migrate finds directories that hold .txt files, either directly under
 * chunk_logs or one level below. migrateDir parses each file named after its chunk coordinates,
 * writes the whole directory with one saveBatch call, then deletes the parsed files, and the
 * directory too if it is then empty. The public volatile status and progress fields are updated as
 * it runs so another thread can read them. currentStatus returns to null when a directory's write
 * fails or the whole run ends.
 */
package net.zalnovia.chunktracking.scanner;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.zalnovia.chunktracking.ChunkTracking;

public class ChunkLogMigrator {

    /**
     * Air ids are dropped while parsing, so they never reach the store.
     */
    private static final Set<String> AIR = Set.of(
        "minecraft:air", "minecraft:cave_air", "minecraft:void_air"
    );

    // Progress tracking
    public static volatile String currentStatus = null;
    public static volatile int progressTotal = 0;
    public static volatile int progressDone = 0;

    public static void migrate() {
        Path root = Paths.get("chunk_logs");
        // Without a chunk_logs folder nothing runs and the progress fields are left untouched.
        if (!Files.exists(root)) return;

        // Two passes: first collect all dimension paths, then process
        List<Path> dirsToScan = new ArrayList<>();
        try (Stream<Path> top = Files.list(root)) {
            top.filter(Files::isDirectory).forEach(ns -> {
                // A folder with .txt files of its own is taken as a dimension folder; otherwise
                // each of its subfolders is checked, one level deep only.
                if (hasTxtFiles(ns)) {
                    dirsToScan.add(ns);
                } else {
                    try (Stream<Path> sub = Files.list(ns)) {
                        sub.filter(Files::isDirectory).forEach(dim -> {
                            if (hasTxtFiles(dim)) dirsToScan.add(dim);
                        });
                    } catch (IOException ignored) {}
                }
            });
        } catch (IOException ignored) { return; }

        for (Path dimDir : dirsToScan) {
            migrateDir(dimDir);
        }
        currentStatus = null;
    }

    private static boolean hasTxtFiles(Path dir) {
        try (Stream<Path> s = Files.list(dir)) {
            return s.anyMatch(p -> p.getFileName().toString().endsWith(".txt"));
        } catch (IOException e) { return false; }
    }

    private static void migrateDir(Path dimDir) {
        List<Path> txtFiles;
        try (Stream<Path> s = Files.list(dimDir)) {
            // Only .txt names are taken; any other file stays behind and keeps the directory from
            // being deleted.
            txtFiles = s.filter(p -> p.getFileName().toString().endsWith(".txt")).toList();
        } catch (IOException ignored) { return; }
        if (txtFiles.isEmpty()) return;

        String dirName = dimDir.getFileName().toString();
        String dimensionKey = guessDimensionKey(dirName);

        // Progress restarts for each directory, so progressDone and progressTotal describe only
        // the directory in hand.
        progressTotal = txtFiles.size();
        progressDone = 0;
        currentStatus = "Migrating " + dirName + "...";

        ChunkTracking.LOGGER.info("[ChunkTracking] Migrating {} chunks from '{}'...", txtFiles.size(), dirName);

        // Build the full dimension map in memory and write once
        Map<String, Map<String, Integer>> allChunks = new LinkedHashMap<>();
        List<Path> parsedFiles = new ArrayList<>();

        for (Path txtFile : txtFiles) {
            // A name such as "12,-3.txt" gives the parts "12" and "-3"; a name without exactly one
            // comma is counted as done but left on disk.
            String fileName = txtFile.getFileName().toString().replace(".txt", "");
            String[] parts = fileName.split(",");
            if (parts.length != 2) { progressDone++; continue; }
            // A coordinate that does not parse skips the file without adding it to parsedFiles, so
            // it is neither stored nor deleted.
            try {
                int cx = Integer.parseInt(parts[0].trim());
                int cz = Integer.parseInt(parts[1].trim());
                Map<String, Integer> blocks = parseTxtFile(txtFile);
                // Names that parse to the same coordinates, such as "1,2" and " 1, 2", share one
                // key, and the later file replaces the earlier.
                allChunks.put(cx + "," + cz, blocks);
                parsedFiles.add(txtFile);
            } catch (NumberFormatException ignored) {}
            progressDone++;
        }

        // Single write for all chunks in this dimension
        currentStatus = "Writing " + dirName + "...";
        try {
            // If this write fails nothing is deleted, so the .txt files stay for a later run.
            ChunkLogStore.saveBatch(dimensionKey, allChunks);
        } catch (Exception e) {
            ChunkTracking.LOGGER.error("[ChunkTracking] Migration write failed for {}: {}", dirName, e.getMessage());
            currentStatus = null;
            return;
        }

        // Delete the parsed .txt files, then the directory if it is empty
        int deleted = 0;
        for (Path f : parsedFiles) {
            try { Files.delete(f); deleted++; } catch (IOException ignored) {}
        }
        // The folder is removed only when empty, so skipped or undeletable files keep it.
        try (Stream<Path> remaining = Files.list(dimDir)) {
            if (remaining.findAny().isEmpty()) Files.delete(dimDir);
        } catch (IOException ignored) {}

        ChunkTracking.LOGGER.info("[ChunkTracking] Migrated '{}': {} chunks, {} files deleted.",
            dirName, allChunks.size(), deleted);
        currentStatus = null;
    }

    private static Map<String, Integer> parseTxtFile(Path file) {
        Map<String, Integer> blocks = new LinkedHashMap<>();
        try (BufferedReader reader = Files.newBufferedReader(file)) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // A line "minecraft:stone x8823" splits at the last " x" into the id
                // "minecraft:stone" and the count "8823". Lines without " x", ids without a colon,
                // air ids and counts that are not integers are skipped, and a repeated id keeps
                // its last count.
                int xIdx = line.lastIndexOf(" x");
                if (xIdx == -1) continue;
                String blockId = line.substring(0, xIdx).trim();
                if (blockId.isEmpty() || AIR.contains(blockId) || !blockId.contains(":")) continue;
                try {
                    int count = Integer.parseInt(line.substring(xIdx + 2).trim());
                    blocks.put(blockId, count);
                } catch (NumberFormatException ignored) {}
            }
        } catch (IOException ignored) {}
        // An I/O error ends reading and returns the counts read so far.
        return blocks;
    }

    private static String guessDimensionKey(String folderName) {
        return switch (folderName) {
            case "overworld"  -> "minecraft:overworld";
            case "the_nether" -> "minecraft:the_nether";
            case "the_end"    -> "minecraft:the_end";
            // Other names turn "__" into ":", so "mymod__caves" gives "mymod:caves"; a name
            // without "__" gives "unknown:" plus the name.
            default -> folderName.contains("__")
                ? folderName.replace("__", ":")
                : "unknown:" + folderName;
        };
    }
}
