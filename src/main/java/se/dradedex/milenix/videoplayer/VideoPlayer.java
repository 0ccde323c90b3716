/*
 * Shows an album object's video in a JavaFX window and can save the current frame as the object's
 * representing image. The constructor runs init on the FX thread. When it is called from another
 * thread, it blocks for up to five seconds on a latch, which is released when the player becomes
 * ready, halts, reports an error, or init throws. A recorded error is then rethrown to the caller.
 * Once the player is ready, the window is sized to the screen and shown. Hiding the window
 * disposes the player and the processor.
 */
package se.dradedex.milenix.videoplayer;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.media.AudioClip;
import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import javax.swing.SwingUtilities;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MediaPlayerProcessor;
import se.dradedex.milenix.TimeCode;
import se.dradedex.util.Debug;
import se.dradedex.util.FileFilters;
import se.dradedex.util.GraphicsUtilities;

public class VideoPlayer {

    Stage stage;
    AlbumObject ao;
    /**
     * Written on the FX thread and read by the waiting constructor after the latch is released.
     */
    private Throwable lastError;
    private MediaPlayer mediaPlayer;
    MediaPlayerProcessor mediaPlayerProcessor = new MediaPlayerProcessor();
    /**
     * Count of one: the first ready, halt, error or init failure releases the waiting constructor.
     */
    private CountDownLatch latch = new CountDownLatch(1);

    public VideoPlayer(AlbumObject ao) throws IOException {
        this.ao = ao;
        // On the FX thread, init runs directly, so its exceptions propagate as they are and
        // nothing waits on the latch.
        if (Platform.isFxApplicationThread()) {
            init();
        } else {
            latch = new CountDownLatch(1);
            Platform.runLater(() -> {
                try {
                    init();
                } catch (IOException | RuntimeException ex) {
                    if (mediaPlayer != null) {
                        mediaPlayer.dispose();
                    }
                    lastError = ex;
                    latch.countDown();
                }
            });
            try {
                // If the wait times out or is interrupted without an error being recorded, the
                // constructor returns normally, and the window may still appear later when the
                // player becomes ready.
                latch.await(5000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
            if (lastError != null) {
                // Media errors are wrapped so that callers deal with IOException, and any other
                // failure is rethrown unchecked.
                if (lastError instanceof MediaException) {
                    throw new IOException(lastError);
                } else if (lastError instanceof IOException) {
                    throw ((IOException) lastError);
                } else {
                    throw new RuntimeException(lastError);
                }
            }
        }
    }

    private void init() throws IOException {
        /* Keep the JavaFX runtime alive after the last window has been closed */
        Platform.setImplicitExit(false);
        mediaPlayerProcessor.fxSetMedia(ao.getFile());
        stage = new Stage(StageStyle.DECORATED);
        stage.setTitle(ao.getName());
        Media media = new Media(ao.getFile().toURI().toString());
        mediaPlayer = new MediaPlayer(media);
        MediaControl mediaControl = new MediaControl(this, mediaPlayer);
        Scene scene = new Scene(mediaControl, 800, 500);
        stage.setScene(scene);
        mediaPlayer.statusProperty().addListener((observable, oldValue, newValue) -> {
            // The window fits the video within 90% of the primary screen's visual area; visual
            // bounds of 1920x1040 give a box of 1728x936 after truncation.
            if (newValue == MediaPlayer.Status.READY) {
                latch.countDown();
                Rectangle2D r = Screen.getPrimary().getVisualBounds();
                Dimension dim = GraphicsUtilities.fitWithinBounds(media.getWidth(), media.getHeight(), new Dimension((int) (r.getWidth() * 0.9), (int) (r.getHeight() * 0.9)));
                stage.setWidth(dim.width);
                stage.setHeight(dim.height);
                stage.centerOnScreen();
                // Disposal is registered only once the player is ready; hiding the window then
                // releases both the player and the processor.
                stage.setOnHidden((event) -> {
                    mediaPlayer.dispose();
                    mediaPlayerProcessor.dispose();
                });
                stage.show();
            } else if (newValue == MediaPlayer.Status.HALTED) {
                lastError = mediaPlayer.getError();
                latch.countDown();
                MileNix.logger.fine(mediaPlayer.getError().toString());
            }
        });
        // The video view follows the stage size, so resizing the window rescales the video.
        mediaControl.getMediaView().fitWidthProperty().bind(stage.widthProperty());
        mediaControl.getMediaView().fitHeightProperty().bind(stage.heightProperty());
        // An error stops playback and releases any waiting constructor with the error recorded.
        mediaPlayer.setOnError(() -> {
            lastError = mediaPlayer.getError();
            mediaPlayer.stop();
            latch.countDown();
            MileNix.logger.fine(mediaPlayer.getError().toString());
        });
    }

    /**
     * The frame is taken and saved as a JPEG into the object's representing image file later on
     * the Swing thread, and a failure is shown in a dialog. Meanwhile, the scene flashes from full
     * brightness back to normal over one second and a shutter sound plays.
     */
    void createSnapshot(TimeCode time) {
        SwingUtilities.invokeLater(() -> {
            try {
                BufferedImage snapshot = mediaPlayerProcessor.createSnapshot(mediaPlayer);
                File repFile = ao.getRepresentingImageFile();
                FileFilters.saveJPEG(snapshot, repFile, MileNixContext.getInstance().getEngine());
                ao.updateRepresentingIcon();
            } catch (IOException ex) {
                Debug.showFriendlyErrorDialog(null, ex);
            }
        });
        ColorAdjust colorAdjust = new ColorAdjust();
        stage.getScene().getRoot().setEffect(colorAdjust);
        Timeline flashTimeline = new Timeline(new KeyFrame(Duration.ZERO, new KeyValue(colorAdjust.brightnessProperty(), 1, Interpolator.LINEAR)), new KeyFrame(Duration.seconds(1), new KeyValue(colorAdjust.brightnessProperty(), 0, Interpolator.LINEAR)));
        // The effect is removed once the flash ends, so no ColorAdjust stays on the scene root.
        flashTimeline.setOnFinished((e) -> {
            stage.getScene().getRoot().setEffect(null);
        });
        flashTimeline.play();
        AudioClip shutterSound = new AudioClip(getClass().getResource("camera-shutter-click-03.wav").toExternalForm());
        shutterSound.play();
    }

}
