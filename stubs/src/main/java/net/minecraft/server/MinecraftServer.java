// Stand-in for Minecraft's MinecraftServer (stubs/, see README): its worlds, level name, player
// manager and a server thread that runs what execute() is given.
package net.minecraft.server;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_3324;
import net.minecraft.class_5219;
import net.minecraft.class_5321;

public class MinecraftServer implements Executor {
    private final class_5219 saveProperties;
    private final Map<class_5321<class_1937>, class_3218> worlds;
    private final class_3324 playerManager = new class_3324();
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Server thread");
        t.setDaemon(true);
        return t;
    });

    public MinecraftServer(String levelName, Map<class_5321<class_1937>, class_3218> worlds) {
        this.saveProperties = new class_5219(levelName);
        this.worlds = worlds;
    }

    public class_5219 method_27728() { return saveProperties; }

    public class_3218 method_3847(class_5321<class_1937> key) { return worlds.get(key); }

    public class_3324 method_3760() { return playerManager; }

    /**
     * Tasks are always queued, even when called on the server thread, where Minecraft's execute
     * runs them at once.
     */
    @Override public void execute(Runnable task) { thread.execute(task); }

    public void stop() { thread.shutdown(); }
}
