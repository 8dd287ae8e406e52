package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/// Wire payload for one cube: its section data, its block entities and light layers in the
/// [CompactLightLayer] encoding.
public record CubeWithLightV2Payload(
    CubePos cubePos,
    byte[] sectionData,
    List<CubeBlockEntityData> blockEntities,
    CompactLightLayer skyLight,
    CompactLightLayer blockLight
) implements CustomPacketPayload {

    public static final Type<CubeWithLightV2Payload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("mc3", "cube_with_light_v3"));

    public static final StreamCodec<FriendlyByteBuf, CubeWithLightV2Payload> CODEC = StreamCodec.of(
        (buf, payload) -> {
            throw new UnsupportedOperationException("MC3-TODO");
        },
        buf -> {
            throw new UnsupportedOperationException("MC3-TODO");
        }
    );

    /// Section data: non-null and at most 1 MiB.
    static byte[] validateSectionData(byte[] sectionData) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /// Block entities: non-null, at most 4096; an immutable copy.
    static List<CubeBlockEntityData> validateBlockEntities(List<CubeBlockEntityData> blockEntities) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
