package dev.mc3.client;

import dev.mc3.Mc3Config;
import dev.mc3.compat.dh.DhSlabClient;
import dev.mc3.compat.dh.DistantHorizonsCompat;

import net.fabricmc.api.ClientModInitializer;

public class Mc3Client implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        Mc3ClientCubes.init();
        Mc3ClientProfiler.init();
        Mc3ClientHeapWarning.init();
        initDhSlabs();
    }

    // Installs the Distant Horizons slabs only when a supported version is installed and enabled in
    // the config; linkage and runtime failures are logged instead of thrown.
    private static void initDhSlabs() {
        // The installed-version check comes first, so the config is not consulted without a
        // supported Distant Horizons.
        if (DistantHorizonsCompat.isSupportedInstalled() && Mc3Config.get().dhLodEnabled) {
            try {
                DhSlabClient.init();
            } catch (LinkageError | RuntimeException e) {
                dev.mc3.Mc3.LOGGER.warn("Distant Horizons slabs could not be installed: {}", e.toString());
            }
        }
    }
}
