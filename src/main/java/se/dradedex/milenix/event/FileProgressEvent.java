package se.dradedex.milenix.event;

/**
 * This event is used to indicate progress in file-related processing.
 *
 */
public class FileProgressEvent extends ProgressEvent {

	/**
	 * Create new ProgressEvent with the specified message, directory being 
	 * processed and number of files done of total number of files to process.
	 * 
	 * @param source The source
	 * @param msg Message
	 * @param dir The directory being processed
	 * @param fileNum File number of total files to be processed
	 * @param fileSum Number of files to be processed
	 */
	public FileProgressEvent(Object source, String dir, String msg, int fileNum, int fileSum) {
		// dir becomes subMessage. The int file counts are widened to the long processed and total
		// fields.
		super(source, msg, dir, fileNum, fileSum);
	}
}
