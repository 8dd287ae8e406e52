// Stand-in for Minecraft's net.minecraft.client.server.IntegratedServer (only the members MC³ calls).
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** The server a singleplayer client runs in-process. */
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(RegistryAccess registryAccess, WorldGenSettings worldGenSettings,
                            StructureTemplateManager structureManager) {
        super(registryAccess, worldGenSettings, structureManager);
    }

    public IntegratedServer(RegistryAccess registryAccess, WorldGenSettings worldGenSettings,
                            StructureTemplateManager structureManager, Path worldFolder) {
        super(registryAccess, worldGenSettings, structureManager, worldFolder);
    }
}
