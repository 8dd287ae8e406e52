/*
 * Encodes a whole cube for the client: section bytes, block entities, and optional sky and block
 * light arrays. The section data and the block-entity list go through CubeWithLightV2Payload's
 * shared validators, and each light array must be null or exactly 2048 bytes. The write order is
 * position, section bytes, entity count, the entities, then the sky and block layers, each layer
 * preceded by a presence flag. The buffer constructor reads in that same order, and
 * CubeLightPayload reuses writeLayer and readLayer for its layers.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/// Wire payload for one cube: its section data, its block entities and optional sky and block
/// light layers of exactly 2048 bytes each.
public record CubeWithLightPayload(
    CubePos cubePos,
    byte[] sectionData,
    List<CubeBlockEntityData> blockEntities,
    @Nullable byte[] skyLight,
    @Nullable byte[] blockLight
) implements CustomPacketPayload {

    public static final Type<CubeWithLightPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("mc3", "cube_with_light_v3_legacy_light"));

    public static final StreamCodec<FriendlyByteBuf, CubeWithLightPayload> CODEC = StreamCodec.of(
        (buf, payload) -> payload.write(buf),
        CubeWithLightPayload::new
    );

    /**
     * Decoding through the canonical constructor means received data passes the same validation as
     * a payload built locally; the section read is capped at MAX_SECTION_BYTES.
     */
    public CubeWithLightPayload(FriendlyByteBuf buf) {
        this(
            CubePos.read(buf),
            buf.readByteArray(CubeWithLightV2Payload.MAX_SECTION_BYTES),
            readBlockEntities(buf),
            readLayer(buf),
            readLayer(buf)
        );
    }

    public CubeWithLightPayload {
        Objects.requireNonNull(cubePos, "cubePos");
        // The validators' return values replace the components, so the record stores whatever they
        // return.
        sectionData = CubeWithLightV2Payload.validateSectionData(sectionData);
        blockEntities = CubeWithLightV2Payload.validateBlockEntities(blockEntities);
        skyLight = validateLayer(skyLight, "skyLight");
        blockLight = validateLayer(blockLight, "blockLight");
    }

    private void write(FriendlyByteBuf buf) {
        cubePos.write(buf);
        buf.writeByteArray(sectionData);
        buf.writeVarInt(blockEntities.size());
        for (CubeBlockEntityData blockEntity : blockEntities) {
            blockEntity.write(buf);
        }
        writeLayer(buf, skyLight);
        writeLayer(buf, blockLight);
    }

    private static List<CubeBlockEntityData> readBlockEntities(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        // Bounded before the list is allocated; negative counts are rejected as well.
        if (count < 0 || count > CubeWithLightV2Payload.MAX_BLOCK_ENTITIES) {
            throw new IllegalArgumentException("A cube payload cannot contain more than 4096 block entities, got " + count);
        }
        List<CubeBlockEntityData> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            list.add(CubeBlockEntityData.read(buf));
        }
        return list;
    }

    static void writeLayer(FriendlyByteBuf buf, byte @Nullable [] layer) {
        // A null layer writes only false; a present layer writes true followed by a
        // length-prefixed array.
        buf.writeBoolean(layer != null);
        if (layer != null) {
            buf.writeByteArray(layer);
        }
    }

    static byte @Nullable [] readLayer(FriendlyByteBuf buf) {
        // The 2048 limit caps only the read length; the exact-length rule is enforced by
        // validateLayer when the record is built.
        return buf.readBoolean() ? buf.readByteArray(2048) : null;
    }

    private static byte @Nullable [] validateLayer(byte @Nullable [] layer, String name) {
        if (layer == null) {
            return null;
        }
        // Both shorter and longer arrays are rejected; only null or exactly 2048 bytes is
        // accepted.
        if (layer.length != 2048) {
            throw new IllegalArgumentException(name + " must contain exactly 2048 bytes, got " + layer.length);
        }
        return layer;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
