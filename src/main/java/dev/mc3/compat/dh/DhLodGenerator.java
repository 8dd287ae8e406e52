package dev.mc3.compat.dh;

import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * MC3's Distant Horizons world generator for one windowed level or slab: queues DH's LOD section
 * requests and serves them from the far-LOD pipeline, ticked by {@link DhLodBridge}.
 */
public final class DhLodGenerator implements IDhApiWorldGenerator {

	public DhLodGenerator(ServerLevel level, IDhApiLevelWrapper wrapper) {
		throw new UnsupportedOperationException("MC3-TODO");
	}

	/** Stops accepting and running requests when the level unloads. */
	public void close() {
		throw new UnsupportedOperationException("MC3-TODO");
	}

	/** Distance of the nearest queued request, or {@link Long#MAX_VALUE} when nothing is queued. */
	public long nearestQueuedDistance() {
		throw new UnsupportedOperationException("MC3-TODO");
	}

	/** Server-thread tick: starts queued work, yielding to other generators with nearer requests. */
	public void tick(MinecraftServer server, long otherNearest) {
		throw new UnsupportedOperationException("MC3-TODO");
	}

	/** The slab this generator serves (0 for the base level). */
	public int slabIndex() {
		throw new UnsupportedOperationException("MC3-TODO");
	}

	/** Bottom world Y of the generated band. */
	public int bandMinY() {
		throw new UnsupportedOperationException("MC3-TODO");
	}

	/** Top world Y of the generated band, exclusive. */
	public int bandMaxYExclusive() {
		throw new UnsupportedOperationException("MC3-TODO");
	}

	public int queuedSections() {
		throw new UnsupportedOperationException("MC3-TODO");
	}

	public int runningSections() {
		throw new UnsupportedOperationException("MC3-TODO");
	}

	public long completedSections() {
		throw new UnsupportedOperationException("MC3-TODO");
	}

	public long rejectedSections() {
		throw new UnsupportedOperationException("MC3-TODO");
	}
}
