package dev.mc3.compat;

import dev.mc3.Mc3;

import net.fabricmc.loader.api.FabricLoader;

/**
 * C2ME compatibility: its async column save waits for MC³'s stub save barrier (see the
 * {@code compat.c2me.mixin} package). Runs before the config is loaded, so it reads no config.
 */
public final class C2MECompat {
    /**
     * Must equal C2ME's mod id for the isModLoaded check to find it.
     */
    public static final String MOD_ID = "c2me";

    private C2MECompat() {
    }

    public static void init() {
        // Only logs; nothing in this class changes C2ME's behaviour.
        if (FabricLoader.getInstance().isModLoaded(MOD_ID)) {
            Mc3.LOGGER.info("C2ME detected: its async saves wait for the stub-covered column save barrier");
        }
    }
}
