// Stand-in for Fabric API's net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    public static final Event<ServerStarted> SERVER_STARTED = new Event<>(l -> server -> l.forEach(e -> e.onServerStarted(server)));
    public static final Event<ServerStopped> SERVER_STOPPED = new Event<>(l -> server -> l.forEach(e -> e.onServerStopped(server)));
    /** The server is about to save its levels; {@code flush} asks for the writes to be finished before it returns. */
    public static final Event<BeforeSave> BEFORE_SAVE = new Event<>(l -> (server, flush, force) -> l.forEach(e -> e.onBeforeSave(server, flush, force)));

    private ServerLifecycleEvents() {
    }

    @FunctionalInterface
    public interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopped {
        void onServerStopped(MinecraftServer server);
    }

    @FunctionalInterface
    public interface BeforeSave {
        void onBeforeSave(MinecraftServer server, boolean flush, boolean force);
    }
}
