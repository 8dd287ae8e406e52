package dev.mc3.server.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

/**
 * A block entity stored with its cube: the packed local position, the type id
 * and its NBT without id, coordinates and keepPacked.
 */
public record StoredBlockEntity(short localPosition, Identifier type, CompoundTag data) {

    /** Local X, 0..15. */
    public int localX() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Local Y, 0..15. */
    public int localY() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Local Z, 0..15. */
    public int localZ() {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
