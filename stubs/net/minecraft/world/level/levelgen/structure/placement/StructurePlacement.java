// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.placement.StructurePlacement (only the members MC³ calls).
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/** Decides in which chunks the structures of a set start. */
public abstract class StructurePlacement {
    public abstract boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ);
}
