/*
 * Builds the main settings panel for picking a skin and style and for starting the make, preview
 * and publish actions. Picking a skin runs skinSelectedActionListener, which switches the engine's
 * skin and refills the style combo. It also enables or disables the settings controls the skin
 * supports, applies hints or saved defaults, and may run the skin's main class or onload script on
 * a daemon thread while loadCounter and the frame's configureCounter stay raised. Picking a style
 * runs styleChanged, which pushes the style's hint file into the settings and skin UIs. Most state
 * lives in the parent frame, its engine and its settings window, which this panel reads and
 * changes.
 */
package se.dradedex.milenix;

import digfx.util.FXBinder;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.Parent;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import net.milenix.util.Profiler;
import net.miginfocom.swing.MigLayout;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.JFallbackLabel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JNotification;
import se.dradedex.component.JPopupButton;
import se.dradedex.component.JSmartComboBox;
import se.dradedex.component.JSmartSeparator;
import se.dradedex.component.JToolBarButton;
import se.dradedex.component.MarginIcon;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.tags.ElementException;
import se.dradedex.util.AliasAction;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.Item;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.NameValue;
import se.dradedex.util.Platform;
import se.dradedex.util.PropertyBinder;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.VersionNumber;
import se.dradedex.util.WebBinder;
import se.dradedex.util.WorkCounter;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * Control panel in main program.
 */
public class JMainSettingsPanel extends JPanel implements JComponentHolder {
    /**
     * Owning frame, set by the constructor before init runs; nearly every listener below reads its
     * engine, actions, status bar or settings window.
     */
    private MileNixFrame parent;

    /**
     * Lets only subdirectories of the skins folder become entries in the skin combo.
     */
    static class DirectoryFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            return file.isDirectory();
        }
    }
    /**
     * Header label for the skin and style rows; its text is set again by setTexts.
     */
    @Text("ui.skinAndStyle") JLabel skinAndStyleLabel = new JFallbackLabel();
    /**
     * Skin chooser whose model holds one NameValue per skin directory plus the moreSkins sentinel
     * entry. Selecting the sentinel never changes the selection: it only opens the skins web page
     * in a browser, deferred to the event queue. Any other item passes on to the normal JComboBox
     * selection, which also fires skinSelectedActionListener.
     */
    JComboBox skin = new JSmartComboBox(new SkinComboBoxModel()) {
        @Override
        public void setSelectedItem(Object anObject) {
            if (anObject == SkinComboBoxModel.moreSkins) {
                SwingUtilities.invokeLater(() -> {
                    try {
                        // Query parameters are appended to the skins page address so the visit is
                        // tagged as coming from the skin chooser.
                        BrowserLauncher.openURL(MileNixSite.getInstance().getSkinsUrl() + "/?utm_source=client&utm_medium=downloadSkinsLink&utm_campaign=skinChooser");
                    } catch (IOException ex) {
                        Logger.getLogger(JMainSettingsPanel.class.getName()).log(Level.SEVERE, null, ex);
                    }
                });
            }
            else {
                super.setSelectedItem(anObject);
            }
        }
    };
    /**
     * Alias actions built in init from the frame's shared actions; setupButtons puts either the
     * background pair or the foreground pair on the two main buttons.
     */
    @Text("ui.makeAlbum") @ToolTipText("ui.makeInBackground") @Icon("20x20/btn-make-bg.svg") Action makeInBackgroundAction;
    @Text("ui.upload") @ToolTipText("ui.uploadInBackground") @Icon("20x20/btn-upload-bg.svg") Action uploadInBackgroundAction;
    @Icon("20x20/btn-make.svg") Action makeAction;
    @Icon("20x20/btn-upload.svg") Action uploadAction;
    JComboBox style = new JSmartComboBox();
    JLinkLabel moreSkinsLink = new JLinkLabel();
    private JRadioButton makeChanges = new JRadioButton();
    private JRadioButton makeAll = new JRadioButton();
    /**
     * Groups the two make-mode radio buttons so only one is selected; "all" starts out selected.
     * Their action commands are the strings "true" and "false", so the selected button's command
     * can be read as a boolean meaning "make only changes".
     */
    public ButtonGroup appendImages = new ButtonGroup() {
        {
            add(makeChanges);
            add(makeAll);
            makeAll.setSelected(true);
            makeChanges.setActionCommand("true");
            makeAll.setActionCommand("false");
        }
    };
    private JCollapsiblePanel collapsiblePanel = new JCollapsiblePanel(new MigLayout());
    private JPopupButton makeAlbumButton;
    private JPopupButton publishButton;
    private JButton previewButton;
    private JButton previewRemoteButton;
    private JButton settingsButton;

    private PropertyChangeListener rootPropertyListener;

    /**
     * Rescans the skins folder each time the mouse enters the combo's first child component, so
     * skins installed since the last scan show up before the list is opened.
     */
    private MouseListener skinsScanner = new MouseAdapter() {
        @Override
        public void mouseEntered(MouseEvent e) {
            scanSkins();
        }
    };
    /**
     * Shared by the skin and style combos: showing either popup sets the skin glass pane and
     * preview image and shows the frame's skin preview, and closing it hides the preview again.
     */
    private PopupMenuListener skinPreviewer = new PopupMenuListener() {
        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent) { // NOSONAR
            parent.setSkinGlassPane();
            parent.setPreviewImage();
            parent.skinPreview.setVisible(true);
        }

        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) { // NOSONAR
            parent.skinPreview.setVisible(false);
        }

        @Override
        public void popupMenuCanceled(PopupMenuEvent popupMenuEvent) { // NOSONAR
            // do nothing
        }
    };
    /**
     * Most recent skin loading thread, kept so interruptSkinLoading can abort it before a new one
     * starts.
     */
    SkinLoadingThread scheduledOnLoadThread;
    /**
     * Runs on every skin selection, including the re-selection that scanSkins triggers when the
     * chosen skin changes. The old skin name and family are captured before the engine switches,
     * so the family test further down can compare old against new.
     */
    ActionListener skinSelectedActionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            parent.albumExplorer.updateStatusBar();
            String oldSkin = parent.engine.getSkin();
            SkinProperties oldSkinProperties = parent.engine.getSkinProperties();
            String oldFamily = oldSkinProperties.getProperty("skinFamily", oldSkin);
            
            // Aborts any load still running for the previous skin before the counters are raised
            // again for this one.
            parent.abortCurrentSkinLoading();
            
            // Both counters go up here and must come down exactly once: either right away when the
            // skin has neither a main class nor an onload script, or in the loading thread's
            // finally block.
            loadCounter.workStarted();
            parent.configureCounter.workStarted();
            NameValue<File> selectedSkin = (NameValue<File>) skin.getSelectedItem();
            parent.engine.setSkin(selectedSkin.name);
            Tracer.getInstance().trace("skin selected", selectedSkin.name);
            parent.fireSkinChanged(new MileNixEvent(this));
            checkForSkinUpdate();
            // Clears the frame's skin UI so no control panel from the old skin stays in place
            // while the new one loads.
            parent.setSkinUI((ControlPanel) null);
            Object selectedStyle = style.getSelectedItem();
            // The style listener is detached while the style combo is emptied and refilled, so the
            // repopulation does not run styleChanged for each transient selection.
            style.removeActionListener(styleSelectedActionListener);
            style.removeAllItems();
            File skinDir = selectedSkin.value;
            SkinProperties sp = parent.engine.getSkinProperties();
            // Thumbnail layout controls follow the skin's flag. Slides are enabled only when
            // slide.htt exists and is non-empty, so a zero-byte template counts as absent.
            parent.settingsWindow.thumbnailLayoutPanel.setEnabled(sp.isEnableThumbnailLayout());
            parent.settingsWindow.thumbnailLayoutPanel.setToolTipText(sp.isEnableThumbnailLayout() ? "" : Msg.get("ui.notUsedBySkin"));
            File slideTemplateFile = new File(skinDir, "slide.htt");
            parent.settingsWindow.slides.setEnabled(slideTemplateFile.exists() && slideTemplateFile.length() > 0);
            // These two names are dropped from the saved map before handleUIDisabling restores the
            // old disabled controls, so their enabled state, just set from this skin, is not
            // overwritten.
            disabledControls.remove("thumbnailLayoutPanel");
            disabledControls.remove("slides");
            handleUIDisabling(sp);
            parent.settingsWindow.variantsPanel.setVisible(sp.isSupportsVariants());
            parent.settingsWindow.noVariantSupportLabel.setVisible(!sp.isSupportsVariants());
            // Folder thumbnail settings show only when supportsFolderThumbs is exactly "true"; an
            // absent property or any other value hides all three controls.
            boolean supportsFolderImages = "true".equals(sp.getProperty("supportsFolderThumbs"));
            parent.settingsWindow.folderThumbSizeLabel.setVisible(supportsFolderImages);
            parent.settingsWindow.folderThumbSize.setVisible(supportsFolderImages);
            parent.settingsWindow.processFolderThumbs.setVisible(supportsFolderImages);
            parent.skinVersion = sp.getVersion();
            MileNixUtilities.fillCombo(style, new File(skinDir, "styles"), new StyleFileFilter());
            // Keeps the previously chosen style when the new skin has an equal entry; otherwise
            // setSelectedItem leaves the index at -1 and the first style is picked, unless the
            // skin has no styles at all.
            style.setSelectedItem(selectedStyle);
            if ((style.getSelectedIndex() == -1) && (style.getItemCount() > 0)) {
                style.setSelectedIndex(0);
            }
            style.addActionListener(styleSelectedActionListener);
            // Hints are skipped only when a project is open, the skin really changed and the
            // families match. The old family falls back to the old skin name, so switching from a
            // skin "A" with no skinFamily to a skin "B" whose skinFamily is "A" keeps the current
            // skin variables.
            if (parent.albumExplorer.isProjectLoaded() && !selectedSkin.name.equals(oldSkin) && oldFamily.equals(sp.getProperty("skinFamily"))) {
                System.out.println("Ignoring skin hints. Same family: " + oldFamily);
                parent.engine.setSkinVariables(parent.engine.getSkinVariables());
            }
            else {
                parent.applyHints();
            }
            File skinDefaultsFile = parent.getSkinDefaultsFile();
            // Saved skin defaults apply only when no project is loading, the event is real and Alt
            // was not held; a null event or an Alt-click selects the skin without them.
            // Project-specific keys are stripped from the file before it reaches the engine.
            if (!parent.loadingProject && ((e != null) && ((e.getModifiers() & ActionEvent.ALT_MASK) == 0)) && skinDefaultsFile.exists()) {
                try {
                    Properties defaults = IO.readPropertyFile(skinDefaultsFile);
                    MileNixFrame.removeProjectSpecific(defaults);
                    parent.engine.setProperties(defaults);
                    parent.engine2UI();
                    parent.statusBar.setText(Msg.get("ui.skinDefaultsApplied"));
                }
                catch (IOException ex) {
                    Logger.getLogger(JMainSettingsPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            String req = sp.getProperty("requiredMilenixVersion");
            VersionNumber current = new VersionNumber(AlbumBean.getInternalVersion());
            // Nothing is prompted when requiredMilenixVersion is absent. A required version above
            // the running one offers an upgrade, and accepting it exits the program after the
            // browser opens.
            if ((req != null) && current.compareTo(new VersionNumber(req)) < 0) {
                int answer = JOptionPane.showConfirmDialog(parent, Msg.get("ui.upgradeRecommended", selectedSkin, req), Msg.get("ui.upgradeRecommendedTitle"),
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (answer == JOptionPane.YES_OPTION) {
                    try {
                        // The uic parameter is appended only when the license is valid and the
                        // license manager reports a non-null value for it.
                        String uic = "";
                        LicenseManager mgr = MileNixContext.getInstance().getLicenseManager();
                        if (mgr.isLicenseValid()) {
                            if (((LicenseManagerImpl) mgr).getUIC()!=null) {
                                uic += "&uic="+((LicenseManagerImpl) mgr).getUIC();
                            }
                        }
                        
                        BrowserLauncher.openURL(MileNixSite.getTrueInstance().getUpgradeUrl()+"?utm_source=client&utm_medium=yesButton&utm_campaign=skinNeedsUpdatedMileNix"+uic);
                        parent.doExit();
                    }
                    catch (IOException | ElementException e1) {
                    }
                }
            }
            // Passing null lets Swing compute the settings window's preferred size again, now that
            // different controls are visible for the new skin.
            parent.settingsWindow.setPreferredSize(null);
            String mainClassName = sp.getProperty("mainClass");
            File onLoadScript = AlbumBean.resolveScriptFile(selectedSkin.value, "onload");
            // With no onload script and no mainClass there is nothing to run, so the counters come
            // down and skinLoaded fires at once on the event thread.
            if (!onLoadScript.exists() && mainClassName == null) {
                loadCounter.workDone();
                parent.configureCounter.workDone();
                parent.fireSkinLoaded();
            }
            else {
                String statusMessage = Msg.get("ui.loadingSkinInfo", selectedSkin)+"...";
                parent.statusBar.pushText(statusMessage);
                parent.progressSpinner.workStarted();
                // Make, force rebuild and test make are disabled while the skin's code runs, since
                // that code may still be setting up the skin's controls.
                parent.actions.makeAction.setEnabled(false);
                parent.actions.forceRebuildAction.setEnabled(false);
                parent.actions.makeTestAction.setEnabled(false);
                interruptSkinLoading();
                // Daemon thread, so an unfinished skin load does not keep the JVM running at exit.
                scheduledOnLoadThread = new SkinLoadingThread() {
                    {
                        setDaemon(true);
                    }

                    @Override
                    public void run() {
                        // Skin loading waits on MileNix.initializedOkMonitor, so it runs only when
                        // the holder of that monitor is not inside its own critical section.
                        synchronized (MileNix.initializedOkMonitor) {
                            Stopwatch sw = new Stopwatch("Skin loading");
                            sw.start();
                            try {
                                try (final Profiler.Sample _s = Profiler.profile("Skin loading")) {
                                    Map<String, Object> controls = null;
                                    // A mainClass property takes precedence over the onload
                                    // script. The class comes from the script environment's class
                                    // loader and is built with its no-argument constructor; only a
                                    // MileNixPlugin instance receives init with the plugin
                                    // context.
                                    if (mainClassName != null) {
                                        ClassLoader cl = parent.engine.getScriptEnvironment().classLoader;
                                        Class mainClazz = cl.loadClass(mainClassName);
                                        Object main = mainClazz.getDeclaredConstructor().newInstance();
                                        if (main instanceof MileNixPlugin) {
                                            ((MileNixPlugin) main).init(parent.context.getPluginContext());
                                        }
                                    }
                                    else if (onLoadScript.exists()) {
                                        parent.engine.initInterpreter();
                                        parent.executeScript(onLoadScript, controls);
                                    }
                                }
                            }
                            catch (InvocationTargetException ex) {
                                Debug.showErrorDialog(parent, ex.getCause());
                            }
                            catch (ReflectiveOperationException ex) {
                                Debug.showErrorDialog(parent, ex);
                            }
                            finally {
                                // The status text, spinner and directory refresh are handed to the
                                // event thread, while the counters are lowered directly on this
                                // thread; every outcome, success or failure, reaches this block.
                                SwingUtilities.invokeLater(() -> {
                                    parent.statusBar.popText(statusMessage);
                                    parent.progressSpinner.workDone();
                                    parent.directorySelected();
                                });
                                
                                loadCounter.workDone();
                                parent.configureCounter.workDone();
                                sw.print();
                                parent.changeStatus.refresh();
                            }
                        }
                    }
                };
                scheduledOnLoadThread.start();
            }
        }

        // Runs on its own thread so the repository lookup does not block the event thread. It acts
        // only when the skin has a version property and the repository's current version is
        // greater than that version. Example: installed 3.1 and repository 3.2 gives compareTo >
        // 0, so a high-priority notification is built, unless the user already dismissed it.
        private void checkForSkinUpdate() {
            new Thread("Skin update checker") {
                @Override
                public void run() {
                    try {
                        SkinProperties skinProps = parent.engine.getSkinProperties();
                        
                        String iv = skinProps.getProperty("version");
                        if (iv != null) {
                            VersionNumber installedVersion = new VersionNumber(iv);
                            SkinProperties.RepositoryProperties rp = skinProps.getRepositoryProperties();
                            if (rp.getCurrentVersion().compareTo(installedVersion)>0) {
                                String skinName = parent.engine.getSkin();
                                JNotification n = new JNotification();
                                n.setType(JNotification.Type.SKIN);
                                String msg = Msg.get("ui.newSkinUpdate", skinName, rp.getCurrentVersion(), rp.getFormattedLastUpdated(), URLDecoder.decode(rp.getSkinPage(), "UTF-8"), installedVersion, MileNixSite.getInstance().getSkinDownloadUrl(skinName));
                                // When the update needs a newer program version than the running
                                // one, that requirement is appended to the message.
                                if (rp.getRequiredMileNixVersion()!=null && rp.getRequiredMileNixVersion().compareTo(new VersionNumber(AlbumBean.getInternalVersion()))>0) {
                                    msg += ". "+Msg.get("ui.requiresMileNixVersion", rp.getRequiredMileNixVersion());
                                }
                                JHtmlBox box = new JHtmlBox(msg) {
                                    @Override
                                    protected void linkActivated(HyperlinkEvent e) {
                                        String address = e.getURL().toExternalForm();
                                        // A click on this skin's download address installs the
                                        // update in place and closes the notification; every other
                                        // link is handled by the default link behavior.
                                        if (address.equals(MileNixSite.getInstance().getSkinDownloadUrl(skinName))) {
                                            SkinManager sm = new SkinManager();
                                            n.abortButton.doClick();
                                            sm.installSkin(skinName, e.getURL(), null);
                                        }
                                        else {
                                            super.linkActivated(e);
                                        }
                                    }
                                };
                                n.setContent(box);
                                n.setPriority(JNotification.Priority.HIGH);
                                n.setExpiration(15);
                                // Dismissal is remembered, and the close button's tooltip says it
                                // hides the notice for this version; isDismissedBefore then
                                // suppresses it.
                                n.setRememberDismissed(true);
                                n.setCloseButtonToolTipText(Msg.get("ui.dontShowAgainForThisVersion"));
                                if (!n.isDismissedBefore()) {
                                    parent.showNotification(n);
                                }
                            }
                        }
                    }
                    catch (IOException e) {
                        // Something wrong: do not show update info
                        return;
                    }
                }
            }.start();                                        
        }
    };

    /**
     * Names of components the current skin disabled, each mapped to the tooltip it had before, so
     * the next skin can restore it.
     */
    private Map<String, String> disabledControls = new HashMap<>();

    /**
     * Restores the components the previous skin disabled and then disables the ones the new skin
     * lists. Because the restore pass runs first and the map is then cleared, a control listed by
     * both skins ends up disabled with its original tooltip still saved.
     */
    private void handleUIDisabling(SkinProperties sp) {
        parent.binder.walkComponents((name, comp) -> {
            if (disabledControls.keySet().contains(name)) {
                comp.setEnabled(true);
                comp.setToolTipText(disabledControls.get(name));
            }
        });
        disabledControls.clear();
        Set<String> disabledNames = new HashSet<>();
        // The list is comma-separated with at most one space after each comma. Example: "slides,
        // titleLabel" splits into "slides" and "titleLabel", and the set then also holds
        // "slidesLabel" and "titleLabelLabel", so a control and its label are disabled together.
        for (String disabledName: sp.getProperty("disabledControls", "").split(",\\s?")) {
            // Ensure that both base name and Label version is included in the set
            disabledNames.add(disabledName);
            disabledNames.add(disabledName+"Label");
        }
        if (!disabledNames.isEmpty()) {
            parent.binder.walkComponents((name, comp) -> {
                if (disabledNames.contains(name)) {
                    // The original tooltip is saved before it is replaced with the
                    // disabled-by-skin message, which the restore pass puts back.
                    disabledControls.put(name, comp.getToolTipText());
                    comp.setEnabled(false);
                    comp.setToolTipText(Msg.get("ui.disabledBySkin"));
                }
            });
        }
    }

    /**
     * Applies a style to the engine and, when all three conditions hold, loads styles/<style>.jap
     * as layout hints: the file exists, the layout-hints preference is on, and no project is
     * loading. The hints split into ordinary and skin variables. Without a valid license they are
     * merged into the frame's freeSettings maps, when those exist, instead of fresh maps. The skin
     * variables are pushed into whichever kind of skin UI is present: a Swing component holder, a
     * JavaFX node or a web browser engine.
     */
    void styleChanged(String styleName) {
        parent.engine.setStyle(styleName);
        NameValue<File> selectedSkin = (NameValue<File>) skin.getSelectedItem();
        File skinDir = selectedSkin.value;
        File styleDir = new File(skinDir, "styles");
        File hintsFile = new File(styleDir, styleName + ".jap");
        if (hintsFile.exists() && parent.preferencesWindow.useLayoutHints.isSelected() && !parent.isLoadingProject()) {
            try {
                Properties styleHints = IO.readPropertyFile(hintsFile);
                Map vars = new HashMap();
                Map skinVars = new HashMap();
                if (!parent.context.getLicenseManager().isLicenseValid() && parent.freeSettings != null) {
                    vars = parent.freeSettings.main;
                    skinVars = parent.freeSettings.skin;
                }
                vars.putAll(MileNixUtilities.getOrdinaryVariables(styleHints));
                skinVars.putAll(MileNixUtilities.getSkinVariables(styleHints));
                Object ui = parent.getSkinUI();
                if (ui != null) {
                    if (ui instanceof JComponentHolder) {
                        PropertyBinder.syncUI(skinVars, (JComponentHolder) ui);
                    } else if (ui instanceof Parent) {
                        FXBinder.syncUI(skinVars, (Parent) ui);
                    } else if (ui instanceof JWebBrowser) {
                        WebBinder.syncUI(skinVars, ((JWebBrowser) ui).getBrowser().getEngine());
                    }
                }
                PropertyBinder.syncUI(vars, parent.settingsWindow);
                
                // Copies the updated UI back into the engine unless the binder reports it is still
                // syncing the UI.
                if (!BeanBinder.isSynchingUI()) {
                    parent.ui2Engine();
                }
            } catch (IOException ex) {
                // A hint file that exists but cannot be read is rethrown unchecked to the caller,
                // normally the style listener.
                throw new RuntimeException(ex);
            }
        }

    }
    /**
     * Handles style picks. A null event or the "comboBoxChangedDuringProjectLoading" command skips
     * styleChanged and the styleChanged event, and resets the skin combo's action command to
     * "comboBoxChanged".
     */
    ActionListener styleSelectedActionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if ((e != null) && !"comboBoxChangedDuringProjectLoading".equals(e.getActionCommand())) {
                parent.setPreviewImage();
                Item item = (Item) style.getSelectedItem();
                if (item != null) {
                    styleChanged((String) item.item);
                }
                parent.fireStyleChanged(new MileNixEvent(parent));
            }
            else {
                skin.setActionCommand("comboBoxChanged");
            }
        }
    };

    /**
     * True while any skin selection started by this panel has not yet lowered loadCounter,
     * including a load still running on its background thread.
     */
    public boolean isLoadingSkin() {
        return loadCounter.getCount() > 0;
    }

    /**
     * Aborts the last loading thread only when it is still alive; a finished or never-started
     * thread is left alone.
     */
    void interruptSkinLoading() {
        if (scheduledOnLoadThread != null) {
            if (scheduledOnLoadThread.isAlive()) {
                System.out.println("Interrupting");
                scheduledOnLoadThread.abort();
            }
        }
    }
    
    /**
     * Sets the frame first, because init and every listener read it.
     */
    public JMainSettingsPanel(MileNixFrame frame) {
        parent = frame;
        init();
    }

    public void reloadSkin() {
        parent.reloadSkin();
    }
    
    /**
     * Field initializers run before the constructor body, so this counter already exists when init
     * triggers the first skin selection through scanSkins.
     */
    private WorkCounter loadCounter = new WorkCounter();

    /**
     * Order matters: the alias actions must exist before setupPanel puts them on buttons, and
     * scanSkins fills the skin combo before renderers and listeners are attached.
     */
    private void init() {
        makeInBackgroundAction = new AliasAction(parent.actions.makeInBackgroundAction);
        uploadInBackgroundAction = new AliasAction(parent.actions.uploadInBackgroundAction);
        makeAction = new AliasAction(parent.actions.makeAction);
        uploadAction = new AliasAction(parent.actions.publishAction);
        Msg.maintainTranslated(this);
        scanSkins();
        // On platforms other than macOS the combo is marked as a table cell editor, a client
        // property read by Swing's combo box UI, and its popup is hidden after each action.
        if (!Platform.isMac()) {
            skin.putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);
            skin.addActionListener((ActionEvent evt) -> {
                JComboBox combo = (JComboBox) evt.getSource();
                combo.hidePopup();
            });
        }
        skinAndStyleLabel.setFont(MileNixFrame.HEADER_FONT);
        skin.getComponent(0).addMouseListener(skinsScanner);
        skin.addPopupMenuListener(skinPreviewer);
        style.addPopupMenuListener(skinPreviewer);
        previewButton = new JToolBarButton(parent.actions.viewAlbumAction, false);
        previewRemoteButton = new JToolBarButton(parent.actions.viewRemoteAlbumAction, false);
        settingsButton = new JButton(parent.actions.settingsAction);
        settingsButton.setIcon(new MarginIcon(2, Icons.get("btn-settings", 20)));
        // Each time the frame's rootFolder changes, a listener is put on the new root's
        // properties. It enables viewing the remote album and share mode only when albumURL is
        // set, and it is run once with null straight away so the actions match the current root.
        PropertyChangeListener rootListener = (PropertyChangeEvent evt) -> {
            AlbumObject root = parent.albumExplorer.getRootFolder();
            rootPropertyListener = (PropertyChangeEvent evt1) -> {
                String albumURL = (String) root.getProperties().get("albumURL");
                boolean isPublished = (albumURL != null);
                parent.actions.viewRemoteAlbumAction.setEnabled(isPublished);
                parent.actions.viewRemoteAlbumAction.putValue(Action.NAME, isPublished ? Msg.get("ui.publishedTo", albumURL) : Msg.get("ui.notPublished"));
                parent.actions.viewRemoteAlbumAction.putValue(Action.SHORT_DESCRIPTION, isPublished ? Msg.get("ui.publishedTo", albumURL) : Msg.get("ui.notPublished"));
                parent.albumExplorer.shareModeAction.setEnabled(isPublished);
                // A project counts as loaded when the root exists and has a non-empty name. The
                // share-mode tooltip is cleared when the album is published or no project is open,
                // and reads "not published" otherwise.
                boolean projectLoaded=root!=null && root.getName().length()>0;
                boolean showToolTip = isPublished || !projectLoaded;
                parent.albumExplorer.shareModeAction.putValue(Action.SHORT_DESCRIPTION, showToolTip ? null : Msg.get("ui.notPublished"));
            };
            rootPropertyListener.propertyChange(null);
            root.getProperties().addPropertyChangeListener(rootPropertyListener);
        };
        parent.addPropertyChangeListener("rootFolder", rootListener);
        // Lets skin archives be dropped on the skin combo. Only drags that carry a Java file list
        // are accepted, and only as a copy.
        DropTarget skinDropTarget = new DropTarget() {
            @Override
            public void dragEnter(DropTargetDragEvent e) {
                if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    e.acceptDrag(DnDConstants.ACTION_COPY);
                }
                else {
                    e.rejectDrag();
                }
            }

            @Override
            public void dragOver(DropTargetDragEvent e) {
                if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    e.acceptDrag(DnDConstants.ACTION_COPY);
                }
                else {
                    e.rejectDrag();
                }
            }

            @Override
            public void dragExit(DropTargetEvent e) {
                // Do nothing
            }

            @Override
            @SuppressWarnings("unchecked")
            public void drop(DropTargetDropEvent e) {
                if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    e.acceptDrop(DnDConstants.ACTION_COPY);
                    try {
                        List<File> files = (List<File>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                        e.dropComplete(true);
                        // Only the first dropped file is used. A name ending in .zip or .jaskin,
                        // compared in lower case, is installed on a daemon thread; any other file
                        // is accepted and then ignored.
                        final File f = files.get(0);
                        String name = f.getName().toLowerCase();
                        if (name.endsWith(".zip") || name.endsWith(".jaskin")) {
                            new Thread() {
                                {
                                    setDaemon(true);
                                }

                                @Override
                                public void run() {
                                    SkinManager sm = new SkinManager();
                                    sm.installSkin(f);
                                }
                            }.start();
                        }
                    }
                    catch (UnsupportedFlavorException | IOException ex) {
                        e.dropComplete(false);
                        Debug.showErrorDialog(JMainSettingsPanel.this, ex);
                    }

                    return;
                }
                e.rejectDrop();
            }
        };
        skin.setDropTarget(skinDropTarget);
        ListCellRenderer defaultRenderer = skin.getRenderer();
        // Wraps the default renderer: the moreSkins sentinel is drawn in link color, and skins
        // whose directory sits directly in the configured chained skins directory are drawn bold.
        skin.setRenderer(new ListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object obj, int index, boolean isSelected,
                    boolean cellHasFocus) {
                Component comp = defaultRenderer.getListCellRendererComponent(list, obj, index, isSelected, cellHasFocus);
                if (obj == SkinComboBoxModel.moreSkins) {
                    comp.setForeground(MileNixColor.linkText);
                    return comp;
                }
                else {
                    NameValue<File> item = (NameValue<File>) obj;
                    // An entry rendered as selected without focus, the highlighted row in the open
                    // list, updates the preview with that skin and its default style.
                    if (obj != null && isSelected && !cellHasFocus) {
                        parent.setPreviewImage(item, getDefaultStyleForSkin(item.value));
                    }
                    if (obj != null) {
                        Config cfg = Config.getConfig();
                        File skinDir = item.value;
                        if (comp instanceof JLabel) {
                            JLabel label = (JLabel) comp;
                            if (skinDir.getParentFile().equals(cfg.chainedSkinsDir.getDirectory())) {
                                label.setFont(label.getFont().deriveFont(Font.BOLD));
                            }
                        }
                    }
                    return comp;
                }
            }
        });
        ListCellRenderer styleRenderer = style.getRenderer();
        // Wraps the style renderer the same way, so the highlighted style row updates the preview
        // for the selected skin and that style's text.
        style.setRenderer(new ListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                if (isSelected && !cellHasFocus) {
                    if (value != null) {
                        parent.setPreviewImage((NameValue<File>) skin.getSelectedItem(), value.toString());
                    }
                }
                return styleRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
        });
        setupPanel();
    }

    /**
     * Shrinks a component's font by one point, keeping its family and style.
     */
    private static void setSmallerFont(JComponent comp) {
        Font f = comp.getFont();
        comp.setFont(f.deriveFont(f.getSize2D() - 1f));
    }

    /**
     * Rebuilds the publish popup from scratch on every call: the publish-window and
     * background-upload actions, a separator, then one radio item per account sharing a single
     * ButtonGroup so at most one is checked. Choosing an item stores its action command, which
     * defaults to the item text, as the engine's account profile name. Any failure is shown in an
     * error dialog.
     */
    private void updatePublishPopupMenu() {
        JPopupMenu menu = publishButton.getPopup();
        menu.removeAll();
        AccountManager manager = AccountManager.getInstance();
        ButtonGroup bg = new ButtonGroup();
        try {
            menu.add(parent.actions.showPublishWindowAction);
            menu.add(parent.actions.uploadInBackgroundAction);
            menu.addSeparator();
            DefaultListModel accounts = manager.getAccounts();
            for (Enumeration<AccountProfile> e = accounts.elements(); e.hasMoreElements();) {
                AccountProfile a = e.nextElement();
                JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(a.getName());
                menuItem.addActionListener((ActionEvent e1) -> MileNixContext.getInstance().getEngine().setAccountProfileName(e1.getActionCommand()));
                bg.add(menuItem);
                menu.add(menuItem);
            }
            setSelectedAccountProfile();
        }
        catch (Exception ex) {
            Debug.showErrorDialog(this, ex);
        }
    }

    /**
     * Checks the radio item whose text equals the engine's current account profile name; when none
     * matches, the first account item is checked instead. Without an engine nothing changes.
     */
    private void setSelectedAccountProfile() {
        if (MileNixContext.getInstance().getEngine()==null) {
            return;
        }
        JPopupMenu menu = publishButton.getPopup();
        AccountManager.getInstance();
        String selectedAccountProfile = MileNixContext.getInstance().getEngine().getAccountProfileName();
        // Try to find an account that is the same as the one that is being used by
        // the user / the project
        for (Component comp : menu.getComponents()) {
            if (comp instanceof JRadioButtonMenuItem) {
                JRadioButtonMenuItem item = (JRadioButtonMenuItem) comp;
                if (item.getText().equals(selectedAccountProfile)) {
                    item.setSelected(true);
                    return;
                }
            }
        }
        // If we could not find it, select *some* account. Top of list
        for (Component comp : menu.getComponents()) {
            if (comp instanceof JRadioButtonMenuItem) {
                JRadioButtonMenuItem item = (JRadioButtonMenuItem) comp;
                item.setSelected(true);
                return;
            }
        }
        // If the menu contains no account buttons at all, do nothing.
    }

    /**
     * Background mode puts the background make and upload aliases on the two buttons, otherwise
     * the foreground ones. setAction replaces the icon with the action's own, so the margin
     * wrapper is added afterwards and on every call.
     */
    private void setupButtons() {
        if (Config.getConfig().isBackgroundMode()) {
            makeAlbumButton.setAction(makeInBackgroundAction);
            publishButton.setAction(uploadInBackgroundAction);
        }
        else {
            makeAlbumButton.setAction(makeAction);
            makeAlbumButton.setToolTipText(null);
            publishButton.setAction(uploadAction);
        }
        makeAlbumButton.setIcon(new MarginIcon(2, makeAlbumButton.getIcon()));
        publishButton.setIcon(new MarginIcon(2, publishButton.getIcon()));
    }

    /**
     * Creates the make and publish popup buttons, wires them to background-mode, account and
     * engine changes, and lays out the panel in MigLayout rows. The "sg btn" size group gives the
     * make and publish buttons equal size, and each row ends with a small toolbar button.
     */
    private void setupPanel() {
        if (Platform.isMac()) {
            setSmallerFont(skin);
            setSmallerFont(style);
            setSmallerFont(moreSkinsLink);
            setSmallerFont(makeAll);
            setSmallerFont(makeChanges);
        }
        makeAlbumButton = new JPopupButton();
        makeAlbumButton.add(parent.actions.makeAction);
        makeAlbumButton.add(parent.actions.makeInBackgroundAction);
        makeAlbumButton.add(parent.actions.makeAndUploadInBackgroundAction);
        makeAlbumButton.add(new JSeparator());
        makeAlbumButton.add(parent.actions.forceRebuildAction);
        makeAlbumButton.add(parent.actions.makeTestAction);
        makeAlbumButton.add(parent.actions.multiMakerAction);
        makeAlbumButton.setMaximumSize(new Dimension(32767, 32767));
        publishButton = new JPopupButton();
        publishButton.setMaximumSize(new Dimension(32767, 32767));
        setupButtons();
        Config.getConfig().addPropertyChangeListener("backgroundMode", (PropertyChangeEvent pce) -> {
            setupButtons();
        });
        updatePublishPopupMenu();
        AccountManager.getInstance().addAccountManagerListener(this::updatePublishPopupMenu);
        // When the context gets a new engine, a listener is added to it so later account profile
        // changes re-check the matching publish menu item.
        MileNixContext.getInstance().addPropertyChangeListener("engine", (PropertyChangeEvent evt) -> {
            MileNixContext.getInstance().getEngine().addPropertyChangeListener("accountProfileName", (PropertyChangeEvent evt1) -> {
                setSelectedAccountProfile();
            });
        });
        JPanel content = new JPanel(new MigLayout("fillx, insets 4 6 6 4"));
        content.add(skinAndStyleLabel, "growx, pushx, span, wrap");
        content.add(skin, "growx, pushx");
        // Add skin info button
        JButton skinInfoButton = new JToolBarButton(parent.actions.skinInfoAction, false);
        skinInfoButton.setIcon(Icons.toolbar("information"));
        content.add(skinInfoButton, "gapbefore 4px, wrap");
        content.add(style, "growx, pushx");
        // Add skin properties button
        JButton skinSettingsButton = new JToolBarButton(parent.actions.skinSettingsAction, false);
        skinSettingsButton.setIcon(Icons.toolbar("btn-settings"));
        content.add(skinSettingsButton, "gapbefore 4px, wrap");
        content.add(new JSmartSeparator(), "growx, pushx, span, wrap");
        content.add(settingsButton, "growx, wrap");
        content.add(makeAlbumButton, "sg btn, growx, pushx");
        content.add(previewButton, "gapbefore 4px, wrap");
        content.add(publishButton, "sg btn, growx, pushx");
        content.add(previewRemoteButton, "gapbefore 4px, wrap");
        setLayout(new BorderLayout());
        add(content, BorderLayout.CENTER);
    }

    /**
     * Fills in localized texts and tooltips; makeAlbumButton only exists after setupPanel, so this
     * must run after construction.
     */
    void setTexts() {
        skin.setToolTipText(Msg.get("ui.skinToolTip"));
        style.setToolTipText(Msg.get("ui.styleToolTip"));
        moreSkinsLink.setText(Msg.get("ui.downloadSkins"));
        moreSkinsLink.setToolTipText(Msg.get("ui.downloadSkinsToolTip"));
        moreSkinsLink.setURL(MileNixSite.getInstance().getSkinsUrl());
        collapsiblePanel.setTitle(Msg.get("ui.more"));
        skinAndStyleLabel.setText(Msg.get("ui.skinAndStyle"));
        makeChanges.setText(Msg.get("ui.changes"));
        makeChanges.setToolTipText(Msg.get("ui.makeAlbumToolTip"));
        makeAll.setText(Msg.get("ui.all"));
        makeAll.setToolTipText(Msg.get("ui.rebuildAllToolTip"));
        makeAlbumButton.setText(Msg.get("ui.makeAlbum"));
    }

    /**
     * Refills the skin combo from the chained skins directory with the selection listener
     * detached, then restores the earlier selection. If the selection changed, for example because
     * the earlier skin is gone, the item is set again with the listener attached; JComboBox fires
     * an action event even for an unchanged item, so the new skin gets loaded.
     */
    public void scanSkins() {
        skin.removeActionListener(skinSelectedActionListener);
        Object selected = skin.getSelectedItem();
        skin.removeAllItems();
        MileNixUtilities.fillCombo(skin, parent.cfg.chainedSkinsDir, new DirectoryFilter());
        skin.setSelectedItem(selected);
        skin.addActionListener(skinSelectedActionListener);
        Object newSelected = skin.getSelectedItem();
        if ((newSelected != null) && (!newSelected.equals(selected))) {
            skin.setSelectedItem(skin.getSelectedItem());
        }
    }

    /**
     * Picks the style to preview for a skin: the style named in the skin's hints.jap when that
     * file exists under styles, otherwise the first style file listed, whose order the file system
     * decides. A missing or unreadable hints file gives an empty string.
     */
    private String getDefaultStyleForSkin(File skinDir) {
        try {
            File stylesDir = new File(skinDir, "styles");
            Properties skinProps = IO.readPropertyFile(new File(skinDir, "hints.jap"));
            String style = skinProps.getProperty("style");
            if (style != null && new File(stylesDir, style).exists()) {
                return style;
            }
            File[] styles = stylesDir.listFiles(new StyleFileFilter());
            if (styles != null && styles.length > 0) {
                return styles[0].getName();
            }
        } catch (IOException ex) {
            // Nothing
        }
        return "";
    }

    /**
     * Selects the first entry that equals the given name, which fires the skin listener. With no
     * match, the selection stays as it was.
     */
    public void setSelectedSkin(String skinName) {
        for (int k = 0; k < skin.getItemCount(); k++) {
            Object item = skin.getItemAt(k);
            if (item.equals(skinName)) {
                skin.setSelectedIndex(k);
                return;
            }
        }
    }

    /**
     * Returns the skin entry's text when it is a NameValue; any other item is cast to String, and
     * an empty selection gives null.
     */
    String getSelectedSkin() {
        Object item = skin.getSelectedItem();
        if (item instanceof NameValue) {
            return ((NameValue) item).toString();
        }
        else {
            return (String) item;
        }
    }

    /**
     * Returns null when no style is selected, otherwise the selected Item's value as a String.
     */
    String getSelectedStyle() {
        Item item = (Item) style.getSelectedItem();
        if (item == null) {
            return null;
        }
        else {
            return (String) item.value;
        }
    }

    /**
     * True when the "changes" radio button is selected rather than "all".
     */
    boolean isMakeChanges() {
        return makeChanges.isSelected();
    }
}
