package dev.mc3.net.payload;

import io.netty.handler.codec.DecoderException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

/// A block entity in a cube payload: local X in the high and Z in the low nibble, local Y, type and NBT.
public record CubeBlockEntityData(byte packedXZ, byte y, Identifier type, CompoundTag data) {

    public static CubeBlockEntityData read(FriendlyByteBuf buffer) {
        byte packedXZ = buffer.readByte();
        byte y = buffer.readByte();
        Identifier type = buffer.readIdentifier();
        CompoundTag data = buffer.readNbt();
        // readNbt can yield null, but every block entity in a cube payload must carry a tag, so
        // decoding fails here.
        if (data == null) {
            throw new DecoderException("Block entity " + type + " in a cube payload has no tag");
        }
        return new CubeBlockEntityData(packedXZ, y, type, data);
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.writeByte(packedXZ);
        buffer.writeByte(y);
        buffer.writeIdentifier(type);
        buffer.writeNbt(data);
    }

    public int localX() {
        // The byte is sign-extended before shifting, and the mask drops the extra bits: 0xA3 gives
        // X 10 and Z 3.
        return packedXZ >> 4 & 15;
    }

    public int localY() {
        // Only the low nibble counts, which keeps local Y in 0..15.
        return y & 15;
    }

    public int localZ() {
        return packedXZ & 15;
    }
}
