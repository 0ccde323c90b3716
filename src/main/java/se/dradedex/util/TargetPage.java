package se.dradedex.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Future;

/**
 * An output page that is only rewritten when its content changes, so unchanged pages keep
 * their dates (and are not uploaded again).
 */
public class TargetPage {
	private final File file;

	public TargetPage(File file) {
		this.file = file;
	}

	/**
	 * Writes content in the background (on IO.workerPool) unless the file already holds exactly
	 * these bytes.
	 * @return the write; its get() throws the write's failure (wrapped in an ExecutionException)
	 */
	public Future<Boolean> writeChangesBg(String content, String encoding) {
		// An unknown encoding throws here on the caller's thread, not through the Future.
		return writeChangesBg(content, Charset.forName(encoding));
	}

	public Future<Boolean> writeChangesBg(String content, Charset charset) {
		return IO.workerPool.submit(() -> {
			try {
				return writeChanges(content.getBytes(charset));
			} catch (IOException | RuntimeException ex) {
				System.err.println("Couldn't write " + file + ": " + ex);
				// Rethrown so the Future fails as well as being logged.
				throw ex;
			}
		});
	}

	/** @return true when the file was written, false when it already had this content */
	private boolean writeChanges(byte[] bytes) throws IOException {
		// The length test avoids reading files whose size already differs. A missing file has
		// length 0, so isFile() makes empty content still create it.
		if (file.length() == bytes.length && file.isFile() && Arrays.equals(Files.readAllBytes(file.toPath()), bytes))
			return false;
		Files.write(file.toPath(), bytes);
		return true;
	}
}
