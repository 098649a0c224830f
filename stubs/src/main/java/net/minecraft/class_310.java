// Stand-in for Minecraft's MinecraftClient (stubs/, see README): the singleton the mod reads its
// world, player, screen, server and options from. What execute() is given waits for the client
// thread (the stand-in client's ticks).
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.server.MinecraftServer;

public class class_310 implements Executor {
    private static final class_310 INSTANCE = new class_310();

    public class_437 field_1755;
    public class_638 field_1687;
    public class_1657 field_1724;
    public final class_315 field_1690 = new class_315();
    public final class_757 field_1773 = new class_757();
    public final class_327 field_1772 = new class_327();

    /** The integrated server in singleplayer, null in multiplayer. */
    public MinecraftServer integratedServer;
    /** The server entry in multiplayer, null in singleplayer. */
    public class_642 serverEntry;
    /** Every chat line the player has been shown. */
    public final List<String> chat = Collections.synchronizedList(new ArrayList<>());

    private final class_1144 soundManager = new class_1144();
    private final class_1041 window = new class_1041(427, 240);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static class_310 method_1551() { return INSTANCE; }

    public void method_1507(class_437 screen) {
        class_437 old = field_1755;
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, window.method_4486(), window.method_4502());
            System.out.println("[screen] opened " + screen.getClass().getSimpleName());
        } else if (old != null) {
            System.out.println("[screen] closed " + old.getClass().getSimpleName());
        }
    }

    public MinecraftServer method_1576() { return integratedServer; }

    public class_642 method_1558() { return serverEntry; }

    public class_1144 method_1483() { return soundManager; }

    public class_1041 method_22683() { return window; }

    /**
     * Always queues, even on the client thread, whereas Minecraft's client runs the task at once
     * when called from its own thread.
     */
    @Override public void execute(Runnable task) { tasks.add(task); }

    /** Runs what execute() queued; called on the client thread. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public void addChat(String line) {
        chat.add(line);
        System.out.println("[chat] " + line);
    }
}
