package se.dradedex.milenix;

import com.inet.jortho.SpellChecker;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.prefs.Preferences;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.JTextComponent;

import net.milenix.component.JProgressManager;
import net.milenix.undo.UndoHandler;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.FileChooser;
import se.dradedex.component.JDividerBar;
import se.dradedex.component.JNotification;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.JStackLabel;
import se.dradedex.component.RiverLayout2;
import se.dradedex.component.search.UITarget;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.io.DualPrintStream;
import se.dradedex.io.NotifyingPrintStream;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.IdleExecutor;
import se.dradedex.util.Platform;
import se.dradedex.util.PropertyBinder;

public class MileNixFrame extends EasyJFrame implements MileNixWindow {

    public final MileNixContext context = MileNixContext.getInstance(this);
    public JPreferencesWindow preferencesWindow = new JPreferencesWindow(this);
    public final UndoHandler undoHandler = UndoHandler.getInstance();

    JConsoleFrame console = new JConsoleFrame(this);
    Config cfg = Config.getConfig();
    MileNixFrameIcons icons = MileNixFrameIcons.getInstance();
    JChangeStatus changeStatus = new JChangeStatus(this);
    public JProgressSpinner progressSpinner = new JProgressSpinner();
    public JProgressManager progressManager = new JProgressManager(this);

    public MileNixExplorer albumExplorer;

    public MileNixFrameButtons toolBars;
    /* The menu bar */
    MileNixFrameMenus frameMenus;

    JShareWindow shareWindow;
    public JSettingsWindow settingsWindow;

    /* Dialog windows */
    public JProgressDialog progressDialog;

    /* The label for status messages */
    public JStackLabel statusBar;

    /* The panel showing information about the milenix account */
    JAccountStatusPanel accountStatusPanel;

    /* A button indicating that there are errors */
    private JButton showErrorsButton;

    /* A project file chooser */
    public FileChooser projectChooser;

    /* Whether to exit the application when closing */
    boolean exitOnClose;

    /* The file filter for the project chooser (showing only project files) */
    private FileFilter albumProjectFileFilter;
    JMultiMaker multiMaker;

    private IdleExecutor restartPrompter;

    ProjectSettings freeSettings;

    /**
     * Initialize the frame: console, tool tips, listed projects, sample
     * projects, menus, panels and listeners.
     */
    private void init() throws Exception {
        // Must run first: it redirects System.out and System.err, so messages printed later in
        // init land in the console window.
        initConsole();

        /*
         * Make the tool tips last longer on the screen and appear faster
         */
        ToolTipManager mgr = ToolTipManager.sharedInstance();
        // Raise the dismiss delay to 10 s only when it is 4 s or less, so a longer existing
        // setting is kept.
        if (mgr.getDismissDelay() <= 4000) {
            mgr.setDismissDelay(10000);
        }
        // Multiplying before dividing keeps integer precision: 750 ms becomes 2*750/3 = 500 ms.
        mgr.setInitialDelay(2 * mgr.getInitialDelay() / 3);

        AlbumObjectFactory factory = new AlbumObjectFactory(new AlbumBean());
        factory.setUndoNotifier(undoHandler);
        // A recent project that fails to load is skipped. It is reported only at FINEST log level,
        // so the error button is not lit for it.
        for (File f : RecentProjectFiles.getInstance().getFiles()) {
            try {
                albumExplorer.albumManager.addAlbumProject(new AlbumProject(f, factory));
            } catch (Exception ex) {
                if (MileNix.logger.isLoggable(Level.FINEST)) {
                    System.err.println("Can't list project " + f + ": " + ex.getMessage());
                }
            }
        }

        multiMaker = new JMultiMaker(context);

        File samplesDir = new File(MiniConfig.getMiniConfig().progDir, "samples");
        if (samplesDir.exists()) {
            Preferences prefs = Preferences.userNodeForPackage(MileNix.class).node("deletedSampleProjects");
            try {
                // Each sample is copied into My Albums only when it has a settings file, its
                // destination does not exist yet, and the user has not deleted it before. The
                // preference is keyed by folder name and defaults to false.
                for (File projectDir : samplesDir.listFiles()) {
                    File srcProjectFile = new File(projectDir, "milenix-settings.jap");
                    File destDir = new File(Config.getConfig().getMyAlbumsLocation(), projectDir.getName());
                    if (!destDir.exists() && srcProjectFile.exists()) {
                        if (!prefs.getBoolean(projectDir.getName(), false)) {
                            destDir.mkdirs();
                            IO.copyFile(projectDir, destDir);
                            File projectFile = new File(destDir, "milenix-settings.jap");
                            albumExplorer.albumManager.addAlbumProject(new AlbumProject(projectFile, factory));
                            RecentProjectFiles.getInstance().addFile(projectFile);
                        }
                    }
                }
            } catch (IOException ex) {
                Debug.showErrorDialog(this, ex);
            }
        }

        // The ordering combo and the manager are set from the same config value so they agree.
        albumExplorer.projectOrdering.setSelectedItem(Config.getConfig().getProjectOrdering());
        albumExplorer.albumManager.orderBy(Config.getConfig().getProjectOrdering());

        if (!Platform.isMac()) {
            setIconImages(icons.getWindowIcons());
        }
        progressDialog = new JProgressDialog(this, "", true);

        setTexts();
        setJMenuBar(frameMenus.mainMenuBar);
        projectChooser.setFileFilter(albumProjectFileFilter);

        JPanel contentPane = (JPanel) getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(albumExplorer, BorderLayout.CENTER);
        albumExplorer.topPanel.add(toolBars.getCommunityToolBar(), BorderLayout.EAST);

        settingsWindow.populateWithDefaultTabs();

        contentPane.add(createStatusPanel(), BorderLayout.SOUTH);

        if (shareWindow.shareBean.isAutoStart()) {
            /*
             	Start the web server in a separate thread
             	*/
            Thread t = new Thread("Web server launcher thread") {
                @Override
                public void run() {
                    shareWindow.startAction.actionPerformed(null);
                }
            };
            // Daemon, so a slow server start cannot keep the JVM alive after exit.
            t.setDaemon(true);
            t.start();
        }

        context.getLicenseManager().addPropertyChangeListener("licenseValid", evt -> {
            setTitle();
            // Only a change to true shows the activation message; any other change just updates
            // the title.
            if (evt.getNewValue() == Boolean.TRUE) {
                SwingUtilities.invokeLater(() -> {
                    JOptionPane.showMessageDialog(this, Msg.get("ui.licenseActivatedInfo"), Msg.get("ui.signIn"), JOptionPane.INFORMATION_MESSAGE);
                });
            }
        });

        cfg.addPropertyChangeListener("fontSize", evt -> new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                int diff = ((Integer) (evt.getNewValue())).intValue() - ((Integer) (evt.getOldValue())).intValue();
                changeFontSize(getRootPane(), diff);
            }

            private void changeFontSize(Container comp, int diff) {
                for (Component c : comp.getComponents()) {
                    Font f = c.getFont();
                    if (f != null) {
                        c.setFont(f.deriveFont(f.getSize2D() + diff));
                    }
                    if (c instanceof Container) {
                        changeFontSize((Container) c, diff);
                    }
                }
            }
        });

        cfg.addPropertyChangeListener((PropertyChangeEvent pce) -> {
            switch (pce.getPropertyName()) {
                case "lookAndFeelName":
                case "fontSize":
                case "showOpenHTMLEditorButton":
                    // Only these three properties prompt for a restart; any other property change
                    // is ignored.
                    restartPrompter.onIdle(() -> JOptionPane.showMessageDialog(this, Msg.get("ui.restartToActivateChanges")));
                    break;
                default:
                    break;
            }
        });

        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
            // Swallows Ctrl+Alt with these keys in text components
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                // The modifier mask must equal Ctrl+Alt exactly, so the same keys with Shift or
                // any other extra modifier held pass through untouched.
                if (e.getSource() instanceof JTextComponent && e.getModifiersEx() == (KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK)) {
                    switch (e.getKeyCode()) {
                        case KeyEvent.VK_A:
                        case KeyEvent.VK_F:
                        case KeyEvent.VK_G:
                        case KeyEvent.VK_K:
                        case KeyEvent.VK_W:
                        case KeyEvent.VK_P:
                            // Returning true tells the focus manager the event is handled, so the
                            // text component never receives these Ctrl+Alt combinations.
                            return true;
                        default:
                            return false;
                    }
                }
                return false;
            }
        });

        SpellCheckerUtils.registerDictionaries();
        SpellCheckerUtils.setDefaults();

        final Config config = Config.getConfig();
        config.addPropertyChangeListener("language", pce -> {
            try {
                // Only the language of the default locale is kept, e.g. sv_SE becomes sv. If the
                // checker rejects it, spell checking is switched off.
                SpellChecker.setCurrentLocale(new Locale(Locale.getDefault().getLanguage()));
            } catch (IllegalArgumentException ex) {
                config.setCheckSpelling(false);
            }
        });

        addPropertyChangeListener("skinLoaded", pce -> {
            if (!context.getLicenseManager().isLicenseValid()) {
                // Keep a copy of the current main and skin settings while no valid license is present
                freeSettings = new ProjectSettings();
                freeSettings.main = PropertyBinder.getProperties(settingsWindow);
                Map skinVars = getSkinUIVariables();
                freeSettings.skin.clear();
                if (skinVars != null) {
                    freeSettings.skin.putAll(skinVars);
                }
            }
        });

        // getGUID is compared as a millisecond time; the tip appears only once more than
        // 86,400,000 ms (24 hours) have passed since it, and only while background mode is off.
        if (!config.isBackgroundMode() && (System.currentTimeMillis() - MileNix.getGUID()) > 24 * 60 * 60 * 1000L) {
            JNotification n = new JNotification(Msg.get("prefs.backgroundModeToolTip") + ". <a href=\"about:blank\">" + Msg.get("ui.showMeHow") + "</a>", JNotification.Type.TIP);
            n.onLinkClicked(he -> {
                // Dismiss the tip before jumping to the preference so it is not shown again.
                n.setDismissed(true);
                UITarget backgroundModeTarget = new UITarget(preferencesWindow.backgroundMode);
                backgroundModeTarget.open(he.getInputEvent());
            });
            n.setExpiration(20);
            n.setRememberDismissed(true);
            if (!n.isDismissedBefore()) {
                // Queued on the event thread, so the notification shows after init has returned.
                SwingUtilities.invokeLater(() -> showNotification(n));
            }
        }
    }

    /**
     * Creates the status panel
     *
     * @return the status panel
     */
    private JComponent createStatusPanel() {

        ControlPanel westPanel = new ControlPanel(new RiverLayout2(4, 0));
        westPanel.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
        westPanel.add(changeStatus);
        westPanel.add(progressSpinner);
        // Hidden until progress is reported.
        progressSpinner.setHidden(true);
        progressSpinner.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 2));
        if (Platform.isMac()) {
            // On Mac the status text is 2 points smaller.
            statusBar.setFont(statusBar.getFont().deriveFont(statusBar.getFont().getSize2D() - 2.0F));
        }
        statusBar.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
        westPanel.add(statusBar, "hfill");

        accountStatusPanel.setVisible(false);

        ControlPanel eastPanel = new ControlPanel(new RiverLayout2(4, 0));
        eastPanel.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
        eastPanel.add(new JDividerBar());
        eastPanel.add(progressManager, "hfill");
        JDividerBar dividerBar = new JDividerBar();
        progressManager.setReferenceComponent(dividerBar);
        eastPanel.add(dividerBar);
        eastPanel.add(accountStatusPanel);
        eastPanel.add(showErrorsButton);
        showErrorsButton.setToolTipText(Msg.get("ui.clickToShowErrors"));
        showErrorsButton.setVisible(false);
        // Clicking opens the console and hides the button until the next error output.
        showErrorsButton.addActionListener(e -> {
            console.setVisible(true);
            showErrorsButton.setVisible(false);
        });

        JPanel containingPanel = new JPanel(new BorderLayout());
        containingPanel.setOpaque(true);
        containingPanel.setBorder(MileNixBorders.createStatusbarBorder());
        containingPanel.add(westPanel, BorderLayout.CENTER);
        containingPanel.add(eastPanel, BorderLayout.EAST);
        return containingPanel;
    }

    public void initConsole() {
        // In debug mode output is teed to the original streams as well as the console; otherwise
        // it goes to the console alone.
        if (cfg.isDebugMode()) {
            System.setOut(new DualPrintStream(System.out, console.getPrintStream()));
            System.setErr(new DualPrintStream(System.err, console.getPrintStream()));
        } else {
            System.setOut(console.getPrintStream());
            System.setErr(console.getPrintStream());
        }

        // Every write to the error stream reveals the error button. The update goes through
        // runOnAWT because errors can be printed from any thread.
        NotifyingPrintStream errorNotifier = new NotifyingPrintStream(System.err) {
            @Override
            public void dataPrinted() {
                MileNixUtilities.runOnAWT(() -> showErrorsButton.setVisible(true));
            }
        };

        System.setErr(errorNotifier);
        MileNix.logger.addHandler(new MyConsoleHandler(System.out));
        console.setDefaultScriptEngine();
    }

    public void initProject(File inputDir) {
        settingsWindow.generalPanel.directory.setText(inputDir.getAbsolutePath());
        // The output directory is derived only for the web location: web dir /srv/www and input
        // /photos/trip give /srv/www/trip.
        if (Config.getConfig().getOutputDirectoryLocation() == Config.OutputDirectoryLocation.web) {
            File webDir = new File(Config.getConfig().getWebDirectory());
            File outputDir = new File(webDir, inputDir.getName());
            settingsWindow.generalPanel.outputDirectory.setText(outputDir.getAbsolutePath());
        }
        File projectFile = new File(inputDir, "milenix-settings.jap");
        projectChooser.setSelectedFile(projectFile);
        // An existing project file is loaded; otherwise the current UI settings are pushed to the
        // engine.
        if (projectFile.exists()) {
            loadProject(projectFile);
        } else {
            ui2Engine();
        }
        setTitle();
        initView();
        fixUIdisabling();
    }

    private static void log(String s) {
        System.out.println(s);
    }

    /**
     * Shows the application's about box
     */
    void showAboutBox() {
        JAboutWindow dlg = new JAboutWindow(this);

        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = getSize();
        Point loc = getLocation();
        // Centres the dialog over the frame: frame at (100,50) sized 800x600 and dialog 400x300
        // give (300,200).
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setModal(true);
        dlg.setVisible(true);
    }

    /**
     * Exit application
     */
    public void doExit() {
        // Save project?
        if (exitOnClose) {

            //if there is tray icon show, then close the window should hide the window
            try {
                // With a visible tray icon, closing only hides the window and the application
                // keeps running.
                if (MileNixTrayIcon.getInstance().isVisible()) {
                    setVisible(false);
                    return;
                }
            } catch (UnsupportedOperationException e) {
                //exception means no tray icon system available
            }

            // Each prompt returns false on cancel, which aborts the exit with nothing saved.
            if (!askProjectSave(Msg.get("ui.exitMenu"))) {
                return;
            }

            //Stop sharing?
            if (!askStopSharing()) {
                return;
            }

            albumExplorer.rememberLastLocation();

            // A false result from the plugins vetoes the exit.
            if (PluginManager.onExit()) {
                if (preferencesWindow.rememberWindowBounds.isSelected()) {
                    // Bounds are stored only in the normal state, so maximised bounds never
                    // overwrite the restore size.
                    if (getExtendedState() == Frame.NORMAL) {
                        preferencesWindow.windowBounds = getBounds();
                    }
                    cfg.setWindowState(getExtendedState());
                    if (Platform.isMac() && MacUtilities.isFullScreen(this)) {
                        // On Mac, full screen is stored as -1 instead of the extended state.
                        cfg.setWindowState(-1);
                    }
                    cfg.setDividerLocation(albumExplorer.splitPane.getDividerLocation());
                    cfg.setFolderPropertiesWidth(albumExplorer.folderPropertyPanel.getWidth());
                    preferencesWindow.savePreferences();
                }
                albumExplorer.browserPanel.dispose();
                System.exit(0);
            }
        }
    }

    @Override
    protected void processWindowEvent(WindowEvent e) {
        // The closing event never reaches super, so the default close operation is bypassed and
        // doExit alone decides.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            doExit();
        } else {
            super.processWindowEvent(e);
        }
    }

    /**
     * Make the album.
     */
    void makeAlbum() {
        makeAlbum(null);
    }

    /**
     * A null forceRebuild is passed on unchanged in both modes.
     */
    void makeAlbum(Boolean forceRebuild) {
        if (Config.getConfig().isBackgroundMode()) {
            multiMaker.makeCurrentProjectInBackground(forceRebuild, false);
        } else {
            doMakeAlbum(forceRebuild, preferencesWindow.closeProgressDialog.isSelected());
        }
    }
}
