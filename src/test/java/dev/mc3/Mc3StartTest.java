/*
 * Runs the mod's entrypoints on ExampleHost with a tick listener that records Mc3.getCurrentServer
 * at every server tick. It then checks three things: the config file appeared in the temp config
 * directory, every recorded tick saw a server, and the reference is null once the host stops.
 */
package dev.mc3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.ExampleHost;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main and client entrypoints on the example host: start, ticks, teleports and stop. */
class Mc3StartTest {
    @TempDir
    Path dir;

    @Test
    void entrypointsRunAndTheServerIsKnownWhileItRuns() throws Exception {
        FabricLoader.getInstance().setConfigDir(dir);
        List<MinecraftServer> seen = new ArrayList<>();
        // Registered before run so it sees every tick from the first; with these run arguments the
        // host ticks six times.
        ServerTickEvents.END_SERVER_TICK.register(server -> seen.add(Mc3.getCurrentServer()));

        new ExampleHost().run(2, 7L);

        assertTrue(Files.exists(dir.resolve(Mc3Config.FILE_NAME)), "the config is written at start");
        assertEquals(6, seen.size());
        assertFalse(seen.contains(null), "Mc3Server sets the current server on start");
        assertNull(Mc3.getCurrentServer(), "and clears it on stop");
    }
}
