package dev.mc3.compat.dh;

import com.seibel.distanthorizons.core.level.IDhClientLevel;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import java.util.List;

import net.minecraft.world.level.Level;

/**
 * The slab levels currently shown, with the camera height they were
 * published for. Written from the client tick thread; volatile
 * references to immutable lists let other threads read them.
 */
public final class DhSlabRegistry {
	public record ActiveSlab(int slab, int minY, Mc3SlabServerLevelWrapper server, IClientLevelWrapper client, IDhClientLevel level) {
	}

	/**
	 * Replaced whole, never changed in place, so readers get a consistent list without locking.
	 */
	private static volatile List<ActiveSlab> active = List.of();
	/**
	 * NaN means nothing is published; distance3d then falls back to horizontal distance.
	 */
	private static volatile double cameraY = Double.NaN;

	private DhSlabRegistry() {
	}

	/** The currently published slabs. */
	public static List<ActiveSlab> active() {
		return active;
	}

	public static void publish(List<ActiveSlab> slabs, double cameraY) {
		// Copied so later changes to the caller's list do not reach readers.
		active = List.copyOf(slabs);
		DhSlabRegistry.cameraY = cameraY;
	}

	public static void clear() {
		active = List.of();
		cameraY = Double.NaN;
	}

	public static boolean isActive(Mc3SlabServerLevelWrapper wrapper) {
		for (ActiveSlab slab : active) {
			// Matched by identity, so only the exact wrapper instance published counts.
			if (slab.server() == wrapper) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the vertical gap between the published camera height and the
	 * level's height range to a horizontal distance. Returns the
	 * horizontal distance unchanged when no camera height is published
	 * or the level is not windowed.
	 */
	public static double distance3d(double horizontal, ILevelWrapper wrapper) {
		// Read once into a local so a concurrent clear cannot switch it to NaN during the check.
		double camera = cameraY;

		if (Double.isNaN(camera)
				|| !(wrapper.getWrappedMcObject() instanceof Level level)
				|| !DistantHorizonsCompat.windowed(level)) {
			return horizontal;
		}

		int minY = wrapper.getMinHeight();
		// The level's top is taken as minY plus getMaxHeight, treating getMaxHeight as a height
		// span.
		return DhSlabMath.distance3d(horizontal, DhSlabMath.gap(camera, minY, minY + wrapper.getMaxHeight()));
	}
}
