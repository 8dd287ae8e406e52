/*
 * Turns the client's column storage into a slot probe: the storage answers whether one of its
 * slots holds a given column, and hands itself to each column placed in a slot, so that column can
 * ask the storage later.
 */
package dev.mc3.mixin.client;

import dev.mc3.client.ClientColumnSlots;
import dev.mc3.client.ColumnSlotProbe;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The client's column storage is the probe of its slots, given to each column put in one. */
@Mixin(ClientChunkCache.Storage.class)
public abstract class ClientColumnStorageMixin implements ColumnSlotProbe {
    @Override
    public boolean mc3$slotHoldsColumn(int chunkX, int chunkZ) {
        return ClientColumnSlots.holds((ClientChunkCache.Storage) (Object) this, chunkX, chunkZ);
    }

    /**
     * At TAIL the slot already holds its new column, which may be null when the slot is cleared.
     */
    @Inject(method = "replace", at = @At("TAIL"))
    private void mc3$attachProbe(int index, @Nullable LevelChunk chunk, CallbackInfo ci) {
        ClientColumnSlots.attach(chunk, this);
    }
}
