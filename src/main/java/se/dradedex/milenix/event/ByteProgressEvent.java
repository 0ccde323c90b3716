package se.dradedex.milenix.event;

/**
 * This event is used to indicate progress in byte-related processing.
 *
 */
public class ByteProgressEvent extends ProgressEvent {

	/**
	 * Create new ProgressEvent.
	 * 
	 * @param source The source
	 * @param directory Directory to process
	 * @param msg Message
	 * @param bytesProcessed Bytes processed thus far
	 * @param bytesTotal Total bytes
	 */
	public ByteProgressEvent(Object source, String directory, String msg, long bytesProcessed, long bytesTotal) {
		// The superclass takes msg before subMessage, so directory is passed second and ends up as
		// subMessage.
		super(source, msg, directory, bytesProcessed, bytesTotal);
	}

	public ByteProgressEvent(Object source, long bytesTotal) {
		// Starts at 0 bytes with no message. Fill the rest in later through update.
		super(source, null, null, 0, bytesTotal);
	}

	/**
	 * Update the event with the specified data.
	 * 
	 * @param directory Directory to process
	 * @param msg Message
	 * @param bytesProcessed Bytes processed
	 */
	public void update(String directory, String msg, long bytesProcessed) {
		// The directory is kept in subMessage, matching the constructor.
		subMessage = directory;
		this.msg = msg;
		this.processed = bytesProcessed;
	}
}
