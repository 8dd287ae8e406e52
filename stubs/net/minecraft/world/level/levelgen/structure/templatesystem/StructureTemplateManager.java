// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager (only the members MC³ calls).
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** Loads structure templates; used only as a type. */
public class StructureTemplateManager {
}
