package se.dradedex.util;

/**
 * A thread that reports (prints) what its work throws and tells whether the work finished normally.
 * Override runWithTry() with the work.
 */
public class ReportingThread extends Thread {
	private volatile boolean finishedNormally;

	public ReportingThread(String name) {
		super(name);
	}

	/** The work; may throw anything. */
	protected void runWithTry() throws Throwable {
	}

	@Override
	public void run() {
		try {
			runWithTry();
			// Reached only when runWithTry() returns; a throw leaves the flag false.
			finishedNormally = true;
		} catch (Throwable t) {
			System.err.println("Exception in thread \"" + getName() + "\"");
			t.printStackTrace(System.err);
		}
	}

	/** True once runWithTry() has returned without throwing. */
	public boolean finishedNormally() {
		return finishedNormally;
	}
}
