/*
 * Checks the details panel of a selected alert. In the first two tests the data comes from the
 * server's answer over the payload channel. In the third, after connecting to a server without
 * that channel, it comes from the client's stored data. Each test sets blocks and their contents
 * through client lines, selects the alert row and waits for the expected lines.
 */
package net.zalnovia.chunktracking;

import static net.zalnovia.chunktracking.Game.await;
import static net.zalnovia.chunktracking.Game.clickRow;
import static net.zalnovia.chunktracking.Game.command;
import static net.zalnovia.chunktracking.Game.frame;
import static net.zalnovia.chunktracking.Game.frameHas;
import static net.zalnovia.chunktracking.Game.openGui;
import static net.zalnovia.chunktracking.Game.printed;
import static net.zalnovia.chunktracking.Game.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Block-entity contents of a selected block: from the server's answer, or from the client's scan. */
class BlockEntityTest {

    /** The detail lines the screen shows below its list. */
    private static List<String> details() {
        // Detail text is drawn at x 10 from y 142 down; the pattern takes y 140 to 299, which
        // leaves out the list rows and the counter at y 130.
        return frame().stream().filter(l -> l.matches("\\[screen\\] text .* at 10,(1[4-9]\\d|2\\d\\d)")).toList();
    }

    private static void selectAlert(String row) {
        // x 10 is the Alerts tab label.
        openGui(10);
        await("the alert row", () -> frameHas(row));
        clickRow(row);
    }

    @Test
    void serverAnswersWithTheBlockEntitiesOfTheSelectedBlock() {
        Game.join("details");
        command("/chunktrack alert add minecraft:barrel");
        run("set 11205 12 11204 minecraft:barrel[facing=up]", "items 11205 12 11204 minecraft:diamond 5 minecraft:diamond 3 minecraft:iron_ingot 2",
                "name 11205 12 11204 Loot", "set 11206 12 11204 minecraft:barrel", "load 700 700", "move 11205 64 11204");
        // Counting from here limits the request check below to what this selection sent.
        int mark = printed.size();
        selectAlert("minecraft:barrel x2 [700, 700]");
        // Five lines for the named barrel and two for the empty one; the two diamond stacks are
        // expected as a single line of 8.
        await("the server's answer", () -> details().size() == 7);
        assertEquals(List.of("§b11205,12,11204", "§f  Name: Loot", "§f  Diamond x8 §7(minecraft:diamond)",
                "§f  Iron Ingot x2 §7(minecraft:iron_ingot)", "§f  Facing: up", "§b11206,12,11204", "§f  Empty"),
                details().stream().map(l -> l.substring(l.indexOf('"') + 1, l.lastIndexOf('"'))).toList());
        assertTrue(printed.subList(mark, printed.size()).stream().anyMatch(l -> l.startsWith("[net] C2S chunktracking:nbt_request")));
        run("press escape");

        // A chunk beyond the server's view distance of the player gets no answer
        run("set 11525 12 11204 minecraft:barrel", "load 720 700");
        int far = printed.size();
        selectAlert("minecraft:barrel x1 [720, 700]");
        // Long enough for an answer to arrive, so a panel still waiting afterwards shows that none
        // came.
        run("wait 300");
        assertTrue(frameHas("§7Waiting for the server..."));
        assertTrue(printed.subList(far, printed.size()).stream().noneMatch(l -> l.startsWith("[net] S2C")));
        run("press escape");
    }

    @Test
    void spawnerAndLecternAnswersNameWhatTheyHold() {
        Game.join("spawners");
        command("/chunktrack alert add minecraft:spawner");
        command("/chunktrack alert add minecraft:lectern");
        run("set 11300 12 11300 minecraft:spawner", "spawner 11300 12 11300 minecraft:cave_spider",
                "set 11301 12 11300 minecraft:lectern", "book 11301 12 11300 minecraft:written_book Diary", "load 706 706",
                "move 11300 64 11300");
        selectAlert("minecraft:spawner x1 [706, 706]");
        await("the spawner's entity", () -> frameHas("§f  Spawns: Cave Spider"));
        run("press escape");
        selectAlert("minecraft:lectern x1 [706, 706]");
        await("the lectern's book", () -> frameHas("§f  Diary x1 §7(minecraft:written_book)"));
        run("press escape");
    }

    @Test
    void withoutTheServerChannelTheClientScanIsShown() {
        // With no channel, the screen reads NbtStore and sends nothing, which the check for no
        // [net] lines below confirms.
        run("leave", "connect vanilla.example.net vanilla");
        command("/chunktrack alert add minecraft:oak_sign");
        command("/chunktrack alert add minecraft:brewing_stand");
        run("set 11360 12 11360 minecraft:oak_sign", "sign 11360 12 11360 Hello||World", "set 11361 12 11360 minecraft:brewing_stand",
                "load 710 710");
        int mark = printed.size();
        selectAlert("minecraft:oak_sign x1 [710, 710]");
        // The sign's two lines are expected joined with " / ".
        await("the sign's text", () -> frameHas("§f  Text: Hello / World"));
        run("press escape");
        selectAlert("minecraft:brewing_stand x1 [710, 710]");
        await("the brewing stand", () -> frameHas("§f  Brewing Stand"));
        // The brewing stand holds nothing, so its data is expected to read Empty.
        assertTrue(frameHas("§f  Empty"));
        assertTrue(printed.subList(mark, printed.size()).stream().noneMatch(l -> l.startsWith("[net]")));
        run("press escape");
    }
}
