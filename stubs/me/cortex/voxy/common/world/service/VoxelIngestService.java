// Stand-in for Voxy's me.cortex.voxy.common.world.service.VoxelIngestService (only the members MC³ calls).
package me.cortex.voxy.common.world.service;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import me.cortex.voxy.commonImpl.WorldIdentifier;

import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class VoxelIngestService {
    /** One ingested section with its light, in call order. */
    public record Ingest(WorldIdentifier world, LevelChunkSection section, int x, int y, int z, DataLayer block, DataLayer sky) {
    }

    /** Sections handed to Voxy, oldest first. */
    public static final Queue<Ingest> INGESTED = new ConcurrentLinkedQueue<>();

    public static void rawIngest(WorldIdentifier world, LevelChunkSection section, int x, int y, int z, DataLayer block, DataLayer sky) {
        INGESTED.add(new Ingest(world, section, x, y, z, block, sky));
    }
}
