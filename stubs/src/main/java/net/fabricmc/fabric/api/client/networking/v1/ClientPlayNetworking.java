// Stand-in for Fabric API's ClientPlayNetworking (stubs/, see README): payloads reach the server
// of the current connection only where it registered a receiver for them.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile MinecraftServer server;
    private static volatile class_3222 player;

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** The server this client is connected to, or null when it has none or runs without the mod's channels. */
    public static void connect(MinecraftServer moddedServer, class_3222 serverPlayer) {
        server = moddedServer;
        player = serverPlayer;
    }

    public static boolean canSend(class_8710.class_9154<?> type) {
        return server != null && ServerPlayNetworking.hasReceiver(type);
    }

    public static void send(class_8710 payload) {
        if (!canSend(payload.method_56479())) throw new IllegalStateException("Cannot send " + payload.method_56479().id());
        ServerPlayNetworking.receive(server, player, PayloadTypeRegistry.playC2S().transfer(payload));
    }

    /** Hands a payload that reached the client to its receiver. */
    @SuppressWarnings("unchecked")
    public static void receive(class_8710 payload) {
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479().id());
        // Runs the handler on the caller's thread; Fabric runs it on the client thread.
        if (handler != null) handler.receive(payload, class_310::method_1551);
    }

    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();
    }
}
