package dev.mc3.client;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

/**
 * What the column-slot mixins do: a column that enters a slot of the client's column storage gets
 * that storage as its {@link ColumnSlotProbe}, and the storage answers whether the slot still holds
 * the column, so the cube cache never mirrors into a column that has left its slot.
 */
public final class ClientColumnSlots {
    private ClientColumnSlots() {}

    /** After a slot of the storage is replaced: the column now in it gets the storage as its probe. */
    public static void attach(@Nullable LevelChunk column, ColumnSlotProbe storage) {
        // A null column, or one that is not a holder, is left without a probe.
        if (column instanceof ColumnSlotHolder holder) {
            holder.mc3$setSlotProbe(storage);
        }
    }

    /** The storage's probe: whether the slot of x, z holds the column at x, z. */
    public static boolean holds(ClientChunkCache.Storage storage, int chunkX, int chunkZ) {
        LevelChunk column = storage.getChunk(storage.getIndex(chunkX, chunkZ));
        // Columns at different positions can share one slot index, so the position is compared. An
        // empty slot holds nothing.
        return column != null && column.getPos().x() == chunkX && column.getPos().z() == chunkZ;
    }

    /** Whether the column is still the one its slot holds; a column no slot ever held is not. */
    static boolean isLive(LevelChunk column) {
        // A column with no probe is never live, so nothing is mirrored into it.
        ColumnSlotProbe probe = column instanceof ColumnSlotHolder holder ? holder.mc3$slotProbe() : null;
        return probe != null && probe.mc3$slotHoldsColumn(column.getPos().x(), column.getPos().z());
    }
}
