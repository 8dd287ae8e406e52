package dev.mc3.api;

import dev.mc3.client.CubicClientState;
import dev.mc3.worldgen.LayeredChunkGenerator;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Whether a level is one of MC³'s cubic levels, on the server and on the client.
 */
public final class Cubic {
    private Cubic() {
    }

    /**
     * A server level is cubic when MC³'s layered generator builds it; a client level answers as
     * {@link CubicClientState} does; {@code null} is not cubic.
     */
    public static boolean isCubic(@Nullable Level level) {
        if (level instanceof ServerLevel server) {
            // Every server level is decided here by its generator type, so a server level never
            // reaches the client check below.
            return server.getChunkSource().getGenerator() instanceof LayeredChunkGenerator;
        }
        // Checked through isClientSide so that a dedicated server never loads the client class.
        return level != null && level.isClientSide() && CubicClientState.isCubic((ClientLevel) level);
    }
}
