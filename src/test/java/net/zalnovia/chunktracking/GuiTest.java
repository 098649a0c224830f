/*
 * Opens the screen by key and by command, searches the chunk logs from the Search tab, selects
 * rows to check the world box and HUD marker, and shows the migration status. Each test joins its
 * own world and closes the screen with escape. The chunk selection is static renderer state, so
 * the search test clears it itself.
 */
package net.zalnovia.chunktracking;

import static net.zalnovia.chunktracking.Game.await;
import static net.zalnovia.chunktracking.Game.client;
import static net.zalnovia.chunktracking.Game.clickRow;
import static net.zalnovia.chunktracking.Game.command;
import static net.zalnovia.chunktracking.Game.frame;
import static net.zalnovia.chunktracking.Game.frameHas;
import static net.zalnovia.chunktracking.Game.join;
import static net.zalnovia.chunktracking.Game.openGui;
import static net.zalnovia.chunktracking.Game.rows;
import static net.zalnovia.chunktracking.Game.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.zalnovia.chunktracking.gui.AlertScreen;
import net.zalnovia.chunktracking.render.ChunkHighlightRenderer;
import net.zalnovia.chunktracking.scanner.ChunkLogMigrator;
import net.zalnovia.chunktracking.scanner.ChunkLogStore;
import net.minecraft.class_437;

/** The screen: opening it, searching the logs, highlighting a chunk, the migration status. */
class GuiTest {


    /**
     * True once the overworld log for that chunk records gold ore.
     */
    private static boolean logged(int chunkX, int chunkZ) {
        return ChunkLogStore.getChunk("minecraft:overworld", chunkX, chunkZ).containsKey("minecraft:gold_ore");
    }

    @Test
    void screenOpensByKeyAndByCommand() {
        join("gui");
        run("key");
        await("the screen from the key", () -> client.mc.field_1755 instanceof AlertScreen);
        class_437 screen = client.mc.field_1755;
        assertFalse(screen.method_25421());
        // A press while the screen is open is consumed and opens nothing
        run("key", "wait 150");
        // The second press changed nothing; the same screen is still open.
        assertSame(screen, client.mc.field_1755);
        run("press escape");
        assertNull(client.mc.field_1755);
        run("wait 150");
        // The screen also stays closed after the wait.
        assertNull(client.mc.field_1755);

        run("/chunktrack gui");
        await("the screen from the command", () -> client.mc.field_1755 instanceof AlertScreen);
        run("press escape");
    }

    @Test
    void searchListsTheChunksHoldingABlockHighestCountFirst() {
        join("search");
        // 9600..9602 puts three ores in chunk 600 and 9616..9620 five in chunk 601; the deepslate
        // sits at y 2, above the ores. The 3.1 s wait covers the log write delay.
        run("fill 9600 1 9600 9602 1 9600 minecraft:gold_ore", "fill 9616 1 9600 9620 1 9600 minecraft:gold_ore",
                "set 9617 2 9600 minecraft:deepslate", "wait 3100", "load 600 600 601 600");
        // The search reads the dimensions that have a file; a write may wait up to 3 s
        await("the logged chunks", () -> logged(601, 600) && Files.exists(Paths.get("chunk_logs", "search", "minecraft__overworld.json.gz")));
        // x 90 gives (90 - 10) / 70 = 1, the Search tab.
        openGui(90);
        run("type GOLD", "press enter");
        await("the results", () -> rows().size() == 2);
        List<String> rows = rows();
        // The chunk with five ores is listed before the one with three.
        assertTrue(rows.get(0).contains("minecraft:gold_ore x5 [601, 600] overworld"), rows.toString());
        assertTrue(rows.get(1).contains("minecraft:gold_ore x3 [600, 600] overworld"), rows.toString());

        // Results are kept by query until the screen is opened again
        run("fill 9632 1 9600 9638 1 9600 minecraft:gold_ore", "load 602 600");
        await("the third chunk", () -> logged(602, 600));
        // The same query on the same screen returns the cached two results.
        run("press enter");
        assertEquals(2, rows().size());
        run("press escape");
        openGui(90);
        run("type gold", "press enter");
        // The fresh screen searches again, so chunk 602 leads with seven.
        await("the fresh search", () -> rows().size() == 3 && rows().get(0).contains("x7 [602, 600]"));

        // A search result stays highlighted although it is no alert
        clickRow("[600, 600]");
        // The box spans chunk 600's blocks, x 9600 to 9616.
        assertTrue(frameHas("[world] lines 1.0,1.0,0.0,1.0: 104 segments, x 9600..9616"));
        // Four backspaces empty "gold"; searching the empty query is expected to list nothing.
        run("press backspace", "press backspace", "press backspace", "press backspace", "press enter");
        assertTrue(frameHas("Nothing to show."));
        run("press escape");
        // The selection lives in the renderer, not the screen, so it is cleared by hand for later
        // tests.
        ChunkHighlightRenderer.setSelected(null, false);
    }

    @Test
    void selectedAlertIsBoxedInTheWorldAndMarkedOnTheHud() {
        join("highlight");
        command("/chunktrack alert add minecraft:coal_ore");
        // Block -40, -20 lies in chunk -3, -2, whose bounds -48..-32 and -32..-16 are the box
        // edges expected below.
        run("set -40 30 -20 minecraft:coal_ore", "load -3 -2", "move 0 64 0 0 0");
        openGui(10);
        await("the alert row", () -> frameHas("minecraft:coal_ore x1 [-3, -2] overworld"));
        clickRow("coal_ore");
        List<String> frame = frame();
        assertTrue(frame.contains("[world] lines 1.0,1.0,0.0,1.0: 104 segments, x -48..-32, y -64..320, z -32..-16"), frame.toString());
        assertTrue(frame.stream().anyMatch(l -> l.startsWith("[hud] text \"§fcoal_ore\"")), frame.toString());
        assertTrue(frame.stream().anyMatch(l -> l.startsWith("[hud] text \"§e46m\"")), frame.toString());
        assertTrue(frame.stream().anyMatch(l -> l.startsWith("[screen] text \"§e> minecraft:coal_ore")), frame.toString());

        // Clicking the selected row clears it; the HUD marker hides with the HUD
        clickRow("coal_ore");
        assertFalse(frameHas("[world] lines"));
        clickRow("coal_ore");
        // With field_1842 set, no [hud] lines are expected; it is reset so later frames draw the
        // HUD again.
        client.mc.field_1690.field_1842 = true;
        assertFalse(frameHas("[hud]"));
        client.mc.field_1690.field_1842 = false;

        // A highlighted alert goes once its block leaves the chunk
        run("press escape", "set -40 30 -20 minecraft:stone");
        await("the highlight to clear", () -> !frameHas("[world] lines"));
        assertNull(ChunkHighlightRenderer.getSelected());
    }

    @Test
    void screenShowsTheMigrationStatus() {
        join("status");
        openGui(10);
        // The screen reads these static fields each frame, so the change shows without reopening
        // it.
        ChunkLogMigrator.progressDone = 3;
        ChunkLogMigrator.progressTotal = 10;
        ChunkLogMigrator.currentStatus = "Migrating overworld...";
        // Expected as the status text, then done/total, in gold.
        assertTrue(frameHas("text \"§6Migrating overworld... 3/10\""));
        ChunkLogMigrator.currentStatus = null;
        assertFalse(frameHas("Migrating"));
        run("press escape");
    }
}
