// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache (only the members MC³ calls).
package net.minecraft.server.level;

import dev.mc3.server.CubeTracker;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;
import org.jetbrains.annotations.Nullable;

/**
 * A server level's chunk source: its generator with the generator's random and structure state,
 * and the loaded chunk columns. A column asked for with {@code load} is created empty.
 */
public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ChunkGeneratorStructureState generatorState;
    private final Long2ObjectMap<LevelChunk> chunks = Long2ObjectMaps.synchronize(new Long2ObjectOpenHashMap<>());

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, RandomState randomState,
                            ChunkGeneratorStructureState generatorState) {
        this.level = level;
        this.generator = generator;
        this.randomState = randomState;
        this.generatorState = generatorState;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    public ChunkGeneratorStructureState getGeneratorState() {
        return generatorState;
    }

    /** The light engine changed a section's light. */
    public void onLightUpdate(LightLayer layer, SectionPos pos) {
        // Where MC³'s ServerChunkCacheLightMixin injects; this stand-in has no chunk holders to mark.
        CubeTracker.onLightUpdate(level, layer, pos);
    }

    public @Nullable LevelChunk getChunkNow(int x, int z) {
        return chunks.get(new ChunkPos(x, z).pack());
    }

    public @Nullable ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        ChunkPos pos = new ChunkPos(x, z);
        synchronized (chunks) {
            LevelChunk chunk = chunks.get(pos.pack());
            if (chunk == null && load) {
                // The column is made empty here, whatever the status. Minecraft loads it from disk
                // or generates it up to that status.
                chunk = new LevelChunk(level, pos);
                chunks.put(pos.pack(), chunk);
            }
            return chunk;
        }
    }
}
