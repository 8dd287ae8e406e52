/*
 * Sends a cube's sky and block light in the compact layer form. Both write and the buffer
 * constructor handle the fields in the same order: cube position, sky layer, then block layer.
 * toLegacyPayload converts the payload into the two-array CubeLightPayload by asking each layer
 * for its legacy bytes, so code written for the array form can consume it.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/// Light layers for a single cube in the [CompactLightLayer] encoding, sent on its own channel
/// alongside the array-based [CubeLightPayload].
public record CubeLightV2Payload(
    CubePos cubePos,
    CompactLightLayer skyLight,
    CompactLightLayer blockLight
) implements CustomPacketPayload {

    public static final Type<CubeLightV2Payload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("mc3", "cube_light_v3"));

    public static final StreamCodec<FriendlyByteBuf, CubeLightV2Payload> CODEC = StreamCodec.of(
        (buf, payload) -> payload.write(buf),
        CubeLightV2Payload::new
    );

    public CubeLightV2Payload(FriendlyByteBuf buffer) {
        this(
            CubePos.read(buffer),
            CompactLightLayer.read(buffer),
            CompactLightLayer.read(buffer)
        );
    }

    private void write(FriendlyByteBuf buffer) {
        cubePos.write(buffer);
        skyLight.write(buffer);
        blockLight.write(buffer);
    }

    /// Converts to the two-array [CubeLightPayload] form.
    public CubeLightPayload toLegacyPayload() {
        // Sky goes first and block second, matching the component order of the legacy record.
        return new CubeLightPayload(
            cubePos,
            skyLight.toLegacyBytes(),
            blockLight.toLegacyBytes()
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
