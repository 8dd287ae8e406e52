package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.net.Mc3Networking;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

/**
 * Registers MC³'s server-side hooks with Fabric's events.
 */
public final class Mc3Server {
    private Mc3Server() {
    }

    public static void init() {
        ServerLifecycleEvents.SERVER_STARTED.register(Mc3::setCurrentServer);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> Mc3.setCurrentServer(null));
        Mc3Networking.init();
    }
}
