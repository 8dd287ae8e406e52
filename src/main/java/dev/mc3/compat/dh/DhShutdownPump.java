package dev.mc3.compat.dh;

import java.util.function.LongSupplier;

/**
 * Waits for a shutdown step up to a deadline, running {@code pump}
 * between wait slices so that work the wait depends on can progress.
 */
public final class DhShutdownPump {
	@FunctionalInterface
	public interface Slice {
		/** @return true when the wait completed. */
		boolean await(long nanos) throws InterruptedException;
	}

	private DhShutdownPump() {
	}

	/**
	 * The deadline is fixed once from the injected clock, so pump time counts against the timeout.
	 */
	public static boolean await(long timeoutNanos, long sliceNanos, LongSupplier clock, Runnable pump, Slice slice) throws InterruptedException {
		long deadline = clock.getAsLong() + timeoutNanos;
		// A zero-length check first, so an already finished wait returns without running the pump.
		if (slice.await(0L)) {
			return true;
		}

		for (;;) {
			try {
				pump.run();
			} catch (Throwable ignored) {
				// The pump failed: wait out the rest of the deadline in one slice.
				return slice.await(Math.max(0L, deadline - clock.getAsLong()));
			}

			// Checked after the pump, so a slow pump can use up the time and end with false
			// without another wait.
			long remaining = deadline - clock.getAsLong();
			if (remaining <= 0L) {
				return false;
			}

			// Each slice is capped by the time left, so the total wait never runs past the
			// deadline by more than one slice's overshoot.
			if (slice.await(Math.min(remaining, sliceNanos))) {
				return true;
			}
		}
	}
}
