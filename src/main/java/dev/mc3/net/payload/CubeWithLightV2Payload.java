package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/// Wire payload for one cube: its section data, its block entities and light layers in the
/// [CompactLightLayer] encoding.
///
/// On the wire: position, section data, block-entity count and entries, sky layer, block layer.
public record CubeWithLightV2Payload(
    CubePos cubePos,
    byte[] sectionData,
    List<CubeBlockEntityData> blockEntities,
    CompactLightLayer skyLight,
    CompactLightLayer blockLight
) implements CustomPacketPayload {

    /// The largest section data a cube payload carries; the legacy channel reads with the same cap.
    static final int MAX_SECTION_BYTES = 1024 * 1024;
    /// One block entity per block of a cube.
    static final int MAX_BLOCK_ENTITIES = 4096;

    /**
     * The channel id ends in v3. Mc3Networking checks this type to choose between this form and
     * the legacy one.
     */
    public static final Type<CubeWithLightV2Payload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("mc3", "cube_with_light_v3"));

    public static final StreamCodec<FriendlyByteBuf, CubeWithLightV2Payload> CODEC = StreamCodec.of(
        (buf, payload) -> {
            // The write order must match the reader: position, section data, count, entries, sky
            // layer, block layer.
            payload.cubePos.write(buf);
            buf.writeByteArray(payload.sectionData);
            buf.writeVarInt(payload.blockEntities.size());
            for (CubeBlockEntityData blockEntity : payload.blockEntities) {
                blockEntity.write(buf);
            }
            payload.skyLight.write(buf);
            payload.blockLight.write(buf);
        },
        buf -> {
            CubePos cubePos = CubePos.read(buf);
            // The length prefix is capped at 1 MiB, so an oversized prefix fails before anything
            // is allocated.
            byte[] sectionData = buf.readByteArray(MAX_SECTION_BYTES);
            int count = buf.readVarInt();
            // Checked before allocating, so a bad count cannot size a huge list.
            if (count < 0 || count > MAX_BLOCK_ENTITIES) {
                throw new DecoderException("Cube block-entity count out of range: " + count);
            }
            List<CubeBlockEntityData> blockEntities = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                blockEntities.add(CubeBlockEntityData.read(buf));
            }
            // Java evaluates arguments left to right, so the sky layer is read before the block
            // layer, matching the write order.
            return new CubeWithLightV2Payload(cubePos, sectionData, blockEntities,
                CompactLightLayer.read(buf), CompactLightLayer.read(buf));
        }
    );

    /**
     * The same checks run for payloads built on the server and for decoded ones.
     */
    public CubeWithLightV2Payload {
        Objects.requireNonNull(cubePos, "cubePos");
        sectionData = validateSectionData(sectionData);
        blockEntities = validateBlockEntities(blockEntities);
        Objects.requireNonNull(skyLight, "skyLight");
        Objects.requireNonNull(blockLight, "blockLight");
    }

    /// Section data: non-null and at most 1 MiB.
    static byte[] validateSectionData(byte[] sectionData) {
        Objects.requireNonNull(sectionData, "sectionData");
        if (sectionData.length > MAX_SECTION_BYTES) {
            throw new IllegalArgumentException("Cube section data exceeds " + MAX_SECTION_BYTES + " bytes: " + sectionData.length);
        }
        return sectionData;
    }

    /// Block entities: non-null, at most 4096; an immutable copy.
    static List<CubeBlockEntityData> validateBlockEntities(List<CubeBlockEntityData> blockEntities) {
        Objects.requireNonNull(blockEntities, "blockEntities");
        if (blockEntities.size() > MAX_BLOCK_ENTITIES) {
            throw new IllegalArgumentException("A cube payload cannot contain more than " + MAX_BLOCK_ENTITIES
                + " block entities, got " + blockEntities.size());
        }
        // copyOf rejects null entries and detaches the payload from the caller's list.
        return List.copyOf(blockEntities);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
