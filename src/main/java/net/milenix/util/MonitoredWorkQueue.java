/*
 * Submitted tasks run on a lazily created fixed thread pool, and a pending counter guarded by this
 * object's monitor tracks them. awaitCompletion waits on that monitor until the count reaches
 * zero. If the wait outlasts millisToPopup, a modal dialog shows the message and progress, and its
 * abort button sets the aborted flag and can drain queued tasks and interrupt running ones. After
 * the wait, the executor is shut down, and the next submit creates a fresh one.
 */
package net.milenix.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;

/**
 * Runs submitted tasks on background threads while a progress dialog, popping up when the work
 * takes a while, shows the message and progress and lets the user abort. Errors are passed to the
 * error handler, or shown in an error dialog if none is set; errors after an abort are ignored.
 *
 * @param <E> the type of exception the error handler receives
 */
public class MonitoredWorkQueue<E extends Exception> {

    /** A unit of work that may throw. */
    @FunctionalInterface
    public interface Task {
        void run() throws Exception;
    }

    /**
     * Used as the worker thread name suffix and the dialog title.
     */
    String title;
    /**
     * Owner and anchor of the progress dialog, and parent of the error dialogs.
     */
    Component parentComponent;

    /**
     * Read only when the executor is created, so it must be set before the first submit of a
     * batch.
     */
    private int parallelism = 1;
    private int millisToPopup = 500;
    private boolean allowInterrupt = true;
    private volatile boolean aborted;
    private Consumer<E> errorHandler;
    private Consumer<Dialog> onDialogOpening;

    private ExecutorService executor;
    private final List<Future<?>> futures = new ArrayList<>();
    /**
     * Count of submitted tasks that have not finished. Each task lowers it in taskDone, and abort
     * lowers it for each drained task, so waitForTasks sees zero once nothing will run.
     */
    private int pending;

    private String message = " ";
    private int maximum = -1;
    private int value;
    private JDialog dialog;
    private JLabel messageLabel;
    private JProgressBar progressBar;

    public MonitoredWorkQueue(Component parentComponent, String title) {
        this.parentComponent = parentComponent;
        this.title = title;
    }

    public void setParallelism(int parallelism) {
        this.parallelism = Math.max(1, parallelism);
    }

    public void setMillisToPopup(int millisToPopup) {
        this.millisToPopup = millisToPopup;
    }

    /**
     * Whether aborting also interrupts the running tasks. If not, tasks have to check isAborted.
     */
    public void setAllowInterrupt(boolean allowInterrupt) {
        this.allowInterrupt = allowInterrupt;
    }

    public void onError(Consumer<E> errorHandler) {
        this.errorHandler = errorHandler;
    }

    public void onDialogOpening(Consumer<Dialog> onDialogOpening) {
        this.onDialogOpening = onDialogOpening;
    }

    public boolean isAborted() {
        return aborted;
    }

    public synchronized void submit(Task task) {
        if (executor == null) {
            // Daemon threads keep an unfinished queue from holding the JVM open.
            executor = Executors.newFixedThreadPool(parallelism, r -> {
                Thread t = new Thread(r, "MonitoredWorkQueue " + title);
                t.setDaemon(true);
                return t;
            });
        }
        // pending is raised under the lock before the task is handed over, so a waiter cannot see
        // zero while the task is still queued.
        pending++;
        futures.add(executor.submit(() -> {
            try {
                // After an abort, tasks still queued are skipped, and errors from tasks already
                // running are dropped.
                if (!aborted) {
                    task.run();
                }
            } catch (Exception ex) {
                if (!aborted) {
                    handleError(ex);
                }
            } finally {
                taskDone();
            }
        }));
    }

    @SuppressWarnings("unchecked")
    private void handleError(Exception ex) {
        if (errorHandler != null) {
            try {
                errorHandler.accept((E) ex);
            } catch (ClassCastException cce) {
                // A ClassCastException while passing the exception to the handler falls back to
                // the error dialog shown on the event thread.
                SwingUtilities.invokeLater(() -> Debug.showErrorDialog(parentComponent, ex));
            }
        } else {
            SwingUtilities.invokeLater(() -> Debug.showErrorDialog(parentComponent, ex));
        }
    }

    private synchronized void taskDone() {
        pending--;
        if (pending == 0) {
            // Wakes waitForTasks, which releases the monitor in wait() so this synchronized method
            // can run.
            notifyAll();
        }
    }

    /**
     * Blocks until every submitted task has run or was skipped by an abort. On the event thread
     * events keep being dispatched while waiting.
     */
    public void awaitCompletion() {
        // Delays below 1 ms become 1. The timer fires showDialog on the event thread only if the
        // tasks are still pending then.
        Timer popup = new Timer(Math.max(1, millisToPopup), e -> showDialog());
        popup.setRepeats(false);
        popup.start();
        try {
            if (EventQueue.isDispatchThread()) {
                // On the event thread, a plain wait would freeze the UI and prevent the popup
                // timer from firing. The secondary loop keeps dispatching events while a separate
                // waiter thread blocks, and the waiter ends the loop through invokeLater.
                SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
                Thread waiter = new Thread(() -> {
                    waitForTasks();
                    SwingUtilities.invokeLater(() -> {
                        popup.stop();
                        closeDialog();
                        loop.exit();
                    });
                }, "MonitoredWorkQueue waiter");
                waiter.setDaemon(true);
                waiter.start();
                loop.enter();
            } else {
                waitForTasks();
            }
        } finally {
            popup.stop();
            // Closing again here, through invokeLater, also covers the off-thread path, where no
            // waiter closes the dialog.
            SwingUtilities.invokeLater(this::closeDialog);
            synchronized (this) {
                if (executor != null) {
                    executor.shutdown();
                    executor = null;
                }
                futures.clear();
            }
        }
    }

    private synchronized void waitForTasks() {
        while (pending > 0) {
            try {
                wait();
            } catch (InterruptedException ex) {
                // An interrupted waiter aborts the queue, restores the interrupt flag and returns
                // without waiting for the rest.
                abort();
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void abort() {
        aborted = true;
        if (allowInterrupt) {
            synchronized (this) {
                if (executor != null) {
                    List<Runnable> queued = new ArrayList<>();
                    ((ThreadPoolExecutor) executor).getQueue().drainTo(queued);
                    for (int i = 0; i < queued.size(); i++) {
                        taskDone();
                    }
                }
                for (Future<?> f : futures) {
                    f.cancel(true);
                }
            }
        }
    }

    public void setMessage(String message) {
        this.message = message;
        // The label reads the field when the update runs, so of several quick calls the latest
        // message is shown.
        SwingUtilities.invokeLater(() -> {
            if (messageLabel != null) {
                messageLabel.setText(this.message);
            }
        });
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
        SwingUtilities.invokeLater(this::updateProgress);
    }

    public void setValue(int value) {
        this.value = value;
        SwingUtilities.invokeLater(this::updateProgress);
    }

    private void updateProgress() {
        if (progressBar != null) {
            // A maximum of zero or less shows an indeterminate bar. For example, setMaximum(200)
            // and then setValue(50) fill a quarter of it.
            progressBar.setIndeterminate(maximum <= 0);
            if (maximum > 0) {
                progressBar.setMaximum(maximum);
                progressBar.setValue(value);
            }
        }
    }

    private void showDialog() {
        synchronized (this) {
            // No dialog is shown if the work finished before the timer fired, or if one is already
            // open.
            if (pending == 0 || dialog != null) {
                return;
            }
        }
        Window owner = parentComponent instanceof Window ? (Window) parentComponent
                : parentComponent != null ? SwingUtilities.getWindowAncestor(parentComponent) : null;
        dialog = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        messageLabel = new JLabel(message);
        progressBar = new JProgressBar();
        // Applies the maximum and value set before the dialog existed.
        updateProgress();
        JButton abortButton = new JButton(Msg.get("abort"));
        abortButton.addActionListener(e -> {
            // Disabled at once so a second click cannot abort again.
            abortButton.setEnabled(false);
            abort();
        });
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        panel.add(messageLabel, BorderLayout.NORTH);
        panel.add(progressBar, BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        buttons.add(abortButton);
        panel.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(panel);
        dialog.setSize(420, dialog.getPreferredSize().height);
        dialog.setLocationRelativeTo(parentComponent);
        if (onDialogOpening != null) {
            onDialogOpening.accept(dialog);
        }
        // A modal dialog blocks here until closeDialog disposes it.
        dialog.setVisible(true);
    }

    /**
     * Clearing the label and bar lets later progress updates do nothing until a new dialog is
     * built.
     */
    private void closeDialog() {
        if (dialog != null) {
            dialog.dispose();
            dialog = null;
            messageLabel = null;
            progressBar = null;
        }
    }
}
