// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureCheck (only the members MC³ calls).
package net.minecraft.world.level.levelgen.structure;

/** A level's cache of which chunks may hold which structure starts; used only as a type. */
public class StructureCheck {
}
