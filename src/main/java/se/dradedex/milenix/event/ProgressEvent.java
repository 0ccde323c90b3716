package se.dradedex.milenix.event;

import java.util.EventObject;

/**
 * This event is used to indicate progress in a process.
 *
 */
public class ProgressEvent extends EventObject {

	/**
	 * The lowest level progress message.
	 */
	public String msg = "";

	/**
	 * Files, bytes done, whatever
	 */
	public long processed;

	/**
	 * Total number of files, bytes
	 */
	public final long total;

	/**
	 * Directory name
	 */
	public String subMessage = "";

	/**
	 * Set only by abortProcessing and never cleared, so an aborted event stays aborted.
	 */
	private boolean abort = false;

	/**
	 * Create new ProgressEvent.
	 * @param source The source
	 * @param msg Message describing the process
	 */
	public ProgressEvent(Object source, String msg) {
		super(source);

		this.msg = msg;
		// -1 in processed and total marks progress as unknown, which makes isIndeterminate return
		// true.
		this.processed = -1;
		this.total = -1;
	}

	/**
	 * Create new ProgressEvent.
	 * @param source The source
	 * @param msg Message describing the process
	 * @param subMessage Sub-message describing the process
	 */
	public ProgressEvent(Object source, String msg, String subMessage) {
		super(source);

		this.msg = msg;
		this.subMessage = subMessage;

		this.processed = -1;
		this.total = -1;
	}

	/**
	 * Create new ProgressEvent.
	 * @param source The source
	 * @param msg Message describing the process
	 * @param subMessage Sub-message describing the process
	 * @param processed processed thus far
	 * @param total total to be processed, if the total should be unknown use -1
	 */
	public ProgressEvent(Object source, String msg, String subMessage, long processed, long total) {
		super(source);

		this.msg = msg;
		this.subMessage = subMessage;

		this.processed = processed;
		this.total = total;
	}

	/**
	 * Whether or not the progress indicator should be indeterminate.
	 * @return Whether the progress indicator should be indeterminate
	 */
	public boolean isIndeterminate() {
		// Either value alone being -1 is enough. For example, processed 5 with total -1 is still
		// indeterminate.
		return this.processed == -1 || this.total == -1;
	}

	/**
	 * Abort processing.
	 */
	public void abortProcessing() {
		this.abort = true;
	}

	/**
	 * Whether or not the processing has been aborted.
	 * @return true if processing should be aborted, false otherwise
	 */
	public boolean isAborted() {
		return this.abort;
	}
}
