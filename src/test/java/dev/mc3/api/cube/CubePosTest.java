/*
 * Checks CubePos on five points: its network form, the flooring of block coordinates into cubes,
 * the coordinate ranges that end at the world border, offsets that would leave those ranges, and
 * how a cell inside a cube packs into a short.
 */
package dev.mc3.api.cube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Optional;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.chunk.DataLayer;

import org.junit.jupiter.api.Test;

class CubePosTest {
    @Test
    void wireFormRoundTrips() {
        ByteBuf raw = Unpooled.buffer();
        FriendlyByteBuf buf = new FriendlyByteBuf(raw);
        CubePos cube = CubePos.of(-1_875_000, 1_874_999, -3);

        cube.write(buf);

        assertEquals(cube, CubePos.read(buf));
        // No bytes remain, so read consumes exactly what write produced.
        assertEquals(0, raw.readableBytes());
    }

    @Test
    void blockCoordinatesFloorIntoCubes() {
        assertEquals(CubePos.of(0, 0, 0), CubePos.ofBlock(0, 15, 15));
        // Block coordinates floor-divide by 16: -1 and -16 land in cube -1, and -17 in cube -2.
        assertEquals(CubePos.of(-1, -1, -2), CubePos.ofBlock(-1, -16, -17));
    }

    @Test
    void coordinateRangesEndAtTheWorldBorder() {
        // The cube limits are the block limits of -30,000,000 and 29,999,999 divided by 16, giving
        // -1,875,000 up to 1,874,999.
        assertTrue(CubePos.isCubeCoordinate(-1_875_000));
        assertTrue(CubePos.isCubeCoordinate(1_874_999));
        assertFalse(CubePos.isCubeCoordinate(-1_875_001));
        assertFalse(CubePos.isCubeCoordinate(1_875_000));
        assertTrue(CubePos.isBlockCoordinate(-30_000_000));
        assertTrue(CubePos.isBlockCoordinate(29_999_999));
        assertFalse(CubePos.isBlockCoordinate(30_000_000));
        assertTrue(CubePos.isInBounds(0, -1_875_000, 1_874_999));
        assertFalse(CubePos.isInBounds(0, 1_875_000, 0));
    }

    @Test
    void offsetsLeavingTheWorldAreEmpty() {
        CubePos edge = CubePos.of(1_874_999, 0, 0);

        assertEquals(Optional.of(CubePos.of(1_874_998, 1, -1)), edge.tryOffset(-1, 1, -1));
        assertEquals(Optional.empty(), edge.tryOffset(1, 0, 0));
        // An offset of Integer.MIN_VALUE must also give empty rather than wrap around into range.
        assertEquals(Optional.empty(), CubePos.of(0, 0, 0).tryOffset(0, Integer.MIN_VALUE, 0));
    }

    @Test
    void localIndexIsTheSectionCellOrder() {
        DataLayer layer = new DataLayer();
        layer.set(3, 9, 14, 7);

        // The packing puts y in bits 8-11, z in bits 4-7 and x in bits 0-3: (3, 9, 14) gives 9·256
        // + 14·16 + 3 = 2531, the cell where DataLayer stored 7.
        short packed = CubePos.packLocal(3, 9, 14);

        assertEquals(7, layer.get(packed & 15, (packed >> 8) & 15, (packed >> 4) & 15));
        assertEquals(0xFFF, CubePos.packLocal(15, 15, 15) & 0xFFFF);
    }
}
