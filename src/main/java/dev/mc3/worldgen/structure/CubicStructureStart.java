package dev.mc3.worldgen.structure;

/** A structure start in a cubic world: its key, its clipped bounds and an opaque payload. */
public record CubicStructureStart<T>(CubicStructureKey key, CubicStructureBounds bounds, T payload) {
}
