package dev.mc3.mixin.client;

import dev.mc3.client.ColumnSlotHolder;
import dev.mc3.client.ColumnSlotProbe;

import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** A client column holds the probe of the storage slot it was put in. */
@Mixin(LevelChunk.class)
public abstract class ClientColumnSlotMixin implements ColumnSlotHolder {
    /**
     * Null until a client storage slot receives this column.
     */
    @Unique
    private @Nullable ColumnSlotProbe mc3$slotProbe;

    @Override
    public @Nullable ColumnSlotProbe mc3$slotProbe() {
        return mc3$slotProbe;
    }

    @Override
    public void mc3$setSlotProbe(ColumnSlotProbe probe) {
        mc3$slotProbe = probe;
    }
}
