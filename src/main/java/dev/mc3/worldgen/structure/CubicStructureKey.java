package dev.mc3.worldgen.structure;

import dev.mc3.api.cube.CubePos;

import java.util.Comparator;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Identity of a cubic structure start: structure, layer and origin cube, in a total stable order. */
public record CubicStructureKey(ResourceKey<Structure> structure, LayerKey layer, CubePos originCube)
        implements Comparable<CubicStructureKey> {
    /** Structure id, then layer (bottom first), then origin cube by x, y and z. */
    private static final Comparator<CubicStructureKey> ORDER = Comparator
            .comparing((CubicStructureKey key) -> key.structure().identifier().toString())
            .thenComparing(CubicStructureKey::layer)
            .thenComparingInt(key -> key.originCube().x())
            .thenComparingInt(key -> key.originCube().y())
            .thenComparingInt(key -> key.originCube().z());

    /**
     * Keys with equal structure id, layer and origin compare as 0, so sorted sets and maps keep
     * one start per key. Structures are compared by identifier text, not by key object.
     */
    @Override
    public int compareTo(final CubicStructureKey other) {
        return ORDER.compare(this, other);
    }
}
