package dev.mc3.compat.dh;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Slab geometry; pure math, no Minecraft types.
 *
 * A slab is {@link #SLAB_HEIGHT} blocks (255 sections) tall, counted
 * from the window's base Y. Slab 0 is the base level itself.
 */
public final class DhSlabMath {
	/** Each slab is one window of 255 sections of 16 blocks. */
	public static final int SLAB_HEIGHT = DistantHorizonsCompat.WINDOW_HEIGHT;

	/** Keeps a hovering camera from flapping between neighbouring slabs. */
	public static final double HYSTERESIS_BLOCKS = 2040.0;

	/** Levels shown at once, counting the base level. */
	public static final int MAX_ACTIVE_SLABS = 3;

	private static final int MAX_SLAB_SCAN = 40;

	private DhSlabMath() {
	}

	public static int slabOf(double y, int base) {
		// Floor rather than cast, so heights under the base map to negative slabs, e.g. base - 1
		// gives slab -1.
		return (int) Math.floor((y - base) / SLAB_HEIGHT);
	}

	public static int minY(int slab, int base) {
		return base + slab * SLAB_HEIGHT;
	}

	public static int maxYExclusive(int slab, int base) {
		return minY(slab, base) + SLAB_HEIGHT;
	}

	public static int minCube(int slab, int base) {
		// floorDiv keeps negative Y in the right cube, e.g. -1 gives cube -1, not 0.
		return Math.floorDiv(minY(slab, base), 16);
	}

	public static int maxCube(int slab, int base) {
		// Inclusive last cube, e.g. slab 0 at base 0 spans cubes 0 to 254.
		return Math.floorDiv(maxYExclusive(slab, base) - 1, 16);
	}

	/** Vertical distance from the player to a slab's box; 0 when inside it. */
	public static double gap(double y, int minY, int maxYExclusive) {
		if (y < minY) {
			return minY - y;
		} else {
			// The top bound is exclusive, so y equal to maxYExclusive is outside with a gap of 0.
			return y >= maxYExclusive ? y - maxYExclusive : 0.0;
		}
	}

	/** Whether any [bottom, top] range intersects the inclusive cube window. */
	public static boolean maskIntersects(int[][] ranges, int minCube, int maxCube) {
		for (int[] range : ranges) {
			if (range[0] <= maxCube && range[1] >= minCube) {
				return true;
			}
		}
		return false;
	}

	/** Combines a horizontal distance with a vertical gap into a 3D distance. */
	public static double distance3d(double horizontal, double verticalGap) {
		// Math.hypot avoids overflow in the squares; with no vertical gap the horizontal distance
		// is returned exactly.
		return verticalGap <= 0.0 ? horizontal : Math.hypot(horizontal, verticalGap);
	}

	/**
	 * The slabs to show, nearest first. Only slabs other than 0 whose
	 * cube range intersects {@code contentRanges} are considered. A slab
	 * qualifies when its vertical gap to the camera is within the radius;
	 * an already active slab gets {@link #HYSTERESIS_BLOCKS} extra and
	 * ranks that much closer. At most {@code MAX_ACTIVE_SLABS - 1} are
	 * returned, the base level taking the remaining place.
	 */
	public static List<Integer> select(double cameraY, int base, double radiusBlocks, int[][] contentRanges, Set<Integer> activeSlabs) {
		// The scan is widened by the hysteresis so active slabs just out of radius are still seen,
		// and clamped to 40 slabs each way.
		int lo = Math.max(slabOf(cameraY - radiusBlocks - HYSTERESIS_BLOCKS, base), -MAX_SLAB_SCAN);
		int hi = Math.min(slabOf(cameraY + radiusBlocks + HYSTERESIS_BLOCKS, base), MAX_SLAB_SCAN);

		record Candidate(int slab, double rank) {
		}

		List<Candidate> candidates = new ArrayList<>();
		for (int slab = lo; slab <= hi; slab++) {
			if (slab == 0 || !maskIntersects(contentRanges, minCube(slab, base), maxCube(slab, base))) {
				continue;
			}

			double gap = gap(cameraY, minY(slab, base), maxYExclusive(slab, base));
			boolean active = activeSlabs.contains(slab);
			if (gap <= radiusBlocks + (active ? HYSTERESIS_BLOCKS : 0.0)) {
				// Lowering an active slab's rank keeps it ahead of a new slab up to 2040 blocks
				// nearer.
				candidates.add(new Candidate(slab, active ? gap - HYSTERESIS_BLOCKS : gap));
			}
		}
		// Ties in rank go to the lower slab number, so the order is stable.
		candidates.sort(Comparator.comparingDouble(Candidate::rank).thenComparingInt(Candidate::slab));

		List<Integer> chosen = new ArrayList<>();
		for (Candidate candidate : candidates) {
			if (chosen.size() >= MAX_ACTIVE_SLABS - 1) {
				break;
			}
			chosen.add(candidate.slab());
		}
		return chosen;
	}

	/** Save folder name per slab; null for slab 0, the base level. */
	public static String saveFolderName(int slab) {
		// A null folder name leaves slab 0 on the base level's own save.
		return slab == 0 ? null : "mc3-dh-slab" + slab;
	}
}
