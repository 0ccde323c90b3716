package se.dradedex.milenix.io;

import java.io.File;

/**
 * This is a "VirtualFile" that reports {@link #exists()} as false and {@link #lastModified()} as 0.
 *
 */
public class VirtualFile extends File {

	/**
	 * Create a new VirtualFile based on the specified file.
	 * 
	 * @param realFile The File to adapt
	 */
	public VirtualFile(File realFile) {
		// Same path as realFile, but it reports no existence and time 0. Other File methods still
		// query the real path.
		super(realFile.getParentFile(), realFile.getName());
	}
	
	@Override
	public long lastModified() {
		return 0;
	}
	
	@Override
	public boolean exists() {
		return false;
	}
}
