/*
 * Shows one of four lists and lets the player pick a row, which hands the pick to the matching
 * highlight renderer. Each frame the draw method first calls refreshRows, which copies the current
 * tab's source into rows only when that store's version or list instance changed. Clicks,
 * scrolling and typing then work on the same rows, scroll and query state. Selecting an alert or
 * search result also asks for block data. The details panel either reads the server's cached
 * answer or builds the same "x,y,z||field" strings from NbtStore, so one parser formats both.
 */
package net.zalnovia.chunktracking.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.zalnovia.chunktracking.biome.BiomeBorderRenderer;
import net.zalnovia.chunktracking.biome.BiomeHighlightRenderer;
import net.zalnovia.chunktracking.biome.BiomeRegion;
import net.zalnovia.chunktracking.biome.BiomeStore;
import net.zalnovia.chunktracking.nbt.NbtStore;
import net.zalnovia.chunktracking.network.NbtClientNetwork;
import net.zalnovia.chunktracking.network.NbtRequestPayload;
import net.zalnovia.chunktracking.rename.RenameStore;
import net.zalnovia.chunktracking.render.ChunkHighlightRenderer;
import net.zalnovia.chunktracking.scanner.ChunkLogMigrator;
import net.zalnovia.chunktracking.structure.StructureHighlightRenderer;
import net.zalnovia.chunktracking.structure.StructureRegion;
import net.zalnovia.chunktracking.structure.StructureStore;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2818;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_7923;

/**
 * The mod's screen: one of four lists at a time (alerts, a search of the chunk logs, biome regions,
 * structure regions). Clicking a row highlights it in the world and on the HUD; a selected alert or
 * search result also shows the block entity contents of that block in its chunk.
 */
public class AlertScreen extends class_437 {

    /**
     * Declaration order matters: each value's ordinal is its index in TAB_LABELS, and a tab click
     * maps an index back through Tab.values().
     */
    private enum Tab { ALERTS, SEARCH, BIOMES, STRUCTURES }

    private static final String[] TAB_LABELS = {"Alerts", "Search", "Biomes", "Structures"};
    /**
     * Tab label i starts at x 10 + 70 * i, so a click at x 90 falls on index 1, Search.
     */
    private static final int TAB_WIDTH = 70;
    private static final int LIST_TOP = 36;
    private static final int ROW_HEIGHT = 12;
    private static final int VISIBLE_ROWS = 8;
    /**
     * 36 + 8 * 12 + 6 = 138, below the last visible row, whose text is at y 120; the row counter
     * sits 8 above this, at y 130.
     */
    private static final int DETAILS_TOP = LIST_TOP + VISIBLE_ROWS * ROW_HEIGHT + 6;

    /** Search results by query; a search reads every dimension's log, so results are kept. */
    private static final Map<String, List<AlertEntry>> searchCache = new ConcurrentHashMap<>();

    private Tab tab = Tab.ALERTS;
    /**
     * Holds AlertEntry, BiomeRegion or StructureRegion objects; rowText and isSelected treat any
     * row that is neither of the first two as a StructureRegion.
     */
    private final List<Object> rows = new ArrayList<>();
    private int scroll = 0;
    // The store version the rows were read at; -1 forces a reload
    private int rowsVersion = -1;
    /**
     * Compared by identity, so a newly swapped-in list reloads the rows even at an unchanged
     * version; null on the Alerts tab.
     */
    private List<?> rowsSource = null;
    private String query = "";
    /**
     * Replaced, not changed in place, when Enter runs a search, so its new identity is what makes
     * refreshRows reload the Search tab.
     */
    private List<AlertEntry> searchResults = new ArrayList<>();

    public AlertScreen() {
        super(class_2561.method_43470("ChunkTracking"));
    }

    /** The key under which /chunktrack rename chunk stores the name of the entry's chunk. */
    public static String alertRenameKey(AlertEntry entry) {
        return RenameStore.chunkKey(entry.dimension, entry.chunkX, entry.chunkZ);
    }

    public static void clearStaleSearchCache() {
        searchCache.clear();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Runs before anything is drawn, so rows, scroll and the counter already reflect store
        // changes made since the last frame.
        refreshRows();

        for (int i = 0; i < TAB_LABELS.length; i++) {
            String label = (tab.ordinal() == i ? "§e" : "§7") + TAB_LABELS[i];
            context.method_27535(field_22793, class_2561.method_43470(label), 10 + i * TAB_WIDTH, 6, -1);
        }
        if (tab == Tab.SEARCH) {
            // The query is shown as typed, before the lowercasing and trimming that a search
            // applies.
            context.method_27535(field_22793, class_2561.method_43470("§fSearch: " + query + "_"), 10, 22, -1);
        }

        if (rows.isEmpty()) {
            context.method_27535(field_22793, class_2561.method_43470("§7Nothing to show."), 10, LIST_TOP, -1);
        }
        // Draws at most 8 rows starting at scroll; with 20 rows and scroll 12, rows 12 to 19 are
        // drawn.
        for (int i = 0; i < VISIBLE_ROWS && scroll + i < rows.size(); i++) {
            Object row = rows.get(scroll + i);
            int y = LIST_TOP + i * ROW_HEIGHT;
            boolean selected = isSelected(row);
            if (selected) context.method_25294(8, y - 2, field_22789 - 8, y + ROW_HEIGHT - 2, 0x80FFFF00);
            context.method_27535(field_22793, class_2561.method_43470((selected ? "§e> " : "§f") + rowText(row)), 10, y, -1);
        }
        // Only shown when the list overflows; scroll 4 with 20 rows reads "5-12 of 20".
        if (rows.size() > VISIBLE_ROWS) {
            context.method_27535(field_22793, class_2561.method_43470("§7" + (scroll + 1) + "-"
                    + Math.min(scroll + VISIBLE_ROWS, rows.size()) + " of " + rows.size()), 10, DETAILS_TOP - 8, -1);
        }

        // Follows the chunk highlight's selection rather than the rows, so an entry selected on
        // the other of these two tabs still shows its details.
        AlertEntry entry = ChunkHighlightRenderer.getSelected();
        if (entry != null && (tab == Tab.ALERTS || tab == Tab.SEARCH)) {
            int y = DETAILS_TOP + 4;
            for (String line : detailLines(entry)) {
                context.method_27535(field_22793, class_2561.method_43470(line), 10, y, -1);
                y += 10;
            }
        }

        String status = ChunkLogMigrator.currentStatus;
        if (status != null) {
            context.method_27535(field_22793, class_2561.method_43470("§6" + status + " "
                    + ChunkLogMigrator.progressDone + "/" + ChunkLogMigrator.progressTotal), 10, field_22790 - 12, -1);
        }
    }

    /**
     * Reads the rows again when the store's version changed, or when a region rebuild, which
     * finishes after the version bump, swapped in a new list.
     */
    private void refreshRows() {
        // Search has no store version and uses a constant 0. Its reloads come from a new
        // searchResults list, or from a tab click setting rowsVersion to -1.
        int version = switch (tab) {
            case ALERTS -> AlertStore.getVersion();
            case SEARCH -> 0;
            case BIOMES -> BiomeStore.getVersion();
            case STRUCTURES -> StructureStore.getVersion();
        };
        // Alerts use null as the source, and the list is fetched from AlertStore.getAll() only
        // when a reload happens.
        List<?> source = switch (tab) {
            case ALERTS -> null;
            case SEARCH -> searchResults;
            case BIOMES -> BiomeStore.getAll();
            case STRUCTURES -> StructureStore.getAll();
        };
        if (version == rowsVersion && source == rowsSource) return;
        rowsSource = source;
        rowsVersion = version;
        rows.clear();
        rows.addAll(source != null ? source : AlertStore.getAll());
        // With 5 rows, min(scroll, -3) gives -3 and max lifts it to 0; with 20 rows, a scroll of
        // 15 drops to 12.
        scroll = Math.max(0, Math.min(scroll, rows.size() - VISIBLE_ROWS));
    }

    private static String rowText(Object row) {
        if (row instanceof AlertEntry e) {
            // A chunk name set through RenameStore comes first, e.g. "Base: minecraft:coal_ore x1
            // [-3, -2] overworld".
            String name = RenameStore.getOrDefault(alertRenameKey(e), null);
            return (name != null ? name + ": " : "") + e.blockId + " x" + e.count
                    + " [" + e.chunkX + ", " + e.chunkZ + "] " + shortDim(e.dimension);
        }
        if (row instanceof BiomeRegion r) {
            return RenameStore.getOrDefault(RenameStore.biomeKey(r.id), r.id) + " (" + r.chunkKeys.size()
                    + " chunks) at " + r.centerX + ", " + r.centerZ + " " + shortDim(r.dimension);
        }
        StructureRegion r = (StructureRegion) row;
        return RenameStore.getOrDefault("structure:" + r.id, r.id) + " (" + r.chunkKeys.size()
                + " chunks) at " + r.centerX + ", " + r.centerZ + " " + shortDim(r.dimension);
    }

    private static String shortDim(String dimension) {
        // "minecraft:overworld" becomes "overworld"; an id without a colon is returned whole, and
        // "a:b:c" keeps only "b".
        return dimension.contains(":") ? dimension.split(":")[1] : dimension;
    }

    private static boolean isSelected(Object row) {
        if (row instanceof AlertEntry e) {
            AlertEntry selected = ChunkHighlightRenderer.getSelected();
            // Matching by key() also marks a different object for the same entry, such as the
            // selected alert's chunk found again by a search.
            return selected != null && selected.key().equals(e.key());
        }
        if (row instanceof BiomeRegion r) {
            BiomeRegion selected = BiomeHighlightRenderer.getSelected();
            // Regions match on id and dimension, so one id in two dimensions gives two separate
            // rows.
            return selected != null && selected.id.equals(r.id) && selected.dimension.equals(r.dimension);
        }
        StructureRegion r = (StructureRegion) row;
        StructureRegion selected = StructureHighlightRenderer.getSelected();
        return selected != null && selected.id.equals(r.id) && selected.dimension.equals(r.dimension);
    }

    /** Clicking a row selects it; clicking the selected row clears the selection. */
    private void select(Object row) {
        // Read before any change: a row that is already selected gets cleared instead.
        boolean deselect = isSelected(row);
        if (row instanceof AlertEntry e) {
            // The flag tells the renderer whether the row came from the Alerts tab.
            ChunkHighlightRenderer.setSelected(deselect ? null : e, tab == Tab.ALERTS);
            // The request goes out only on select; after that, detailLines keeps asking while no
            // answer is cached.
            if (!deselect) NbtClientNetwork.requestChunk(e.dimension, e.chunkX, e.chunkZ, e.blockId);
        } else if (row instanceof BiomeRegion r) {
            BiomeHighlightRenderer.setSelected(deselect ? null : r);
            if (!deselect) BiomeBorderRenderer.requestRecompute(r);
        } else {
            StructureHighlightRenderer.setSelected(deselect ? null : (StructureRegion) row);
        }
    }

    /**
     * The server's answer for the entry's block in its chunk, or, where the server has no channel
     * to answer on, what NbtStore holds for the block entities of that block in the loaded chunk.
     */
    private List<String> detailLines(AlertEntry entry) {
        List<String> entries;
        // Fabric's canSend is true only when the server has declared this payload channel.
        // Otherwise nothing is requested, and the data comes from the client's NbtStore.
        if (ClientPlayNetworking.canSend(NbtRequestPayload.ID)) {
            entries = NbtClientNetwork.getCachedResponse(entry.chunkX, entry.chunkZ, entry.blockId);
            if (entries == null) {
                // Throttled, so asking again each frame only re-sends a request that got lost
                NbtClientNetwork.requestChunk(entry.dimension, entry.chunkX, entry.chunkZ, entry.blockId);
                return List.of("§7Waiting for the server...");
            }
        } else {
            entries = storedEntries(entry);
        }
        List<String> lines = new ArrayList<>();
        for (String e : entries) {
            // The position becomes a cyan header, and every later field is split on "§" into a
            // kind and its values.
            String[] parts = e.split("\\|\\|");
            lines.add("§b" + parts[0]);
            for (int i = 1; i < parts.length; i++) {
                String[] fields = parts[i].split("§");
                // An ITEM field holds id, count and name, so the id minecraft:diamond with count 8
                // and name Diamond shows as "Diamond x8" with the id in gray.
                if (fields[0].equals("ITEM") && fields.length >= 4) {
                    lines.add("§f  " + fields[3] + " x" + fields[2] + " §7(" + fields[1] + ")");
                } else if (fields.length >= 2) {
                    lines.add("§f  " + fields[1]);
                }
            }
        }
        if (lines.isEmpty()) lines.add("§7No block data.");
        return lines;
    }

    private List<String> storedEntries(AlertEntry entry) {
        List<String> entries = new ArrayList<>();
        // An empty list when field_1687 is null or method_8393 rejects the chunk; detailLines then
        // shows "No block data.".
        if (field_22787.field_1687 == null || !field_22787.field_1687.method_8393(entry.chunkX, entry.chunkZ)) return entries;
        class_2818 chunk = field_22787.field_1687.method_8497(entry.chunkX, entry.chunkZ);
        for (class_2338 pos : chunk.method_12021()) {
            String id = class_7923.field_41175.method_10221(chunk.method_8320(pos).method_26204()).toString();
            if (!id.equals(entry.blockId)) continue;
            List<String> lines = NbtStore.getEntry(entry.dimension, pos.method_10263(), pos.method_10264(), pos.method_10260());
            if (lines != null) {
                // Written in the server's "x,y,z||field" form, so detailLines parses both sources
                // alike.
                entries.add(pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260() + "||" + String.join("||", lines));
            }
        }
        return entries;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        refreshRows();
        if (mouseY >= 4 && mouseY < 18) {
            // The mouseX >= 10 check is needed because the cast truncates toward zero: at x 5, (5
            // - 10) / 70 is -0.07, which would become index 0.
            int index = (int) ((mouseX - 10) / TAB_WIDTH);
            if (mouseX >= 10 && index < TAB_LABELS.length) {
                tab = Tab.values()[index];
                // -1 makes the next refreshRows copy the new tab's list, and the list starts again
                // from the top.
                rowsVersion = -1;
                scroll = 0;
                return true;
            }
        }
        if (mouseY >= LIST_TOP - 2 && mouseY < LIST_TOP - 2 + VISIBLE_ROWS * ROW_HEIGHT) {
            // The band covers y 34 up to 130. A click at y 50 with scroll 0 gives (50 - 34) / 12 =
            // 1, the second row; past the last row, the click falls through to false.
            int index = scroll + (int) ((mouseY - LIST_TOP + 2) / ROW_HEIGHT);
            if (index < rows.size()) {
                select(rows.get(index));
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // One row per notch; scrolling down (negative amount) moves further into the list
        scroll = Math.max(0, Math.min(scroll - (int) Math.signum(verticalAmount), rows.size() - VISIBLE_ROWS));
        return true;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (tab != Tab.SEARCH) return false;
        // Characters are appended without a limit, and nothing is searched until Enter.
        query += chr;
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (tab == Tab.SEARCH && keyCode == 259) { // backspace
            if (!query.isEmpty()) query = query.substring(0, query.length() - 1);
            return true;
        }
        if (tab == Tab.SEARCH && keyCode == 257) { // enter
            // "GOLD" and "gold" share one cached result. A cached query returns the same list
            // instance without reading the logs again, so refreshRows sees no change.
            searchResults = searchCache.computeIfAbsent(query.toLowerCase().trim(), ChunkLogSearcher::search);
            scroll = 0;
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }
}
