package se.dradedex.milenix;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import javax.script.ScriptException;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.FileChooser;
import se.dradedex.component.JNotification;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.JStackLabel;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.tags.ElementException;
import se.dradedex.util.BeanBinderException;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.NameValue;
import se.dradedex.util.ReportingThread;
import se.dradedex.util.VersionNumber;

public class MileNixFrame extends EasyJFrame implements MileNixWindow {
    public final MileNixContext context = MileNixContext.getInstance(this);
    
    /**
     * Default project file (used for default settings)
     */
    static final File defaultProjectFile = Config.getConfigFile("defaults.jap", ".milenix-defaults.jap");

    public JPreferencesWindow preferencesWindow = new JPreferencesWindow(this);

    // mayhem if there's more than one...
    private ReportingThread processThread = null;

    private Thread updateCheckerThread = null;

    /**
     * Our configuration
     */
    Config cfg = Config.getConfig();

    private ProjectSettings cleanProjectSettings = null;
    private ProjectSettings previousProjectSettings = null;
    
    public MileNixFrameActions actions = new MileNixFrameActions();

    public JMainSettingsPanel mainSettingsPanel = new JMainSettingsPanel(this);
    JChangeStatus changeStatus = new JChangeStatus(this);
    
    public JProgressSpinner progressSpinner = new JProgressSpinner();

    JSkinPreview skinPreview = new JSkinPreview();
    
    public MileNixExplorer albumExplorer;
    public JSettingsWindow settingsWindow;
    public JProgressDialog progressDialog;
    
    public JStackLabel statusBar;
    
    public AlbumBean engine;
    
    /**
     * Accumulates error we run into while creating the album which we present to the user in the 
     * dialog when all files are done.
     */
    StringBuffer errorBuffer;

    public FileChooser projectChooser;
    
    /**
     * Set to true by hint setting (applyHints) logic. We first set this to false and finally after all
     * hint logic is done we set to true. While this is false the engine should not be updated from the
     * user interface in any way (or we could get caught in a loop as things are getting changed that
     * triggers new logic).
     */
    boolean loadHints;
    
    VersionNumber skinVersion; 
    
    /**
     * Builds the album on a background thread. A null forceRebuid runs smartMakeAlbum. Otherwise
     * makeAlbum runs, with appendImages set to the opposite of forceRebuid. Calling this while a
     * run is in progress clears processThread, and the engine listeners treat that as a request to
     * abort.
     */
    private void doMakeAlbum(final Boolean forceRebuid, final boolean closeWhenFinished) {
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // let's check if we're typing into a text field
        Component fo = kfm.getFocusOwner();
        if (fo instanceof JTextComponent) {
            fo.transferFocus(); // here focus lost event is fired
            fo.requestFocusInWindow();
            // Moving focus away from a text field fires its focus-lost event, which commits a
            // pending edit. The make is then retried from the event queue, so the edit reaches the
            // settings before ui2Engine reads them.
            SwingUtilities.invokeLater(() -> doMakeAlbum(forceRebuid, closeWhenFinished));
            return;
        }
        
        NameValue<File> skin = (NameValue<File>)mainSettingsPanel.skin.getSelectedItem();
        File skinDir = skin.value;
        SkinProperties sp = new SkinProperties(skinDir);
        // If the skin on disk is newer than the loaded skinVersion, the skin is reloaded first.
        // The make starts again only after the next "skinLoaded" property change.
        if (sp.getVersion().compareTo(skinVersion) > 0) {
            PropertyChangeListener listener = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // The listener removes itself before retrying, so it fires once per reload.
                    removePropertyChangeListener("skinLoaded", this);
                    SwingUtilities.invokeLater(() -> doMakeAlbum(forceRebuid, closeWhenFinished));
                }
            };
            addPropertyChangeListener("skinLoaded", listener);
            reloadSkin();
            return;
        }

        synchronized (MileNix.initializedOkMonitor) {
            // The output directory is read before ui2Engine, so a change made in the UI since the
            // last engine update can be detected below.
            File oldOutputDir = engine.getInterpretedOutputDirectory(); 
            ui2Engine();
            File imageDir = new File(engine.getDirectory());
            File outputDir = engine.getInterpretedOutputDirectory();
            if (!imageDir.equals(outputDir) && !IO.isSubdirectoryOf(imageDir, outputDir)) {
                // output directory is not the same as image directory and not a sub dir so have to check if includes original images
                if (settingsWindow.includeOriginals.isSelected()) {
                    // only warn if we won't also copy the originals
                    if (!settingsWindow.isCopyOriginals()) {
                        // messageBox answers 1 for "yes"
                        int res = 1;
                        if (Config.getConfig().isShowWarnings()) {
                            res = messageBox(Msg.get("ui.externalLinksWarning"), 19, Msg.get("ui.makeAlbum"));
                        }
                        // Any answer other than 1 cancels the make.
                        if (res != 1) {
                            return;
                        }
                    }
                }
            }
            // warn if the output directory has changed
            if (!outputDir.equals(oldOutputDir)) {
                int res = messageBox(Msg.get("ui.makeAlbumInfo", outputDir), 3, Msg.get("ui.makeAlbum"));
                // Any answer other than 1 cancels, because the album would be written to a
                // directory that was not used before.
                if (res != 1) {
                    return;
                }
            }
            if (!structureChangeCheck()) {
                return;
            }
            try {
                if (preferencesWindow.saveOnMakeAlbum.isSelected() && projectChooser.getSelectedFile() != null) {
                    saveProject(projectChooser.getSelectedFile());
                }
                SignInManager manager = SignInManager.getInstance();
                if (manager.isSignedIn()) {
                    engine.setUserName(manager.getUserName());
                } else {
                    engine.setUserName(null);
                }
                // The append flag is left unchanged for a smart make.
                if (forceRebuid != null) {
                    engine.setAppendImages(!forceRebuid);
                }
                // On a single-processor machine the engine's own core count is kept.
                if (Runtime.getRuntime().availableProcessors() > 1) {
                    engine.setCpuCores((Integer)preferencesWindow.cpuCores.getSelectedItem());
                }
                fireAlbumCreationStarted(new MileNixEvent(this));
                
                // A non-null processThread means a run is active. A second call goes to the else
                // branch and stops that run.
                if (processThread == null) {
                    processThread = new ReportingThread("Make album thread") {
                        @Override
                        public void run() {
                            try {
                                try {
                                    // A new buffer is made for each run. The errorOccured listener
                                    // appends per-file errors to it, and they are shown once at
                                    // the end.
                                    errorBuffer = new StringBuffer();
                                    dismissNotifications();
                                    actions.makeAction.setEnabled(false);
                                    actions.publishAction.setEnabled(false);
                                    progressSpinner.workStarted();
                                    synchronized (MileNix.initializedOkMonitor) {
                                        statusBar.setText("");
                                        if (forceRebuid != null) {
                                            engine.makeAlbum();
                                        } else {
                                            engine.smartMakeAlbum();
                                        }
                                    }
                                    statusBar.setText(Msg.get("ui.makingAlbumDone", engine.getCurrentProject().getName(), engine.getStopwatch()));
                                    if (closeWhenFinished) {
                                        progressDialog.setVisible(false);
                                    } else {
                                        SwingUtilities.invokeAndWait(progressDialog::setDialogToFinishedState);
                                    }
                                    
                                    // Cleared before refresh, so a make started from here is not
                                    // taken as an abort.
                                    processThread = null;

                                    changeStatus.refresh();
                                } catch (Error | RuntimeException | IOException | InterruptedException | InvocationTargetException | ScriptException | ElementException t) {
                                    progressDialog.setVisible(false);
                                    
                                    processThread = null;
                                    
                                    // make an exception for the user aborting processing
                                    if (!(t instanceof OperationAbortedException)) {
                                        Tracer.getInstance().trace("crash", t, t.toString(), "action:make album",
                                            "skin:" + engine.getSkin(),
                                            "class:" + t.getClass());
                                    }
                                    try {
                                    // A CircularFolderReferenceException arriving wrapped is
                                    // unwrapped. It is then dispatched by its own type in the
                                    // handlers below, not by the wrapper's type.
                                    if (t.getCause() instanceof CircularFolderReferenceException) {
                                        throw (CircularFolderReferenceException)t.getCause();
                                    } else {
                                        throw t;
                                    }
                                    } catch (NumberFormatException ex) {
                                        Debug.showStackTraceDialog(MileNixFrame.this, ex);
                                    } catch (IllegalArgumentException ex) {
                                        messageBox(ex.getMessage(), 32);
                                        statusBar.setText(ex.getMessage());
                                    } catch (UnsupportedEncodingException ex) {
                                        messageBox(Msg.get("ui.unsupportedEncodingError", engine.getTextEncoding()), 32);
                                        statusBar.setText(ex.toString());
                                    } catch (NotADirectoryException ex) {
                                        messageBox(ex.getMessage(), 32);
                                        progressDialog.updateStateAndSetVisible(false);
                                        statusBar.setText(ex.getMessage());
                                        actions.settingsAction.actionPerformed(null);
                                    } catch (IOException ex) {
                                        ex.printStackTrace(System.err);
                                        messageBox(ex.toString(), 32);
                                        statusBar.setText(ex.getMessage());
                                    } catch (OperationAbortedException ex) {
                                        progressDialog.updateStateAndSetVisible(false);
                                        statusBar.setText(Msg.get("ui.operationAborted"));
                                        if (ex.getMessage() != null) {
                                            JOptionPane.showMessageDialog(MileNixFrame.this, ex.getMessage(), Msg.get("ui.operationAborted"), JOptionPane.ERROR_MESSAGE);
                                        }
                                    } catch (ElementException | ScriptException ex) {
                                        ex.printStackTrace(System.err);
                                        Tracer.getInstance().trace("crash", ex);
                                        if (cfg.isDebugMode()) {
                                            Debug.showCopyableError(MileNixFrame.this, ex, Msg.get("ui.scriptingError"));
                                        } else {
                                            JSkinErrorDialog d = new JSkinErrorDialog(progressDialog, context, ex);
                                            d.setVisible(true);
                                        }
                                    } catch (InvalidLicenseException ex) {
                                        ex.showDialog(MileNixFrame.this);
                                    } catch (Throwable t2) {
                                        Debug.showStackTraceDialog(MileNixFrame.this, t2);
                                    }
                                }
                            } finally {
                                // Runs on success and on failure: it stops the spinner, fires the
                                // finished event, re-enables publishing and refreshes the UI from
                                // the engine.
                                progressSpinner.workDone();
                                try {
                                    fireAlbumCreationFinished(new MileNixEvent(this));
                                } finally {
                                    actions.publishAction.setEnabled(true);
                                    try {
                                        // restore UI
                                        SwingUtilities.invokeAndWait(() -> {
                                            engine2UI(true);
                                            directorySelected();
                                        });
                                    } catch (InterruptedException | InvocationTargetException ex) {
                                        ex.printStackTrace(System.err);
                                    }
                                }
                            }
                            // Shown only if at least one file was skipped during the run.
                            if (errorBuffer.length() > 0) {
                                JScrollPane sp = new JScrollPane();
                                JTextArea ta = new JSmartTextArea(errorBuffer.toString());
                                ta.setEditable(false);
                                sp.getViewport().add(ta, null);
                                JOptionPane.showMessageDialog(MileNixFrame.this, sp, Msg.get("ui.errorsDuringAlbumGeneration"), JOptionPane.WARNING_MESSAGE);
                            }
                        }
                    };
                    // make a bit nicer
                    processThread.setPriority(Thread.MIN_PRIORITY);
                    // As a daemon, the worker does not keep the JVM alive at exit.
                    processThread.setDaemon(true);
                    // The dialog's abort flag is reset before each run starts.
                    progressDialog.abort = false;

                    // run the thread
                    processThread.start();
                } else {
                    // Clearing the field is the stop signal. On the next image event the engine
                    // listeners see null and call abortProcessing.
                    processThread = null;
                }
            } catch (BeanBinderException ex) {
                Debug.showErrorDialog(this, ex);
            } catch (RuntimeException ex) {
                Debug.showFriendlyErrorDialog(this, ex);
            }
        } // synchronized
    }

    void setSkinGlassPane() {
        setGlassPane(skinPreview);
    }
    
    void setPreviewImage() {
        NameValue<File> skin = (NameValue<File>)mainSettingsPanel.skin.getSelectedItem();
        String style = mainSettingsPanel.getSelectedStyle();
        if (skin == null || style == null) {
            return;
        }
        setPreviewImage(skin, style);
    }

    /**
     * Looks first for styles/<style base name>.jpg, then the skin's preview.jpg. If neither
     * exists, a text notice is shown.
     */
    void setPreviewImage(NameValue<File> skin, String style) {
        File f = new File(skin.value, "styles/" + IO.baseName(style) + ".jpg");
        if (!f.exists()) {
            f = new File(skin.value, "preview.jpg");
        }
        if (f.exists()) {
            skinPreview.setImage(f);
        } else {
            skinPreview.setText(Msg.get("ui.noPreviewAvailable"));
        }
    }

    /**
     * Does nothing if the file does not exist. The engine is created on first use. The extra
     * variables are added after init, so they are in globalVariables when the script runs.
     */
    void executeScript(File f, Map<String, Object> extraVars) {
        if (f.exists()) {
            try {
                // create the engine if needed
                if (engine == null) {
                    engine = setupNewEngine();
                }
                engine.init();
                // add the extra variables
                if (extraVars != null) {
                    engine.globalVariables.putAll(extraVars);
                }
                engine.processScript(f, engine.globalVariables);
            } catch (ScriptException ex) {
                // engine is non-null here, because it is created before any code that can throw.
                Tracer.getInstance().trace("crash", ex, "action:load skin",
                    "skin:" + engine.getSkin(),
                    "class:" + ex.getClass());

                if (cfg.isDebugMode()) {
                    Debug.showCopyableError(MileNixFrame.this, ex, Msg.get("ui.scriptingError"));
                } else {
                    JSkinErrorDialog d = new JSkinErrorDialog(progressDialog, context, ex);
                    d.setVisible(true);
                }
                ex.printStackTrace(System.out);
            } catch (OperationAbortedException ex) {
                statusBar.setText(Msg.get("ui.operationAborted"));
            } catch (IOException ex) {
                // maybe not the best place to show this error but it is a place 
                Debug.showErrorDialog(MileNixFrame.this, ex);
                Tracer.getInstance().trace("crash", ex, "action:load skin",
                    "skin:" + engine.getSkin(),
                    "class:" + ex.getClass());
            }
        }
    }
    
    public boolean isSkinUISelected() {
        return settingsWindow.isSkinUISelected();
    }

    /**
     * Adds a custom layout (BeanShell gui layout) as settings tab.
     * 
     * @param ui panel for skin UI
     */
    @Override
    public void setSkinUI(ControlPanel ui) {
        if (ui != null) {
            Thread current = Thread.currentThread();
            if (current instanceof SkinLoadingThread) {
                if (((SkinLoadingThread)current).isAborted()) {
                    System.out.println("Ignoring setSkinUI from aborted skin");
                    return;
                }
            } else {
                System.err.println("setSkinUI not called from skin loading thread");
            }
        }
        MileNixUtilities.runOnAWT(() -> settingsWindow.setSkinUI(ui));
    }
    
    /**
     * Marks up the current settings as clean/unchanged.
     */
    void markAsClean() {
        try {
            // Both fields share one snapshot, which is the baseline for change detection.
            cleanProjectSettings = previousProjectSettings = getProjectSettings();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
    
    void markSkinAsClean() {
        // When a baseline exists, only its skin variables are refreshed, and the rest of the clean
        // state stays as it was.
        if (cleanProjectSettings != null) {
            cleanProjectSettings.skin = engine.getSkinVariables();
        } else {
            cleanProjectSettings = previousProjectSettings = getProjectSettings();
        }
    }
    
    /**
     * Cancels any skin load still running, then reloads the selected skin through the skin combo's
     * action listener.
     */
    public void reloadSkin() {
        abortCurrentSkinLoading();
        
        try {
            ui2Engine();
            // With loadHints false, UI changes made while the skin reloads are not written back to
            // the engine. The finally block restores it even on failure.
            loadHints = false;
            try {
                engine.unloadCurrentSkin();
            } catch (IOException e) {
                // ignore
            }
            mainSettingsPanel.skinSelectedActionListener.actionPerformed(null);
        } finally {
            loadHints = true;
        }
    }
    
    /**
     * Follows the cause chain to its last element. A throwable without a cause is returned as it
     * is.
     */
    private static Throwable getRootCause(Throwable t) {
        while (t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    /**
     * Creates a new empty project (after asking to save the current if any yet unsaved changes have been made).
     * 
     * @return false if the new project dialog was cancelled.
     */
    public boolean newProject() {
        // Resets to the defaults project if one exists, then shows the new project dialog.
        newProject(defaultProjectFile.exists() ? defaultProjectFile : null);
        JNewProjectDialog newProjectDialog = new JNewProjectDialog(this);
        show(newProjectDialog);
        return !newProjectDialog.isCancelled();
    }
    
    /**
     * Replaces the engine and registers it with the context. The listeners below report progress
     * and turn a cleared processThread into an abort.
     */
    AlbumBean setupNewEngine() {
        engine = new AlbumBean();
        context.setEngine(engine);
        engine.setCurrentProject(getCurrentProject());
        engine.addAlbumBeanListener(progressDialog);
        engine.addAlbumBeanListener(new AlbumBeanListener() {
            @Override
            public void imageProcessingStarted(AlbumBeanEvent e) {
                statusBar.setText(Msg.get("ui.albumGenerationProgress", e.imageNum, e.imageSum, e.directory));
                // we can also check if the thread has been stopped...
                if (processThread == null) {
                    e.abortProcessing();
                    statusBar.setText(Msg.get("ui.processingAborted"));
                }
            }

            @Override
            public void imageProcessingFinished(AlbumBeanEvent e) {
                statusBar.setText(Msg.get("ui.albumGenerationProgress", e.imageNum, e.imageSum, e.directory) + Msg.get("ui.albumGenerationDone"));
                if (processThread == null) {
                    e.abortProcessing();
                    statusBar.setText(Msg.get("ui.processingAborted"));
                }
            }

            @Override
            public void warning(String message) {
                JNotification n = new JNotification(message, JNotification.Type.WARNING);
                n.setPriority(JNotification.Priority.HIGH);
                n.setExpiration(6);
                showNotification(n);
            }

            @Override
            public void errorOccured(Throwable t, AlbumObject ao) {
                if (cfg.isDebugMode()) {
                    t.printStackTrace(System.err);
                }
                // After unwrapping, a RuntimeException ends processing only in debug mode.
                // Otherwise the object is skipped and reported.
                t = getRootCause(t);
                if (t instanceof RuntimeException && cfg.isDebugMode()) {
                    throw (RuntimeException)t;
                } 
                String msg = Msg.get("ui.objectSkippedError", ao.getPathFromRoot(), t.toString());
                JHtmlBox box = new JHtmlBox(msg);
                JNotification n = new JNotification(box, JNotification.Type.WARNING);
                box.onLinkClicked(he -> {
                    Sounds.play("Frog.aiff");
                    albumExplorer.gotoPath(ao.getPathFromRoot());
                });
                n.setPriority(JNotification.Priority.HIGH);
                n.setExpiration(12);
                showNotification(n);
                // A heading is written once, before the first error entry of a run.
                if (errorBuffer.length() == 0) {
                    errorBuffer.append(Msg.get("ui.fileProcessingError")).append("\n");
                }
                errorBuffer.append(ao.getPathFromRoot()).append(": ").append(t.toString()).append("\n");
            }
        });
        return engine;
    }

    /**
     * Clears the current view making room for a new album building.
     * 
     * @param projectFile the new project file to read values from
     */
    public boolean newProject(File projectFile) {
        // The user is asked to save only when an engine exists. The prompt title depends on
        // whether this is a reset to defaults. Declining leaves the current project untouched.
        if (engine != null && !askProjectSave(defaultProjectFile.equals(projectFile) ? Msg.get("ui.newProjectMenu") : Msg.get("ui.openProjectMenu"))) {
            return false;
        }
        
        engine = new AlbumBean();
        context.setEngine(engine);
        
        initView();

        // fill the style combo from the skin's styles directory
        File skinDir = cfg.chainedSkinsDir.getFile(engine.getSkin());
        // The style combo is filled from the default skin of the new engine before any project
        // values are applied.
        MileNixUtilities.fillCombo(mainSettingsPanel.style, new File(skinDir, "styles"), new StyleFileFilter());

        projectChooser.setSelectedFile(null);
        setTitle();

        if (projectFile != null) {
            doLoadProject(projectFile);
        } else {
            try {
                // Hints are off while the UI is filled from the engine, so the changes do not feed
                // back into the engine.
                loadHints = false;
                try {
                    mainSettingsPanel.setSelectedSkin(engine.getSkin());
                    engine2UI();
                } finally {
                    loadHints = true;
                }

                // add hints to engine for variables which are dependent on a variable that have a predefined default but should have a different default based on some other variable state
                applyHints();
                
                ui2Engine();

                // The fresh defaults become the clean baseline, so a new project starts as
                // unchanged.
                cleanProjectSettings = previousProjectSettings = getProjectSettings();
            } catch (BeanBinderException ex) {
                ex.printStackTrace(System.err);
            }
        } 
        // The intro text is not shown while the update checker thread is alive.
        if (updateCheckerThread == null || !updateCheckerThread.isAlive()) {
            statusBar.setText(Msg.get("ui.introInfo"));
        }
        return true;
    }

    public boolean closeProject() {
        Tracer.getInstance().trace("close project");
        
        // Same as a new project, without the new project dialog. Returns false if the user cancels
        // the save prompt.
        return newProject(defaultProjectFile.exists() ? defaultProjectFile : null);
    }

    static void fillCombo(JComboBox combo, File dir, java.io.FileFilter filter) {
        MileNixUtilities.fillCombo(combo, dir, filter);
    }

}
