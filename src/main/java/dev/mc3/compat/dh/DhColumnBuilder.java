package dev.mc3.compat.dh;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;

/**
 * Collapses one view column's cube slices into Distant Horizons runs,
 * ordered from the top of the cube window to its floor.
 */
public final class DhColumnBuilder {
    public record CubeSlice(int minY, LevelChunkSection section, byte @Nullable [] skyLight,
                            byte @Nullable [] blockLight) {
    }

    public record Run(int bottom, int topExclusive, BlockState state, Holder<Biome> biome,
                      int skyLight, int blockLight) {
    }

    private static final class Acc {
        int bottom;
        final int topExclusive;
        final BlockState state;
        final Holder<Biome> biome;
        final int skyLight;
        final int blockLight;

        Acc(int bottom, int topExclusive, BlockState state, Holder<Biome> biome,
            int skyLight, int blockLight) {
            this.bottom = bottom;
            this.topExclusive = topExclusive;
            this.state = state;
            this.biome = biome;
            this.skyLight = skyLight;
            this.blockLight = blockLight;
        }

        Run freeze() {
            return new Run(bottom, topExclusive, state, biome, skyLight, blockLight);
        }
    }

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    private DhColumnBuilder() {
    }

    /**
     * Builds the column assuming terrain continues below the lowest cube.
     */
    public static List<Run> buildColumn(List<CubeSlice> cubes, int x, int z, int windowMinY,
                                        boolean skylit, Holder<Biome> fallbackBiome,
                                        int islandFloorY) {
        return buildColumn(cubes, x, z, windowMinY, skylit, fallbackBiome, islandFloorY, true);
    }

    /**
     * @param terrainBelow whether the lowest run may be extended down to the window floor when the
     *                     lowest cube lies below islandFloorY
     */
    public static List<Run> buildColumn(List<CubeSlice> cubes, int x, int z, int windowMinY,
                                        boolean skylit, Holder<Biome> fallbackBiome,
                                        int islandFloorY, boolean terrainBelow) {
        int windowMaxY = DistantHorizonsCompat.windowMaxY(windowMinY);
        List<CubeSlice> ordered = new ArrayList<>(cubes);
        // Sorted by minY descending so the walk goes from the window top downward and runs come
        // out top-first.
        ordered.sort((a, b) -> Integer.compare(b.minY(), a.minY()));

        List<Acc> runs = new ArrayList<>();
        int lowestCubeY = Integer.MAX_VALUE;
        // Gaps between cubes are filled with air carrying the biome of the nearest cell seen above
        int cursor = windowMaxY;
        Holder<Biome> airBiome = fallbackBiome;
        int airSky = skylit ? 15 : 0;
        // Sky light of the cell directly above, handed down to solid cells
        int above = airSky;
        for (CubeSlice cube : ordered) {
            int cubeTop = cube.minY() + 16;
            // Cubes entirely outside the window are skipped; a cube with minY 64 spans 64..79.
            if (cube.minY() >= windowMaxY || cubeTop <= windowMinY) {
                continue;
            }
            int top = Math.min(cubeTop, windowMaxY);
            int bottom = Math.max(cube.minY(), windowMinY);
            // If two cubes share a range, the one reached first (higher minY) keeps it and this
            // one is dropped whole.
            if (top > cursor) {
                // Overlapping cube: its upper part is owned by the cube above
                continue;
            }
            if (top < cursor) {
                append(runs, cursor - windowMinY, top - windowMinY, AIR, airBiome, airSky, 0);
                above = airSky;
            }
            LevelChunkSection section = cube.section();
            if (section.hasOnlyAir()) {
                append(runs, top - windowMinY, bottom - windowMinY, AIR, airBiome, airSky, 0);
                above = airSky;
            } else {
                DataLayer sky = cube.skyLight() == null ? null : new DataLayer(cube.skyLight());
                DataLayer block = cube.blockLight() == null ? null : new DataLayer(cube.blockLight());
                // Walks one cell at a time from top to bottom; append merges equal neighbours, so
                // each new run starts below the previous run's bottom.
                for (int absY = top - 1; absY >= bottom; absY--) {
                    int ly = absY - cube.minY();
                    BlockState state = section.getBlockState(x, ly, z);
                    // Biome cells are 4 blocks, so local coordinates are shifted by 2 to index the
                    // noise biome.
                    airBiome = section.getNoiseBiome(x >> 2, ly >> 2, z >> 2);
                    int skyLevel = sky != null ? sky.get(x, ly, z)
                            : skylit && state.isAir() ? 15 : 0;
                    int blockLevel = block != null ? block.get(x, ly, z) : 0;
                    // Solid cells take the sky light of the cell above them
                    int stored = skyLevel;
                    // A solid cell's own stored sky light is usually 0; it shows the light of the
                    // cell above instead, while the stored value still passes down to the next
                    // cell.
                    if (!state.isAir()) {
                        skyLevel = above;
                    }
                    above = stored;
                    append(runs, absY + 1 - windowMinY, absY - windowMinY, state, airBiome,
                            skyLevel, blockLevel);
                }
            }
            cursor = bottom;
            lowestCubeY = cube.minY();
        }
        if (runs.isEmpty()) {
            // With no cube in the window the column is one air run over the full window height.
            return List.of(new Run(0, DistantHorizonsCompat.WINDOW_HEIGHT, AIR, fallbackBiome, airSky, 0));
        }
        // Run coordinates are relative to windowMinY, so 0 is the window floor.
        if (terrainBelow && lowestCubeY < islandFloorY) {
            // The lowest cube lies below the island floor: extend its run to the window floor
            runs.getLast().bottom = 0;
        } else if (runs.getLast().bottom > 0) {
            // Fill the remainder below the lowest cube with air
            Acc last = runs.getLast();
            runs.add(new Acc(0, last.bottom, AIR, airBiome, airSky, 0));
        }
        // Fill the space above the top run with air up to the full window height
        Acc first = runs.getFirst();
        if (first.topExclusive < DistantHorizonsCompat.WINDOW_HEIGHT) {
            runs.addFirst(new Acc(first.topExclusive, DistantHorizonsCompat.WINDOW_HEIGHT, AIR, first.biome, airSky, 0));
        }
        List<Run> frozen = new ArrayList<>(runs.size());
        for (Acc run : runs) {
            frozen.add(run.freeze());
        }
        return frozen;
    }

    private static void append(List<Acc> runs, int top, int bottom, BlockState state,
                               Holder<Biome> biome, int sky, int block) {
        // Empty or inverted ranges add nothing, e.g. when a cube top equals the cursor.
        if (top <= bottom) {
            return;
        }
        if (!runs.isEmpty()) {
            Acc previous = runs.getLast();
            // Biomes and states are compared by identity, so only the same instances merge.
            if (previous.bottom == top && previous.state == state && previous.biome == biome
                    && previous.skyLight == sky && previous.blockLight == block) {
                previous.bottom = bottom;
                return;
            }
        }
        runs.add(new Acc(bottom, top, state, biome, sky, block));
    }
}
