package dev.mc3.compat.dh;

import com.seibel.distanthorizons.core.util.RenderDataPointReducingList;

import dev.mc3.Mc3;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Column reduction for windowed levels that merges segments
 * instead of bridging air between them.
 */
public final class DhRenderReduce {
	/** Marks the absence of a node in the reducing list. */
	private static final int NULL = 0xFFFF;
	/**
	 * Per-thread flag, so a builder thread sees only its own setting; it starts false and stays as
	 * last set until changed.
	 */
	private static final ThreadLocal<Boolean> WINDOWED = ThreadLocal.withInitial(() -> false);
	private static final AtomicLong WINDOWED_SOURCES = new AtomicLong();
	private static final AtomicLong REDUCED = new AtomicLong();

	private DhRenderReduce() {
		// static utility
	}

	/** Marks whether the current thread is building render data for a windowed level. */
	public static void setWindowed(boolean windowed) {
		WINDOWED.set(windowed);
		if (windowed) {
			// Counts every switch to windowed, not every distinct level, and logs only at powers
			// of ten.
			logMilestone("render sections built for a windowed level", WINDOWED_SOURCES.incrementAndGet());
		}
	}

	/** Logs the count when it is a power of ten (1, 10, 100, ...). */
	private static void logMilestone(String what, long count) {
		// Builds the power of ten with as many digits as count, e.g. 347 has three digits giving
		// 100, so only 1, 10, 100 and so on match.
		if (count == Long.parseLong("1" + "0".repeat(Long.toString(count).length() - 1))) {
			Mc3.LOGGER.info("Distant Horizons {}: {}", what, count);
		}
	}

	public static boolean windowed() {
		return WINDOWED.get();
	}

	/**
	 * Reduces the column to at most {@code target} non-air segments.
	 * First, smallest first, a visible segment lying between two
	 * neighbours of equal alpha is merged away: the upper neighbour is
	 * stretched down over it and the lower neighbour. If that is not
	 * enough, visible segments resting on an invisible one are removed.
	 *
	 * @return whether the target was reached
	 */
	public static boolean removeLeastImportantSegments(RenderDataPointReducingList list, int target) {
		// The counter grows on every call, even when the column is already within target.
		logMilestone("columns reduced without air bridging", REDUCED.incrementAndGet());
		int segment = list.getSmallest();
		// A merge resorts and removes nodes, so the walk restarts from the smallest; otherwise it
		// steps to the next bigger one until the list runs out.
		while (segment != NULL && list.getSizeWithoutAir() > target) {
			int lower = list.getLower(segment);
			int upper = list.getHigher(segment);
			// Both neighbours must exist and have equal alpha, so that one stretched segment can
			// stand for all three without changing transparency.
			boolean carve = list.isIndexVisible(segment)
				&& lower != NULL && upper != NULL
				&& list.getAlpha(lower) == list.getAlpha(upper);
			if (carve) {
				// Extend the upper neighbour down to cover the segment and the lower neighbour.
				list.setMinY(upper, list.getMinY(lower));
				// Changed segments get resorted so getSmallest/getBigger work properly
				list.resortSize(upper);

				// The lower neighbour is removed only after the upper one has taken over its
				// minimum Y.
				list.remove(lower);
				list.remove(segment);
				// Each merge removes two segments, e.g. five visible segments over target three
				// need one merge.
				segment = list.getSmallest();
			} else {
				segment = list.getBigger(segment);
			}
		}
		// Still over target: drop visible segments that rest on an invisible one, smallest first.
		while (list.getSizeWithoutAir() > target) {
			int floating = NULL;
			for (int node = list.getSmallest(); node != NULL; node = list.getBigger(node)) {
				int lower = list.getLower(node);
				if (list.isIndexVisible(node) && lower != NULL && !list.isIndexVisible(lower)) {
					floating = node;
					break;
				}
			}
			// No visible segment rests on an invisible one, so the target cannot be reached this
			// way.
			if (floating == NULL) {
				break;
			}
			list.remove(floating);
		}
		return list.getSizeWithoutAir() <= target;
	}
}
