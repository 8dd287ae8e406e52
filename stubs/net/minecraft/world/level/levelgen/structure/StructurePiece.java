// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructurePiece (only the members MC³ calls).
package net.minecraft.world.level.levelgen.structure;

/** One piece of a structure start; here reduced to the box it occupies. */
public class StructurePiece {
    private final BoundingBox boundingBox;

    public StructurePiece(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }
}
