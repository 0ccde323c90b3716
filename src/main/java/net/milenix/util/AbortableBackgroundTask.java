package net.milenix.util;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import net.milenix.component.JProgressManager;

/**
 * Runs background calls that show in the progress manager, where the user can abort them, once a
 * call has taken longer than the popup delay.
 *
 * @param <T> the result type of the calls
 */
public class AbortableBackgroundTask<T> {

    /**
     * One shared timer thread for all tasks. It is a daemon so scheduled popups do not keep the
     * JVM running.
     */
    private static final Timer timer = new Timer("AbortableBackgroundTask", true);

    private final JProgressManager progressManager;
    private final JProgressManager.TaskStatus ts = new JProgressManager.TaskStatus();
    private int millisToPopup;
    private Runnable abortHandler;

    public AbortableBackgroundTask(JProgressManager progressManager, String message) {
        this.progressManager = progressManager;
        ts.setMessage(message);
        // The handler is read when the abort happens, so onAbort may be called after construction.
        ts.onAbort(() -> {
            ts.abort();
            if (abortHandler != null) {
                abortHandler.run();
            }
        });
    }

    public void setMillisToPopup(int millisToPopup) {
        this.millisToPopup = millisToPopup;
    }

    public void onAbort(Runnable abortHandler) {
        this.abortHandler = abortHandler;
    }

    public void setSubMessage(String subMessage) {
        ts.setSubMessage(subMessage);
    }

    public void removeTaskStatus() {
        progressManager.removeTask(ts);
    }

    /**
     * Runs the call on the calling thread; the task shows in the progress manager while it runs
     * past the popup delay.
     */
    public T call(Callable<T> callable) throws Exception {
        TimerTask popup = new TimerTask() {
            @Override
            public void run() {
                progressManager.startTask(ts);
            }
        };
        // Timer.schedule rejects a negative delay. Clamping makes it 0, and the default of 0 pops
        // the task up at once.
        timer.schedule(popup, Math.max(0, millisToPopup));
        try {
            return callable.call();
        } finally {
            // cancel stops a popup that has not yet fired. removeTaskStatus takes the task out
            // again if it was already shown.
            popup.cancel();
            removeTaskStatus();
        }
    }
}
