/*
 * Lets the user give an album object one audio clip: attach a music file (copied as is, or recoded
 * to MP3 when the configuration asks for compression), delete it, play it through a JavaFX
 * MediaPlayer, or record one from the microphone. While the panel is active, a SwingWorker keeps a
 * capture line open and streams it through vuStream, so the VU meter moves even when nothing is
 * being saved. Pressing record only plugs an MP3 file stream into vuStream. Stopping the line ends
 * the worker, which attaches the recording and then restarts capture unless close has set closed.
 * Button states follow updateUIState, which runs whenever the album object reports a "properties"
 * change.
 */
package se.dradedex.milenix;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;

import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.milenix.component.JVUMeter;
import net.milenix.util.MonitoredWorkQueue;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.FileChooser;
import se.dradedex.component.JModalPanel;
import se.dradedex.component.JSmartToggleButton;
import se.dradedex.component.RiverLayout;
import se.dradedex.component.SmartAction;
import se.dradedex.dnd.FileDropEvent;
import se.dradedex.dnd.FileDropListener;
import se.dradedex.dnd.JFileDropPanel;
import se.dradedex.io.MP3OutputStream;
import se.dradedex.io.SkipBytesOutputStream;
import se.dradedex.io.VUOutputStream;
import se.dradedex.io.WaveRecodingOutputStream;
import se.dradedex.util.DataSizeFormatter;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

public class JAudioClipPanel extends JModalPanel<MileNixFrame> implements FileDropListener {

    private final AlbumObject ao;
    /**
     * Target file for microphone recordings, set in the constructor and again in recordAction; the
     * capture worker attaches this file when a recording ends.
     */
    private File mp3File;
    private Media media;
    /**
     * At most one player is kept; playAction creates it and unloadMedia disposes of it and clears
     * the field.
     */
    private MediaPlayer mediaPlayer;
    private static final FileNameExtensionFilter fileFilter = new FileNameExtensionFilter("Music files", "mp3", "m4a", "wav", "aif", "aiff");
    /**
     * Shared by every panel and created lazily by getMusicChooser.
     */
    private static FileChooser musicChooser;

    //
    // Audio recording
    //

    AudioFileFormat.Type fileType = AudioFileFormat.Type.AU;
    /**
     * Opened by the capture worker; stopping and closing it from stopAction or close makes the
     * worker's blocking write return.
     */
    TargetDataLine line;
    SwingWorker<File, Void> recorder;


    /**
     * Disposes of the player and drops the reference so that a new player can be built for the
     * next playback.
     */
    private void unloadMedia() {
        if (mediaPlayer != null) {
            mediaPlayer.dispose();
            mediaPlayer = null;
            System.gc();
        }
    }

    /**
     * Receives dropped files and hands them to filesDropped.
     */
    JFileDropPanel contentPanel = new JFileDropPanel(new RiverLayout());

    /**
     * When the toggle turns on, it starts saving the running capture to MP3; when it turns off, it
     * delegates to stopAction, whose closing of the line ends the worker and attaches the file.
     */
    @Text("ui.record")
    @Icon("16x16/record.svg")
    SmartAction recordAction = new SmartAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (recordButton.isSelected()) {
                playAction.setEnabled(false);
                attachAction.setEnabled(false);
                deleteAction.setEnabled(false);
                try {
                    // Recording always targets the album file's base name plus ".mp3" inside the
                    // audio clips folder, replacing whatever mp3File held before.
                    mp3File = new File(AlbumObjectImpl.getAudioClipsFolder(ao.getFile()), IO.baseName(ao.getFile()) + ".mp3");
                    mp3File.getParentFile().mkdirs();
                    MP3OutputStream mp3Stream = new MP3OutputStream(getAudioFormat(), new FileOutputStream(mp3File));
                    // The worker is already writing captured bytes into vuStream; giving it an
                    // output turns the meter-only stream into a recording.
                    vuStream.setOut(mp3Stream);
                    vuMeter.setEnabled(true);
                } catch (FileNotFoundException ex) {
                    // Unselects the toggle again so the button does not claim a recording is
                    // running when the file could not be opened.
                    recordButton.setSelected(false);
                    Debug.showErrorDialog(window, ex);
                }

            } else
                stopAction.actionPerformed(e);
        }
    };

    /**
     * When the toggle turns on, it plays the stored clip; when it turns off, it goes through
     * stopAction, whose stop fires the onStopped callback below.
     */
    @Text("ui.play")
    @Icon("16x16/start.svg")
    Action playAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (playButton.isSelected()) {
                // Stopping a previous player fires its onStopped callback, which disposes of it
                // before the new player replaces the field.
                if (mediaPlayer != null)
                    mediaPlayer.stop();
                File audioClipFile = ((AlbumObjectImpl) ao).getAudioClip();
                // If the clip is missing on disk, nothing plays and no error is shown.
                if (audioClipFile != null && audioClipFile.exists()) {
                    try {
                        // The same msg instance is popped from the status bar by both callbacks,
                        // so the text pushed here is the one removed.
                        String msg = Msg.get("ui.playingName", audioClipFile.getName());
                        window.statusBar.pushText(msg);
                        mediaPlayer = new MediaPlayer(new Media(audioClipFile.toURI().toString()));
                        // The other actions are disabled only once playback has actually started,
                        // not when play() is called.
                        mediaPlayer.setOnPlaying(() -> {
                            recordAction.setEnabled(false);
                            attachAction.setEnabled(false);
                            deleteAction.setEnabled(false);
                        });
                        // At the natural end the toggle is reset here, because no stopAction call
                        // is involved.
                        mediaPlayer.setOnEndOfMedia(() -> {
                            playButton.setSelected(false);
                            recordAction.setEnabled(true);
                            attachAction.setEnabled(true);
                            deleteAction.setEnabled(true);
                            window.statusBar.popText(msg);
                            unloadMedia();
                        });
                        // Fires for stops from stopAction, close, or a new playAction; it
                        // re-enables the actions, pops the status text and frees the player.
                        mediaPlayer.setOnStopped(() -> {
                            recordAction.setEnabled(true);
                            attachAction.setEnabled(true);
                            deleteAction.setEnabled(true);
                            window.statusBar.popText(msg);
                            unloadMedia();
                        });
                        mediaPlayer.play();
                    } catch (MediaException ex) {
                        playButton.setSelected(false);
                        Debug.showErrorDialog(window, ex);
                    } catch (RuntimeException ex) {
                        Debug.showErrorDialog(window, ex);
                    }
                }
            } else
                stopAction.actionPerformed(e);
        }
    };

    /**
     * Ends both playback and microphone capture, whichever is active.
     */
    @Text("ui.stop")
    @Icon("16x16/stop.svg")
    Action stopAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            attachAction.setEnabled(true);
            deleteAction.setEnabled(true);
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }
            // Closing the line ends the worker's AudioSystem.write; the worker then attaches the
            // recording if one was made and starts a fresh capture.
            if (line != null) {
                line.stop();
                line.close();
                line = null;
                vuMeter.setEnabled(false);
            }
        }
    };

    @ToolTipText("ui.attachFile")
    @Icon("16x16/add2.svg")
    Action attachAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            attachAudioClip();
        }
    };

    /**
     * Only clears the album object's clip; the labels and buttons refresh through
     * audioClipListener.
     */
    @ToolTipText("edit.delete")
    @Icon("16x16/delete.svg")
    Action deleteAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            ((AlbumObjectImpl) ao).setAudioClip(null);
        }
    };

    JButton attachButton = new JButton(attachAction);
    JButton deleteButton = new JButton(deleteAction);
    JSmartToggleButton recordButton = new JSmartToggleButton(recordAction);
    JSmartToggleButton playButton = new JSmartToggleButton(playAction);
    JLabel titleLabel = new JLabel(Msg.get("ui.audioClip"));
    JLabel fileLabel = new JLabel();

    /**
     * Subscribed in the constructor and removed in close, so a closed panel stops reacting to the
     * album object.
     */
    PropertyChangeListener audioClipListener = pce -> updateUIState();

    VUOutputStream vuStream;
    /**
     * The meter's maximum of 32767 matches the largest 16-bit sample, which is the range of the
     * short values the VU stream reports.
     */
    JVUMeter vuMeter = new JVUMeter(Short.MAX_VALUE);

    /**
     * Set by close so that done() does not open a new capture after the panel is gone.
     */
    boolean closed;

    public JAudioClipPanel(AlbumObject ao, MileNixFrame window) {
        super(window);
        this.ao = ao;

        // Computed up front so that the clips folder exists before any recording or attachment.
        this.mp3File = new File(AlbumObjectImpl.getAudioClipsFolder(ao.getFile()), IO.baseName(ao.getFile()) + ".mp3");
        mp3File.getParentFile().mkdirs();

        recordButton.setSelectedIcon(Icons.small("record-selected"));
        recordButton.setSelectedText(Msg.get("ui.recording"));
        playButton.setSelectedIcon(Icons.small("stop"));
        playButton.setSelectedText(Msg.get("ui.playing"));

        contentPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 8, 8));
        contentPanel.addFileDropListener(this);

        Msg.setTexts(this);
        Msg.setIcons(this);

        updateUIState();
        ao.addPropertyChangeListener("properties", audioClipListener);

        // The meter stays off until recordAction enables it, although the worker updates its value
        // during monitoring.
        vuMeter.setEnabled(false);

        contentPanel.add("center", titleLabel);
        contentPanel.add("br hfill", fileLabel);
        contentPanel.add("br left", attachButton);
        contentPanel.add(deleteButton);
        contentPanel.add(recordButton);
        contentPanel.add(playButton);
        contentPanel.add("br center", vuMeter);

        add(contentPanel);
        validate();
    }

    /**
     * The label shows the clip name and, when known, the stored duration; for example "talk.mp3"
     * with a duration becomes "talk.mp3 (" + toShortString() + ")".
     */
    private void updateUIState() {
        File audioClip = ((AlbumObjectImpl) ao).getAudioClip();
        // A single space is used instead of an empty string when there is no clip.
        String fileLabelText = audioClip != null ? audioClip.getName() : " ";
        TimeCode audioClipDuration = ao.getProperties().get("audioClipDuration", null);
        if (audioClipDuration != null)
            fileLabelText += " (" + audioClipDuration.toShortString() + ")";
        fileLabel.setText(fileLabelText);
        // Play and delete make sense only with a clip; record and attach are left as they are.
        playAction.setEnabled(audioClip != null);
        deleteAction.setEnabled(audioClip != null);
    }


    /**
     * Each call starts one capture session on a background thread; done() calls this again, so
     * capture keeps running until the panel is closed or the device fails.
     */
    void activateMike() {
        recorder = new SwingWorker<File, Void>() {
            @Override
            protected File doInBackground() throws Exception {
                AudioFormat format = getAudioFormat();
                DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
                // checks if system supports the data line
                if (!AudioSystem.isLineSupported(info)) {
                    throw new IllegalStateException(Msg.get("ui.noRecordingDeviceAvailable"));
                }
                // Obtain and open the line.
                line = (TargetDataLine) AudioSystem.getLine(info);
                line.open(format);
                line.start();

                // Set up the stream.
                AudioInputStream ais = new AudioInputStream(line);
                // The stream is created with no output, so captured audio only drives the meter
                // until recordAction supplies an MP3 stream.
                vuStream = new VUOutputStream(format, null);
                vuStream.onRefresh(vu -> vuMeter.setValue(vu.shortValue()));
                // Blocks until the line is stopped and closed from stopAction or close.
                AudioSystem.write(ais, fileType, new SkipBytesOutputStream(vuStream, 1024));
                vuStream.close();

                // Attach the recorded clip if recording was switched on
                if (vuStream.getOut() != null) {
                    File oldClip = ((AlbumObjectImpl) ao).getAudioClip();
                    // A different existing clip is cleared first, so the new file takes its place
                    // instead of sitting beside it.
                    if (oldClip != null && !mp3File.equals(oldClip)) {
                        ((AlbumObjectImpl) ao).setAudioClip(null);
                    }
                    ((AlbumObjectImpl) ao).setAudioClip(mp3File);
                }
                return null;
            }

            // Runs on the event thread after each session, resets the shared recorder and line
            // references, and decides whether to capture again.
            @Override
            protected void done() {
                playAction.setEnabled(true);
                recorder = null;
                line = null;
                try {
                    get();
                    // Restarts capture immediately so that the meter and the record button stay
                    // live while the panel is open.
                    if (!closed)
                        activateMike();
                } catch (InterruptedException e) {
                    // Just exit
                } catch (ExecutionException ex) {
                    // After a failure, recording stays unavailable for the rest of this panel's
                    // life, and the cause is shown as the button's tooltip.
                    recordAction.setEnabled(false);
                    recordAction.putValue(Action.SHORT_DESCRIPTION, ex.getCause().getMessage());
                    recordAction.setBlocked(true);
                }
            }
        };
        recorder.execute();
    }

    /**
     * Capture starts only once the modal panel is shown, not when it is constructed.
     */
    @Override
    public void activate() {
        super.activate();
        activateMike();
    }

    /**
     * Defines an audio format
     */
    AudioFormat getAudioFormat() {
        float sampleRate = 44100;
        int sampleSizeInBits = 16;
        int channels = 1;
        boolean signed = true;
        boolean bigEndian = true;

        // With 44100 Hz, 16-bit, mono PCM, each frame is 2 bytes, giving 88,200 bytes per second
        // of capture.
        AudioFormat format =
                new AudioFormat(
                        sampleRate,
                        sampleSizeInBits,
                        channels,
                        signed,
                        bigEndian);
        return format;
    }

    /**
     * Simulates a user click, so playback goes through playAction and the toggle's selected state
     * stays consistent.
     */
    public void play() {
        playButton.requestFocusInWindow();
        playButton.doClick();
    }

    @Override
    public void close() {
        // Set before the line is closed, so the worker's done() sees it and does not restart
        // capture.
        closed = true;
        super.close();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            unloadMedia();
        }
        // Closing the line ends the worker's blocking write, which lets it finish.
        if (line != null) {
            line.stop();
            line.close();
            line = null;
        }
        ao.removePropertyChangeListener(audioClipListener);
    }

    public void prepareForPlay() {
        playButton.requestFocusInWindow();
    }

    public void prepareForRecord() {
        recordButton.requestFocusInWindow();
    }

    /**
     * Kept as fields so that both the queued copy task and the finally block in attachAudioClip
     * can reach the same streams.
     */
    private AudioInputStream ais = null;
    private OutputStream os = null;

    /**
     * Compares the extension case-insensitively, so "Song.MP3" counts as compressed and "song.wav"
     * does not.
     */
    private static boolean isCompressed(File file) {
        String ext = IO.extensionOf(file).toLowerCase();
        return ext.equals("mp3") || ext.equals("m4a");
    }

    /**
     * Opens the shared chooser and attaches the chosen file; cancelling changes nothing.
     */
    public void attachAudioClip() {
        FileChooser chooser = getMusicChooser();
        if (chooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION) {
            attachAudioClip(chooser.getSelectedFile());
        }
    }

    /**
     * Places the file in the clips folder, recoding it to MP3 when compression is on and the file
     * is not already mp3 or m4a. With compression on, "intro.wav" becomes "intro.mp3" and
     * "intro.m4a" keeps its name.
     */
    public void attachAudioClip(File sel) {
        if (sel != null) {
            File dest = new File(AlbumObjectImpl.getAudioClipsFolder(ao.getFile()),
                    Config.getConfig().isCompressAudioClips() && !isCompressed(sel)
                                       ?IO.baseName(sel) + ".mp3":sel.getName());
            try {
                // Delete old audio clip if existing
                File old = ((AlbumObjectImpl) ao).getAudioClip();
                // The old clip is cleared before the new one is written, so it is gone even if the
                // copy or recoding fails afterwards.
                if (old != null) {
                    ((AlbumObjectImpl) ao).setAudioClip(null);
                }

                dest.getParentFile().mkdirs();
                if (Config.getConfig().isCompressAudioClips() && !isCompressed(sel)) {
                    // Compress audio clip
                    MonitoredWorkQueue queue = new MonitoredWorkQueue(this, Msg.get("ui.compressingAudio"));
                    queue.setAllowInterrupt(false);
                    queue.setMessage(sel.getName());
                    try {
                        // Probing the format first makes an unsupported file fail with
                        // UnsupportedAudioFileException before any output file is created.
                        AudioSystem.getAudioFileFormat(sel);
                        ais = AudioSystem.getAudioInputStream(sel);
                        AudioFormat inFormat = ais.getFormat();
                        // Keeps the source's rate, sample size, channels and byte order, and
                        // changes only the encoding to signed PCM for the MP3 encoder.
                        AudioFormat outFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                                inFormat.getSampleRate(), inFormat.getSampleSizeInBits(), inFormat.getChannels(),
                                inFormat.getFrameSize(), inFormat.getFrameRate(), inFormat.isBigEndian(),
                                inFormat.properties());
                        os = new WaveRecodingOutputStream(inFormat, outFormat,
                                new MP3OutputStream(outFormat,
                                        new BufferedOutputStream(new FileOutputStream(dest))));
                        // Progress is counted in frames, so the maximum is the input's frame
                        // length.
                        queue.setMaximum((int) ais.getFrameLength());

                        queue.submit(() -> {
                            // Reads in 256 KiB chunks; with 16-bit stereo (frame size 4), a full
                            // chunk advances progress by 65,536 frames.
                            byte[] buffer = new byte[256 * 1024];
                            int read;
                            int currentFrame = 0;
                            while ((read = ais.read(buffer)) > 0) {
                                os.write(buffer, 0, read);
                                currentFrame += read / ais.getFormat().getFrameSize();
                                queue.setValue(currentFrame);
                                // Aborting raises an exception inside the task; the finally block
                                // below then deletes the partial output.
                                if (queue.isAborted()) {
                                    throw new OperationAbortedException();
                                }
                            }
                        });
                        // Blocks until the task finishes, so the streams are closed only after all
                        // data has been written.
                        queue.awaitCompletion();
                    } finally {
                        IO.close(ais);
                        IO.close(os);
                        if (queue.isAborted()) {
                            dest.delete();
                        }
                    }
                    // Reports the source and result sizes, for example a large WAV compared with
                    // its much smaller MP3.
                    if (!queue.isAborted()) {
                        String result = Msg.get("ui.compressingResult",
                                sel.getName() + " (" + DataSizeFormatter.formatBytes(sel.length()) + ")",
                                dest.getName() + " (" + DataSizeFormatter.formatBytes(dest.length()) + ")");
                        window.statusBar.setText(result);
                    }
                } else {
                    IO.copyFile(sel, dest);
                }
                // The clip is attached only if a destination file exists, so an aborted recoding
                // leaves the album without a clip.
                if (dest.exists()) {
                    ((AlbumObjectImpl) ao).setAudioClip(dest);
                }
            } catch (IOException ex) {
                Debug.showErrorDialog(window, ex);
            } catch (UnsupportedAudioFileException ex) {
                Debug.showErrorDialog(window, ex);
            }
        }
    }

    /**
     * Lazily builds one chooser shared by every panel; the start folder is set only if the chooser
     * has none, using "my.music.path" or else the user's home.
     */
    public static FileChooser getMusicChooser() {
        if (musicChooser == null) {
            musicChooser = ChooserFactory.createFileChooser(MileNixContext.getInstance().getFrame());
            musicChooser.setFileFilter(fileFilter);
            String myMusicPath = System.getProperty("my.music.path");
            if (musicChooser.getCurrentDirectory() == null) {
                if (myMusicPath != null)
                    musicChooser.setCurrentDirectory(new File(myMusicPath));
                else
                    musicChooser.setCurrentDirectory(new File(System.getProperty("user.home")));
            }
        }
        return musicChooser;
    }

    /**
     * Only the first dropped file is considered, and only if its extension passes the same filter
     * as the chooser.
     */
    @Override
    public void filesDropped(FileDropEvent e) {
        File file = e.getFirstFile();
        if (fileFilter.accept(file)) {
            // Stops any playback or capture before the clip file is replaced; the null event is
            // fine because stopAction ignores it.
            stopAction.actionPerformed(null);
            attachAudioClip(file);
        }
    }
}
