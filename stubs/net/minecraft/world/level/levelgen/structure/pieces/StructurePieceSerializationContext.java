// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext (only the members MC³ calls).
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.jspecify.annotations.Nullable;

/** What saving and loading structure pieces needs. */
public record StructurePieceSerializationContext(
        @Nullable ResourceManager resourceManager,
        RegistryAccess registryAccess,
        @Nullable StructureTemplateManager structureTemplateManager) {
}
