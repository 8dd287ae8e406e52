/*
 * Checks how CubeGenerationLight lights a single cube: sky light derived from the cubes stacked
 * above it and, when given, those below, and block light spread inside the cube from its own
 * sources and from neighbour faces. Layers are 2048-byte nibble arrays read through the nibble
 * helper. Cover profiles are cached in SkyCoverProfiles, and one test shows that two cubes sharing
 * a section key still get separate results.
 */
package dev.mc3.lighting.cube;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.cube.CubePos;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.IntFunction;

import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

import org.junit.jupiter.api.Test;

class CubeGenerationLightTest {
    private static final CubePos CUBE = CubePos.of(2, 10, -3);
    /**
     * One shared all-air section that nothing writes to.
     */
    private static final LevelChunkSection AIR = section();
    /**
     * Returns that same section for every band or below index.
     */
    private static final IntFunction<LevelChunkSection> ALL_AIR = index -> AIR;

    @Test
    void skyIsFullInTheOpenAndDimsUnderCover() {
        byte[] full = new byte[2048];
        // -1 sets both nibbles of each byte, so every cell reads 15.
        Arrays.fill(full, (byte) -1);
        assertArrayEquals(full, derive(CUBE, ALL_AIR, ALL_AIR).orElseThrow());

        // Cover 34 cells up over column (3, 3), and in the cube itself at (5, 8, 5); nothing known below.
        LevelChunkSection roof = section(3, 2, 3, Blocks.STONE);
        LevelChunkSection own = section(5, 8, 5, Blocks.STONE);
        // Band index 0 supplies the cube itself and index 2 the roof; a below provider returning
        // null means nothing is known under the cube.
        byte[] sky = derive(CUBE, index -> index == 0 ? own : index == 2 ? roof : AIR, index -> null).orElseThrow();
        assertEquals(15, nibble(sky, 0, 0, 0));
        // Under the roof the column is dimmed to 2 at the bottom and 1 at the top rather than 0,
        // while open cells stay 15.
        assertEquals(2, nibble(sky, 3, 0, 3));
        assertEquals(1, nibble(sky, 3, 15, 3));
        assertEquals(15, nibble(sky, 5, 9, 5));
        assertEquals(0, nibble(sky, 5, 8, 5));
        // Under the cube's own stone it stays dark, since no known cube beneath can lift it.
        assertEquals(0, nibble(sky, 5, 0, 5));
    }

    @Test
    void openBelowLiftsCellsUnderTheCubesOwnCover() {
        LevelChunkSection own = section(5, 8, 5, Blocks.STONE);
        IntFunction<LevelChunkSection> band = index -> index == 0 ? own : AIR;

        // With open air known below, the cell under the cube's own stone is lifted to full sky.
        assertEquals(15, nibble(derive(CUBE, band, ALL_AIR).orElseThrow(), 5, 7, 5));
        // A missing cube beneath, or no below provider at all, lifts nothing.
        assertEquals(0, nibble(derive(CUBE, band, index -> index == 3 ? null : AIR).orElseThrow(), 5, 7, 5));
        assertEquals(0, nibble(CubeGenerationLight.deriveSkyLight(CUBE, band).orElseThrow(), 5, 7, 5));
    }

    @Test
    void aBandWithAMissingSectionGivesNoLayer() {
        IntFunction<LevelChunkSection> gap = index -> index == 3 ? null : AIR;

        assertTrue(derive(CUBE, gap, ALL_AIR).isEmpty());
        // Past the ceiling the band is not read, so the same gap is harmless there.
        assertTrue(CubeGenerationLight.deriveSkyLight(CUBE, CUBE.y() + 2, gap, null, ALL_AIR).isPresent());
        assertThrows(IllegalArgumentException.class,
                () -> CubeGenerationLight.deriveSkyLight(CUBE, CUBE.y() - 1, gap, null, ALL_AIR));
    }

    @Test
    void coverCacheTellsApartCubesSharingAKey() {
        SkyCoverProfiles profiles = new SkyCoverProfiles(64);
        CubePos low = CubePos.of(0, -500_000, 0);
        CubePos high = CubePos.of(0, -500_000 + (1 << 20), 0);
        // SectionPos packs y into 20 bits, so Y values 1 << 20 apart give the same long key, and
        // the cache must still keep them apart.
        assertEquals(SectionPos.asLong(0, low.y(), 0), SectionPos.asLong(0, high.y(), 0));
        LevelChunkSection stone = section(0, 15, 0, Blocks.STONE);

        // Stone at the top of every band cube gives the low cube sky 1 at its bottom; the high
        // cube, all air under the same key, must not reuse that profile and reads 15.
        assertEquals(1, nibble(CubeGenerationLight.deriveSkyLight(low, 1_874_999, index -> stone, profiles,
                index -> null).orElseThrow(), 0, 0, 0));
        byte[] sky = CubeGenerationLight.deriveSkyLight(high, 1_874_999, ALL_AIR, profiles, index -> null).orElseThrow();

        assertEquals(15, nibble(sky, 0, 0, 0));
    }

    @Test
    void onlyCellsThatDampenLightCoverTheSky() {
        // A torch lets light through, so its section yields the shared CLEAR profile.
        assertSame(SkyCoverProfiles.CLEAR, SkyCoverProfiles.extract(section(1, 2, 3, Blocks.TORCH)));
        short[] stone = SkyCoverProfiles.extract(section(1, 2, 3, Blocks.STONE));
        assertNotSame(SkyCoverProfiles.CLEAR, stone);
        // One 16-bit mask per column at index x | z << 4, with bit y set where a cell covers:
        // stone at (1, 2, 3) sets bit 2 at index 49.
        assertEquals(1 << 2, stone[1 | 3 << 4]);
    }

    @Test
    void blockLightSpreadsFromASourceAndStopsAtOpaqueCells() {
        LevelChunkSection section = section(8, 8, 8, Blocks.TORCH);
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                section.setBlockState(10, y, z, Blocks.STONE.defaultBlockState());
            }
        }

        // A torch at the centre and a full stone wall at x = 10; no neighbour face supplies light.
        byte[] light = CubeGenerationLight.solveBlockLight(CUBE, section, face -> null);

        // Each step costs 1 from the torch's 14: one step east gives 13, four along z give 10,
        // eight down give 6, and the wall and everything past it stay 0.
        assertEquals(14, nibble(light, 8, 8, 8));
        assertEquals(13, nibble(light, 9, 8, 8));
        assertEquals(10, nibble(light, 8, 8, 4));
        assertEquals(6, nibble(light, 8, 0, 8));
        assertEquals(0, nibble(light, 10, 8, 8));
        assertEquals(0, nibble(light, 11, 8, 8));
    }

    @Test
    void blockLightEntersAcrossAFaceFromANeighbour() {
        byte[] west = new byte[2048];
        // Index 15 | 5 << 4 | 5 << 8 is odd, so 0xf0 puts 15 in the high nibble at (15, 5, 5), the
        // east edge of the west neighbour.
        west[(5 << 8 | 5 << 4 | 15) >> 1] = (byte) 0xf0;

        byte[] light = CubeGenerationLight.solveBlockLight(CUBE, AIR,
                face -> face == Direction.WEST ? west : null);

        // Crossing the face costs 1, so (0, 5, 5) gets 14, three more steps give 11, four along z
        // give 10, and x = 15 is fifteen steps in and reaches 0.
        assertEquals(14, nibble(light, 0, 5, 5));
        assertEquals(11, nibble(light, 3, 5, 5));
        assertEquals(10, nibble(light, 0, 5, 9));
        assertEquals(0, nibble(light, 15, 5, 5));
        // A neighbour layer must be 2048 bytes; one of 16 is rejected.
        assertThrows(IllegalArgumentException.class,
                () -> CubeGenerationLight.solveBlockLight(CUBE, AIR, face -> new byte[16]));
    }

    /** Derives as PerCubeFullAssembly does: no ceiling below the top, with a cover store and the cubes below. */
    private static Optional<byte[]> derive(CubePos cube, IntFunction<LevelChunkSection> band,
            IntFunction<LevelChunkSection> below) {
        // A new cover cache on each call, so no profile carries over between derivations.
        return CubeGenerationLight.deriveSkyLight(cube, 1_874_999, band, new SkyCoverProfiles(64), below);
    }

    private static LevelChunkSection section() {
        return new LevelChunkSection(PalettedContainerFactory.create(null));
    }

    private static LevelChunkSection section(int x, int y, int z, Block block) {
        LevelChunkSection section = section();
        section.setBlockState(x, y, z, block.defaultBlockState());
        return section;
    }

    private static int nibble(byte[] layer, int x, int y, int z) {
        // y, z and x take 4 bits each; even indices use the low nibble and odd ones the high, so
        // (3, 0, 3) is index 51, the high nibble of byte 25.
        int index = y << 8 | z << 4 | x;
        return layer[index >> 1] >> ((index & 1) << 2) & 15;
    }
}
