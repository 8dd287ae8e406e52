package dev.mc3.lighting.cube;

import dev.mc3.api.cube.CubePos;
import dev.mc3.lighting.DirectSkyExposure;
import dev.mc3.profile.Mc3Profiling;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.function.IntFunction;

import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;

/**
 * Computes post-placement lighting for generated cubes: block light via the local
 * solver fed by neighbour borders, and sky light from the cover of the 16-cube
 * vertical band starting at the cube.
 */
public final class CubeGenerationLight {

    public static final int BAND_BLOCKS = 256;
    public static final int BAND_CUBES = 16;
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * 2048 bytes hold 4096 four-bit values, one per cell of a 16x16x16 cube; all bits set means
     * light 15 everywhere.
     */
    private static final byte[] FULL_SKY = new byte[2048];
    /**
     * Lookup from depth below cover to sky level, covering depths 0..255 since cover can sit at
     * most 255 cells above within the band.
     */
    private static final int[] SKY_BY_DEPTH = new int[BAND_BLOCKS];

    static {
        Arrays.fill(FULL_SKY, (byte) -1);
        for (int depth = 0; depth < SKY_BY_DEPTH.length; depth++) {
            SKY_BY_DEPTH[depth] = skyValue(depth);
        }
    }

    @FunctionalInterface
    public interface NeighbourLight {
        byte @Nullable [] blockLight(Direction face);
    }

    private CubeGenerationLight() {}

    public static byte[] solveBlockLight(
            final CubePos position, final LevelChunkSection decoratedSection, final NeighbourLight neighbours) {
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(decoratedSection, "decoratedSection");
        Objects.requireNonNull(neighbours, "neighbours");
        final CubeLocalLightSolver.BoundaryConditions.Builder boundaries =
                CubeLocalLightSolver.BoundaryConditions.builder();
        for (final Direction face : DIRECTIONS) {
            final byte[] neighbourLight = neighbours.blockLight(face);
            if (neighbourLight == null) {
                continue;
            }
            // A neighbour layer must be a full packed nibble array; a null face is treated as
            // having no boundary light.
            if (neighbourLight.length != 2048) {
                throw new IllegalArgumentException("Neighbour block light across " + face
                        + " must contain exactly " + 2048
                        + " bytes, got " + neighbourLight.length);
            }
            boundaries.resolved(face, (x, y, z) -> {
                // Mirrors the coordinate along the face axis only, reading the neighbour's cell
                // that touches this cube, e.g. x 0 across a west face reads neighbour x 15.
                final int neighbourX = face.getStepX() == 0 ? x : 15 - x;
                final int neighbourY = face.getStepY() == 0 ? y : 15 - y;
                final int neighbourZ = face.getStepZ() == 0 ? z : 15 - z;
                final int border = nibble(neighbourLight, neighbourX, neighbourY, neighbourZ);
                // Light always loses at least 1 crossing into the cell, even through air, and
                // never goes below 0.
                final int loss = Math.max(1, decoratedSection.getBlockState(x, y, z).getLightDampening());
                return Math.max(0, border - loss);
            });
        }
        return CubeLocalLightSolver.solveBlockLight(position, decoratedSection, boundaries.build())
                .packedCopy();
    }

    public static byte[] emptyBlockLight() {
        return new byte[2048];
    }

    /** Derives a complete sky layer for a cube, with no ceiling below the highest legal cube. */
    public static Optional<byte[]> deriveSkyLight(
            final CubePos cube, final IntFunction<@Nullable LevelChunkSection> bandSections) {
        // The highest legal cube Y is the ceiling, so the band is cut short only at the world top.
        return deriveSkyLight(cube, CubePos.MAX_CUBE_COORDINATE, bandSections, null);
    }

    /**
     * Derives a complete sky layer from the cube's 16-cube vertical band, not
     * reaching above {@code maxCubeY}. The provider is indexed from this cube
     * upward; if it returns null for any section, no layer is derived.
     */
    public static Optional<byte[]> deriveSkyLight(
            final CubePos cube, final int maxCubeY,
            final IntFunction<@Nullable LevelChunkSection> bandSections) {
        return deriveSkyLight(cube, maxCubeY, bandSections, null);
    }

    /**
     * {@link #deriveSkyLight(CubePos, IntFunction)} with a store of section cover
     * bitmasks for the band walks. Null extracts the cover per call.
     */
    public static Optional<byte[]> deriveSkyLight(
            final CubePos cube, final IntFunction<@Nullable LevelChunkSection> bandSections,
            final @Nullable SkyCoverProfiles coverProfiles) {
        return deriveSkyLight(cube, CubePos.MAX_CUBE_COORDINATE, bandSections, coverProfiles);
    }

    /** The band up to {@code maxCubeY} with a store of cover bitmasks, without the open-below lift. */
    public static Optional<byte[]> deriveSkyLight(final CubePos cube, final int maxCubeY,
            final IntFunction<@Nullable LevelChunkSection> bandSections, final @Nullable SkyCoverProfiles coverProfiles) {
        return deriveSkyLight(cube, maxCubeY, bandSections, coverProfiles, null);
    }

    /**
     * Derives a complete sky layer from the cube's 16-cube vertical band without
     * admitting cubes above {@code maxCubeY}, then lifts columns that are open all
     * the way through the 16 cubes beneath. {@code belowSections} provides those
     * cubes (index 1..16) and is consulted lazily, only once a column needs it.
     */
    public static Optional<byte[]> deriveSkyLight(
            final CubePos cube, final int maxCubeY,
            final IntFunction<@Nullable LevelChunkSection> bandSections,
            final @Nullable SkyCoverProfiles coverProfiles,
            final @Nullable IntFunction<@Nullable LevelChunkSection> belowSections) {
        Objects.requireNonNull(cube, "cube");
        Objects.requireNonNull(bandSections, "bandSections");
        // A ceiling below the cube would leave the band empty, so it is rejected up front.
        if (!CubePos.isCubeCoordinate(maxCubeY) || maxCubeY < cube.y()) {
            throw new IllegalArgumentException(
                    "Sky-light ceiling must be a legal cube at or above " + cube + ", got " + maxCubeY);
        }
        final LevelChunkSection[] band = new LevelChunkSection[BAND_CUBES];
        final long bandStarted = Mc3Profiling.begin();
        for (int index = 0; index < BAND_CUBES; index++) {
            // Widened to long so cube Y plus 15 cannot overflow int near the limit.
            final long y = (long) cube.y() + index;
            // Band entries above the ceiling stay null and count as uncovered, open to the sky.
            if (y > maxCubeY) {
                break;
            }
            final LevelChunkSection section = bandSections.apply(index);
            if (section == null) {
                return Optional.empty();
            }
            band[index] = section;
        }
        Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_SKY_BAND, bandStarted, 1, null);
        final long walkStarted = Mc3Profiling.begin();
        final byte[] sky = walkCoverBand(cube, band, coverProfiles, belowSections);
        Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_SKY_WALK, walkStarted, 1, null);
        return Optional.of(sky);
    }

    private static byte[] walkCoverBand(
            final CubePos cube, final LevelChunkSection[] band,
            final @Nullable SkyCoverProfiles coverProfiles,
            final @Nullable IntFunction<@Nullable LevelChunkSection> belowSections) {
        final short[][] rowBits = new short[BAND_CUBES][];
        boolean allClear = true;
        for (int index = 0; index < BAND_CUBES; index++) {
            final LevelChunkSection section = band[index];
            if (section == null) {
                continue;
            }
            final short[] bits = coverProfiles == null
                    ? SkyCoverProfiles.extract(section)
                    : coverProfiles.columns(SectionPos.asLong(cube.x(), cube.y() + index, cube.z()), section);
            rowBits[index] = bits;
            // Identity comparison: only the shared CLEAR instance counts as fully open.
            if (bits != SkyCoverProfiles.CLEAR) {
                allClear = false;
            }
        }
        if (allClear) {
            // Cloned so callers may modify the result without touching the shared constant.
            return FULL_SKY.clone();
        }
        final byte[] sky = new byte[2048];
        final BelowOpenness below = new BelowOpenness(cube, coverProfiles, belowSections);
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                fillSkyColumn(sky, x, z, rowBits);
                // Must follow fillSkyColumn, since lifting skips cells already at 15.
                liftOpenBelow(sky, x, z, rowBits[0], below);
            }
        }
        return sky;
    }

    /**
     * Raises to full sky the cells below the cube's first cover in this column,
     * provided the column is open through every cube beneath.
     */
    private static void liftOpenBelow(final byte[] sky, final int x, final int z, final short @Nullable [] candidateRow,
            final BelowOpenness below) {
        // Column index matches the cover bitmask layout: x in the low 4 bits, z in the next 4.
        final int column = x | z << 4;
        final int solid = candidateRow == null ? 0 : candidateRow[column];
        // Only cells below the lowest cover bit of this cube are lifted; with no cover all 16 are,
        // e.g. bits 0b1000 give limit 3.
        final int limit = solid == 0 ? 16 : Integer.numberOfTrailingZeros(solid);
        for (int y = 0; y < limit; y++) {
            if (nibble(sky, x, y, z) == 15) {
                continue;
            }
            // Once the column is found closed below, no cell in it will lift, so the loop stops
            // early.
            if (!below.openBelow(column)) {
                return;
            }
            setSky(sky, x, y, z, 15);
        }
    }

    /** Lazy, memoised per-column openness of the 16 cubes beneath {@code cube}. */
    private static final class BelowOpenness {
        private final CubePos cube;
        private final @Nullable SkyCoverProfiles profiles;
        private final @Nullable IntFunction<@Nullable LevelChunkSection> sections;
        private boolean resolved;
        private final boolean[] open = new boolean[256];

        BelowOpenness(
                final CubePos cube,
                final @Nullable SkyCoverProfiles profiles,
                final @Nullable IntFunction<@Nullable LevelChunkSection> sections) {
            this.cube = cube;
            this.profiles = profiles;
            this.sections = sections;
        }

        boolean openBelow(final int column) {
            // Without a below provider nothing is lifted.
            if (this.sections == null) {
                return false;
            }
            // The 16 cubes below are read at most once per derived layer, and only if some column
            // asks.
            if (!this.resolved) {
                this.resolved = true;
                Arrays.fill(this.open, true);
                for (int k = 1; k <= 16; k++) {
                    final int y = this.cube.y() - k;
                    // Stops at the world bottom; cubes past it leave columns open.
                    if (y < CubePos.MIN_CUBE_COORDINATE) {
                        break;
                    }
                    final LevelChunkSection section = this.sections.apply(k);
                    if (section == null) {
                        // Any missing cube beneath closes every column, so lifting never relies on
                        // unloaded data.
                        Arrays.fill(this.open, false);
                        break;
                    }
                    final short[] bits = this.profiles == null
                            ? SkyCoverProfiles.extract(section)
                            : this.profiles.columns(SectionPos.asLong(this.cube.x(), y, this.cube.z()), section);
                    if (bits == SkyCoverProfiles.CLEAR) {
                        continue;
                    }
                    for (int c = 0; c < 256; c++) {
                        if (bits[c] != 0) {
                            this.open[c] = false;
                        }
                    }
                }
            }
            return this.open[column];
        }
    }

    /**
     * Each short is a column's cover bits for one cube, bit y set where cell y blocks sky.
     */
    private static void fillSkyColumn(final byte[] sky, final int x, final int z, final short @Nullable [] @Nullable [] rowBits) {
        final int column = x | z << 4;
        int above = -1;
        for (int row = 1; row < BAND_CUBES; row++) {
            final short bits = rowBits[row] == null ? 0 : rowBits[row][column];
            if (bits != 0) {
                // Encodes the nearest cover above this cube as an absolute height in band cells,
                // row*16 + lowest bit, e.g. row 2 bit 3 gives 35.
                above = row << 4 | Integer.numberOfTrailingZeros(bits);
                break;
            }
        }
        final int candidate = rowBits[0] == null ? 0 : rowBits[0][column];
        if (candidate == 0 && above < 0) {
            for (int y = 0; y < 16; y++) {
                setSky(sky, x, y, z, 15);
            }
            return;
        }

        // Walk down the column: cells above any cover get full light, the rest dim
        // by their depth below the nearest cover above them.
        int cover = above;
        for (int y = 15; y >= 0; y--) {
            // Reassigned at each covered cell going down, so depth is measured from the nearest
            // cover above, including cover within this cube.
            if ((candidate >>> y & 1) != 0) {
                cover = y;
            }
            // Depth cover - y is 0 at the covering cell itself, and at most 255 for cover from row
            // 15.
            setSky(sky, x, y, z, cover < 0 ? 15 : SKY_BY_DEPTH[cover - y]);
        }
    }

    private static int skyValue(final int depth) {
        // Negative depth has no cover above and is full sky.
        if (depth < 0) {
            return 15;
        }
        return Mth.clamp(
                Math.round(15.0F * DirectSkyExposure.factorForDepth(depth)),
                0,
                15);
    }

    /**
     * ORs into the nibble, so it is correct only on a cell still at zero; each cell is written
     * once here, and lifting touches only cells not already 15.
     */
    private static void setSky(final byte[] sky, final int x, final int y, final int z, final int value) {
        // Index is y*256 + z*16 + x; even indices use the low nibble, odd the high, e.g. x1 y0 z0
        // is the high half of byte 0.
        final int index = y << 8 | z << 4 | x;
        final int packed = value & 0x0f;
        if ((index & 1) == 0) {
            sky[index >> 1] |= (byte) packed;
        } else {
            sky[index >> 1] |= (byte) (packed << 4);
        }
    }

    private static int nibble(final byte[] data, final int x, final int y, final int z) {
        final int index = y << 8 | z << 4 | x;
        final int packed = data[index >> 1] & 0xff;
        return (index & 1) == 0 ? packed & 0x0f : packed >> 4;
    }
}
