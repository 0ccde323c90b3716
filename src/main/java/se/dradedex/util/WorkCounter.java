package se.dradedex.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts pieces of work in progress; thread safe. An unmatched workDone() never takes the count below 0.
 */
public class WorkCounter {
	private final AtomicInteger count = new AtomicInteger();

	public void workStarted() {
		count.incrementAndGet();
	}

	public void workDone() {
		// The clamp sits inside the atomic update, so two racing calls at 1 give 0, not -1.
		count.updateAndGet(n -> Math.max(0, n - 1));
	}

	public int getCount() {
		return count.get();
	}
}
