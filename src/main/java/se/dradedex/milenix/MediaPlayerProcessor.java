/*
 * Loads audio or video files into a muted JavaFX `MediaPlayer` and captures frames as
 * `BufferedImage`s at chosen times. A caller thread and JavaFX callbacks meet through the shared
 * `workerLatch`. Results and errors travel back in the fields `bi` and `ex`. `lastFile` and
 * `lastTimeFromStart` skip reloading the same file or resnapshotting the same time. `setMedia` or
 * `fxSetMedia` must run before `createSnapshot(TimeCode)`, which uses the player and the media
 * size.
 */
package se.dradedex.milenix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.WritableImage;
import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.util.Duration;

import se.dradedex.util.IO;

public class MediaPlayerProcessor {
  private File lastFile;
  private Media media;
  private MediaPlayer mediaPlayer;
  private final MediaView mediaView = new MediaView();
  /**
   * Starts with count zero so an await before any load returns at once.
   */
  private CountDownLatch workerLatch = new CountDownLatch(0);
  private BufferedImage bi;
  /**
   * Error for the current file, rethrown by `setMedia` for the same file and read by
   * `isSupported`; snapshot failures also store it here.
   */
  private IOException ex;
  private TimeCode lastTimeFromStart;

  /**
   * Extension whitelist, compared in lower case so "MOV" matches "mov".
   */
  private static Set<String> supportedtypes = new HashSet<String>() {{
    add("aif");
    add("aiff");
    add("fxm");
    add("m3u8");
    add("mp4");
    add("m4a");
    add("m4v");
    add("mov");
  }};

  public void dispose() {
    if (mediaPlayer != null)
      mediaPlayer.dispose();
  }

  /**
   * Like `setMedia` but with no waiting, error hooks or view binding, so the player may not be
   * ready on return. An unsupported extension throws without being recorded in `ex`.
   */
  public void fxSetMedia(File inputVideo) throws IOException {
    if (!inputVideo.equals(lastFile)) {
      lastFile = inputVideo;
      // Clears per-file state so a previous file's error or snapshot time does not carry over.
      media = null;
      ex = null;
      lastTimeFromStart = null;
      try {
        if (!supportedtypes.contains(IO.extensionOf(inputVideo).toLowerCase()))
          throw new IOException("Unsupported media");
        media = new Media(inputVideo.toURI().toString());
        if (mediaPlayer != null)
          mediaPlayer.dispose();
        mediaPlayer = new MediaPlayer(media);
        mediaPlayer.setMute(true);
      }
      catch (MediaException ex) {
        throw new IOException(ex);
      }
    }
  }

  public void setMedia(File inputVideo) throws IOException {
    if (!inputVideo.equals(lastFile)) {
      lastFile = inputVideo;
      media = null;
      ex = null;
      lastTimeFromStart = null;
      try {
        if (!supportedtypes.contains(IO.extensionOf(inputVideo).toLowerCase()))
          throw new IOException("Unsupported media");
        media = new Media(inputVideo.toURI().toString());
        if (mediaPlayer != null)
          mediaPlayer.dispose();
        // A new latch per load, created before the player, for its error and status callbacks to
        // count down.
        workerLatch = new CountDownLatch(1);
        mediaPlayer = new MediaPlayer(media);
        mediaPlayer.setOnError(() -> {
          ex = new IOException(mediaPlayer.getError());
          workerLatch.countDown();
        });
        mediaPlayer.setMute(true);
        mediaView.setMediaPlayer(mediaPlayer);
        // Block until the player is ready or has halted
        mediaPlayer.statusProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
          switch ((MediaPlayer.Status)newValue) {
            case READY:
              workerLatch.countDown();
              break;
            case HALTED:
              ex = new IOException("Halted");
              workerLatch.countDown();
              break;
            default:
              break;
          }
        });
        // Catches an error or status reached before the listener was added. An extra countdown
        // does no harm, since the count stays at zero.
        if (mediaPlayer.getError() != null)
          ex = new IOException(mediaPlayer.getError());
        else if (mediaPlayer.getStatus() == MediaPlayer.Status.HALTED)
          ex = new IOException("Halted");
        if (ex != null || mediaPlayer.getStatus() == MediaPlayer.Status.READY)
          workerLatch.countDown();
        try {
          // Waits until the player is ready, halted or has failed.
          workerLatch.await();
        }
        catch (InterruptedException ex) {
          throw new RuntimeException(ex);
        }
      }
      catch (IOException ex) {
        // The failure is kept so later calls for the same file rethrow it without reloading.
        this.ex = ex;
        throw ex;
      }
      catch (MediaException ex) {
        this.ex = new IOException(ex);
        throw this.ex;
      }
    }
    else {
      // Same file: only a stored error is rethrown.
      if (ex != null)
        throw ex;
    }
  }

  public boolean isSupported() {
    return ex == null;
  }

  private BufferedImage doCreateSnapshot(MediaPlayer mp) {
    mediaView.setMediaPlayer(mp);
    WritableImage image = mediaView.snapshot(null, null);
    // Copies the view snapshot into an image of the media's native size with no alpha channel.
    bi = new BufferedImage(media.getWidth(), media.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
    BufferedImage read = SwingFXUtils.fromFXImage(image, null);
    bi.getGraphics().drawImage(read, 0, 0, null);
    return bi;
  }

  public BufferedImage createSnapshot(MediaPlayer mp) throws IOException {
    // A snapshot must run on the JavaFX thread; from another thread it is posted there and the
    // caller blocks on the latch.
    if (Platform.isFxApplicationThread())
      return doCreateSnapshot(mp);
    workerLatch = new CountDownLatch(1);
    Platform.runLater(() -> {
      try {
        doCreateSnapshot(mp);
      }
      catch (Throwable t) {
        // The error is stored for the waiting caller to rethrow; it also makes `isSupported`
        // return false.
        ex = new IOException(t);
      }
      finally {
        workerLatch.countDown();
      }
    });
    try {
      workerLatch.await();
      if (ex != null)
        throw ex;
      return bi;
    }
    catch (InterruptedException ex) {
      throw new RuntimeException(ex);
    }
  }

  public BufferedImage createSnapshot(TimeCode timeFromStart) throws IOException {
    // `lastTimeFromStart` is set in `finally` even when a snapshot fails, so asking for the same
    // time again returns the previous `bi` without seeking.
    if (timeFromStart.equals(lastTimeFromStart))
      return bi;
    try {
      mediaPlayer.seek(Duration.millis(timeFromStart.asMillis()));
      return createSnapshot(mediaPlayer);
    }
    finally {
      lastTimeFromStart = timeFromStart;
    }
  }
}
