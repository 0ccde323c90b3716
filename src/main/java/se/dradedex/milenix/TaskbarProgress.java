package se.dradedex.milenix;

import java.awt.Component;
import java.awt.Taskbar;
import java.awt.Window;

import javax.swing.SwingUtilities;

/** Shows a window's progress on its taskbar button (or the dock icon) where the system can. */
public class TaskbarProgress {

    private TaskbarProgress() {
    }

    /** percent 1..100 shows progress; 0 or less removes it. */
    public static void setProgress(Component c, int percent) {
        if (!Taskbar.isTaskbarSupported()) {
            return;
        }
        Taskbar taskbar = Taskbar.getTaskbar();
        // -1 removes the indicator, and values over 100 are capped, so 150 shows as 100.
        int value = percent <= 0 ? -1 : Math.min(100, percent);
        Window w = c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
        // Per-window progress is preferred. Without a window or that feature, the application-wide
        // value is used.
        if (w != null && taskbar.isSupported(Taskbar.Feature.PROGRESS_VALUE_WINDOW)) {
            taskbar.setWindowProgressValue(w, value);
        } else if (taskbar.isSupported(Taskbar.Feature.PROGRESS_VALUE)) {
            taskbar.setProgressValue(value);
        }
    }
}
