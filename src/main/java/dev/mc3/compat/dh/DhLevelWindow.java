package dev.mc3.compat.dh;

import net.minecraft.world.level.Level;

/**
 * The base level's window as Distant Horizons' own level wrappers report it: a windowed level reaches
 * from {@link DistantHorizonsCompat#windowMinY()} up {@value DistantHorizonsCompat#WINDOW_HEIGHT} blocks
 * (more than vanilla's height cap lets the level report itself), and its keyed name carries
 * {@code #mc3slab0}, which {@link Mc3SlabServerLevelWrapper} turns into its own slab's. Any other level
 * keeps DH's values.
 */
public final class DhLevelWindow {

	private DhLevelWindow() {
	}

	/** The min height reported for the wrapped level, given DH's own. */
	public static int minHeight(Object level, int own) {
		return windowed(level) ? DistantHorizonsCompat.windowMinY() : own;
	}

	/** The height reported for the wrapped level, given DH's own. */
	public static int maxHeight(Object level, int own) {
		return windowed(level) ? DistantHorizonsCompat.WINDOW_HEIGHT : own;
	}

	/** The keyed dimension name reported for the wrapped level, given DH's own. */
	public static String keyedName(Object level, String own) {
		// The suffix is appended to DH's own name, so slab 0 keeps the base key with a marker that
		// slab wrappers replace.
		return windowed(level) ? own + "#mc3slab0" : own;
	}

	private static boolean windowed(Object level) {
		// Anything that is not a Level, or a level that is not windowed, keeps DH's own values.
		return level instanceof Level world && DistantHorizonsCompat.windowed(world);
	}
}
