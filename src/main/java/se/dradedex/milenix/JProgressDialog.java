/*
 * A Swing progress dialog follows album generation, listening to engine events that report the
 * current directory, file, image count and estimated time left. The user can pause, abort or move
 * the run to the background, and once it ends can view, open or publish the album. Engine
 * callbacks arrive on the engine's thread and push label and bar updates to the event dispatch
 * thread with invokeLater. Pause and abort are coordinated through the shared engineMonitor and
 * the abort and finished flags. A run starts with updateStateAndSetVisible(true), which resets
 * everything, and ends with setDialogToFinishedState.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import se.dradedex.component.JPlainButton;
import se.dradedex.component.JPlainToggleButton;
import se.dradedex.component.JRolloverButton;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.Platform;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;

public class JProgressDialog extends JDialog implements AlbumBeanListener {
    private JPanel thePanel = new JPanel();
    private JPanel mainPanel = new JPanel();
    private JPanel buttonPanel = new JPanel();
    private JLabel directory = new JLabel();

    // Width is hard coded here
    private JProgressBar progressBar = new JProgressBar() {
        public Dimension getPreferredSize() {
            // Only the width is overridden; the height still comes from the bar's own preferred
            // size, so the packed dialog width stays the same whatever string the bar shows.
            Dimension dim = super.getPreferredSize();
            dim.width = 280;
            return dim;
        }
    };
    @Text("ui.openFolder")
    @Icon("20x20/open-folder.svg")
    Action openFolderAction = new AbstractAction(){
        // Opens the engine's interpreted output directory through the browser launcher; an
        // IOException is ignored, so a failed open shows nothing to the user.
        public void actionPerformed(ActionEvent e) {
            try {
                Tracer.getInstance().trace("open album folder clicked");
                BrowserLauncher.openLocal(getFrame().engine.getInterpretedOutputDirectory());
            } catch (IOException ignored) {
            }
        }
    };
    private JPlainToggleButton pauseButton = new JPlainToggleButton(Icons.small("pause"), Icons.small("pause-1"));
    private JButton abortButton = new JPlainButton(Icons.small("abort"), Icons.small("abort-1"));
    private JButton runInBackgroundButton = new JPlainButton(Icons.small("background-process"), Icons.small("background-process-1"));
    private JButton viewAlbumButton = new JRolloverButton();
    private JButton publishButton;
    private JButton openFolderButton = new JRolloverButton(openFolderAction);

    private JLabel file = new JLabel();
    private JLabel timeInfo = new JLabel();
    private Stopwatch timer = new Stopwatch();
    /**
     * Written on the UI side under engineMonitor by abortPerformed and this_windowClosing, and
     * read on the engine thread at each image event, which then calls abortProcessing on that
     * event.
     */
    boolean abort = false;
    /**
     * Set once setDialogToFinishedState has run; it turns later engine events into no-ops and
     * stops the finish steps from repeating, and updateStateAndSetVisible(true) clears it for the
     * next run.
     */
    private boolean finished = false;
    private Window parent;

    /**
     * Lock and wait/notify object shared by the engine thread, which waits on it while paused, and
     * the pause, abort and window-closing handlers, which wake it.
     */
    private Object engineMonitor = new Object();

    public JProgressDialog(Frame parent, String title, boolean modal) {
        super(parent, title, modal);
        this.parent = parent;
        init();
    }
    
    public JProgressDialog(java.awt.Dialog parent, String title, boolean modal) {
        super(parent, title, modal);
        this.parent = parent;
        init();
    }
    
    /**
     * With abortOnly true, the pause button and the view, open-folder and publish buttons are
     * never added. This constructor calls initComponents directly instead of going through init().
     */
    public JProgressDialog(java.awt.Dialog parent, String title, boolean modal, boolean abortOnly) {
        super(parent, title, modal);
        this.parent = parent;
        try {
            initComponents(abortOnly);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any exception while building the components is printed and swallowed, so the dialog may be
     * left partly built.
     */
    protected void init() {
        try {
            initComponents(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * getFrame() must already return a frame here, because the publish, view and console actions
     * are taken from it.
     */
    private void initComponents(boolean abortOnly) throws Exception {
        Msg.maintainTranslated(this);
        
        thePanel.setLayout(new BorderLayout());

        // The publish button is created even in abortOnly mode, because the finish and reset code
        // enables and disables it unconditionally.
        publishButton = new JRolloverButton(getFrame().actions.publishAction);

        if (!abortOnly) {
            viewAlbumButton.setAction(getFrame().actions.viewAlbumAction);
            // After the run has finished, publishing also closes this dialog; during a run the
            // click only runs the publish action.
            publishButton.addActionListener(actionEvent -> {
                if (finished) {
                    JProgressDialog.this.dispose();
                }
            });
            // Enter in the dialog triggers the view-album button.
            getRootPane().setDefaultButton(viewAlbumButton);

            pauseButton.setSelectedIcon(Icons.small("play"));
            pauseButton.setRolloverSelectedIcon(Icons.small("play-1"));
            pauseButton.setToolTipText(Msg.get("progress.pause"));
            pauseButton.setSelectedToolTipText(Msg.get("ui.continue"));
            pauseButton.addActionListener(JProgressDialog.this::pauseButton_actionPerformed);
        }

        abortButton.addActionListener(JProgressDialog.this::abortPerformed);
        abortButton.setToolTipText(Msg.get("abort"));

        runInBackgroundButton.addActionListener(this::runInBackground);
        runInBackgroundButton.setToolTipText(Msg.get("ui.runInBackground"));
        // Starts hidden; the finish and reset code still toggles its enabled state.
        runInBackgroundButton.setVisible(false);

        buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        mainPanel.setLayout(new RiverLayout());

        directory.setText(Msg.get("progress.processingInfo"));
        file.setText(Msg.get("progress.fileInfo"));
        timeInfo.setText(Msg.get("progress.estimatedTimeLeftInfo"));

        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                JProgressDialog.this.this_windowClosing(e);
            }
        });
        getContentPane().add(thePanel);
        thePanel.add(mainPanel, BorderLayout.CENTER);
        mainPanel.add(directory);
        // The RiverLayout constraints "br" start a new row, and "hfill" lets the progress row
        // stretch horizontally.
        mainPanel.add("br", file);
        mainPanel.add("br", Box.createRigidArea(new Dimension(4,4)));
        JPanel progressPanel = new JPanel(new BorderLayout());
        progressPanel.add(progressBar, BorderLayout.CENTER);
        JPanel progressControls = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        progressControls.add(Box.createRigidArea(new Dimension(4,4)));
        if (!abortOnly) {
            progressControls.add(pauseButton);
        }
        progressControls.add(runInBackgroundButton);
        progressControls.add(abortButton);
        progressPanel.add(progressControls, BorderLayout.EAST);
        mainPanel.add("br hfill", progressPanel);
        mainPanel.add("br", Box.createRigidArea(new Dimension(4,4)));
        mainPanel.add("br", timeInfo);
        thePanel.add(buttonPanel, BorderLayout.SOUTH);
        if (!abortOnly) {
            buttonPanel.add(viewAlbumButton);
            buttonPanel.add(openFolderButton);
            buttonPanel.add(publishButton);
        }

        // Escape behaves like the abort button, and F7 runs the frame's show-console action. Both
        // are registered on the layered pane with WHEN_IN_FOCUSED_WINDOW, so they work whichever
        // child has focus.
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        JComponent pane = getLayeredPane();
        Action closeAction = new AbstractAction("close") {
            public void actionPerformed(ActionEvent e) {
                abortPerformed(null);
            }
        };
        pane.registerKeyboardAction(closeAction, "close", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
        pane.registerKeyboardAction(getFrame().actions.showConsoleWindowAction, "showConsole", KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        pack();
        setLocationRelativeTo(this.parent);
    }

    /**
     * Pads 0 to 9 with a leading zero, so 7 gives "07" and 42 gives "42"; a negative value such as
     * -5 is returned unpadded.
     */
    private static String twoDigits(int x) {
        if (x < 10) {
            return "0" + x;
        } else {
            return "" + x;
        }
    }

    /**
     * Hours are not padded, so 3725 seconds gives 1 hour, 2 minutes and 5 seconds, shown as
     * "1:02:05".
     */
    private static String timerFormat(int secs) {
        int hours = secs / 3600;
        int minutes = (secs % 3600) / 60;
        int seconds = secs % 60;
        return hours + ":" + twoDigits(minutes) + ":" + twoDigits(seconds);
    }

    /**
     * If the dialog is hidden, it is reset and shown on the event thread with the message as its
     * first line; otherwise only the label is set, on the caller's thread.
     */
    public void status(final String message) {
        if (!isVisible()) {
            SwingUtilities.invokeLater(() -> updateStateAndSetVisible(true, message));
        } else {
            directory.setText(message);
        }
    }

    /**
     * Called on the engine thread before each image; this is where a pause actually takes effect.
     */
    public void imageProcessingStarted(final AlbumBeanEvent e) {
        if (finished)
            return;
        // While pause is selected, the engine thread waits here until unpausing, abort or window
        // closing calls notifyAll. If the dialog has been hidden meanwhile and the run was not
        // aborted, it is reset and shown again.
        synchronized (engineMonitor) {
            if (pauseButton.isSelected()) {
                try {
                    engineMonitor.wait();
                } catch (InterruptedException ignored) {
                }
                if (!isVisible() && !abort) {
                    SwingUtilities.invokeLater(() -> updateStateAndSetVisible(true));
                }
            }
        }
        // The abort request reaches the engine only through this call on the event object.
        if (abort) {
            e.abortProcessing();
        }
        // The first event of a run, while the timer is not running, starts the timer and sets up
        // the labels and bar; later events only update the directory and file labels.
        SwingUtilities.invokeLater(() -> {
            if (!timer.isRunning()) {
                timer.start();
                directory.setText(Msg.get("progress.processingInfo"));
                directory.setVisible(true);
                file.setText(e.msg);
                file.setVisible(true);
                if (!progressBar.isIndeterminate()) {
                    progressBar.setValue(e.processedFiles);
                    progressBar.setMaximum(e.totalFiles);
                    if (e.totalFiles > 0) {
                        // Integer percent: 3 of 12 processed gives 100 * 3 / 12 = 25. The
                        // totalFiles check avoids division by zero.
                        TaskbarProgress.setProgress(JProgressDialog.this, 100 * e.processedFiles / e.totalFiles);
                    }
                    progressBar.setStringPainted(true);
                    // Shows the one-based index of the image now starting: with 3 processed of 12,
                    // the arguments are 4 and 12.
                    progressBar.setString(Msg.get("progress.processingInfo2", e.processedFiles+1, e.totalFiles));
                }
            }
            directory.setText(Msg.get("progress.processingInfo") + " " + e.directory);
            file.setText(e.msg);
        });
    }

    public void imageProcessingFinished(final AlbumBeanEvent e) {
        if (finished)
            return;
        if (abort) {
            e.abortProcessing();
        }
        SwingUtilities.invokeLater(() -> {
            int processedImages = e.processedFiles;
            // Updates only when the count has grown, so a stale event queued late never moves the
            // bar backwards. Because the bar value is at least 0, processedImages is at least 1
            // here, and the estimate below never divides by zero.
            if (progressBar.getValue() < processedImages) {
                if (!progressBar.isIndeterminate()) {
                    progressBar.setValue(processedImages);
                    progressBar.setMaximum(e.totalFiles);
                    progressBar.setStringPainted(true);
                    progressBar.setString(Msg.get("progress.processingInfo2", processedImages, e.totalFiles));
                    if (e.totalFiles > 0) {
                        TaskbarProgress.setProgress(JProgressDialog.this, 100 * e.processedFiles / e.totalFiles);
                    }
                }
                if (processedImages < e.totalFiles) {
                    long elapsed = timer.getMillis();
                    // Linear estimate: 10 of 40 done in 20000 ms gives a total of 40 * 20000 / 10
                    // = 80000 ms. That leaves 60000 ms, or 60 seconds, shown as "0:01:00".
                    long totalMillis = e.totalFiles * elapsed / processedImages;
                    int secsLeft = (int) (totalMillis - elapsed) / 1000;
                    timeInfo.setText(Msg.get("progress.estimatedTimeLeftInfo") + " " + timerFormat(secsLeft));
                }
            }
        });
    }

    public boolean requestConfirmation(String message, Function<Component, Boolean> showDialog) {
        // The caller's dialog factory gets this dialog as its parent component, so the
        // confirmation appears over the progress window.
        return showDialog.apply(this);
    }

    public void setVisible(boolean b) {
        if (!b) {
            // Hiding the dialog always clears the taskbar progress indicator.
            TaskbarProgress.setProgress(this, 0);
        }
        super.setVisible(b);
    }

    /**
     * Switches to the completed look: the bar is full, pause and background are disabled, publish
     * and open-folder are enabled, and the elapsed time is shown.
     */
    void setDialogToFinishedState() {
        JDialog theDialog = this;
        if (finished)
            return;
        finished = true;
        progressBar.setIndeterminate(false);
        progressBar.setValue(progressBar.getMaximum());
        TaskbarProgress.setProgress(this, 0);
        progressBar.setString(Msg.get("progress.processingInfo2", progressBar.getMaximum(), progressBar.getMaximum()));
        pauseButton.setEnabled(false);
        runInBackgroundButton.setEnabled(false);
        viewAlbumButton.setAction(getFrame().actions.viewAlbumAction);
        publishButton.setEnabled(true);
        openFolderButton.setEnabled(true);
        directory.setText(" ");
        file.setText(Msg.get("ui.albumGenerationDone"));
        timer.stop();
        long secsElapsed = timer.getMillis() / 1000;
        timeInfo.setText(Msg.get("progress.timeElapsedInfo") + " " + timerFormat((int) secsElapsed));
        // In any preview mode other than external, the dialog is hidden and disposed, then the
        // preview is opened or reloaded and the elapsed time moves to the status bar. In external
        // mode the dialog stays open with its buttons, and only asks for the user's attention.
        if (Config.getConfig().getPreviewMode() != Config.PreviewMode.external) {
                this.setVisible(false);
                this.dispose();
                // The preview is shown only after this dialog has been disposed
                if (!getFrame().albumExplorer.isPreviewTabShowing()){
                    getFrame().actions.viewAlbumAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
                }
                else {
                    getFrame().albumExplorer.browserPanel.reload();
                }
                getFrame().statusBar.setText(timeInfo.getText());
                TipOfTheDay.showInBackground(Msg.get("tip.previewMode"), 30);
        }
        else {
            if (Platform.isMac()) {
                MacUtilities.requestUserAttention(false);
            } else if (Platform.isWindows()) {
                theDialog.toFront();
                theDialog.requestFocusInWindow();
            }
        }
    }

    /**
     * Hands the running engine to the background maker. This window's listeners are removed first
     * and a fresh engine is set up in the frame. This assumes the parent is a MileNixFrame; the
     * cast fails for a Dialog parent.
     */
    private void runInBackground(ActionEvent e) {
        // Listeners are removed before the handoff, so events from the background run no longer
        // drive this dialog. The frame then gets a new engine for the UI while the old engine runs
        // in the MakeAlbumTask.
        MileNixFrame window = (MileNixFrame) parent;
        AlbumBean engine = window.getEngine();
        engine.removeAllAlbumBeanListeners();
        engine.globalVariables.put("window", null);
        window.setupNewEngine();
        window.ui2Engine();
        MakeAlbumTask makeTask = new MakeAlbumTask(engine, window);
        window.multiMaker.makeInBackground(makeTask, false);
        this.setVisible(false);
    }

    /**
     * Also reached from Escape with a null event. It hides the dialog, and if the run is still
     * going it clears pause and wakes a waiting engine thread so that it reaches the abort check.
     */
    void abortPerformed(ActionEvent e) {
        synchronized (engineMonitor) {
            abort = true;
            updateStateAndSetVisible(false);
            if (!finished) {
                pauseButton.setSelected(false);
                engineMonitor.notifyAll();
            }
        }
    }

    /**
     * Selecting pause only stops the timer, so paused time is left out of the estimate; the engine
     * actually stops at its next imageProcessingStarted. Unselecting restarts the timer and wakes
     * the waiting engine thread.
     */
    synchronized void pauseButton_actionPerformed(ActionEvent e) {
        synchronized (engineMonitor) {
            if (pauseButton.isSelected()) {
                timer.stop();
            } else {
                timer.start();
                engineMonitor.notifyAll();
            }
        }
    }

    public void setIndeterminate(boolean b) {
        // While the bar is indeterminate, both event handlers skip the bar and taskbar updates and
        // change only the labels and the time estimate.
        progressBar.setIndeterminate(b);
    }

    private MileNixFrame getFrame() {
        return MileNixContext.getInstance().getFrame();
    }

    public void updateStateAndSetVisible(boolean visible) {
        // A single space keeps the label's height, so the layout does not collapse.
        this.updateStateAndSetVisible(visible, " ");
    }

    /**
     * Showing resets the state of the previous run (timer, flags, bar and labels), then repacks
     * and recenters. setVisible(true) is called last and only when the dialog is hidden, because
     * on a modal dialog it blocks until the dialog is closed.
     */
    private void updateStateAndSetVisible(boolean visible, String message) {
        if (visible) {
            pauseButton.setSelected(false);
            pauseButton.setEnabled(true);
            runInBackgroundButton.setEnabled(true);
            publishButton.setEnabled(false);
            openFolderButton.setEnabled(false);
            directory.setText(message);
            file.setText(" ");
            timeInfo.setText(" ");
            progressBar.setValue(0);
            progressBar.setString("");
            timer.reset();
            abort = false;
            finished = false;
            // During a run the abort button's tooltip is switched to the "close" text.
            abortButton.setToolTipText(Msg.get("close"));
            buttonPanel.invalidate();
            pack();
            setLocationRelativeTo(this.parent);
            if (!isVisible()) {
                this.setVisible(visible);
            }
        } else {
            this.setVisible(visible);
        }
    }

    /**
     * Closing the window mid-run sets the flag and wakes a paused engine thread. The engine sees it
     * at its next image event.
     */
    void this_windowClosing(WindowEvent e) {
        // Unlike abortPerformed, this does not hide the dialog itself; closing is left to the
        // JDialog's close operation.
        synchronized (engineMonitor) {
            if (!finished) {
                abort = true;
                pauseButton.setSelected(false);
                engineMonitor.notifyAll();
            }
        }
    }
}
