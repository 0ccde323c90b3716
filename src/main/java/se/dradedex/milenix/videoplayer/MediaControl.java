/*
 * Puts a JavaFX MediaPlayer's view in the center and a control bar at the bottom, and ties the two
 * together through listeners. The player's status callbacks set the play button's glyph. Time
 * changes and the ready event call updateValues, which refreshes the time label and moves the
 * position slider, while the slider's own listener seeks the player. The volume slider drives the
 * player's volume directly, and the snapshot button hands the current position to the
 * VideoPlayer's createSnapshot.
 */
package se.dradedex.milenix.videoplayer;

import javafx.beans.InvalidationListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.util.Duration;

import se.dradedex.milenix.Msg;
import se.dradedex.milenix.TimeCode;

/**
 * The video view with its control bar: play/pause, a position slider with the time, volume, and a
 * button that makes the current frame the video's thumbnail.
 */
public class MediaControl extends BorderPane {

    private final MediaPlayer mp;
    private final MediaView mediaView;
    private final Slider timeSlider = new Slider();
    private final Label timeLabel = new Label();
    /**
     * Range 0 to 1, starting at full, which is the same scale MediaPlayer.setVolume takes.
     */
    private final Slider volumeSlider = new Slider(0, 1, 1);
    private final Button playButton = new Button("\u25B6");

    public MediaControl(VideoPlayer player, MediaPlayer mp) {
        this.mp = mp;
        setStyle("-fx-background-color: black;");
        mediaView = new MediaView(mp);
        mediaView.setPreserveRatio(true);
        Pane mvPane = new Pane(mediaView);
        setCenter(mvPane);

        playButton.setMinWidth(36);
        playButton.setOnAction(e -> {
            MediaPlayer.Status status = mp.getStatus();
            if (status == MediaPlayer.Status.PLAYING) {
                mp.pause();
            } else {
                // Played to the end: start over
                if (mp.getCurrentTime().greaterThanOrEqualTo(mp.getTotalDuration())) {
                    mp.seek(mp.getStartTime());
                }
                mp.play();
            }
        });
        mp.setOnPlaying(() -> playButton.setText("\u275A\u275A"));
        mp.setOnPaused(() -> playButton.setText("\u25B6"));
        mp.setOnStopped(() -> playButton.setText("\u25B6"));
        mp.setOnEndOfMedia(() -> {
            // Pausing leaves the current time at the end, which the play handler's comparison with
            // the total duration then detects so it can start over.
            mp.pause();
            playButton.setText("\u25B6");
        });

        HBox.setHgrow(timeSlider, Priority.ALWAYS);
        timeSlider.setMaxWidth(Double.MAX_VALUE);
        // Seeks when the user moves the slider, not when playback updates it
        timeSlider.valueProperty().addListener((InvalidationListener) ov -> {
            if (timeSlider.isValueChanging() || timeSlider.isPressed()) {
                Duration total = mp.getTotalDuration();
                if (total != null && !total.isUnknown()) {
                    // The slider keeps its default range of 0 to 100, so value / 100 is the
                    // fraction of the total. For example, 25 on a 200 s video seeks to 50 s.
                    mp.seek(total.multiply(timeSlider.getValue() / 100.0));
                }
            }
        });
        // Fires on every position change during playback, so the label and slider follow the
        // video; onReady fills them in once the duration is known.
        mp.currentTimeProperty().addListener(ov -> updateValues());
        mp.setOnReady(this::updateValues);

        volumeSlider.setPrefWidth(80);
        volumeSlider.valueProperty().addListener(ov -> mp.setVolume(volumeSlider.getValue()));

        Button snapshotButton = new Button("\u25A3");
        snapshotButton.setTooltip(new Tooltip(Msg.get("ui.useFrameAsThumbnail")));
        // The position is passed in seconds.
        snapshotButton.setOnAction(e -> player.createSnapshot(new TimeCode(mp.getCurrentTime().toSeconds())));

        timeLabel.setStyle("-fx-text-fill: white;");
        timeLabel.setMinWidth(Label.USE_PREF_SIZE);
        HBox bar = new HBox(6, playButton, timeSlider, timeLabel, volumeSlider, snapshotButton);
        bar.setAlignment(Pos.CENTER);
        bar.setPadding(new Insets(5, 10, 5, 10));
        bar.setStyle("-fx-background-color: #222;");
        setBottom(bar);
    }

    public MediaView getMediaView() {
        return mediaView;
    }

    private void updateValues() {
        Duration current = mp.getCurrentTime();
        Duration total = mp.getTotalDuration();
        timeLabel.setText(format(current) + " / " + format(total));
        if (total != null && !total.isUnknown() && total.greaterThan(Duration.ZERO) && !timeSlider.isValueChanging()) {
            // current divided by the total's millis gives a Duration whose millis are the
            // fraction. For example, 30 s of 120 s gives 30000 / 120000 = 0.25, which becomes 25.
            // The zero check avoids dividing by zero, and skipping this while the user drags keeps
            // the thumb from jumping under them.
            timeSlider.setValue(current.divide(total.toMillis()).toMillis() * 100.0);
        }
    }

    private static String format(Duration d) {
        if (d == null || d.isUnknown() || d.isIndefinite()) {
            // A null, unknown or indefinite duration shows this placeholder instead of a time.
            return "--:--";
        }
        // Rounds down to whole seconds. For example, 3725.9 s gives h=1, m=2, s=5 and "1:02:05";
        // under an hour only minutes and seconds show, so 65 s gives "01:05".
        int secs = (int) Math.floor(d.toSeconds());
        int h = secs / 3600, m = (secs / 60) % 60, s = secs % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%02d:%02d", m, s);
    }
}
