// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.Structure (only the members MC³ calls).
package net.minecraft.world.level.levelgen.structure;

/** A kind of structure (village, fortress, ...); compared by identity. */
public class Structure {
}
