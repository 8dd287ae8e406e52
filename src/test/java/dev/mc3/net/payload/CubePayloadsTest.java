/*
 * Each cube payload is encoded with its StreamCodec into an unpooled buffer and decoded back, and
 * the test checks that every field survives and no byte is left unread. A second test writes
 * over-limit counts for the decoders and passes over-limit values to the constructors, and expects
 * DecoderException or IllegalArgumentException. The third test covers CompactLightLayer's absent,
 * uniform and packed kinds. It checks their expansion to 2048 legacy bytes, that the layer keeps
 * its own arrays, and the size each kind takes on the wire.
 */
package dev.mc3.net.payload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.mc3.api.cube.CubePos;
import dev.mc3.server.storage.StoredCube;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

import org.junit.jupiter.api.Test;

/** Every cube payload through its codec, the limits they check, and the compact light layer. */
class CubePayloadsTest {
    private static final CubePos CUBE = CubePos.of(-3, 70_000, 12);
    private static final Identifier CHEST = Identifier.fromNamespaceAndPath("minecraft", "chest");

    /**
     * Encoding and decoding share one ByteBuf: encoding advances the writer index and decoding
     * advances the reader index. Zero readable bytes afterwards shows the decoder consumed exactly
     * what the encoder wrote, so a field that is skipped or read twice fails here even when the
     * decoded values happen to match.
     */
    private static <T> T roundTrip(StreamCodec<FriendlyByteBuf, T> codec, T payload) {
        ByteBuf raw = Unpooled.buffer();
        codec.encode(new FriendlyByteBuf(raw), payload);
        T decoded = codec.decode(new FriendlyByteBuf(raw));
        assertEquals(0, raw.readableBytes(), "the decoder reads what the encoder wrote");
        return decoded;
    }

    /**
     * One non-air block at local (1, 2, 3) in an otherwise air section, so the encoded bytes are
     * not those of an empty section.
     */
    private static byte[] section() {
        LevelChunkSection section = new LevelChunkSection(new PalettedContainerFactory(Blocks.AIR.defaultBlockState(), null));
        section.setBlockState(1, 2, 3, new Block(false, 15).defaultBlockState());
        return StoredCube.encodeSection(section);
    }

    /**
     * 2048 bytes is a full legacy nibble array: 4096 cells at 4 bits each. Byte i is i * step
     * truncated to a byte, so step 0 gives all zeros and step 3 gives 0, 3, 6 … 255, then wraps to
     * 2 at i = 86.
     */
    private static byte[] light(int step) {
        byte[] bytes = new byte[2048];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * step);
        }
        return bytes;
    }

    private static CompoundTag tag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("CustomName", "loot");
        return tag;
    }

    /**
     * Layers are compared by content: the same kind, and the same bytes once expanded to the
     * legacy array.
     */
    private static void assertSameLight(CompactLightLayer expected, CompactLightLayer actual) {
        assertEquals(expected.kind(), actual.kind());
        assertArrayEquals(expected.toLegacyBytes(), actual.toLegacyBytes());
    }

    @Test
    void everyPayloadRoundTripsThroughItsCodec() {
        byte[] section = section();
        // The sky layer varies byte by byte, and the block layer is all zeros.
        CompactLightLayer sky = CompactLightLayer.from(new DataLayer(light(3)));
        CompactLightLayer block = CompactLightLayer.from(new DataLayer(light(0)));
        // The packed byte 0x39 splits into its high nibble 3 and low nibble 9, which come back as
        // local X and Z; the second byte, 7, is local Y. The assertion below checks exactly (3, 7,
        // 9).
        List<CubeBlockEntityData> chests = List.of(new CubeBlockEntityData((byte) 0x39, (byte) 7, CHEST, tag()));

        CubeWithLightV2Payload cube = new CubeWithLightV2Payload(CUBE, section, chests, sky, block);
        CubeWithLightV2Payload cubeBack = roundTrip(CubeWithLightV2Payload.CODEC, cube);
        assertEquals(CUBE, cubeBack.cubePos());
        assertArrayEquals(section, cubeBack.sectionData());
        assertEquals(chests, cubeBack.blockEntities());
        assertEquals(List.of(3, 7, 9), List.of(cubeBack.blockEntities().getFirst().localX(),
                cubeBack.blockEntities().getFirst().localY(), cubeBack.blockEntities().getFirst().localZ()));
        assertSameLight(sky, cubeBack.skyLight());
        assertSameLight(block, cubeBack.blockLight());

        // The legacy payload carries raw byte arrays and allows null block light, which decodes
        // back to null.
        CubeWithLightPayload legacy = roundTrip(CubeWithLightPayload.CODEC,
                new CubeWithLightPayload(CUBE, section, chests, light(5), null));
        assertArrayEquals(section, legacy.sectionData());
        assertEquals(chests, legacy.blockEntities());
        assertArrayEquals(light(5), legacy.skyLight());
        assertNull(legacy.blockLight());

        // An absent sky layer must round-trip as absent, not as a zero-filled layer.
        VoxyIngestPayload voxy = roundTrip(VoxyIngestPayload.CODEC,
                new VoxyIngestPayload(CUBE, section, CompactLightLayer.absent(), block));
        assertArrayEquals(section, voxy.sectionData());
        assertSameLight(CompactLightLayer.absent(), voxy.skyLight());
        assertSameLight(block, voxy.blockLight());

        CubeLightV2Payload light = roundTrip(CubeLightV2Payload.CODEC, new CubeLightV2Payload(CUBE, sky, block));
        assertSameLight(sky, light.skyLight());
        // toLegacyPayload turns the compact layers into plain arrays, which must equal each
        // layer's own toLegacyBytes.
        CubeLightPayload lightLegacy = roundTrip(CubeLightPayload.CODEC, light.toLegacyPayload());
        assertArrayEquals(sky.toLegacyBytes(), lightLegacy.skyLight());
        assertArrayEquals(block.toLegacyBytes(), lightLegacy.blockLight());

        // Index 0xFFF is 4095, the last cell of a 16³ cube. The state id 300,000 is larger than a
        // short can hold, so it tests the wider encoding of that field.
        CubeBlockUpdatesPayload updates = new CubeBlockUpdatesPayload(CUBE,
                List.of(new CubeBlockUpdatesPayload.BlockUpdate((short) 0xFFF, 300_000)));
        assertEquals(updates, roundTrip(CubeBlockUpdatesPayload.CODEC, updates));
        CubeBlockEntityUpdatePayload chest = new CubeBlockEntityUpdatePayload(CUBE, (short) 17, CHEST, tag());
        assertEquals(chest, roundTrip(CubeBlockEntityUpdatePayload.CODEC, chest));
        CubeResyncRequestPayload resync = new CubeResyncRequestPayload(List.of(CUBE, CubePos.of(0, -1, 0)));
        assertEquals(resync, roundTrip(CubeResyncRequestPayload.CODEC, resync));
    }

    @Test
    void codecsAndConstructorsKeepTheirLimits() {
        ByteBuf raw = Unpooled.buffer();
        // Only a count is written, one above MAX_CUBES; decoding must throw DecoderException for
        // it.
        new FriendlyByteBuf(raw).writeVarInt(CubeResyncRequestPayload.MAX_CUBES + 1);
        assertThrows(DecoderException.class, () -> CubeResyncRequestPayload.CODEC.decode(new FriendlyByteBuf(raw)));

        ByteBuf cube = Unpooled.buffer();
        FriendlyByteBuf buf = new FriendlyByteBuf(cube);
        CUBE.write(buf);
        // An empty section array, followed by a block-entity count of 4097, one above the 4096
        // cells of a cube.
        buf.writeByteArray(new byte[0]);
        buf.writeVarInt(4097);
        assertThrows(DecoderException.class, () -> CubeWithLightV2Payload.CODEC.decode(buf));

        CubeBlockUpdatesPayload.BlockUpdate update = new CubeBlockUpdatesPayload.BlockUpdate((short) 0, 1);
        // 4097 updates, one more than a cube has cells.
        assertThrows(IllegalArgumentException.class,
                () -> new CubeBlockUpdatesPayload(CUBE, Collections.nCopies(4097, update)));
        // 0x1000 is 4096, just past the last cell index 0xFFF.
        assertThrows(IllegalArgumentException.class, () -> new CubeBlockUpdatesPayload.BlockUpdate((short) 0x1000, 1));
        // A legacy light array must be exactly 2048 bytes, so 2047 is rejected.
        assertThrows(IllegalArgumentException.class,
                () -> new CubeWithLightPayload(CUBE, new byte[0], List.of(), new byte[2047], null));
        assertThrows(IllegalArgumentException.class, () -> new CubeBlockEntityUpdatePayload(CUBE, (short) 0, CHEST, null));
        // A section one byte over 1 MiB.
        assertThrows(IllegalArgumentException.class, () -> new CubeWithLightV2Payload(CUBE, new byte[1024 * 1024 + 1],
                List.of(), CompactLightLayer.absent(), CompactLightLayer.absent()));
    }

    @Test
    void lightLayersAreAbsentUniformOrPacked() {
        // A null DataLayer gives ABSENT, and an absent layer expands to null rather than to an
        // array.
        CompactLightLayer absent = CompactLightLayer.from(null);
        assertEquals(CompactLightLayer.Kind.ABSENT, absent.kind());
        assertNull(absent.toLegacyBytes());

        byte[] sevens = new byte[2048];
        // 0x77 puts 7 in both nibbles of every byte, so every cell reads 7 and the layer is
        // uniform with value 7.
        Arrays.fill(sevens, (byte) 0x77);
        CompactLightLayer uniform = CompactLightLayer.from(new DataLayer(sevens));
        assertEquals(7, uniform.uniformValue());
        assertEquals(0, CompactLightLayer.from(new DataLayer()).uniformValue(), "an unallocated layer reads 0");
        byte[] expanded = uniform.toLegacyBytes();
        assertArrayEquals(sevens, expanded);
        // Changing the returned array must not reach the layer.
        expanded[0] = 0;
        assertArrayEquals(sevens, uniform.toLegacyBytes(), "each call gives a fresh array");

        byte[] source = light(3);
        CompactLightLayer packed = CompactLightLayer.from(new DataLayer(source));
        // Changing the source after from() must not reach the layer.
        source[5] = 0;
        assertEquals(CompactLightLayer.Kind.PACKED, packed.kind());
        assertArrayEquals(light(3), packed.toLegacyBytes(), "the layer holds a copy");
        assertThrows(IllegalStateException.class, packed::uniformValue);
        // packed() accepts only a full 2048-byte array.
        assertThrows(IllegalArgumentException.class, () -> CompactLightLayer.packed(new byte[16]));

        // Each layer is written, measured and read back from the same buffer. Absent takes 1 byte,
        // uniform 2, and packed 2049, one more than its 2048-byte array.
        int[] wireSizes = new int[3];
        CompactLightLayer[] layers = {absent, uniform, packed};
        for (int i = 0; i < layers.length; i++) {
            ByteBuf raw = Unpooled.buffer();
            layers[i].write(new FriendlyByteBuf(raw));
            wireSizes[i] = raw.readableBytes();
            assertSameLight(layers[i], CompactLightLayer.read(new FriendlyByteBuf(raw)));
        }
        assertArrayEquals(new int[] {1, 2, 2049}, wireSizes);
    }
}
