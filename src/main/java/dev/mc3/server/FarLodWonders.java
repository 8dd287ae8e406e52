package dev.mc3.server;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;

/**
 * Wonder-painter hook: overlays a column's summary cube bands. Providers are registered on a
 * copy-on-write list.
 *
 * <p>{@link #extraCubes} feeds {@link FarLodPlanner#addExtraCubes} (added to the column's
 * bands); {@link #paint} overlays content into a cube's section.
 */
public interface FarLodWonders {
    /**
     * Copy-on-write lets painters be iterated from any thread while registration is rare; there is
     * no removal, so duplicates are kept.
     */
    List<FarLodWonders> PROVIDERS = new CopyOnWriteArrayList<>();

    static void register(FarLodWonders provider) {
        // Rejecting null here stops a later loop over the list from failing.
        PROVIDERS.add(Objects.requireNonNull(provider, "provider"));
    }

    /** Extra cube-Y spans the column should carry, as {@code {minCubeY, maxCubeY}} pairs. */
    int[][] extraCubes(@Nullable ServerLevel level, int chunkX, int chunkZ);

    /**
     * Cheap pre-paint filter: {@code false} lets the scanner skip this painter for the cube.
     * Default: always paint.
     */
    default boolean mayPaint(@Nullable ServerLevel level, int cubeX, int cubeY, int cubeZ) {
        // Returning false only saves work; paint itself still decides whether anything is written.
        return true;
    }

    /** Overlays the cube's content into {@code section}; reports whether anything was painted. */
    boolean paint(@Nullable ServerLevel level, int cubeX, int cubeY, int cubeZ, LevelChunkSection section);
}
