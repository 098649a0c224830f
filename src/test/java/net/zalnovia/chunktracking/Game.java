package net.zalnovia.chunktracking;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import standin.Client;

/**
 * Drives the mod through the stand-in client, as a player would: the mod is loaded once per JVM from
 * fabric.mod.json, and every test types lines and reads back what the player or the files show.
 * The working directory is target/run; its config/ and chunk_logs/ are wiped when the JVM starts.
 */
final class Game {
    /** Every line printed (the mod's log, chat, sounds, payloads, screens), in order. */
    static final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    static final Client client;

    static {
        try {
            // Wiped before the client starts, so the mod loads with no config and no chunk logs.
            delete(Paths.get("config"));
            delete(Paths.get("chunk_logs"));
            PrintStream console = System.out;
            // Every byte still reaches the console. Only complete lines go into printed, and a
            // partial line waits for its '\n'. The method is synchronized because several threads
            // print.
            System.setOut(new PrintStream(new OutputStream() {
                private final ByteArrayOutputStream line = new ByteArrayOutputStream();

                @Override public synchronized void write(int b) {
                    console.write(b);
                    if (b != '\n') { line.write(b); return; }
                    printed.add(line.toString());
                    line.reset();
                }
            }, true));
            client = Client.start();
        } catch (Exception e) {
            // After this, every later use of Game fails with NoClassDefFoundError, so one start
            // failure fails all tests.
            throw new ExceptionInInitializerError(e);
        }
    }

    private Game() {}

    static void run(String... lines) {
        for (String line : lines) {
            try {
                client.line(line);
            } catch (Exception e) {
                // Names the failing input line in the message.
                throw new IllegalStateException(line + ": " + e.getMessage(), e);
            }
        }
    }

    /** Joins a world of its own for one test, leaving the one before. */
    static void join(String world) {
        run("leave", "join " + world);
    }

    static void await(String what, BooleanSupplier condition) {
        // Polls with 50 ms game waits and gives up after 20 s.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            run("wait 50");
        }
    }

    /** The chat lines shown since the given count of lines. */
    static List<String> chatSince(int mark) {
        // Copied under the chat list's lock, so a line added meanwhile cannot break the view.
        synchronized (client.mc.chat) {
            return new ArrayList<>(client.mc.chat.subList(mark, client.mc.chat.size()));
        }
    }

    static int chatMark() { return client.mc.chat.size(); }

    /** Runs a command and returns the chat lines it produced. */
    static List<String> command(String command) {
        int mark = chatMark();
        run(command);
        return chatSince(mark);
    }

    static List<String> frame() {
        try {
            // The frame is drawn on the client thread.
            return client.onThread(client::frame);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean frameHas(String text) {
        return frame().stream().anyMatch(l -> l.contains(text));
    }

    static boolean printedHas(String text) {
        synchronized (printed) {
            return printed.stream().anyMatch(l -> l.contains(text));
        }
    }

    /** Opens the screen by command and switches to the tab whose label starts at tabX. */
    static void openGui(int tabX) {
        run("/chunktrack gui");
        await("the screen", () -> client.mc.field_1755 != null);
        // y 10 lies inside the screen's tab strip, which spans y 4 to 17.
        run("click " + tabX + " 10");
    }

    /** The rows of the open screen's list, as drawn (its rows are at y 36 to 131). */
    static List<String> rows() {
        // 36 to 131 is LIST_TOP up to 8 rows of 12 pixels. Lower lines are the counter and the
        // details.
        return frame().stream().filter(l -> l.startsWith("[screen] text") && l.matches(".* at 10,(3[6-9]|[4-9]\\d|1[0-2]\\d|13[01])")).toList();
    }

    /** Clicks the first row of the open screen's list whose text contains the given text. */
    static void clickRow(String text) {
        for (String row : rows()) {
            if (row.contains(text)) {
                // Clicks 2 below the text's y. The hit area for a row starts 2 above its text, so
                // this lands inside that row.
                run("click 20 " + (Integer.parseInt(row.substring(row.lastIndexOf(',') + 1)) + 2));
                return;
            }
        }
        fail(text + " is not in " + frame());
    }

    static void delete(Path path) throws IOException {
        if (!Files.exists(path)) return;
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse order deletes each file before the directory holding it.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.delete(p);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
    }
}
