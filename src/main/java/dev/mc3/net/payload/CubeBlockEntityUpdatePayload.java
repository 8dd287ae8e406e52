/*
 * Carries one block-entity change inside a cube: either a full update with a type and an NBT tag,
 * or a removal with neither. The compact constructor requires the type and tag to be both present
 * or both absent, and requires the packed index to fit twelve bits. The tag is copied on
 * construction and again in the accessor, so the record never shares a mutable tag. The codec
 * writes the cube position, the index as an unsigned short, a presence flag, then the type and tag
 * only when present, and decode reads them in the same order.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/// Update or removal of one block entity inside a cube, addressed by its packed cube-local index.
///
/// A removal carries neither a block-entity type nor a tag.
public record CubeBlockEntityUpdatePayload(
    CubePos cubePos,
    short packedLocal,
    @Nullable Identifier blockEntityType,
    @Nullable CompoundTag tag
) implements CustomPacketPayload {

    public static final Type<CubeBlockEntityUpdatePayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("mc3", "cube_block_entity_update_v2"));

    public static final StreamCodec<FriendlyByteBuf, CubeBlockEntityUpdatePayload> CODEC = StreamCodec.of(
        (buf, payload) -> payload.write(buf),
        CubeBlockEntityUpdatePayload::decode
    );

    public CubeBlockEntityUpdatePayload {
        Objects.requireNonNull(cubePos, "cubePos");
        // Comparing the two null checks rejects only the mixed cases: a type without a tag, or a
        // tag without a type.
        if ((blockEntityType == null) != (tag == null)) {
            throw new IllegalArgumentException("Block-entity type and tag must either both be present or both be absent");
        }
        // Masking reads the short as unsigned, so -1 becomes 65535 and is rejected instead of
        // slipping past the check; only 0..4095 pass.
        int unsignedLocal = packedLocal & 0xFFFF;
        if (unsignedLocal > 0xFFF) {
            throw new IllegalArgumentException("Packed cube-local block-entity index must fit twelve bits, got " + unsignedLocal);
        }
        // Defensive copy keeps the packet's tag independent of the caller's instance.
        tag = tag == null ? null : tag.copy();
    }

    public static CubeBlockEntityUpdatePayload removal(CubePos cubePos, short packedLocal) {
        return new CubeBlockEntityUpdatePayload(cubePos, packedLocal, null, null);
    }

    public boolean isRemoval() {
        return blockEntityType == null;
    }

    @Override
    public @Nullable CompoundTag tag() {
        // Returns a fresh copy on every call, so a caller that edits the result cannot change what
        // write sends.
        return tag == null ? null : tag.copy();
    }

    private void write(FriendlyByteBuf buf) {
        cubePos.write(buf);
        buf.writeShort(packedLocal & 0xFFFF);
        // The flag tells decode whether a type and tag follow; a removal writes only the position,
        // the index and false.
        buf.writeBoolean(!isRemoval());
        if (!isRemoval()) {
            buf.writeIdentifier(Objects.requireNonNull(blockEntityType));
            buf.writeNbt(Objects.requireNonNull(tag));
        }
    }

    private static CubeBlockEntityUpdatePayload decode(FriendlyByteBuf buf) {
        CubePos cubePos = CubePos.read(buf);
        // Reading unsigned and casting back to short restores the written bit pattern, which the
        // constructor then range-checks.
        short packedLocal = (short) buf.readUnsignedShort();
        if (!buf.readBoolean()) {
            return removal(cubePos, packedLocal);
        }
        return new CubeBlockEntityUpdatePayload(
            cubePos,
            packedLocal,
            buf.readIdentifier(),
            Objects.requireNonNull(buf.readNbt(), "Block-entity update tag")
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
