// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel (only the members MC³ calls).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/** The client's copy of a level, with the columns it has loaded. */
public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource;

    public ClientLevel(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registryAccess) {
        super(dimension, dimensionType, registryAccess);
        this.chunkSource = new ClientChunkCache(this, Minecraft.getInstance().options.getEffectiveRenderDistance());
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public boolean isClientSide() {
        return true;
    }
}
