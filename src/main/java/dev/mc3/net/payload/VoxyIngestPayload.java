package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/// A far LOD cube for the client's Voxy: section data and light layers, outside the tracked view.
public record VoxyIngestPayload(
    CubePos cubePos,
    byte[] sectionData,
    CompactLightLayer skyLight,
    CompactLightLayer blockLight
) implements CustomPacketPayload {

    public static final Type<VoxyIngestPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("mc3", "voxy_ingest"));

    public static final StreamCodec<FriendlyByteBuf, VoxyIngestPayload> CODEC = StreamCodec.of(
        (buf, payload) -> {
            throw new UnsupportedOperationException("MC3-TODO");
        },
        buf -> {
            throw new UnsupportedOperationException("MC3-TODO");
        }
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
