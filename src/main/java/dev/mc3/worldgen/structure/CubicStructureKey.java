package dev.mc3.worldgen.structure;

import dev.mc3.api.cube.CubePos;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Identity of a cubic structure start: structure, layer and origin cube, in a total stable order. */
public record CubicStructureKey(ResourceKey<Structure> structure, LayerKey layer, CubePos originCube)
        implements Comparable<CubicStructureKey> {
    @Override
    public int compareTo(final CubicStructureKey other) {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
