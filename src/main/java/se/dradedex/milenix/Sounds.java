/*
 * Plays a sound file on its own daemon thread, so the caller never waits. The clip closes itself
 * when playback stops. A headless run, a missing file or a failure to play ends the call without
 * an error.
 */
package se.dradedex.milenix;

import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

/** Short notification sounds from the program's system/sounds folder. */
public class Sounds {

    private Sounds() {
    }

    /** Plays the named sound in the background; a missing sound or sound device is ignored. */
    public static void play(String name) {
        // Returns before touching AudioSystem when there is no display.
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        File f = new File(new File(Config.getConfig().progDir, "system/sounds"), name);
        if (!f.exists()) {
            return;
        }
        Thread t = new Thread(() -> {
            try {
                AudioInputStream in = AudioSystem.getAudioInputStream(f);
                Clip clip = AudioSystem.getClip();
                // Closing on STOP frees the audio line once playback ends; the listener is added
                // before open and start so the event cannot be missed.
                clip.addLineListener(e -> {
                    if (e.getType() == LineEvent.Type.STOP) {
                        clip.close();
                    }
                });
                clip.open(in);
                clip.start();
            } catch (Exception | LinkageError ex) {
                java.util.logging.Logger.getLogger("milenix").fine("Cannot play " + f + ": " + ex);
            }
        }, "Sound " + name);
        // A daemon thread, so a sound still playing does not keep the program from exiting.
        t.setDaemon(true);
        t.start();
    }
}
