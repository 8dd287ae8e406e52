package dev.mc3.net.payload;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

/// A block entity in a cube payload: local X in the high and Z in the low nibble, local Y, type and NBT.
public record CubeBlockEntityData(byte packedXZ, byte y, Identifier type, CompoundTag data) {

    public static CubeBlockEntityData read(FriendlyByteBuf buffer) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    public void write(FriendlyByteBuf buffer) {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
