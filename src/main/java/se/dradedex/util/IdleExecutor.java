package se.dradedex.util;

import java.util.concurrent.TimeUnit;

import javax.swing.Timer;

/**
 * Runs a task once things have been quiet for a while: each onIdle call restarts the delay and
 * replaces the pending task, so a burst of calls runs only the last task, once. Tasks run on the
 * Swing event thread.
 */
public class IdleExecutor {
	private final Timer timer;
	private Runnable task;

	public IdleExecutor(long delay, TimeUnit unit) {
		timer = new Timer((int) unit.toMillis(delay), e -> {
			Runnable r;
			// Taken and cleared under the lock, then run outside it; a task set meanwhile waits
			// for the next firing.
			synchronized (this) {
				r = task;
				task = null;
			}
			if (r != null)
				r.run();
		});
		timer.setRepeats(false);
	}

	public void onIdle(Runnable r) {
		synchronized (this) {
			task = r;
		}
		timer.restart();
	}
}
