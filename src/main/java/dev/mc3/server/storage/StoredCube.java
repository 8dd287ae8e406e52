package dev.mc3.server.storage;

import dev.mc3.api.cube.CubePos;

import java.util.List;

import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;

/**
 * A cube as held by the cube store: its encoded section, block entities and
 * optional 2048-byte sky and block light layers.
 */
public record StoredCube(
        CubePos position,
        byte[] sectionPayload,
        List<StoredBlockEntity> blockEntities,
        byte @Nullable [] skyLight,
        byte @Nullable [] blockLight) {

    /** The section's storage and wire bytes, as in the cube payloads' section data. */
    public static byte[] encodeSection(LevelChunkSection section) {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
