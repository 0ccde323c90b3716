/*
 * Picks a file or directory chooser for the platform and the native-dialog preference. Single-file
 * and directory choosers on Mac are always the AWT ones. Elsewhere they are the JavaFX ones when
 * the preference is on and JavaFX is available, and otherwise a DeferredChooser built from the
 * Swing class.
 */
package se.dradedex.component;

import java.awt.Frame;
import java.awt.Window;

import javax.swing.JFileChooser;

import se.dradedex.component.mac.MacFileChooser;
import se.dradedex.component.windows.WindowsFileChooser;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.DeferredChooser;
import se.dradedex.util.Platform;

/**
 * Creates file chooser components. Check if using native dialogs preference is on.
 */
public class ChooserFactory {

    public static DirectoryChooser createDirectoryChooser(Window parent) {
        if (Platform.isMac()) {
            return new MacAWTDirectoryChooser(parent);
        } else if (Config.getConfig().isUseNativeFileDialogs() && FXFileChooser.FX_AVAILABLE) {
            return FXFileChooser.createDirectoryChooser();
        } else {
            return new DeferredChooser(JDirectoryChooser.class);
        }
    }

    public static FileChooser createFileChooser(Window parent) {
        if (Platform.isMac()) {
            return new MacAWTFileChooser(parent);
        } else if (Config.getConfig().isUseNativeFileDialogs() && FXFileChooser.FX_AVAILABLE) {
            return FXFileChooser.createFileChooser();
        } else {
            return new DeferredChooser(JFileChooser.class);
        }
    }

    public static FileChooser createFilesChooser(Frame parent) {
        // The cast selects the Window overload, so this call does not recurse.
        return createFilesChooser((Window)parent);
    }

    public static FileChooser createFilesChooser(Window parent) {
        // The native Mac chooser is tried only when the preference is on; if building it throws,
        // the error is printed and the code below picks a chooser.
        if (Platform.isMac() && Config.getConfig().isUseNativeFileDialogs()) {
            try {
                FileChooser chooser = new MacFileChooser();
                chooser.setMultiSelectionEnabled(true);
                return chooser;
            } catch (Throwable t) {
                System.err.println(t);
            }
        }
        // Windows always gets WindowsFileChooser, whatever the preference; other platforms use
        // JavaFX if the preference is on and it is available, otherwise JSwingFileChooser.
        FileChooser chooser = Platform.isWindows()
                ? new WindowsFileChooser()
                : (Config.getConfig().isUseNativeFileDialogs() && FXFileChooser.FX_AVAILABLE ? FXFileChooser.createFilesChooser() : new JSwingFileChooser());

        chooser.setMultiSelectionEnabled(true);
        return chooser;
    }

}
