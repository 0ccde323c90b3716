package se.dradedex.milenix.io;

import java.io.File;

/**
 * A directory that exists only in the album structure, not on disk: it is a directory, but reports
 * {@link #exists()} as false and lists no files.
 */
public class VirtualDirectory extends VirtualFile {

	public VirtualDirectory(File parent, String name) {
		// Only the path is built; nothing is created on disk.
		super(new File(parent, name));
	}

	@Override
	public boolean isDirectory() {
		return true;
	}

	@Override
	public boolean isFile() {
		return false;
	}

	@Override
	public File[] listFiles() {
		// An empty array, not null, so walking it with FileTreeCollection does not throw.
		return new File[0];
	}

	@Override
	public String[] list() {
		return new String[0];
	}
}
