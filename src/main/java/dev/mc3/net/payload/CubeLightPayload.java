package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/// Light layers for a single cube. Unlike [CubeWithLightPayload], this packet does not contain
/// section data or block entities.
///
/// Either array may be null, in which case that layer is written as absent.
public record CubeLightPayload(
    CubePos cubePos,
    @Nullable byte[] skyLight,
    @Nullable byte[] blockLight
) implements CustomPacketPayload {

    /**
     * A separate channel from the compact light encoding on cube_light_v3.
     */
    public static final Type<CubeLightPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("mc3", "cube_light_v3_legacy_light"));

    public static final StreamCodec<FriendlyByteBuf, CubeLightPayload> CODEC = StreamCodec.of(
        (buf, payload) -> payload.write(buf),
        CubeLightPayload::new
    );

    /**
     * Sky layer is read before block layer, matching write order.
     */
    public CubeLightPayload(FriendlyByteBuf buf) {
        // Layers are decoded with the same codec as full cube payloads, so each is capped at 2048
        // bytes.
        this(
            CubePos.read(buf),
            CubeWithLightPayload.readLayer(buf),
            CubeWithLightPayload.readLayer(buf)
        );
    }

    private void write(FriendlyByteBuf buf) {
        cubePos.write(buf);
        CubeWithLightPayload.writeLayer(buf, skyLight);
        CubeWithLightPayload.writeLayer(buf, blockLight);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
