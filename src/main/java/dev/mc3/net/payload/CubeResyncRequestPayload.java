/*
 * Carries a client's list of cubes to resynchronize, encoded as a VarInt count followed by each
 * cube position. The compact constructor copies the list into an immutable one and caps it at 256
 * entries. The buffer constructor bounds the count before reading any positions. An oversized list
 * therefore fails both when built locally and when decoded.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/// Cubes the client asks to have resynchronized.
///
/// Limited to at most [#MAX_CUBES] cubes per packet, checked both on construction and on decode.
public record CubeResyncRequestPayload(
    List<CubePos> cubes
) implements CustomPacketPayload {

    public static final int MAX_CUBES = 256;

    public static final Type<CubeResyncRequestPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("mc3", "cube_resync_request"));

    public static final StreamCodec<FriendlyByteBuf, CubeResyncRequestPayload> CODEC = StreamCodec.of(
        (buf, payload) -> payload.write(buf),
        CubeResyncRequestPayload::new
    );

    public CubeResyncRequestPayload {
        // List.copyOf also rejects a null list or null elements, and the size check then runs on
        // this snapshot instead of on the caller's mutable list.
        cubes = List.copyOf(cubes);
        if (cubes.size() > MAX_CUBES) {
            throw new IllegalArgumentException("Resync request exceeds " + MAX_CUBES + " cubes: " + cubes.size());
        }
    }

    public CubeResyncRequestPayload(FriendlyByteBuf buf) {
        this(readCubes(buf));
    }

    private static List<CubePos> readCubes(FriendlyByteBuf buf) {
        int size = buf.readVarInt();
        // A count that is negative or too large, for example 300, throws DecoderException before
        // any allocation; a count of zero is accepted and yields an empty request.
        if (size < 0 || size > MAX_CUBES) {
            throw new DecoderException("Resync request cube count out of range: " + size);
        }
        List<CubePos> cubes = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            cubes.add(CubePos.read(buf));
        }
        return cubes;
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeVarInt(cubes.size());
        for (CubePos pos : cubes) {
            pos.write(buf);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
