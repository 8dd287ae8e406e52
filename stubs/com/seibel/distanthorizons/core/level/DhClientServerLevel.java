// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.level.DhClientServerLevel (only the members MC³ calls).
package com.seibel.distanthorizons.core.level;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.core.config.Config;
import com.seibel.distanthorizons.core.dataObjects.fullData.FullDataPointIdMap;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.render.RenderBufferHandler;
import com.seibel.distanthorizons.core.wrapperInterfaces.misc.IServerPlayerWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IServerLevelWrapper;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** A DH level of an integrated server, with a client side once the client level is loaded. */
public class DhClientServerLevel implements IDhClientLevel {
    private final IServerLevelWrapper serverLevelWrapper;
    private final Set<IServerPlayerWrapper> players = new CopyOnWriteArraySet<>();
    private final Set<Long> requestedSections = ConcurrentHashMap.newKeySet();
    private final Map<Long, FullDataSourceV2> generatedSections = new ConcurrentHashMap<>();
    /** The section asked of the world generator and not answered yet; one at a time. */
    private volatile CompletableFuture<Void> pendingSection = CompletableFuture.completedFuture(null);
    /** Null until the client level is loaded. */
    public volatile ClientLevelModule clientside;

    public DhClientServerLevel(IServerLevelWrapper serverLevelWrapper) {
        this.serverLevelWrapper = serverLevelWrapper;
    }

    public IServerLevelWrapper getServerLevelWrapper() {
        return this.serverLevelWrapper;
    }

    @Override
    public ILevelWrapper getLevelWrapper() {
        return this.serverLevelWrapper;
    }

    @Override
    public RenderBufferHandler getRenderBufferHandler() {
        ClientLevelModule client = this.clientside;
        return client == null ? null : client.renderBufferHandler;
    }

    public void addPlayer(IServerPlayerWrapper player) {
        this.players.add(player);
    }

    /**
     * Server tick: asks the level's world generator override for the sections not asked yet, one at a
     * time, ring by ring out from each player within the LOD render distance.
     */
    public void serverTick() {
        IDhApiWorldGenerator generator = DhApi.worldGenOverrides.get(this.serverLevelWrapper);
        if (generator == null || !(this.serverLevelWrapper.getWrappedMcObject() instanceof ServerLevel level)) {
            return;
        }
        int sectionChunks = FullDataSourceV2.WIDTH / 16;
        int radius = Config.Client.Advanced.Graphics.Quality.lodChunkRenderDistanceRadius.get() / sectionChunks;
        for (ServerPlayer player : level.players()) {
            int centreX = Math.floorDiv((int) Math.floor(player.getX()), FullDataSourceV2.WIDTH);
            int centreZ = Math.floorDiv((int) Math.floor(player.getZ()), FullDataSourceV2.WIDTH);
            for (int ring = 0; ring <= radius; ring++) {
                for (int x = -ring; x <= ring; x++) {
                    for (int z = -ring; z <= ring; z += Math.abs(x) == ring ? 1 : 2 * ring) {
                        if (this.pendingSection.isDone()) {
                            request(generator, centreX + x, centreZ + z, sectionChunks);
                        }
                    }
                }
            }
        }
    }

    private void request(IDhApiWorldGenerator generator, int sectionX, int sectionZ, int sectionChunks) {
        long key = (long) sectionX << 32 | (sectionZ & 0xFFFFFFFFL);
        if (!this.requestedSections.add(key)) {
            return;
        }
        this.pendingSection = generator.generateLod(sectionX * sectionChunks, sectionZ * sectionChunks,
                new FullDataSourceV2(new FullDataPointIdMap()), data -> this.generatedSections.put(key, (FullDataSourceV2) data));
    }

    /** Waits at most {@code timeoutMillis} for the pending section, as DH lets its running tasks finish on unload. */
    public void awaitPendingSection(long timeoutMillis) {
        try {
            this.pendingSection.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException | CancellationException | TimeoutException e) {
            // Unanswered: the level unloads all the same.
        }
    }

    /** Sections the world generator has answered. */
    public int generatedSectionCount() {
        return this.generatedSections.size();
    }
}
