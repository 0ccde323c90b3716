package net.milenix.component;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import se.dradedex.milenix.Msg;

/**
 * Status bar area for background tasks: shows the running task and its progress, and on click a
 * panel listing every task with buttons to pause and abort it.
 */
public class JProgressManager extends JPanel {

    /** The tooltip is given as a key of the texts bundle */
    @Override
    public void setToolTipText(String key) {
        // The key is looked up in the texts bundle; null is passed on unchanged, so it removes the
        // tooltip.
        super.setToolTipText(key != null ? Msg.get(key) : null);
    }

    /**
     * Progress of one background task. The task updates it from its own thread; the user pauses or
     * aborts it through the progress manager, which runs the handlers set with onPause and onAbort.
     */
    public static class TaskStatus {
        /**
         * Fields are written from the task's thread and read on the event dispatch thread, hence
         * volatile. setProgress writes its three fields one by one, so a refresh may briefly pair
         * a new value with the old max.
         */
        private volatile String message = "";
        private volatile String subMessage = "";
        private volatile String progressText;
        private volatile int value;
        private volatile int max;
        private volatile boolean started;
        private volatile boolean paused;
        private volatile boolean aborted;
        private Runnable abortHandler;
        private Runnable pauseHandler;
        private JProgressManager manager;

        public void setMessage(String message) {
            this.message = message;
            changed();
        }

        public void setSubMessage(String subMessage) {
            this.subMessage = subMessage;
            changed();
        }

        /**
         * Sets the progress bar to value out of max, with text shown on it.
         */
        public void setProgress(String text, int value, int max) {
            this.progressText = text;
            this.value = value;
            this.max = max;
            changed();
        }

        /**
         * The handler runs when the user asks to abort the task.
         */
        public void onAbort(Runnable handler) {
            this.abortHandler = handler;
        }

        /**
         * The handler runs after the user pauses or resumes the task; isPaused tells which.
         */
        public void onPause(Runnable handler) {
            this.pauseHandler = handler;
        }

        /**
         * Marks the task as aborted; the task is expected to check isAborted and stop.
         */
        public void abort() {
            aborted = true;
            changed();
        }

        public boolean isAborted() {
            return aborted;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isPaused() {
            return paused;
        }

        /**
         * With an abort handler set, the handler alone decides: the task is neither marked aborted
         * nor removed here. Without one, it is marked aborted and dropped from the list at once.
         */
        void userAbort() {
            if (abortHandler != null) {
                abortHandler.run();
            } else {
                abort();
                if (manager != null) {
                    manager.removeTask(this);
                }
            }
        }

        /**
         * paused is set before the handler runs, so the handler sees the new state through
         * isPaused.
         */
        void userPause(boolean pause) {
            paused = pause;
            if (pauseHandler != null) {
                pauseHandler.run();
            }
            changed();
        }

        private void changed() {
            // The manager is read once, so the null check and the call use the same value. Until
            // the task is added to a manager, changes are only stored and appear at its first
            // refresh.
            JProgressManager m = manager;
            if (m != null) {
                m.refreshLater();
            }
        }
    }

    private final Window owner;
    /**
     * Guarded by its own monitor, as tasks are added and removed from any thread; refresh works on
     * a copy.
     */
    private final List<TaskStatus> tasks = new ArrayList<>();
    private final JLabel label = new JLabel();
    private final JProgressBar bar = new JProgressBar();
    private final JPanel tasksPanel = new JPanel();
    private final JPopupMenu popup = new JPopupMenu();
    private Component referenceComponent;
    /**
     * Guarded by this. It keeps at most one refresh waiting on the event queue.
     */
    private boolean refreshQueued;

    public JProgressManager(Window owner) {
        super(new BorderLayout(6, 0));
        this.owner = owner;
        setOpaque(false);
        bar.setPreferredSize(new Dimension(90, bar.getPreferredSize().height));
        add(label, BorderLayout.CENTER);
        add(bar, BorderLayout.EAST);
        tasksPanel.setLayout(new BoxLayout(tasksPanel, BoxLayout.PAGE_AXIS));
        tasksPanel.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        popup.add(tasksPanel);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                showTasksPanel();
            }
        });
        // Hidden while no task is listed; refresh shows it when one is.
        setVisible(false);
    }

    /**
     * The tasks panel opens next to this component instead of next to the manager itself.
     */
    public void setReferenceComponent(Component referenceComponent) {
        this.referenceComponent = referenceComponent;
    }

    /**
     * Lists a task that is waiting to run.
     */
    public void addTask(TaskStatus ts) {
        // A task already listed, by equals, is not added twice, so startTask can run after addTask
        // for the same task.
        synchronized (tasks) {
            if (!tasks.contains(ts)) {
                tasks.add(ts);
            }
        }
        ts.manager = this;
        refreshLater();
    }

    /**
     * Lists the task, if it is not already listed, as running.
     */
    public void startTask(TaskStatus ts) {
        // Set before addTask, so the refresh that addTask queues already shows the task as
        // running.
        ts.started = true;
        addTask(ts);
    }

    public void removeTask(TaskStatus ts) {
        synchronized (tasks) {
            tasks.remove(ts);
        }
        refreshLater();
    }

    /**
     * Opens the panel listing all tasks.
     */
    public void showTasksPanel() {
        // May be called from any thread; the popup is built and shown on the event dispatch
        // thread, after a refresh so the rows are current.
        SwingUtilities.invokeLater(() -> {
            refresh();
            // Falls back to the manager when the reference component is not on screen. If neither
            // is, nothing opens, because a popup needs an invoker that is showing.
            Component ref = referenceComponent != null && referenceComponent.isShowing() ? referenceComponent : this;
            if (!ref.isShowing()) {
                return;
            }
            popup.pack();
            Dimension d = popup.getPreferredSize();
            // Opens upwards, as the manager sits in the status bar at the bottom of the window.
            popup.show(ref, ref.getWidth() - d.width, -d.height);
        });
    }

    /**
     * Coalesces bursts of updates from task threads into one refresh.
     */
    private void refreshLater() {
        synchronized (this) {
            if (refreshQueued) {
                return;
            }
            refreshQueued = true;
        }
        SwingUtilities.invokeLater(() -> {
            synchronized (this) {
                // Cleared before refresh runs, so a change made during the refresh queues another
                // one.
                refreshQueued = false;
            }
            refresh();
        });
    }

    private void refresh() {
        List<TaskStatus> list;
        synchronized (tasks) {
            list = new ArrayList<>(tasks);
        }
        // Shows the first running task, or else the first waiting one. With an empty list it is
        // null and the manager hides. With three tasks the label reads e.g. "Copy (+2)".
        TaskStatus current = list.stream().filter(TaskStatus::isStarted).findFirst()
                .orElse(list.isEmpty() ? null : list.get(0));
        setVisible(current != null);
        if (current != null) {
            String text = current.message;
            if (list.size() > 1) {
                text += " (+" + (list.size() - 1) + ")";
            }
            label.setText(text);
            setProgress(bar, current);
        }

        // Rows are rebuilt on every refresh, so the button states always follow the TaskStatus
        // fields.
        tasksPanel.removeAll();
        if (list.isEmpty()) {
            tasksPanel.add(new JLabel(Msg.get("ui.noTasks")));
        }
        for (TaskStatus ts : list) {
            tasksPanel.add(createRow(ts));
            tasksPanel.add(Box.createVerticalStrut(8));
        }
        // Repacked only while open, so the popup grows or shrinks with the rows.
        if (popup.isVisible()) {
            popup.pack();
        }
        revalidate();
        repaint();
        if (owner != null) {
            owner.validate();
        }
    }

    private static void setProgress(JProgressBar bar, TaskStatus ts) {
        // Indeterminate only while running with no known max and not paused.
        bar.setIndeterminate(ts.started && ts.max <= 0 && !ts.paused);
        // At least 1, so a zero or negative max still gives a valid range.
        bar.setMaximum(Math.max(1, ts.max));
        bar.setValue(ts.value);
        bar.setStringPainted(ts.progressText != null);
        bar.setString(ts.progressText);
    }

    private JPanel createRow(TaskStatus ts) {
        JPanel row = new JPanel(new BorderLayout(0, 2));
        row.setOpaque(false);
        JLabel title = new JLabel(ts.message);
        title.setFont(title.getFont().deriveFont(java.awt.Font.BOLD));
        row.add(title, BorderLayout.NORTH);
        JProgressBar pb = new JProgressBar();
        pb.setPreferredSize(new Dimension(320, pb.getPreferredSize().height));
        setProgress(pb, ts);
        row.add(pb, BorderLayout.CENTER);
        JPanel south = new JPanel(new BorderLayout());
        south.setOpaque(false);
        String state = !ts.started ? Msg.get("ui.waiting") : ts.paused ? Msg.get("ui.paused") : ts.subMessage;
        // An empty state becomes one space, so the label keeps its height and rows do not jump.
        south.add(new JLabel(state == null || state.isEmpty() ? " " : state), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 4, 0));
        buttons.setOpaque(false);
        // Pausing is offered only for a running task that has a pause handler.
        if (ts.pauseHandler != null && ts.started) {
            JToggleButton pause = new JToggleButton(Msg.get("ui.pause"), ts.paused);
            pause.addActionListener(e -> ts.userPause(pause.isSelected()));
            buttons.add(pause);
        }
        JButton abort = new JButton(Msg.get("ui.abort"));
        // Disabled once aborted; the row stays until the task is removed.
        abort.setEnabled(!ts.aborted);
        abort.addActionListener(e -> ts.userAbort());
        buttons.add(abort);
        south.add(buttons, BorderLayout.EAST);
        row.add(south, BorderLayout.SOUTH);
        return row;
    }
}
