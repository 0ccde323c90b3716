package se.dradedex.util;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;

/**
 * JavaFX media helpers.
 */
public class MediaUtil {
	private static final long TIMEOUT_SECONDS = 20;

	/**
	 * Loads a media file far enough that its duration and size are known. Starts the JavaFX
	 * runtime when needed. Called on the JavaFX thread it cannot wait, and the media may not be
	 * ready yet.
	 * @throws IOException when the file cannot be read as media
	 */
	public static Media loadMedia(File f) throws IOException {
		try {
			// Throws IllegalStateException when the runtime already runs, which is ignored.
			javafx.application.Platform.startup(() -> { });
		} catch (IllegalStateException alreadyRunning) {
		} catch (RuntimeException | LinkageError ex) {
			throw new IOException("JavaFX media is not available", ex);
		}
		Media media = new Media(f.toURI().toString());
		// Waiting here would block the thread that delivers onReady, so the media is returned
		// unready.
		if (javafx.application.Platform.isFxApplicationThread())
			return media;
		CountDownLatch done = new CountDownLatch(1);
		MediaPlayer player = new MediaPlayer(media);
		player.setOnReady(done::countDown);
		player.setOnError(done::countDown);
		// Checked after registering the handlers, in case readiness or the error came first.
		if (player.getStatus() == MediaPlayer.Status.READY || player.getError() != null)
			done.countDown();
		try {
			if (!done.await(TIMEOUT_SECONDS, TimeUnit.SECONDS))
				throw new IOException("Timed out reading " + f);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted reading " + f);
		} finally {
			player.dispose();
		}
		if (player.getError() != null)
			throw new IOException(player.getError().getMessage(), player.getError());
		return media;
	}
}
