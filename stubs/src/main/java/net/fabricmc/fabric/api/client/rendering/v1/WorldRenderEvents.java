// Stand-in for Fabric API's WorldRenderEvents (stubs/, see README).
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;

public final class WorldRenderEvents {
    public static final Event<DebugRender> BEFORE_DEBUG_RENDER = new Event<>(listeners -> context -> {
        for (DebugRender listener : listeners) listener.beforeDebugRender(context);
    });

    public interface DebugRender {
        void beforeDebugRender(WorldRenderContext context);
    }
}
