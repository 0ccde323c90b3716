package se.dradedex.milenix.event;

import java.io.File;

/**
 * This is the interface implemented by listeners for {@link ProgressEvent}s. 
 * 
 *
 */
public interface TransferListener {

	/**
	 * Called when a new resource in processing has started.
	 * The default implementation simply delegates to {@link #fileProcessingStarted(ProgressEvent)}.
	 * 
	 * @param e The progress event
	 */
	public default void progress(ProgressEvent e) {
		// By default progress reports arrive as start notifications. Override this method to tell
		// the two apart.
		fileProcessingStarted(e);
	}
	
	/**
	 * Called when a new resource in processing has started.
	 * 
	 * @param e The progress event
	 */
	public void fileProcessingStarted(ProgressEvent e);

	/**
	 * Called when a resource has completed.
	 * 
	 * @param e The progress event
	 */
	public void fileProcessingFinished(ProgressEvent e);

	/**
	 * Called to indicate progress. 
	 * 
	 * @param e The progress event
	 */
	public void fileProcessingProgress(ProgressEvent e);

	/**
	 * Called to indicate that an error occurred.
	 * 
	 * @param t A {@link Throwable} that was thrown or null
	 * @param dir The directory being processed
	 */
	public void errorOccured(Throwable t, File dir);

}
