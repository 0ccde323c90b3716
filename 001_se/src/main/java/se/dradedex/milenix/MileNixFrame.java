package se.dradedex.milenix;
import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.milenix.component.JProgressManager;
import net.milenix.undo.UndoHandler;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.FileChooser;
import se.dradedex.component.JNotification;
import se.dradedex.component.JPlainButton;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.JStackLabel;
import se.dradedex.component.WaitCursor;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.event.IsPersistent;
import se.dradedex.milenix.event.MileNixAdapter;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.milenix.event.MileNixListener;
import se.dradedex.milenix.structure.MirrorTransformer;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.IdleExecutor;
import se.dradedex.util.Platform;
import se.dradedex.util.ReportingThread;
import se.dradedex.util.VersionNumber;
import se.dradedex.util.WorkCounter;

@SuppressWarnings("serial")
public class MileNixFrame extends EasyJFrame implements MileNixWindow {

  public final MileNixContext context = MileNixContext.getInstance(this);
  
  /*
   * Bean management
   */
  
  private BooleanProperty projectLoadedProperty = new SimpleBooleanProperty(false);

  public final BeanBinder binder = new BeanBinder();
  public JPreferencesWindow preferencesWindow = new JPreferencesWindow(this);
  public final UndoHandler undoHandler = UndoHandler.getInstance();
  JConsoleFrame console = new JConsoleFrame(this);
  private ReportingThread processThread = null;
  private Thread updateCheckerThread = null;
  Config cfg = Config.getConfig();
  private ProjectSettings cleanProjectSettings = null;
  private ProjectSettings previousProjectSettings = null;
  MileNixFrameIcons icons = MileNixFrameIcons.getInstance();
  public MileNixFrameActions actions = new MileNixFrameActions();
  public JMainSettingsPanel mainSettingsPanel = new JMainSettingsPanel(this);
  NotificationManager notificationManager = new NotificationManager();
  JChangeStatus changeStatus = new JChangeStatus(this);
  public JProgressSpinner progressSpinner = new JProgressSpinner();
  public JProgressManager progressManager = new JProgressManager(this);
  JSkinPreview skinPreview = new JSkinPreview();
  public MileNixExplorer albumExplorer;
  public MileNixFrameButtons toolBars;
  MileNixFrameMenus frameMenus;
  JShareWindow shareWindow;
  JSkinInfo skinInfoFrame;
  public JSettingsWindow settingsWindow;
  JPublishWizard publishWizard;
  public JProgressDialog progressDialog;
  public JStackLabel statusBar;
  JAccountStatusPanel accountStatusPanel;
  private JButton showErrorsButton;
  public final WaitCursor waitCursor;
  /**
   * Assigned outside the constructor shown here, so it may be null early on.
   */
  public AlbumBean engine;
  private File editDirectory;
  StringBuffer errorBuffer;
  public FileChooser projectChooser;
  private MileNixAdapter _adapter;
  boolean exitOnClose;
  boolean loadHints;
  boolean loadingProject;
  private Properties previousSettings;
  private Properties appliedHints;
  private FileFilter albumProjectFileFilter;
  VersionNumber skinVersion;
  private String importPublishedSettingsAddress;
  PreviewServer previewServer;
  JSearchBar searchBar;
  JMultiMaker multiMaker;
  private ScheduledFuture markAsCleanFuture;
  private final PropertyChangeListener markAsCleanListener;
  private IdleExecutor restartPrompter;
  WorkCounter configureCounter;
  ProjectSettings freeSettings;
  
  /**
   * A read-only property showing if a project is loaded.
   * @return the property
   */
  public ReadOnlyBooleanProperty projectLoadedProperty() {
    return projectLoadedProperty;
  }
  
  /*
   * Constructors
   */
  
  public MileNixFrame(File projectFile) {
    JPanel glass = new JPanel();
    // The glass pane stacks its children. It ends up hidden, and skinPreview is also hidden on its
    // own, so showing the pane alone does not show the preview.
    glass.setLayout(new OverlayLayout(glass));
    glass.setOpaque(false);
    setGlassPane(glass);
    glass.setVisible(true);
    glass.add(skinPreview);
    skinPreview.setVisible(false);
    glass.setVisible(false);
    albumExplorer = new MileNixExplorer(this);
    toolBars = new MileNixFrameButtons();
    frameMenus = new MileNixFrameMenus();
    shareWindow = new JShareWindow(this);
    settingsWindow = new JSettingsWindow(this);
    publishWizard = new JPublishWizard(context);
    statusBar = new JStackLabel();
    accountStatusPanel = new JAccountStatusPanel(MileNixContext.getInstance());
    showErrorsButton = new JPlainButton(Icons.small("warning"), 2);
    waitCursor = new WaitCursor(this);
    errorBuffer = new StringBuffer();
    projectChooser = ChooserFactory.createFileChooser(this);
    exitOnClose = true;
    loadHints = true;
    loadingProject = false;
    previousSettings = null;
    appliedHints = null;
    albumProjectFileFilter = new FileNameExtensionFilter("mileNix Project files", "jap");
    skinVersion = new VersionNumber("0");
    importPublishedSettingsAddress = "http://";
    previewServer = new PreviewServer();
    searchBar = new JSearchBar(this);
    // Once the skin has loaded, sync the UI to the engine and mark the project clean after a short delay
    markAsCleanListener = new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        // Removes itself first, so the delayed sync and clean marking run once per registration,
        // on the first skin-loaded event only.
        MileNixFrame.this.removePropertyChangeListener(SKIN_LOADED_PROPERTY, MileNixFrame.this.markAsCleanListener);
        // The UI is copied into the engine before the project is marked clean, so the clean state
        // matches what the user sees. The one second delay runs off the event thread and then hops
        // back onto AWT for both steps.
        MileNixFrame.this.markAsCleanFuture = MileNixUtilities.schedule(() -> {
          MileNixUtilities.runOnAWT(() -> {
            MileNixFrame.this.ui2Engine();
            MileNixFrame.this.markAsClean();
          });
        }, 1000L, TimeUnit.MILLISECONDS);
      }
    };
    restartPrompter = new IdleExecutor(100, TimeUnit.MILLISECONDS);
    configureCounter = new WorkCounter();
    
    binder.addUI(mainSettingsPanel, this, settingsWindow.generalPanel, settingsWindow);
    // Each bound component is given its binder name as its component name.
    binder.walkComponents((name,comp)->comp.setName(name));
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      init();
      File myAlbums = new File(cfg.getMyAlbumsLocation());
      if (myAlbums.exists())
        projectChooser.setCurrentDirectory(myAlbums);
      // Deferred to the event thread. With no file given, the defaults project is used if it
      // exists; otherwise null is passed.
      MileNixUtilities.runOnAWT(() -> {
        File p = projectFile;
        if (projectFile == null && defaultProjectFile.exists())
          p = defaultProjectFile;
        newProject(p);
      });
      if (preferencesWindow.checkForUpdates.isSelected()) {
        
      }
    } catch(Exception e) {
      // Checked failures from init are rethrown unchecked, so the constructor declares no
      // exceptions.
      throw new RuntimeException(e);
    }
  }

  /**
   * Packs the settings window, not this frame; packThis sizes the frame itself. Off the event
   * thread the pack is queued with invokeLater.
   */
  @Override
  public void pack() {
    if (!SwingUtilities.isEventDispatchThread()) {
      try {
        SwingUtilities.invokeLater(settingsWindow::pack);
      }
      catch (Exception ex) {
        ex.printStackTrace(System.err);
      }
    }
    else {
      settingsWindow.pack();
    }
  }
  
  public void packThis() {
    super.pack();
    Rectangle r = preferencesWindow.windowBounds;
    if (Platform.isMac()) {
      MacUtilities.enableFullScreen(this, true);
    }
    Rectangle screenBounds = getGraphicsConfiguration().getBounds();
    if (preferencesWindow.rememberWindowBounds.isSelected()) {
      
      // Remembered bounds are used only if they have positive size, the saved state is NORMAL and
      // they lie wholly on the current screen. Otherwise the frame is centred and any non-negative
      // saved state is restored.
      if (r.width > 0 && r.height > 0 && cfg.getWindowState() == Frame.NORMAL && screenBounds.contains(r)) {
        setBounds(r);
      }
      else {
        setLocationRelativeTo(null); // center on screen
        if (cfg.getWindowState() >= 0)
          setExtendedState(cfg.getWindowState());
      }
      int divLoc = cfg.getDividerLocation();
      if (divLoc > 0)
        albumExplorer.splitPane.setDividerLocation(divLoc);
    }
    else
      optimizeFrameSize(MileNixFrame.this);      
  }

  void setFullscreenForMac() {
    SwingUtilities.invokeLater(() -> {
      if (preferencesWindow.rememberWindowBounds.isSelected()) {
        Rectangle r = preferencesWindow.windowBounds;
        // A saved window state of -1 marks Mac full screen, which packThis skips because it only
        // restores states of 0 or more.
        if ((cfg.getWindowState() == -1) && Platform.isMac()) {
          MacUtilities.toggleFullScreen(MileNixFrame.this);
        }
      }
    });
  }
  
  void ensureSignedIn(String title, Action whenSignedInAction) {
    int secondAnswer = JOptionPane.showConfirmDialog(this, Msg.get("upload.haveAccountQuestion"), title, JOptionPane.YES_NO_OPTION);
    // -1 is JOptionPane.CLOSED_OPTION: the dialog was dismissed, so nothing happens.
    if (secondAnswer == -1)
      return;
    else if (secondAnswer == JOptionPane.NO_OPTION) {
      final JSignUpDialog suDialog = new JSignUpDialog(this);
      suDialog.setVisible(true);
      if (suDialog.isSignupOk()) {
        SignInManager sm = SignInManager.getInstance();
        sm.userName.setText(suDialog.userName.getText());
        sm.password.setText(new String(suDialog.password.getPassword()));
        // The action runs only after sign-in is confirmed, not when the sign-in attempt starts.
        sm.setOnConfirmedSignIn(()->whenSignedInAction.actionPerformed(null));
        sm.signInAction.actionPerformed(null);
      }
    }
    else {
      SignInManager sm = SignInManager.getInstance();
      sm.setOnConfirmedSignIn(()->whenSignedInAction.actionPerformed(null));
      SignInManager.getInstance().showDialog();
    }
  }

  /**
   * Height is clamped to between screen/1.25 and screen/1.15, and width is 30 plus height times
   * 1.5 (divided by 1.5 on a portrait screen). Example: on a 1920x1080 screen a 600 high frame
   * becomes 864 high and 1326 wide.
   */
  private static void optimizeFrameSize(JFrame frame) {
    Dimension frameSize = frame.getSize();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    if (frameSize.height < screenSize.height/1.25)
      frameSize.height = (int)(screenSize.height/1.25);
    if (frameSize.height > screenSize.height/1.15)
      frameSize.height = (int)(screenSize.height/1.15);
    float aspect = 1.5f;
    if (screenSize.width < screenSize.height)
      aspect = 1.0f/aspect;
    frameSize.width = (int)(30 + (frameSize.height * aspect));
    if (frameSize.width > screenSize.width)
      frameSize.width = screenSize.width;
    if (frameSize.height > screenSize.height)
      frameSize.height = screenSize.height;
    frame.setSize(frameSize);
    frame.setLocationRelativeTo(null); // center on screen
  }
  
  /**
   * Shows a MileNix notification.
   */
  public void showNotification(JNotification notification) {
    notificationManager.showNotification(notification);
  }
  
  /**
   * Dismisses the notifications.
   */
  public void dismissNotifications() {
    notificationManager.dismissNotifications();
  }

  /**
   * Aborts a pending skin loading thread and waits a while for it to finish.
   */
  void abortCurrentSkinLoading() {
    SkinLoadingThread loader = mainSettingsPanel.scheduledOnLoadThread;
    if (loader != null) {
      loader.abort();
      try {
        // Waits at most 8 seconds, so the loader may still be running when this returns.
        loader.join(8000L);
      } catch (InterruptedException ex) {
        Logger.getLogger(MileNixFrame.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
  }
  
  public void setTitle() {
    String title = Msg.get("ui.windowTitle");
    LicenseManager mgr = context.getLicenseManager();
    // Unlicensed use adds the free marker to the title.
    if(!mgr.isLicenseValid()) {
      title += " " + Msg.get("ui.Free");
    }
    File f = projectChooser.getSelectedFile();
    if (f != null) {
      f = new File(f.getAbsolutePath());
      title += " [";
      File parent = f.getParentFile();
      String projectFileName = ""; // when settings are in default directory (usually same as albumRoot)
      if (!f.getName().equals(MileNixFrame.PROJECT_FILE_NAME))
        projectFileName = File.separatorChar + f.getName();
      // Title shows at most two directory levels, plus the file name unless it is the default
      // project file name. Example: /home/u/Albums/other.jap gives "[u/Albums/other.jap]". A
      // directory directly under a filesystem root shows alone.
      if (parent.getParentFile() == null) // root album
        title += parent.getName() + projectFileName + "]";
      else
        title += parent.getParentFile().getName() + File.separatorChar + parent.getName() + projectFileName + "]";
      if (albumExplorer.editor.isVisible())
        title += " - " + albumExplorer.editor.getAO().getName();
    }
    setTitle(title);
  }

  public ProjectSettings getCleanProjectSettings() {
    return cleanProjectSettings;
  }

  public boolean checkProjectSettings(ProjectSettings projectSettings) throws Exception{
    ProjectSettings currentProjectSettings = getProjectSettings();
    return checkProjectSettings(projectSettings, currentProjectSettings);
  }
  
  private boolean checkProjectSettings(ProjectSettings projectSettings, ProjectSettings currentSettings) throws Exception{
    // True means the current settings differ from the given ones. It is false when there are no
    // settings to compare or no project file is selected.
    return projectSettings != null && projectChooser.getSelectedFile() != null && !currentSettings.unionEquals(projectSettings);
  }

  /**
   * Ask if we should save the current project.
   */  
  boolean askProjectSave(String title) {
    // Returns true when the caller may go on and false on cancel or a closed dialog. Disabled
    // warnings, a skin still loading or any exception also let the caller go on without asking.
    try{
      if (!Config.getConfig().isShowWarnings())
        return true;
      if (mainSettingsPanel.isLoadingSkin())
        return true;
      ui2Engine();
      if (!checkProjectSettings(cleanProjectSettings))
        return true;
      // An always-on-top owner keeps the prompt above other windows. It is disposed once answered.
      JDialog topmost = new JDialog(this);
      topmost.setAlwaysOnTop(true);
      int answer = JOptionPane.showConfirmDialog(topmost, Msg.get("ui.saveChangesToProjectQuestion"), title, JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE);
      topmost.dispose();
      switch (answer) {
      case JOptionPane.YES_OPTION:
        return saveProject(false);
      case JOptionPane.NO_OPTION:
        return true;
      }
      return false;
    }
    catch (Exception ex) {
      ex.printStackTrace(System.err);
      return true;
    }
  }
  
  /**
   * Asks if a running share should be stopped.
   */  
  boolean askStopSharing() {
    if (shareWindow.shareBean.isRunning() && !shareWindow.shareBean.getShares().isEmpty()) {
      int answer = JOptionPane.showConfirmDialog(
        this, Msg.get("ui.activeSharesWarning"), Msg.get("ui.exitMenu"),
          JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
      // 0 is OK_OPTION; cancel or closing the dialog keeps sharing running.
      if (answer == 0) // OK_OPTION
        return true;
      else
        return false;
    }
    return true;
  }
  
  /**
   * Changes all texts in the UI. 
   */
  void setTexts() {
    setTitle(Msg.get("ui.windowTitle"));
    frameMenus.setTexts();
    toolBars.setTexts();
    albumExplorer.setTexts();
    shareWindow.setTexts();
    mainSettingsPanel.setTexts();
    settingsWindow.setTexts();
    preferencesWindow.setTitle(Msg.get("ui.prefsPanel"));
    settingsWindow.setTitle(Msg.get("ui.albumSettingsTitle"));
    console.setTitle(Msg.get("ui.consoleMenu"));
    // progressDialog must already be assigned, as this method calls it without a null check.
    progressDialog.setTitle(Msg.get("ui.generatingAlbumInfo"));
    statusBar.setText("");
  }

  /**
   * Renames a tab if it is present.
   */
  private void renameTab(JTabbedPane tabs, JComponent comp, String newName){
    // The tab is found by the component's name, which must equal the current tab title. The name
    // is updated too, so later renames still find it.
    int index = tabs.indexOfTab(comp.getName());
    if (index != -1) {
      tabs.setTitleAt(index, newName);
      comp.setName(newName);
    }
  }
  
  private ArrayList milenixListeners = new ArrayList();

  public synchronized void removeMileNixListener(MileNixListener listener) {
    if (milenixListeners.contains(listener)) {
      // Copy-on-write: the list is replaced rather than changed, so a fire method already
      // iterating the old list keeps a stable snapshot.
      ArrayList list = (ArrayList) (milenixListeners == null ? new ArrayList(2) : milenixListeners.clone());
      list.remove(listener);
      milenixListeners = list;
    }
  }

  @Override
  public synchronized void addMileNixListener(MileNixListener listener) {
    if (!milenixListeners.contains(listener)) {
      ArrayList list = (ArrayList) (milenixListeners == null ? new ArrayList(2) : milenixListeners.clone());
      list.add(listener);
      milenixListeners = list;
    }
  }

  protected void fireSkinUIDisplayed(MileNixEvent e) {
    Iterator it = milenixListeners.iterator();
    while (it.hasNext())
      ((MileNixListener) it.next()).skinUIDisplayed(e);
  }

  protected void fireSkinUIHidden(MileNixEvent e) {
    Iterator it = milenixListeners.iterator();
    while (it.hasNext())
      ((MileNixListener) it.next()).skinUIHidden(e);
  }

  protected void fireStyleChanged(MileNixEvent e) {
    Iterator it = milenixListeners.iterator();
    while (it.hasNext())
      ((MileNixListener) it.next()).styleChanged(e);
  }
  
  protected void fireSkinChanged(MileNixEvent e) {
    Iterator it = milenixListeners.iterator();
    while (it.hasNext()) {
      MileNixListener listener = (MileNixListener) it.next();
      // Only IsPersistent listeners survive a skin change. Others are dropped from the live list
      // but still get this last skinChanged call.
      if (!(listener instanceof IsPersistent))
        it.remove();
      listener.skinChanged(e);
    }
    albumExplorer.onContextMenu(null);
  }
  
  protected void fireAlbumCreationStarted(MileNixEvent e) {
    Iterator it = milenixListeners.iterator();
    while (it.hasNext())
      ((MileNixListener) it.next()).albumCreationStarted(e);
  }
  
  protected void fireAlbumCreationFinished(MileNixEvent e) {
    Iterator it = milenixListeners.iterator();
    while (it.hasNext())
      ((MileNixListener) it.next()).albumCreationFinished(e);
  }
  
  void fireSkinLoaded() {
    // Fired on the AWT thread. Old and new values differ, so listeners are notified on every call.
    MileNixUtilities.runOnAWT(() -> firePropertyChange(SKIN_LOADED_PROPERTY, false, true));
  }
  
  static final File defaultProjectFile = Config.getConfigFile("defaults.jap", ".milenix-defaults.jap");

  private boolean structureChangeCheck() {
    AlbumObjectProperties props = getRoot().getProperties();
    // Warns only if the album was made before and its transformer differs from the last one used.
    // A missing value on either side counts as MirrorTransformer.
    if (props.containsKey("lastMadeDate") && !props.get("transformer", MirrorTransformer.instance).equals(props.get("lastTransformer", MirrorTransformer.instance))) {
      int res = messageBox(Msg.get("ui.structureChangedWarning"), 28, Msg.get("ui.makeAlbum"));
      // Any answer but 4 stops the make.
      return (res == 4);
    }
    return true;
  }
  
  /**
   * Constants
   */

  /**
   * Project file extensions.
   */
  public static final String PROJECT_EXTENSION = ".jap";

  /**
   * Project file name.
   */
  public static final String PROJECT_FILE_NAME = "milenix-settings" + PROJECT_EXTENSION;

  /**
   * Last settings file name.
   */
  public static final String LAST_SETTINGS_FILE_NAME = "last-settings" + PROJECT_EXTENSION;
  
  /**
   * Font to use for headers.
   */
  public static final Font HEADER_FONT = MileNix.headerFont;

  /*
   * Bean properties
   */
  
  /**
   * Bean property that reflects if the skin is loaded.
   */
  public static final String SKIN_LOADED_PROPERTY = "skinLoaded";

  /**
   * Bean property that reflects if the root folder is selected.
   */
  public static final String ROOT_FOLDER_PROPERTY = "rootFolder";

  /**
   * Bean property that reflects if the project loading is in progress.
   */
  public static final String PROJECT_LOADING_PROPERTY = "projectLoading";
  
  /**
   * Bean property that reflects if the project is loaded.
   */
  public static final String PROJECT_LOADED_PROPERTY = "projectLoaded";

  /**
   * Bean property that reflects if the settings has been changed.
   */
  public static final String SETTINGS_PROPERTY = "settings";
  
}
