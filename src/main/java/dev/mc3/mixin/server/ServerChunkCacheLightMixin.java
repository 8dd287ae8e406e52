package dev.mc3.mixin.server;

import dev.mc3.server.CubeTracker;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LightLayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The light engine's report of a section whose light changed: for a cube, its new light goes to the
 * players holding it ({@link CubeTracker}).
 */
@Mixin(ServerChunkCache.class)
public abstract class ServerChunkCacheLightMixin {
    @Shadow @Final private ServerLevel level;

    /**
     * At HEAD and never cancelled, so the host's handling still runs for every section;
     * CubeTracker decides which sections are cubes.
     */
    @Inject(method = "onLightUpdate", at = @At("HEAD"))
    private void mc3$cubeLightChanged(LightLayer layer, SectionPos pos, CallbackInfo ci) {
        CubeTracker.onLightUpdate(level, layer, pos);
    }
}
