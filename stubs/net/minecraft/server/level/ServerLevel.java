// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel (only the members MC³ calls).
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.RandomState;

/** A level on the server: its server, seed, chunk source, structure manager and players. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final StructureManager structureManager;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    /** Builds the level and adds it to {@code server}. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType, long seed,
                       ChunkGenerator generator, RandomState randomState,
                       ChunkGeneratorStructureState generatorState) {
        super(dimension, dimensionType, server.registryAccess());
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this, generator, randomState, generatorState);
        this.structureManager = new StructureManager(this, server.getWorldGenSettings().options(), null);
        server.addLevel(this);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public long getSeed() {
        return seed;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public LevelChunk getChunk(int x, int z) {
        return (LevelChunk) chunkSource.getChunk(x, z, ChunkStatus.FULL, true);
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    /** The players in this level (PlayerList adds and removes them). */
    public List<ServerPlayer> players() {
        return players;
    }

    /** One level tick: the game time advances. */
    public void tick(BooleanSupplier hasTimeLeft) {
        // Only the game time advances here. Minecraft's level tick also runs weather, chunks,
        // block ticks and entities.
        gameTime++;
    }
}
