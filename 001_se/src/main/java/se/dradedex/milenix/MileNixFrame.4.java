package se.dradedex.milenix;

import digfx.util.FXBinder;
import java.awt.Cursor;
import java.awt.HeadlessException;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ScheduledFuture;
import javafx.scene.Parent;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.filechooser.FileFilter;
import se.dradedex.component.FileChooser;
import se.dradedex.component.JNotification;
import se.dradedex.component.JStackLabel;
import se.dradedex.component.WaitCursor;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.io.ChainedDirectory;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.BeanBinderException;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.NameValue;
import se.dradedex.util.PropertyBinder;
import se.dradedex.util.StringUtil;
import se.dradedex.util.WebBinder;
import se.dradedex.util.WorkCounter;

@SuppressWarnings("serial")
public class MileNixFrame extends EasyJFrame implements MileNixWindow {

    /**
     * Loading or saving this file updates global config and preferences rather than a project.
     */
    static final File defaultProjectFile = Config.getConfigFile("defaults.jap", ".milenix-defaults.jap");

    public final BeanBinder binder = new BeanBinder();

    public JPreferencesWindow preferencesWindow = new JPreferencesWindow(this);

    private ProjectSettings cleanProjectSettings = null;

    public JMainSettingsPanel mainSettingsPanel = new JMainSettingsPanel(this);

    public MileNixExplorer albumExplorer;

    MileNixFrameMenus frameMenus;

    /** The settings window */
    public JSettingsWindow settingsWindow;

    public JStackLabel statusBar;

    public final WaitCursor waitCursor;

    public AlbumBean engine;

    private File editDirectory;

    public FileChooser projectChooser;

    /**
     * While false, applyHints returns without applying skin hints.
     */
    boolean loadHints;

    /**
     * While true, applyHints neither reads the UI into the engine nor refreshes the UI.
     */
    boolean loadingProject = false;

    /**
     * Engine values that the last applied hints overwrote, restored on the next skin change.
     */
    private Properties previousSettings;

    /**
     * The hints applied last, used to detect which of them the user has since edited.
     */
    private Properties appliedHints;

    private ScheduledFuture markAsCleanFuture;
    private final PropertyChangeListener markAsCleanListener;

    WorkCounter configureCounter;

    ProjectSettings freeSettings;

    static void fillCombo(JComboBox combo, ChainedDirectory dir, java.io.FileFilter filter) {
        MileNixUtilities.fillCombo(combo, dir, filter);
    }

    boolean saveProject(boolean alwaysSaveAs) {
        // Saves straight to the current file when one is selected, unless Save As is forced.
        if (!alwaysSaveAs && projectChooser.getSelectedFile() != null) {
            saveProject(projectChooser.getSelectedFile());
            return true;
        }
        File oldFile = projectChooser.getSelectedFile();
        int returnVal = projectChooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            saveProject(projectChooser.getSelectedFile());
            return true;
        } else {
            // A cancelled dialog may have changed the selection, so the previous file is restored.
            // Returns false only on cancel.
            projectChooser.setSelectedFile(oldFile);
            return false;
        }
    }

    /** Load settings from file milenix-settings.jap */
    public void scanImageDirectory() {
        // Does nothing when the directory is missing or has no milenix-settings.jap.
        File dir = new File(settingsWindow.getDirectory());
        if (!dir.isDirectory())
            return;
        File projectFile = new File(dir, "milenix-settings.jap");
        if (projectFile.exists()) {
            loadProject(projectFile);
        }
    }

    /**
     * Compares only keys present in before, e.g. before {a=1, b=2} and after {a=1, b=3} gives {b}.
     * A null before gives an empty set.
     */
    private Set getChangedKeys(Properties before, Properties after) {
        Set changedKeys = new HashSet();
        if (before == null)
            return changedKeys;
        for (Iterator it = before.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            if (!before.getProperty(key).equals(after.getProperty(key))) {
                changedKeys.add(key);
            }
        }
        return changedKeys;
    }

    /**
     * Keys to keep that are absent from allSettings are skipped, and values are copied unchanged.
     */
    private Properties filterProperties(Map allSettings, Set keysToKeep) {
        Properties filtered = new Properties();
        for (Iterator it = keysToKeep.iterator(); it.hasNext();) {
            String key = (String) it.next();
            if (allSettings.containsKey(key)) {
                filtered.put(key, allSettings.get(key));
            }
        }
        return filtered;
    }

    void applyHints() {
        engine.setMakeThumbs(true);
        // Thumbnail generation is switched on even when hints are disabled or suppressed.
        if (!preferencesWindow.useLayoutHints.isSelected() || !loadHints)
            return;
        try {
            // During project loading the engine already holds the loaded values, so the UI is
            // neither read into the engine here nor written back in the finally block.
            if (!loadingProject) {
                ui2Engine();
            }
            if (preferencesWindow.restorePreviousSettings.isSelected() && previousSettings != null) {
                // Keys the user edited since the last hints were applied are dropped from
                // previousSettings, so restoring old values never overwrites those edits. A key
                // missing from the engine now also counts as changed.
                Set changedKeys = getChangedKeys(appliedHints, BeanBinder.getProperties(engine));
                for (Iterator it = changedKeys.iterator(); it.hasNext();) {
                    String key = (String) it.next();
                    previousSettings.remove(key);
                }
                BeanBinder.setProperties(engine, previousSettings);
            }
            NameValue<File> skin = (NameValue<File>) mainSettingsPanel.skin.getSelectedItem();
            Properties hints = MileNixUtilities.loadHints(skin.name, engine.getStyle());
            if (preferencesWindow.restorePreviousSettings.isSelected()) {
                Properties allSettings = BeanBinder.getProperties(engine, false);
                // Keeps the current values of every key the new hints will overwrite, so they can
                // be restored on the next skin change.
                previousSettings = filterProperties(allSettings, hints.keySet());
            }
            // Skin variables are cut down to the names listed in the skin's "preserveVariables"
            // property. All other skin variables are discarded before the hints are applied.
            engine.setSkinVariables(filterProperties(engine.getSkinVariables(),
                    StringUtil.stringToSet(engine.getSkinProperties().getProperty("preserveVariables", ""))));
            engine.setProperties(hints);
            appliedHints = hints;
        } catch (Exception ex) {
            statusBar.setText(ex.getMessage());
            Debug.showErrorDialog(MileNixFrame.this, ex);
        } finally {
            if (!loadingProject) {
                engine2UI();
            }
        }
    }

    public boolean renameProjectDirectory(String newName) throws IOException {
        File oldImageDir = new File(settingsWindow.getDirectory());
        File oldProjectDir = getProjectDir();
        File projectDir = new File(oldProjectDir.getParentFile(), newName);
        // Nothing is changed unless the rename succeeds and the new path lists as a directory.
        // Returns false otherwise.
        if (oldProjectDir.renameTo(projectDir) && projectDir.listFiles() != null) {
            String directory = oldImageDir.getAbsolutePath();
            // Rewrites the old project path wherever it appears, e.g. /a/old/img becomes
            // /a/new/img. Paths outside the project folder stay as they are.
            directory = directory.replace(oldProjectDir.getAbsolutePath(), projectDir.getAbsolutePath());
            settingsWindow.generalPanel.directory.setText(directory);
            String outputDirectory = settingsWindow.getOutputDirectory()
                    .replace(oldProjectDir.getAbsolutePath(), projectDir.getAbsolutePath());
            settingsWindow.generalPanel.directory.repaint();
            settingsWindow.generalPanel.outputDirectory.setText(outputDirectory);
            File oldProjectFile = projectChooser.getSelectedFile();
            File projectFile = new File(projectDir, oldProjectFile.getName());
            projectChooser.setSelectedFile(projectFile);
            frameMenus.fileMenuRecentFilesMenu.replaceFile(oldProjectFile, projectFile);
            setTitle();
            if (projectFile.exists()) {
                Properties props = MileNixUtilities.importProject(projectFile);
                props.setProperty("directory", directory);
                props.setProperty("outputDirectory", outputDirectory);
                // The remote directory is cleared both in the rewritten file and in the engine.
                props.setProperty("remoteDirectory", "");
                engine.setRemoteDirectory("");
                try (FileOutputStream fos = new FileOutputStream(projectFile)) {
                    props.store(fos, "mileNix Project");
                }
            }
            ui2Engine();
            initView();
            return true;
        }
        return false;
    }

    public boolean renameImageDirectory(String newImageDirectoryName) throws IOException {
        // The output directory follows the rename only when it was the same path as the image
        // directory.
        boolean sameDir = settingsWindow.getDirectory().equals(settingsWindow.getOutputDirectory());
        File currentImageDirectory = new File(settingsWindow.getDirectory());
        // Only the settings and project file are updated here. The directory itself is not moved
        // by this method.
        File newImageDirectory = new File(currentImageDirectory.getParent(), newImageDirectoryName);
        File currentProjectFile = projectChooser.getSelectedFile();
        File projectFile = currentProjectFile;

        settingsWindow.generalPanel.directory.setText(newImageDirectory.getAbsolutePath());
        settingsWindow.generalPanel.directory.repaint();

        if (sameDir) {
            settingsWindow.generalPanel.outputDirectory.setText(newImageDirectory.getAbsolutePath());
        }

        // Requires a saved project, since the selected file is dereferenced. The project file
        // moves along only if it lived in the image directory.
        if (currentProjectFile.getParentFile().equals(currentImageDirectory)) {
            projectFile = new File(newImageDirectory, currentProjectFile.getName());
            projectChooser.setSelectedFile(projectFile);
            frameMenus.fileMenuRecentFilesMenu.replaceFile(currentProjectFile, projectFile);
            setTitle();
        }

        if (projectFile.exists()) {
            Properties props = MileNixUtilities.importProject(projectFile);
            props.setProperty("directory", newImageDirectory.getAbsolutePath());
            if (sameDir) {
                props.setProperty("outputDirectory", newImageDirectory.getAbsolutePath());
            }
            props.setProperty("remoteDirectory", "");
            engine.setRemoteDirectory("");
            try (FileOutputStream fos = new FileOutputStream(projectFile)) {
                props.store(fos, "mileNix Project");
            }
        }
        ui2Engine();
        return true;
    }

    public boolean loadProject(File projectFile) {
        editDirectory = null;
        // The defaults file loads without asking to save the current project. Returns false if the
        // user cancels that prompt.
        if (!projectFile.equals(defaultProjectFile) && !askProjectSave(Msg.get("ui.openProjectMenu"))) {
            return false;
        } else {
            return doLoadProject(projectFile);
        }
    }

    private boolean doLoadProject(File projectFile) {
        freeSettings = null;
        cleanProjectSettings = null;
        abortCurrentSkinLoading();
        configureCounter.workStarted();
        Properties props = null;
        boolean loaded = false;
        try (WaitCursor.WaitToken _wt = waitCursor.getToken()) {
            if (!projectFile.equals(defaultProjectFile))
                Tracer.getInstance().trace("open project", AlbumProject.getName(projectFile));

            // Do a full cleanup and setting of defaults
            loadingProject = true;
            firePropertyChange("projectLoading", null, null);

            setupNewEngine();

            props = MileNixUtilities.importProject(projectFile);
            BeanBinder.setProperties(engine, props);
            engine.setSkinVariables(MileNixUtilities.getSkinVariables(props));
            engine.setUserVariables(MileNixUtilities.getUserVariables(props));

            File imageDirectory = new File(engine.getDirectory());
            // A project whose image directory no longer exists falls back to the folder holding
            // the project file. Empty directories and the defaults file are left alone.
            if (engine.getDirectory().length() > 0) {
                if (!projectFile.equals(defaultProjectFile) && !imageDirectory.exists()) {
                    engine.setDirectory(projectFile.getParentFile().getAbsolutePath());
                }
            }
            // The defaults file feeds the global config and the preferences window. It is never
            // added to recent files or made the selected project.
            if (projectFile.equals(defaultProjectFile)) {
                BeanBinder.setProperties(Config.getConfig(), props);
                PropertyBinder.syncUI(props, preferencesWindow);
                BeanBinder.getProperties(Config.getConfig(), preferencesWindow);
            } else {
                frameMenus.fileMenuRecentFilesMenu.addFile(projectFile);
                projectChooser.setSelectedFile(projectFile);
                setTitle();
                statusBar.setText(Msg.get("ui.projectLoaded") + " " + projectFile.getAbsolutePath());
            }
            // Unless isJustPreferences holds, hints are suppressed for the rest of this load so
            // the project's own values are not overwritten. The finally block turns them back on.
            if (!isJustPreferences(props))
                loadHints = false;
            if (!engine.getSkinDir().exists()) {
                int answer = JOptionPane.showConfirmDialog(this, Msg.get("ui.missingSkin", engine.getSkin()),
                        Msg.get("ui.missingSkinTitle"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
                if (answer == JOptionPane.YES_OPTION) {
                    SkinManager sm = new SkinManager();
                    // After the skin installs, the whole project is loaded again through the
                    // callback.
                    sm.installSkin(engine.getSkin(),
                            new URL(MileNixSite.getInstance().getSkinDownloadUrl(engine.getSkin())),
                            () -> doLoadProject(projectFile));
                }
            }
            if (!albumExplorer.isPreviewTabShowing()) {
                albumExplorer.setExplorerView();
            }
            // Removing the listener before adding it keeps it registered once across repeated
            // loads. Any pending mark-as-clean task from an earlier load is cancelled first.
            removePropertyChangeListener("skinLoaded", markAsCleanListener);
            if (markAsCleanFuture != null) {
                markAsCleanFuture.cancel(false);
                markAsCleanFuture = null;
            }
            addPropertyChangeListener("skinLoaded", markAsCleanListener);
            // Tags the skin change so the combo's listener can tell it apart from a user's own
            // skin choice.
            mainSettingsPanel.skin.setActionCommand("comboBoxChangedDuringProjectLoading");
            mainSettingsPanel.setSelectedSkin(engine.getSkin());
            engine2UI();
            albumExplorer.selectRootFolderInTreeView();
            if (engine.isNotifyNotes() && engine.getNotes().length() > 0) {
                final JNotification n = new JNotification();
                n.setType(JNotification.Type.TIP);
                JHtmlBox box = new JHtmlBox(Msg.get("ui.projectHasNotes", "about:blank")) {
                    @Override
                    protected void linkActivated(javax.swing.event.HyperlinkEvent e) {
                        n.abortButton.doClick();
                        if (!MileNixFrame.this.settingsWindow.isVisible()) {
                            MileNixFrame.this.settingsWindow.pack();
                            MileNixFrame.this.settingsWindow.setVisible(true);
                        }
                        MileNixFrame.this.settingsWindow.toFront();
                        MileNixFrame.this.settingsWindow.buttonBarPane.show(MileNixFrame.this.settingsWindow.advancedPanel);
                        MileNixFrame.this.settingsWindow.advancedPanel.setSelectedComponent(MileNixFrame.this.settingsWindow.notesPanel);
                    }
                };
                n.setContent(box);
                n.setExpiration(10);
                showNotification(n);
            }
            loadingProject = false;
            firePropertyChange("projectLoaded", null, null);
            albumExplorer.explorer.requestFocusInWindow();
            return loaded = true;
        } catch (IOException ex) {
            engine2UI();
            setCursor(Cursor.getDefaultCursor());
            Debug.showErrorDialog(MileNixFrame.this, ex);
            return false;
        } catch (HeadlessException | BeanBinderException t) {
            statusBar.setText(t.getMessage());
            setCursor(Cursor.getDefaultCursor());
            Debug.showErrorDialog(MileNixFrame.this, t);
            return false;
        } finally {
            loadHints = true;
            loadingProject = false;
            configureCounter.workDone();
        }
    }

    /** Is a project currently loading? */
    public boolean isLoadingProject() {
        return loadingProject;
    }

    public AlbumProject getCurrentProject() {
        return albumExplorer.albumManager.getCurrentProject();
    }

    File getSkinDefaultsFile() {
        // Resolves to "<skin>-defaults.jap" in the config directory.
        return new File(MiniConfig.getMiniConfig().configDir, engine.getSkin() + "-defaults.jap");
    }

    /** Save defaults to skin specific file */
    void saveAsSkinDefault() {
        try {
            // Reads the UI first so the defaults match what is on screen. Project-specific paths
            // and notes are then stripped.
            ui2Engine();
            ProjectSettings settings = getProjectSettings();
            File f = getSkinDefaultsFile();
            removeProjectSpecific(settings.main);
            settings.save(f);
            statusBar.setText(Msg.get("ui.skinDefaultsSaved", f.getAbsolutePath()));
            JOptionPane.showMessageDialog(this, Msg.get("ui.skinDefaultsResetMessage"),
                    Msg.get("ui.saveAsSkinDefault"), JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException ex) {
            Debug.showErrorDialog(MileNixFrame.this, ex);
        }
    }

    /** Returns true on success and otherwise false */
    public boolean saveProject(File projectFile) {
        String fileName = projectFile.getName();
        // For example "trip" becomes "trip.jap".
        if (!fileName.endsWith(".jap"))
            fileName += ".jap";
        projectFile = new File(projectFile.getParentFile(), fileName);
        try {
            ui2Engine();
            markAsClean();
            ProjectSettings settings = getProjectSettings();
            // Saving as the defaults file folds in global config and preferences but leaves out
            // the image and remote directories.
            if (projectFile.equals(defaultProjectFile)) {
                BeanBinder.getProperties(Config.getConfig(), settings.main);
                PropertyBinder.getProperties(preferencesWindow, settings.main);
                // Remove directory, we dont want to store this
                settings.main.remove("directory");
                settings.main.remove("remoteDirectory");
            } else {
                // Marks a project stored inside its own image directory.
                if (projectFile.getParentFile().equals(new File(engine.getDirectory()))) {
                    settings.main.put("ignoreDirectory", "true");
                }
                frameMenus.fileMenuRecentFilesMenu.addFile(projectFile);
                frameMenus.fileMenuSaveItem.setEnabled(true);
                projectChooser.setSelectedFile(projectFile);
                setTitle();
                AlbumProject ap = getCurrentProject();
                ap.setProjectFile(projectFile);
                albumExplorer.albumManager.setCurrentProject(ap);
                // The existing file is copied to e.g. "trip.jap.bak" before being overwritten.
                if (preferencesWindow.backupProjects.isSelected() && projectFile.exists()) {
                    File backupFile = new File(projectFile.getParentFile(), projectFile.getName() + ".bak");
                    IO.copyFile(projectFile, backupFile);
                }
            }
            settings.save(projectFile);
            statusBar.setText(Msg.get("ui.projectSaved") + " " + projectFile.getAbsolutePath());
            return true;
        } catch (Exception ex) {
            Debug.showErrorDialog(MileNixFrame.this, ex);
            statusBar.setText(ex.getMessage());
            return false;
        }
    }

    private void importSettingsFromFile(File f) {
        try {
            Properties props = IO.readPropertyFile(f);
            importSettings(props, f.getAbsolutePath());
        } catch (java.io.IOException ex) {
            Debug.showFriendlyErrorDialog(this, ex);
        }
    }

    private boolean isOwningAlbum(String fromPath) {
        try {
            // Anything other than an http or https path counts as owned. A remote path is owned
            // only when its host matches the web root host of a configured account.
            if (!fromPath.startsWith("http:") && !fromPath.startsWith("https:"))
                return true;
            URL fromURL = new URL(fromPath);
            String fromHost = fromURL.getHost();
            AccountManager mgr = AccountManager.getInstance();
            Enumeration<AccountProfile> e = mgr.getAccounts().elements();
            while (e.hasMoreElements()) {
                AccountProfile ap = e.nextElement();
                try {
                    URL u = new URL(ap.getWebRootURL());
                    if (fromHost.equals(u.getHost()))
                        return true;
                } catch (MalformedURLException ignored) {
                }
            }
            return false;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Keys tied to one album, removed before settings are reused as skin defaults or imported into
     * another project.
     */
    static void removeProjectSpecific(Properties props) {
        props.remove("directory");
        props.remove("outputDirectory");
        props.remove("accountProfileName");
        props.remove("remoteDirectory");
        props.remove("notes");
    }

    private void importSettings(Properties props, final String fromPath) {
        removeProjectSpecific(props);
        String newSkin = props.getProperty("skin");
        if (newSkin != null)
            engine.setSkin(newSkin);
        // Settings from a remote album on a host the user has no account for lose the skin values
        // listed in the skin's "preventCopy" property, or in the default list.
        if (!isOwningAlbum(fromPath)) {
            SkinProperties sp = engine.getSkinProperties();
            String preventCopy = sp.getProperty("preventCopy",
                    "backgroundImageName,logoName,customLink,customLinkText,watermark," + "googleSiteID,"
                            + "facebookAppId,fotomotoID,shopId,uploadPath,header,footer,headHook,bodyHook," + "playlist,"
                            + "debugMode,debugVars");
            // Splits on commas with any surrounding spaces, e.g. "logoName , header" removes
            // skin.logoName and skin.header.
            for (String v : preventCopy.split(" *,\\ *")) {
                props.remove("skin." + v);
            }
        }
        BeanBinder.setProperties(engine, props);
        engine.setSkinVariables(MileNixUtilities.getSkinVariables(props));
        engine.setUserVariables(MileNixUtilities.getUserVariables(props));
        // With loadHints false, applyHints returns at once, so selecting the imported skin keeps
        // the imported values instead of replacing them with the skin's hints.
        try {
            loadHints = false;
            loadingProject = true;
            mainSettingsPanel.setSelectedSkin(engine.getSkin());
        } finally {
            loadHints = true;
            loadingProject = false;
        }
        if (!engine.getSkinDir().exists()) {
            int answer = JOptionPane.showConfirmDialog(this, Msg.get("ui.missingSkin", engine.getSkin()),
                    Msg.get("ui.missingSkinTitle"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
            if (answer == JOptionPane.YES_OPTION) {
                SkinManager sm = new SkinManager();
                try {
                    String skin = engine.getSkin();
                    sm.installSkin(skin, new URL(MileNixSite.getInstance().getSkinDownloadUrl(skin)), () -> {
                        engine2UI();
                        statusBar.setText(Msg.get("ui.importSettingsDone", fromPath));
                    });
                } catch (MalformedURLException ex) {
                    Debug.showErrorDialog(MileNixFrame.this, ex);
                }
                // Returning here skips the immediate UI refresh. The install callback does it once
                // the skin exists.
                return;
            }
        }
        engine2UI(true);
        statusBar.setText(Msg.get("ui.importSettingsDone", fromPath));
    }

    /** returns an empty string if the project has not been saved yet */
    public String getProjectName() {
        File projectFile = projectChooser.getSelectedFile();
        // Web-safe name of the folder holding the project file.
        return (projectFile != null ? IO.webSafe(projectFile.getParentFile().getName()) : "");
    }

    /** returns null if the project has not been saved yet */
    public File getProjectDir() {
        // Also null before the project chooser exists.
        File projectFile = projectChooser != null ? projectChooser.getSelectedFile() : null;
        return (projectFile != null ? projectFile.getParentFile() : null);
    }

    public ProjectSettings getProjectSettings() {
        return new ProjectSettings(engine);
    }

    public void engine2UI() {
        engine2UI(false);
    }

    /**
     * Update the UI with the engine values
     *
     * @param quick do not notify the skin selection listener while reading the model
     */
    void engine2UI(boolean quick) {
        try {
            // Detaching the skin listener while the model is read stops the combo update from
            // being treated as a new skin choice. It is reattached right after.
            if (quick) {
                mainSettingsPanel.skin.removeActionListener(mainSettingsPanel.skinSelectedActionListener);
            }
            settingsWindow.userVariablesTable.clear();
            // Copied into a TreeMap so the table lists user variables sorted by name.
            Map<String, Object> vars = new TreeMap<>(engine.getUserVariables());
            settingsWindow.userVariablesTable.putAll(vars);
            binder.readModel(engine);
            if (quick) {
                mainSettingsPanel.skin.addActionListener(mainSettingsPanel.skinSelectedActionListener);
            }
            settingsWindow.videosPanel.videoParametersTable.setData(engine.getVideoParameters());

            // The skin UI may be Swing, JavaFX or a web page, and each kind has its own binder.
            Object ui = getSkinUI();
            if (ui instanceof JComponentHolder) {
                JComponentHolder skinUI = (JComponentHolder) ui;
                PropertyBinder.syncUI(new HashMap<>(vars), skinUI);
                PropertyBinder.syncUI(engine.getSkinVariables(), skinUI);
            } else if (ui instanceof Parent) {
                FXBinder.syncUI(vars, (Parent) ui);
                FXBinder.syncUI(engine.getSkinVariables(), (Parent) ui);
            } else if (ui instanceof JWebBrowser) {
                WebBinder.syncUI(vars, ((JWebBrowser) ui).getBrowser().getEngine());
                WebBinder.syncUI(engine.getSkinVariables(), ((JWebBrowser) ui).getBrowser().getEngine());
            }

            initView();
            fixUIdisabling();
            repaint();
        } catch (Exception ex) {
            Debug.showErrorDialog(MileNixFrame.this, ex);
            statusBar.setText(ex.getMessage());
        }
    }

}
