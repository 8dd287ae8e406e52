// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructurePiece (only the members MC³ calls).
package net.minecraft.world.level.levelgen.structure;

/** One piece of a structure start; here reduced to the box it occupies. */
public class StructurePiece {
    private BoundingBox boundingBox;

    public StructurePiece(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    /** Shifts the piece by the offset. */
    public void move(int x, int y, int z) {
        boundingBox = new BoundingBox(boundingBox.minX() + x, boundingBox.minY() + y, boundingBox.minZ() + z,
                boundingBox.maxX() + x, boundingBox.maxY() + y, boundingBox.maxZ() + z);
    }
}
