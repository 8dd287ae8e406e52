package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.net.Mc3Networking;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.minecraft.server.level.ServerLevel;

/**
 * Registers MC³'s server-side hooks with Fabric's events.
 */
public final class Mc3Server {
    private Mc3Server() {
    }

    public static void init() {
        ServerLifecycleEvents.SERVER_STARTED.register(Mc3::setCurrentServer);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> Mc3.setCurrentServer(null));
        // One cube repository per cubic level, from its load to its unload.
        ServerWorldEvents.LOAD.register((server, level) -> LevelCubeRepository.open(level));
        ServerWorldEvents.UNLOAD.register((server, level) -> LevelCubeRepository.close(level));
        ServerLifecycleEvents.BEFORE_SAVE.register((server, flush, force) -> {
            for (ServerLevel level : server.getAllLevels()) {
                LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
                if (repository != null && flush) {
                    repository.saveAll().join();
                } else if (repository != null) {
                    repository.saveAll();
                }
            }
        });
        Mc3Networking.init();
    }
}
