// Stand-in for Minecraft's net.minecraft.world.entity.variant.StructureCheck (only the members MC³ calls).
package net.minecraft.world.entity.variant;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Spawn-variant condition: the spawn position lies in a piece of one of the required structures. */
public record StructureCheck(HolderSet<Structure> requiredStructures) {
    public boolean test(SpawnContext context) {
        return context.level().structureManager()
                .getStructureWithPieceAt(context.pos(), requiredStructures::contains).isValid();
    }
}
