// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureStart (only the members MC³ calls).
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

import org.jspecify.annotations.Nullable;

/** A generated structure: its kind, origin chunk, reference count and pieces. Valid when it has pieces. */
public class StructureStart {
    public static final String INVALID_START_ID = "INVALID";
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0, List.of());

    private final @Nullable Structure structure;
    private final ChunkPos chunkPos;
    private final int references;
    private final List<StructurePiece> pieces;

    public StructureStart(@Nullable Structure structure, ChunkPos chunkPos, int references, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieces = List.copyOf(pieces);
    }

    public Structure getStructure() {
        return structure;
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    public List<StructurePiece> getPieces() {
        return pieces;
    }

    public boolean isValid() {
        return !pieces.isEmpty();
    }

    /** The box enclosing every piece; throws when there are none, as the host does. */
    public BoundingBox getBoundingBox() {
        // The box is recomputed from the pieces on every call, while Minecraft caches it after the
        // first call, so here a moved piece changes later results.
        if (pieces.isEmpty()) {
            throw new IllegalStateException("Unable to calculate boundingbox without pieces");
        }
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (StructurePiece piece : pieces) {
            BoundingBox box = piece.getBoundingBox();
            minX = Math.min(minX, box.minX());
            minY = Math.min(minY, box.minY());
            minZ = Math.min(minZ, box.minZ());
            maxX = Math.max(maxX, box.maxX());
            maxY = Math.max(maxY, box.maxY());
            maxZ = Math.max(maxZ, box.maxZ());
        }
        return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** Places the part of each piece inside {@code box}: the piece's outer shell, as stone bricks. */
    public void placeInChunk(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            LegacyRandomSource random, BoundingBox box, ChunkPos chunkPos) {
        // Only each piece's shell is drawn, and the manager, generator, random source and chunk
        // position go unused; in Minecraft each piece that meets the box places its own blocks.
        for (StructurePiece piece : pieces) {
            BoundingBox p = piece.getBoundingBox();
            for (int x = Math.max(p.minX(), box.minX()); x <= Math.min(p.maxX(), box.maxX()); x++) {
                for (int y = Math.max(p.minY(), box.minY()); y <= Math.min(p.maxY(), box.maxY()); y++) {
                    for (int z = Math.max(p.minZ(), box.minZ()); z <= Math.min(p.maxZ(), box.maxZ()); z++) {
                        if (x == p.minX() || x == p.maxX() || y == p.minY() || y == p.maxY() || z == p.minZ() || z == p.maxZ()) {
                            level.setBlock(new BlockPos(x, y, z), Blocks.STONE_BRICKS.defaultBlockState(), 2);
                        }
                    }
                }
            }
        }
    }

    /** Saves the start: structure id, chunk, references and the piece boxes (six ints each). */
    public CompoundTag createTag(StructurePieceSerializationContext context, ChunkPos chunkPos) {
        CompoundTag tag = new CompoundTag();
        if (!isValid()) {
            tag.putString("id", INVALID_START_ID);
            return tag;
        }
        Registry<Structure> registry = context.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        Identifier id = registry.getKey(structure);
        if (id == null) {
            throw new IllegalStateException("Unregistered structure " + structure);
        }
        tag.putString("id", id.toString());
        tag.putInt("ChunkX", chunkPos.x());
        tag.putInt("ChunkZ", chunkPos.z());
        tag.putInt("references", references);
        // Boxes are saved as one flat int array, while Minecraft saves Children as a list of
        // per-piece compounds, so neither format reads the other.
        int[] boxes = new int[pieces.size() * 6];
        for (int i = 0; i < pieces.size(); i++) {
            BoundingBox box = pieces.get(i).getBoundingBox();
            boxes[i * 6] = box.minX();
            boxes[i * 6 + 1] = box.minY();
            boxes[i * 6 + 2] = box.minZ();
            boxes[i * 6 + 3] = box.maxX();
            boxes[i * 6 + 4] = box.maxY();
            boxes[i * 6 + 5] = box.maxZ();
        }
        tag.putIntArray("Children", boxes);
        return tag;
    }

    /** Loads a start saved by {@link #createTag}; null when its structure is not registered. */
    public static @Nullable StructureStart loadStaticStart(StructurePieceSerializationContext context, CompoundTag tag, long seed) {
        String idText = tag.getStringOr("id", "");
        if (INVALID_START_ID.equals(idText)) {
            return INVALID_START;
        }
        // An id that fails to parse gives null here; Minecraft parses strictly and throws.
        Identifier id = Identifier.tryParse(idText);
        Structure structure = id == null ? null
                : context.registryAccess().lookupOrThrow(Registries.STRUCTURE).getValue(id);
        if (structure == null) {
            return null;
        }
        ChunkPos chunkPos = new ChunkPos(tag.getIntOr("ChunkX", 0), tag.getIntOr("ChunkZ", 0));
        int[] boxes = tag.getIntArray("Children").orElse(new int[0]);
        StructurePiece[] pieces = new StructurePiece[boxes.length / 6];
        for (int i = 0; i < pieces.length; i++) {
            pieces[i] = new StructurePiece(new BoundingBox(boxes[i * 6], boxes[i * 6 + 1], boxes[i * 6 + 2],
                    boxes[i * 6 + 3], boxes[i * 6 + 4], boxes[i * 6 + 5]));
        }
        return new StructureStart(structure, chunkPos, tag.getIntOr("references", 0), List.of(pieces));
    }
}
