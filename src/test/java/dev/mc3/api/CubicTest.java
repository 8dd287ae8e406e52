/*
 * Checks that Cubic.isCubic answers false both for a null level and for a server level assembled
 * from minimal parts without the layered generator. Callers can therefore ask about any level
 * without checking it first.
 */
package dev.mc3.api;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.junit.jupiter.api.Test;

class CubicTest {
    @Test
    void noLevelIsNotCubic() {
        assertFalse(Cubic.isCubic(null));
    }

    @Test
    void serverLevelWithoutTheLayeredGeneratorIsNotCubic() {
        // Built by hand from an empty registry, seed 1 and a dimension with minimum Y -64 and
        // height 384, so no layered generator is present and isCubic must answer false rather than
        // fail.
        MinecraftServer server = new MinecraftServer(new RegistryAccess.ImmutableRegistryAccess(List.of()),
                new WorldGenSettings(new WorldOptions(1L, false, false)), new StructureTemplateManager());
        RandomState random = new RandomState(1L);
        ServerLevel level = new ServerLevel(server,
                ResourceKey.create(ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("minecraft", "dimension")),
                        Identifier.fromNamespaceAndPath("minecraft", "overworld")),
                new DimensionType(true, -64, 384), 1L, null, random,
                new ChunkGeneratorStructureState(random, 1L, List.of()));

        assertFalse(Cubic.isCubic(level));
    }
}
