// Stand-in for Fabric API's net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class ServerWorldEvents {
    /** A level was loaded by its server. */
    public static final Event<Load> LOAD = new Event<>(l -> (server, level) -> l.forEach(e -> e.onWorldLoad(server, level)));
    /** A level is being unloaded by its server. */
    public static final Event<Unload> UNLOAD = new Event<>(l -> (server, level) -> l.forEach(e -> e.onWorldUnload(server, level)));

    private ServerWorldEvents() {
    }

    @FunctionalInterface
    public interface Load {
        void onWorldLoad(MinecraftServer server, ServerLevel level);
    }

    @FunctionalInterface
    public interface Unload {
        void onWorldUnload(MinecraftServer server, ServerLevel level);
    }
}
