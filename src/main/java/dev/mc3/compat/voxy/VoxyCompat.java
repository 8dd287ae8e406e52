/*
 * Forwards client-side cube events to Voxy's ingest service. Applied, light and changed events all
 * pass through ingest, which drops a cube when the level has no Voxy world identifier, when its
 * section Y is outside the range allowed by the current key packing, or when the light policy
 * rejects the mix of sky light and present layers; otherwise the section goes in with copies of
 * the light layers. removeStale sends a freshly built empty section with no light at the cube's
 * position, under the same identifier and Y checks.
 */
package dev.mc3.compat.voxy;

import dev.mc3.api.cube.CubePos;

import me.cortex.voxy.common.world.service.VoxelIngestService;
import me.cortex.voxy.commonImpl.WorldIdentifier;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

import org.jspecify.annotations.Nullable;

public final class VoxyCompat {

    private VoxyCompat() {}

    public static void onCubeApplied(final ClientLevel level, final CubePos cube,
            final LevelChunkSection section, @Nullable final DataLayer sky, @Nullable final DataLayer block) {
        ingest(level, cube, section, sky, block);
    }

    public static void onCubeForgot(final ClientLevel level, final CubePos cube) {
    }

    public static void onCubeLight(final ClientLevel level, final CubePos cube, final LevelChunkSection section,
            @Nullable final DataLayer sky, @Nullable final DataLayer block) {
        ingest(level, cube, section, sky, block);
    }

    public static void onCubeChanged(final ClientLevel level, final CubePos cube, final LevelChunkSection section,
            @Nullable final DataLayer sky, @Nullable final DataLayer block, final boolean becameNonEmpty) {
        ingest(level, cube, section, sky, block);
    }

    private static void ingest(final ClientLevel level, final CubePos cube, final LevelChunkSection section,
            @Nullable final DataLayer sky, @Nullable final DataLayer block) {
        final WorldIdentifier identifier = WorldIdentifier.of(level);
        if (identifier == null) {
            return;
        }
        // The allowed range widens from -128..127 to -2048..2047 sections while repacked keys are
        // active.
        if (!VoxySectionYBounds.isSectionYInRange(cube.y(), VoxyKeyPacking.isActive())) {
            return;
        }
        if (!VoxyLightPolicy.shouldIngest(level.dimensionType().hasSkyLight(), sky != null, block != null)) {
            return;
        }
        // rawIngest takes block light before sky light, the reverse of this method's parameter
        // order; each non-null layer is passed as a copy made by DataLayer.copy.
        VoxelIngestService.rawIngest(identifier, section, cube.x(), cube.y(), cube.z(), copyOrNull(block), copyOrNull(sky));
    }

    public static void removeStale(final ClientLevel level, final CubePos cube) {
        final WorldIdentifier identifier = WorldIdentifier.of(level);
        if (identifier == null) {
            return;
        }
        if (!VoxySectionYBounds.isSectionYInRange(cube.y(), VoxyKeyPacking.isActive())) {
            return;
        }
        VoxelIngestService.rawIngest(
                identifier, emptyInvalidationSection(level.palettedContainerFactory()), cube.x(), cube.y(), cube.z(),
                null, null);
    }

    @Nullable
    private static DataLayer copyOrNull(@Nullable final DataLayer layer) {
        return layer == null ? null : layer.copy();
    }

    private static LevelChunkSection emptyInvalidationSection(final PalettedContainerFactory factory) {
        // A new section with no blocks set, built only from the level's paletted container
        // factory.
        return new LevelChunkSection(factory);
    }
}
