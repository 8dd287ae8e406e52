package dev.mc3.compat.dh;

/**
 * Decides whether a segment floats. Starting at the segment's
 * bottom, the chain is extended downwards through every segment
 * that reaches up to within {@link #GAP} blocks of the current
 * bottom. The result is floating only when the chain ends above
 * Y 0 and no other segment tops out within {@link #OPEN_BELOW}
 * blocks below it. Pure math, no Minecraft types.
 */
public final class DhSideSky {
	public static final int OPEN_BELOW = 256;
	public static final int GAP = 16;

	private DhSideSky() {
	}

	/**
	 * @param pointYMin    Bottom of the segment being checked
	 * @param mins         Segment bottoms
	 * @param maxs         Segment tops
	 * @param count        Number of entries used in {@code mins} and {@code maxs}
	 */
	public static boolean floating(int pointYMin, int[] mins, int[] maxs, int count) {
		int chainBottom = pointYMin;
		boolean connected = true;
		// Repeats until a full pass moves nothing, since a lower segment may connect only after
		// the chain has already grown down.
		while (connected) {
			connected = false;

			for (int i = 0; i < count; i++) {
				// Only segments starting below the current bottom extend it, which keeps the loop
				// finite.
				if (maxs[i] >= chainBottom - GAP && mins[i] < chainBottom) {
					chainBottom = mins[i];
					connected = true;
				}
			}
		}

		// A chain reaching Y 0 or lower counts as grounded.
		if (chainBottom <= 0) {
			return false;
		}

		for (int i = 0; i < count; i++) {
			// Ground is any top strictly below the chain and less than 256 blocks under it, e.g.
			// bottom 300 counts tops from 45 to 299.
			if (maxs[i] < chainBottom && maxs[i] > chainBottom - OPEN_BELOW) {
				return false;
			}
		}

		return true;
	}
}
