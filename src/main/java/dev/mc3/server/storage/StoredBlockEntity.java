package dev.mc3.server.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

/**
 * A block entity stored with its cube: the packed local position ({@code y<<8|z<<4|x}, as
 * {@code CubePos.packLocal} packs it), the type id and its NBT without id, coordinates and keepPacked.
 */
public record StoredBlockEntity(short localPosition, Identifier type, CompoundTag data) {

    /** Local X, 0..15. */
    public int localX() {
        // For example, 0x1A3 gives x = 3, z = 10 and y = 1.
        return localPosition & 15;
    }

    /** Local Y, 0..15. */
    public int localY() {
        // The & 15 keeps 4 bits, so sign extension of a negative short does not matter.
        return localPosition >> 8 & 15;
    }

    /** Local Z, 0..15. */
    public int localZ() {
        return localPosition >> 4 & 15;
    }
}
