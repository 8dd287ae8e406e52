/*
 * Overwrites WorldEngine's static section-id helpers so that packing and unpacking both go through
 * VoxyKeyPacking, and ids from getWorldSectionId are decoded with the same layout.
 */
package dev.mc3.compat.voxy.mixin;

import dev.mc3.compat.voxy.VoxyKeyPacking;

import me.cortex.voxy.common.world.WorldEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

/**
 * Replaces Voxy's world-section id packing and unpacking with the MC3 layout
 * from {@link VoxyKeyPacking}.
 */
@Mixin(WorldEngine.class)
public abstract class VoxyWorldEngineKeyMixin {
    /**
     * pack and the x, y and z getters must stay inverses of each other, because stored ids are
     * read back through them.
     */
    @Overwrite
    public static long getWorldSectionId(final int lvl, final int x, final int y, final int z) {
        return VoxyKeyPacking.pack(lvl, x, y, z);
    }

    @Overwrite
    public static int getX(final long id) {
        return VoxyKeyPacking.x(id);
    }

    @Overwrite
    public static int getY(final long id) {
        return VoxyKeyPacking.y(id);
    }

    @Overwrite
    public static int getZ(final long id) {
        return VoxyKeyPacking.z(id);
    }
}
