/*
 * Static helpers for macOS window features. Dock attention goes through the AWT Taskbar after a
 * support check, full screen uses a root-pane client property and the window's GraphicsDevice, and
 * dark mode is read once from the global defaults and cached.
 */
package se.dradedex.milenix;

import java.awt.GraphicsDevice;
import java.awt.Taskbar;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.swing.RootPaneContainer;

import se.dradedex.util.Platform;

/** macOS conveniences (dock attention, full screen, dark mode); harmless elsewhere. */
public class MacUtilities {

    /**
     * Null until first asked, then kept for the rest of the run.
     */
    private static Boolean darkMode;

    private MacUtilities() {
    }

    /** Bounces the dock icon (once, or until the user looks when critical). */
    public static void requestUserAttention(boolean critical) {
        if (Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.USER_ATTENTION)) {
            Taskbar.getTaskbar().requestUserAttention(true, critical);
        }
    }

    /** Lets the window use the macOS full screen button. */
    public static void enableFullScreen(Window window, boolean enable) {
        // Only windows with a root pane get the property; other windows are left unchanged.
        if (window instanceof RootPaneContainer) {
            ((RootPaneContainer) window).getRootPane().putClientProperty("apple.awt.fullscreenable", enable);
        }
    }

    public static boolean isFullScreen(Window window) {
        return device(window).getFullScreenWindow() == window;
    }

    public static void toggleFullScreen(Window window) {
        GraphicsDevice device = device(window);
        // Passing null leaves full screen when this window already has it; otherwise this window
        // becomes full screen.
        device.setFullScreenWindow(device.getFullScreenWindow() == window ? null : window);
    }

    /** True when macOS uses its dark appearance (asked once). */
    public static synchronized boolean isMacOsDarkMode() {
        if (darkMode == null) {
            // Set before the check so that non-Mac systems and any failure both give false, and
            // the cache is never left null.
            darkMode = false;
            if (Platform.isMac()) {
                try {
                    Process p = new ProcessBuilder("defaults", "read", "-g", "AppleInterfaceStyle").start();
                    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                        String line = r.readLine();
                        // Dark only when the first output line is "Dark", ignoring case and
                        // surrounding spaces; no output counts as light.
                        darkMode = line != null && line.trim().equalsIgnoreCase("Dark");
                    }
                    p.waitFor();
                } catch (Exception ex) {
                    // A failure to start the command or to read its output counts as light.
                    darkMode = false;
                }
            }
        }
        return darkMode;
    }

    private static GraphicsDevice device(Window window) {
        return window.getGraphicsConfiguration().getDevice();
    }
}
