/*
 * Carries one far cube's section data and its two light layers to a client's Voxy. The codec
 * writes the position, the length-prefixed section bytes, then the sky and block layers, and the
 * reader consumes them in that same order. Reading caps section data at the 1 MiB limit the
 * constructor also enforces.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/// A far LOD cube for the client's Voxy: section data and light layers, outside the tracked view.
///
/// On the wire: position, section data (at most 1 MiB), sky layer, block layer.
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
            payload.cubePos.write(buf);
            buf.writeByteArray(payload.sectionData);
            payload.skyLight.write(buf);
            // Sky before block: the reader's two layer reads rely on this order, and
            // CubeSender.voxyPayloadBytes estimates this layout.
            payload.blockLight.write(buf);
        },
        buf -> new VoxyIngestPayload(
            CubePos.read(buf),
            buf.readByteArray(CubeWithLightV2Payload.MAX_SECTION_BYTES),
            CompactLightLayer.read(buf),
            CompactLightLayer.read(buf)
        )
    );

    /**
     * No block entities travel here, so only section data is validated; a null layer is rejected
     * rather than treated as absent.
     */
    public VoxyIngestPayload {
        Objects.requireNonNull(cubePos, "cubePos");
        sectionData = CubeWithLightV2Payload.validateSectionData(sectionData);
        Objects.requireNonNull(skyLight, "skyLight");
        Objects.requireNonNull(blockLight, "blockLight");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
