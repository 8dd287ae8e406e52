// Stand-in for Minecraft's net.minecraft.world.level.StructureManager (only the members MC³ calls).
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheck;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.jspecify.annotations.Nullable;

/**
 * Structure queries of a level. The stand-in level keeps no per-chunk structure references, so the
 * base lookups find no starts; subclasses answer from their own data.
 */
public class StructureManager {
    private final LevelAccessor level;
    private final WorldOptions worldOptions;
    private final @Nullable StructureCheck structureCheck;

    public StructureManager(LevelAccessor level, WorldOptions worldOptions, @Nullable StructureCheck structureCheck) {
        this.level = level;
        this.worldOptions = worldOptions;
        this.structureCheck = structureCheck;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    /** Starts of {@code structure} referenced from the section's chunk. */
    public List<StructureStart> startsForStructure(SectionPos sectionPos, Structure structure) {
        return List.of();
    }

    /** Starts referenced from the chunk whose structure passes {@code predicate}. */
    public List<StructureStart> startsForStructure(ChunkPos chunkPos, Predicate<Structure> predicate) {
        return List.of();
    }

    public boolean structureHasPieceAt(BlockPos pos, StructureStart start) {
        for (StructurePiece piece : start.getPieces()) {
            if (piece.getBoundingBox().isInside(pos)) {
                return true;
            }
        }
        return false;
    }

    /** A start with a piece at {@code pos} whose structure passes {@code predicate}, or {@link StructureStart#INVALID_START}. */
    public StructureStart getStructureWithPieceAt(BlockPos pos, Predicate<Holder<Structure>> predicate) {
        Registry<Structure> structures = registryAccess().lookupOrThrow(Registries.STRUCTURE);
        ChunkPos chunk = new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
        for (StructureStart start : startsForStructure(chunk, structure -> predicate.test(structures.wrapAsHolder(structure)))) {
            if (structureHasPieceAt(pos, start)) {
                return start;
            }
        }
        return StructureStart.INVALID_START;
    }
}
