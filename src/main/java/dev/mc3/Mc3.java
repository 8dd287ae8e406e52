/*
 * Mod entry point: it runs the compat, config, worldgen and server setup in a fixed order, then
 * settles the GC headroom check, and holds the running server for lookup from any thread.
 */
package dev.mc3;

import dev.mc3.compat.C2MECompat;
import dev.mc3.compat.bluemap.BlueMapCompat;
import dev.mc3.compat.dh.DistantHorizonsCompat;
import dev.mc3.compat.immersiveportals.ImmersivePortalsCompat;
import dev.mc3.server.Mc3Server;
import dev.mc3.worldgen.Mc3Worldgen;

import net.fabricmc.api.ModInitializer;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Mc3 implements ModInitializer {
    public static final String MOD_ID = "mc3";
    public static final String MOD_NAME = "Minecraft Cubed";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_NAME);

    /**
     * Volatile, so a server set on one thread is seen by readers on other threads; null until set.
     */
    private static volatile MinecraftServer currentServer;

    @Override
    public void onInitialize() {
        C2MECompat.init();
        // Config loads before the worldgen and server setup, since pool sizing reads
        // Mc3Config.get().
        Mc3Config.load();
        Mc3Worldgen.init();
        Mc3Server.init();
        ImmersivePortalsCompat.init();
        BlueMapCompat.init();
        DistantHorizonsCompat.init();
        LOGGER.info("MC³ (Minecraft Cubed) initializing");
        // The result is discarded; the first call detects, logs and caches the decision.
        Mc3GcHeadroom.relaxed();
    }

    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }
}
