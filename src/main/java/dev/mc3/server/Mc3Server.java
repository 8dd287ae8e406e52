/*
 * Registers the mod's server hooks: it records the running server between start and stop, ties a
 * cube repository to each level's load and unload, saves repositories before each world save, and
 * drives per-player cube tracking from connection, level-change and tick events, then sets up
 * networking.
 */
package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.net.Mc3Networking;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.level.ServerLevel;

/**
 * Registers MC³'s server-side hooks with Fabric's events.
 */
public final class Mc3Server {
    private Mc3Server() {
    }

    public static void init() {
        ServerLifecycleEvents.SERVER_STARTED.register(Mc3::setCurrentServer);
        // Clearing the current server on stop keeps no reference to a stopped server.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> Mc3.setCurrentServer(null));
        // One cube repository per cubic level, from its load to its unload.
        ServerWorldEvents.LOAD.register((server, level) -> LevelCubeRepository.open(level));
        ServerWorldEvents.UNLOAD.register((server, level) -> LevelCubeRepository.close(level));
        ServerLifecycleEvents.BEFORE_SAVE.register((server, flush, force) -> {
            for (ServerLevel level : server.getAllLevels()) {
                // Levels without a cube repository yield null and are skipped.
                LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
                // A flushing save blocks the server thread until the repository's save completes;
                // otherwise the save is started and not waited on.
                if (repository != null && flush) {
                    repository.saveAll().join();
                } else if (repository != null) {
                    repository.saveAll();
                }
            }
        });
        // Each player's cubes: a sender from join to leave, started over on a level change, ticked by the server.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> CubeTracker.join(handler.player));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> CubeTracker.leave(handler.player));
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register(
                (player, origin, destination) -> CubeTracker.changeLevel(player));
        // Runs once at the end of every server tick.
        ServerTickEvents.END_SERVER_TICK.register(CubeTracker::tick);
        Mc3Networking.init();
    }
}
