/*
 * Runs the main application window. The constructor and init build the glass pane, menus, tool
 * bar, status bar and listeners, then open the given project, the defaults file or a blank
 * project. Settings move between the window's controls and the AlbumBean engine through ui2Engine
 * and engine2UI. Unsaved changes are found by comparing a ProjectSettings snapshot taken by
 * markAsClean with a fresh one. The loadHints and loadingProject flags stop hint logic and UI
 * syncing from feeding back into each other while a project or skin loads. Album making runs on
 * one background ReportingThread held in processThread.
 */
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
import com.inet.jortho.SpellChecker;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.prefs.Preferences;
import javax.swing.BorderFactory;
import javax.swing.ToolTipManager;
import javax.swing.text.JTextComponent;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.JDividerBar;
import se.dradedex.component.RiverLayout2;
import se.dradedex.component.search.UITarget;
import se.dradedex.io.DualPrintStream;
import se.dradedex.io.NotifyingPrintStream;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.PropertyBinder;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import javax.script.ScriptException;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.tags.ElementException;
import se.dradedex.util.BeanBinderException;
import se.dradedex.util.NameValue;
import digfx.util.FXBinder;
import java.awt.Cursor;
import java.awt.HeadlessException;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import javafx.scene.Parent;
import javax.swing.JFileChooser;
import javax.swing.event.HyperlinkEvent;
import se.dradedex.io.ChainedDirectory;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.StringUtil;
import se.dradedex.util.WebBinder;
import edu.stanford.ejalbert.BrowserLauncher;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.net.URISyntaxException;
import java.util.List;
import javafx.embed.swing.JFXPanel;
import javax.swing.JToggleButton;
import se.dradedex.util.URLChecker;
import java.awt.event.InputEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import se.dradedex.net.NetUtil;
import se.dradedex.net.Share;
import se.dradedex.util.MappedAction;
import se.dradedex.util.MenuAction;
import javax.swing.Box;
import javax.swing.JToolBar;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JNotificationsButton;
import se.dradedex.component.JToolBarButton;
import se.dradedex.util.ContextHelp;
import info.cqs.remotefs.RemoteFile;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.net.URI;
import java.util.Arrays;
import javax.swing.AbstractAction;
import net.milenix.component.JQRComponent;
import se.dradedex.component.DirectoryChooser;
import se.dradedex.util.AliasAction;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;
import java.awt.Dialog;
import javax.swing.ImageIcon;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.SmartAction;
import se.dradedex.util.MultilingualAction;

@SuppressWarnings("serial")
public class MileNixFrame extends EasyJFrame implements MileNixWindow {
  /** Frame wide context, like the active project */

  public final MileNixContext context = MileNixContext.getInstance(this);
  
  /*
   * Bean management
   */
  
  private BooleanProperty projectLoadedProperty = new SimpleBooleanProperty(false);
  /** Data binder */

  public final BeanBinder binder = new BeanBinder();
  /** Preferences settings window */
  public JPreferencesWindow preferencesWindow = new JPreferencesWindow(this);
  /** Undo handler */
  public final UndoHandler undoHandler = UndoHandler.getInstance();
  // Class members
  JConsoleFrame console = new JConsoleFrame(this);
  // mayhem if there's more than one...
  private ReportingThread processThread = null;
  /** Update checker */
  private Thread updateCheckerThread = null;
  /**
   * Our configuration
   */
  Config cfg = Config.getConfig();
  /**
   * The snapshot of project settings that counts as saved. askProjectSave compares the current
   * settings with it. doLoadProject sets it to null, and it is filled again only once markAsClean
   * runs after the skin has loaded.
   */
  private ProjectSettings cleanProjectSettings = null;
  /**
   * The settings seen at the last applySettings call. A change against it fires the "settings"
   * property; markAsClean and setPreviousProjectSettings reset it.
   */
  private ProjectSettings previousProjectSettings = null;
  MileNixFrameIcons icons = MileNixFrameIcons.getInstance();
  public MileNixFrameActions actions = new MileNixFrameActions();
  /** Main settings panel */
  public JMainSettingsPanel mainSettingsPanel = new JMainSettingsPanel(this);
  NotificationManager notificationManager = new NotificationManager();
  JChangeStatus changeStatus = new JChangeStatus(this);
  public JProgressSpinner progressSpinner = new JProgressSpinner();
  public JProgressManager progressManager = new JProgressManager(this);
  JSkinPreview skinPreview = new JSkinPreview();
  public MileNixExplorer albumExplorer;
  public MileNixFrameButtons toolBars;
  /* The menu bar */
  MileNixFrameMenus frameMenus;
  JShareWindow shareWindow;
  JSkinInfo skinInfoFrame;
  /** The settings window */
  public JSettingsWindow settingsWindow;
  JPublishWizard publishWizard;
  /* Dialog windows */
  public JProgressDialog progressDialog;
  /* The label for status messages */
  public JStackLabel statusBar;
  /* The panel showing information about the milenix account */
  JAccountStatusPanel accountStatusPanel;
  /* A button indicating that there are errors */
  private JButton showErrorsButton;
  /**
   * doLoadProject takes a token from it in try-with-resources, so the wait cursor is released on
   * every exit path, including exceptions.
   */
  public final WaitCursor waitCursor;
  /**
   * Replaced as a whole by newProject and setupNewEngine rather than reset. Every UI sync, save
   * and make reads or writes the instance held here at that moment.
   */
  public AlbumBean engine;
  /**
   * initView rebuilds the album tree only when the image directory differs from this value.
   * loadProject clears it so the next initView always rebuilds.
   */
  private File editDirectory;
  /** True while doMakeAlbum runs again after moving focus out of a text field. */
  private boolean focusCommitted;
  /**
   * Accumulates error we run into while creating the album which we present to the user in the
   * dialog when all files are done.
   */
  StringBuffer errorBuffer;
  /* A project file chooser */
  public FileChooser projectChooser;
  private MileNixAdapter _adapter;
  /* Whether to exit the application when closing */
  boolean exitOnClose;
  /**
   * Set to true by hint setting (applyHints) logic. We first set this to false and finally after all
   * hint logic is done we set to true. While this is false the engine should not be updated from the
   * user interface in any way (or we could get caught in a loop as things are getting changed that
   * triggers new logic).
   */
  boolean loadHints;
  /**
   * True while doLoadProject or importSettings is applying a project. While it is set, applyHints
   * neither pulls the UI into the engine first nor pushes the engine back to the UI afterwards.
   */
  boolean loadingProject;
  /**
   * The values that the last hints overwrote, limited to the hinted keys. applyHints puts them
   * back before applying the next skin or style's hints, when the restore-previous-settings
   * preference is on.
   */
  private Properties previousSettings;
  /**
   * The hints applied last time. applyHints compares them with the engine's current values to find
   * keys the user has changed since, so those keys are not rolled back.
   */
  private Properties appliedHints;
  /* The file filter for the project chooser (showing only project files) */
  private FileFilter albumProjectFileFilter;
  /**
   * doMakeAlbum compares the selected skin's version against this value. A newer skin version
   * makes it reload the skin before making. It starts at "0".
   */
  VersionNumber skinVersion;
  /**
   * The last address typed into the import-published-settings prompt. It is offered again as the
   * default next time, and it starts as the bare scheme prefix.
   */
  private String importPublishedSettingsAddress;
  /**
   * The embedded server used for server-based preview. prepareServerBasedPreview adds the
   * project's share to it and starts it on first use.
   */
  PreviewServer previewServer;
  JSearchBar searchBar;
  JMultiMaker multiMaker;
  /**
   * The pending delayed ui2Engine and markAsClean run scheduled by markAsCleanListener.
   * doLoadProject cancels it, so a slow earlier load cannot mark a later project clean.
   */
  private ScheduledFuture markAsCleanFuture;
  /**
   * Armed by doLoadProject for each load and removed by itself on the first skin-loaded event, so
   * it acts at most once per load.
   */
  private final PropertyChangeListener markAsCleanListener;
  /**
   * Built with a 100 ms setting. init sends the "restart to activate changes" message through its
   * onIdle method for the look-and-feel, font size and HTML editor button settings.
   */
  private IdleExecutor restartPrompter;
  /**
   * doLoadProject calls workStarted before loading and workDone in its finally block, so the
   * counter is balanced even when loading fails.
   */
  WorkCounter configureCounter;
  /**
   * A copy of the main and skin settings, taken on each skin load while the license is not valid.
   * While it exists and the license is still invalid, ui2Engine and skinUI2Engine feed the engine
   * from it instead of from most of the UI.
   */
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
    // Builds a transparent glass pane with an OverlayLayout that holds the skin preview. The
    // preview and the pane are both left hidden, and setSkinGlassPane can later install the
    // preview itself as the glass pane.
    JPanel glass = new JPanel();
    glass.setLayout(new OverlayLayout(glass));
    glass.setOpaque(false);
    setGlassPane(glass);
    glass.setVisible(true);
    glass.add(skinPreview);
    skinPreview.setVisible(false);
    glass.setVisible(false);
    // The explorer has to exist before the tool bars and menus are built, because
    // MileNixFrameButtons and MileNixFrameMenus read its actions in their field initializers. The
    // actions object already exists here, since field initializers run before the constructor
    // body.
    albumExplorer = new MileNixExplorer(this);
    toolBars = new MileNixFrameButtons();
    frameMenus = new MileNixFrameMenus();
    shareWindow = new JShareWindow(this);
    settingsWindow = new JSettingsWindow(this);
    publishWizard = new JPublishWizard(context);
    statusBar = new JStackLabel();
    // The account status panel gets the context from the no-argument getInstance, while the
    // context field above was obtained with this frame as argument.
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
        // Removes itself first, so one registration reacts to only one skin-loaded event.
        // doLoadProject re-registers it for each project.
        MileNixFrame.this.removePropertyChangeListener(SKIN_LOADED_PROPERTY, MileNixFrame.this.markAsCleanListener);
        // Waits 1000 ms off the AWT thread, then on the AWT thread copies the filled UI into the
        // engine and takes the clean snapshot. The snapshot therefore matches what a later
        // askProjectSave will compare against.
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
    
    // Registering the UI sources before walkComponents is required, because walkComponents only
    // visits components the binder knows about.
    binder.addUI(mainSettingsPanel, this, settingsWindow.generalPanel, settingsWindow);
    // Sets each bound component's Swing name to its binding name, so components can be found by
    // the property they edit.
    binder.walkComponents((name,comp)->comp.setName(name));
    // Window events must be enabled for processWindowEvent below to see the closing event and hand
    // it to doExit.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      init();
      File myAlbums = new File(cfg.getMyAlbumsLocation());
      if (myAlbums.exists())
        projectChooser.setCurrentDirectory(myAlbums);
      // Queued on the AWT thread. It opens the given project file; without one it opens the
      // defaults file when that exists, and otherwise passes null, which makes newProject build a
      // blank project from engine defaults.
      MileNixUtilities.runOnAWT(() -> {
        File p = projectFile;
        if (projectFile == null && defaultProjectFile.exists())
          p = defaultProjectFile;
        newProject(p);
      });
      if (preferencesWindow.checkForUpdates.isSelected()) {
        
      }
    } catch(Exception e) {
      // Any failure during init or setup is rethrown unchecked, so a half-built frame is never
      // returned to the caller.
      throw new RuntimeException(e);
    }
  }

  @Override
  public void pack() {
    // This override sizes the settings window, not the frame; packThis sizes the frame itself. Off
    // the AWT thread the call is queued instead of run directly.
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
  
  /**
   * Sizes and places the frame at startup. With remembered bounds it restores the saved rectangle,
   * window state and divider position; otherwise it lets optimizeFrameSize choose a size from the
   * screen.
   */
  public void packThis() {
    super.pack();
    Rectangle r = preferencesWindow.windowBounds;
    if (Platform.isMac()) {
      MacUtilities.enableFullScreen(this, true);
    }
    // Bounds of the screen that currently shows this frame. They are used to reject saved bounds
    // from a screen that is no longer attached.
    Rectangle screenBounds = getGraphicsConfiguration().getBounds();
    if (preferencesWindow.rememberWindowBounds.isSelected()) {
      
      // The saved rectangle is only used when it has a positive size, the saved state is NORMAL,
      // and it lies entirely on the current screen. Otherwise the frame is centred and the saved
      // extended state is applied when it is 0 or more; doExit stores -1 for Mac full screen.
      if (r.width > 0 && r.height > 0 && cfg.getWindowState() == Frame.NORMAL && screenBounds.contains(r)) {
        setBounds(r);
      }
      else {
        setLocationRelativeTo(null); // center on screen
        if (cfg.getWindowState() >= 0)
          setExtendedState(cfg.getWindowState());
      }
      // A saved divider location of 0 or less is ignored, so the split pane keeps its own default.
      int divLoc = cfg.getDividerLocation();
      if (divLoc > 0)
        albumExplorer.splitPane.setDividerLocation(divLoc);
    }
    else
      optimizeFrameSize(MileNixFrame.this);      
  }

  /**
   * Restores Mac full screen after start-up. doExit stores the window state -1 for a Mac frame in
   * full screen, and only that value, with remembered bounds on, toggles full screen again here.
   */
  void setFullscreenForMac() {
    SwingUtilities.invokeLater(() -> {
      if (preferencesWindow.rememberWindowBounds.isSelected()) {
        Rectangle r = preferencesWindow.windowBounds;
        if ((cfg.getWindowState() == -1) && Platform.isMac()) {
          MacUtilities.toggleFullScreen(MileNixFrame.this);
        }
      }
    });
  }
  
  void ensureSignedIn(String title, Action whenSignedInAction) {
    // Asks whether the user already has an account. Closing the dialog returns -1
    // (JOptionPane.CLOSED_OPTION), which ends the method without any action.
    int secondAnswer = JOptionPane.showConfirmDialog(this, Msg.get("upload.haveAccountQuestion"), title, JOptionPane.YES_NO_OPTION);
    if (secondAnswer == -1)
      return;
    else if (secondAnswer == JOptionPane.NO_OPTION) {
      // The user has no account: a sign-up dialog is shown. Only after a successful sign-up are
      // its user name and password copied into the sign-in manager and a sign-in started.
      final JSignUpDialog suDialog = new JSignUpDialog(this);
      suDialog.setVisible(true);
      if (suDialog.isSignupOk()) {
        SignInManager sm = SignInManager.getInstance();
        sm.userName.setText(suDialog.userName.getText());
        sm.password.setText(new String(suDialog.password.getPassword()));
        // The callback is registered before signing in, so the wrapped action runs once the
        // sign-in is confirmed. It is called with a null event.
        sm.setOnConfirmedSignIn(()->whenSignedInAction.actionPerformed(null));
        sm.signInAction.actionPerformed(null);
      }
    }
    else {
      // The user has an account: the same callback is set and the normal sign-in dialog is shown.
      SignInManager sm = SignInManager.getInstance();
      sm.setOnConfirmedSignIn(()->whenSignedInAction.actionPerformed(null));
      SignInManager.getInstance().showDialog();
    }
  }

  /**
   * Clamps the height to between screen height / 1.25 and / 1.15, then takes the width from the
   * height and an aspect ratio. Example on a 1920x1080 screen with a 600 px tall frame: the height
   * rises to 864, the width becomes 30 + 864 x 1.5 = 1326, giving 1326x864, and the frame is then
   * centred.
   */
  private static void optimizeFrameSize(JFrame frame) {
    Dimension frameSize = frame.getSize();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    if (frameSize.height < screenSize.height/1.25)
      frameSize.height = (int)(screenSize.height/1.25);
    if (frameSize.height > screenSize.height/1.15)
      frameSize.height = (int)(screenSize.height/1.15);
    // 1.5 wide to 1 high on a landscape screen. On a portrait screen it flips to 1/1.5, about
    // 0.67, so the frame stays taller than wide.
    float aspect = 1.5f;
    if (screenSize.width < screenSize.height)
      aspect = 1.0f/aspect;
    frameSize.width = (int)(30 + (frameSize.height * aspect));
    // A final clamp, so that the added 30 px or a small screen can never push the frame past the
    // screen edges.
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
    // The loader is found through the main settings panel. After abort it waits at most 8000 ms
    // for the thread to end, and an interrupt is logged rather than passed on.
    SkinLoadingThread loader = mainSettingsPanel.scheduledOnLoadThread;
    if (loader != null) {
      loader.abort();
      try {
        loader.join(8000L);
      } catch (InterruptedException ex) {
        Logger.getLogger(MileNixFrame.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
  }
  
  /**
   * Builds the title from the window title text, a "Free" tag when unlicensed, and the project
   * location. Example: /x/Albums/Trip/milenix-settings.jap gives "... [Albums/Trip]", while
   * /x/Albums/Trip/other.jap gives "... [Albums/Trip/other.jap]" with the platform separator.
   */
  public void setTitle() {
    String title = Msg.get("ui.windowTitle");
    LicenseManager mgr = context.getLicenseManager();
    if(!mgr.isLicenseValid()) {
      title += " " + Msg.get("ui.Free");
    }
    File f = projectChooser.getSelectedFile();
    if (f != null) {
      // Made absolute so getParentFile is not null for a bare file name.
      f = new File(f.getAbsolutePath());
      title += " [";
      File parent = f.getParentFile();
      String projectFileName = ""; // when settings are in default directory (usually same as albumRoot)
      // The file name is left out of the title when the file has the standard project file name,
      // and shown otherwise.
      if (!f.getName().equals(MileNixFrame.PROJECT_FILE_NAME))
        projectFileName = File.separatorChar + f.getName();
      // A project folder directly under a file-system root has no grandparent, so only its own
      // name is shown in brackets.
      if (parent.getParentFile() == null) // root album
        title += parent.getName() + projectFileName + "]";
      else
        title += parent.getParentFile().getName() + File.separatorChar + parent.getName() + projectFileName + "]";
      // While the editor is open, the name of the object being edited is added after a dash.
      if (albumExplorer.editor.isVisible())
        title += " - " + albumExplorer.editor.getAO().getName();
    }
    setTitle(title);
  }

  public ProjectSettings getCleanProjectSettings() {
    return cleanProjectSettings;
  }

  /**
   * Returns true when the given settings differ from the engine's current settings. The caller is
   * expected to run ui2Engine first, since getProjectSettings reads the engine, not the controls.
   */
  public boolean checkProjectSettings(ProjectSettings projectSettings) throws Exception{
    ProjectSettings currentProjectSettings = getProjectSettings();
    return checkProjectSettings(projectSettings, currentProjectSettings);
  }
  
  private boolean checkProjectSettings(ProjectSettings projectSettings, ProjectSettings currentSettings) throws Exception{
    // Reports a change only when a snapshot exists, the project has a file and the union
    // comparison finds a difference. A project that was never saved therefore never counts as
    // changed.
    return projectSettings != null && projectChooser.getSelectedFile() != null && !currentSettings.unionEquals(projectSettings);
  }

  /**
   * Ask if we should save the current project.
   */  
  boolean askProjectSave(String title) {
    // Returns true when the caller may go on, meaning saved, declined or nothing to save, and
    // false when the user cancels or the save dialog is cancelled.
    try{
      // With warnings switched off, and while a skin is still loading, the question is skipped and
      // the caller proceeds.
      if (!Config.getConfig().isShowWarnings())
        return true;
      if (mainSettingsPanel.isLoadingSkin())
        return true;
      // The UI is copied into the engine first, so edits still sitting in the controls count as
      // changes.
      ui2Engine();
      if (!checkProjectSettings(cleanProjectSettings))
        return true;
      // An always-on-top dialog is used as the parent, so the question is not hidden behind other
      // windows. It is disposed right after the answer.
      JDialog topmost = new JDialog(this);
      topmost.setAlwaysOnTop(true);
      int answer = JOptionPane.showConfirmDialog(topmost, Msg.get("ui.saveChangesToProjectQuestion"), title, JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE);
      topmost.dispose();
      // YES saves and passes on the save result; NO proceeds without saving; CANCEL or closing the
      // dialog returns false. Any exception while checking lets the caller proceed.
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
    // The question is only asked when the share server is running and has at least one share;
    // otherwise stopping is allowed at once.
    if (shareWindow.shareBean.isRunning() && !shareWindow.shareBean.getShares().isEmpty()) {
      int answer = JOptionPane.showConfirmDialog(
        this, Msg.get("ui.activeSharesWarning"), Msg.get("ui.exitMenu"),
          JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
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
    // Resets every window and menu text for the current language. progressDialog has to exist
    // already, which init ensures by creating it before calling this.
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
    progressDialog.setTitle(Msg.get("ui.generatingAlbumInfo"));
    statusBar.setText("");
  }

  /**
   * Renames a tab if it is present.
   */
  private void renameTab(JTabbedPane tabs, JComponent comp, String newName){
    int index = tabs.indexOfTab(comp.getName());
    if (index != -1) {
      tabs.setTitleAt(index, newName);
      comp.setName(newName);
    }
  }
  
  /**
   * Treated as copy-on-write. Adding and removing build a changed clone and swap it in, so a fire
   * method still walking the old list is not disturbed when a listener removes itself during its
   * callback, as the preview listeners do.
   */
  private ArrayList milenixListeners = new ArrayList();

  public synchronized void removeMileNixListener(MileNixListener listener) {
    if (milenixListeners.contains(listener)) {
      ArrayList list = (ArrayList) (milenixListeners == null ? new ArrayList(2) : milenixListeners.clone());
      list.remove(listener);
      milenixListeners = list;
    }
  }

  @Override
  public synchronized void addMileNixListener(MileNixListener listener) {
    // A listener already in the list is not added again, so each listener is called at most once
    // per event.
    if (!milenixListeners.contains(listener)) {
      ArrayList list = (ArrayList) (milenixListeners == null ? new ArrayList(2) : milenixListeners.clone());
      list.add(listener);
      milenixListeners = list;
    }
  }

  protected void fireSkinUIDisplayed(MileNixEvent e) {
    // Walks whichever list is current when the call starts; additions made during the walk go into
    // a new list and are not seen in this pass.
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
  
  /**
   * Each listener receives this event. Listeners that do not implement IsPersistent are then
   * removed from the live list through the iterator, so only persistent listeners survive a skin
   * change.
   */
  protected void fireSkinChanged(MileNixEvent e) {
    Iterator it = milenixListeners.iterator();
    while (it.hasNext()) {
      MileNixListener listener = (MileNixListener) it.next();
      if (!(listener instanceof IsPersistent))
        it.remove();
      listener.skinChanged(e);
    }
    // The explorer's context menu is reset with null after every skin change.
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
    // Queued even on the AWT thread: loaders select the skin and then fill the UI, and the
    // listeners (free settings snapshot, mark as clean) must see the filled UI.
    SwingUtilities.invokeLater(() -> firePropertyChange(SKIN_LOADED_PROPERTY, false, true));
  }
  /**
   * Default project file (used for default settings)
   */
  
  static final File defaultProjectFile = Config.getConfigFile("defaults.jap", ".milenix-defaults.jap");

  /**
   * Returns true when making may continue. The question only comes up when the album was made
   * before (lastMadeDate is set) and the current transformer differs from the last one used, with
   * MirrorTransformer as the default for either missing value.
   */
  private boolean structureChangeCheck() {
    AlbumObjectProperties props = getRoot().getProperties();
    if (props.containsKey("lastMadeDate") && !props.get("transformer", MirrorTransformer.instance).equals(props.get("lastTransformer", MirrorTransformer.instance))) {
      int res = messageBox(Msg.get("ui.structureChangedWarning"), 28, Msg.get("ui.makeAlbum"));
      // Only an answer of 4 from the message box lets making go on; any other answer stops it.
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

    /**
     * Initialize the frame: console, tool tips, listed projects, sample
     * projects, menus, panels and listeners.
     */
    private void init() throws Exception {
        // The console is set up first, so any output from the rest of the initialization already
        // reaches the console window.
        initConsole();

        /*
         * Make the tool tips last longer on the screen and appear faster
         */
        ToolTipManager mgr = ToolTipManager.sharedInstance();
        // Tool tips stay up for 10 s when the current dismiss delay is 4 s or less. The initial
        // delay is cut to two thirds; with Swing's default of 750 ms it becomes 500 ms.
        if (mgr.getDismissDelay() <= 4000) {
            mgr.setDismissDelay(10000);
        }
        mgr.setInitialDelay(2 * mgr.getInitialDelay() / 3);

        // A separate factory on a throwaway engine is used only to list recent projects. A project
        // that cannot be read is skipped, and only logged at FINEST level.
        AlbumObjectFactory factory = new AlbumObjectFactory(new AlbumBean());
        factory.setUndoNotifier(undoHandler);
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

        // Each sample project in the program's samples folder is copied into the My Albums
        // location and listed, unless the target folder already exists, the sample has no project
        // file, or the deletedSampleProjects preferences node flags that sample name.
        File samplesDir = new File(MiniConfig.getMiniConfig().progDir, "samples");
        if (samplesDir.exists()) {
            Preferences prefs = Preferences.userNodeForPackage(MileNix.class).node("deletedSampleProjects");
            try {
                for (File projectDir : samplesDir.listFiles()) {
                    File srcProjectFile = new File(projectDir, "milenix-settings.jap");
                    File destDir = new File(Config.getConfig().getMyAlbumsLocation(), projectDir.getName());
                    // Checking that the target does not exist means a sample is copied only once
                    // and is never overwritten on later starts.
                    if (!destDir.exists() && srcProjectFile.exists()) {
                        if (!prefs.getBoolean(projectDir.getName(), false)) {
                            destDir.mkdirs();
                            // The whole sample folder is copied, then the copy's project file is
                            // added to the project list and to the recent files.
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

        // Both the ordering combo box and the project list take the saved ordering, so the two
        // agree at start-up.
        albumExplorer.projectOrdering.setSelectedItem(Config.getConfig().getProjectOrdering());
        albumExplorer.albumManager.orderBy(Config.getConfig().getProjectOrdering());

        // Window icons are set everywhere except on Mac.
        if (!Platform.isMac()) {
            setIconImages(icons.getWindowIcons());
        }
        // Created before setTexts below, because setTexts sets this dialog's title and would fail
        // while it is null.
        progressDialog = new JProgressDialog(this, "", true);

        setTexts();
        // The menu bar, the project file filter and the content layout are set up after the texts,
        // so components are added with their translated labels.
        setJMenuBar(frameMenus.mainMenuBar);
        projectChooser.setFileFilter(albumProjectFileFilter);

        JPanel contentPane = (JPanel) getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(albumExplorer, BorderLayout.CENTER);
        // The community tool bar goes to the east side of the explorer's top panel, and the main
        // settings panel to the bottom of its left panel.
        albumExplorer.topPanel.add(toolBars.getCommunityToolBar(), BorderLayout.EAST);
        albumExplorer.leftPanel.add(mainSettingsPanel, BorderLayout.SOUTH);

        settingsWindow.populateWithDefaultTabs();

        contentPane.add(createStatusPanel(), BorderLayout.SOUTH);

        // When the share server is set to start automatically, it is started on a daemon thread,
        // so start-up is not held up and the thread cannot keep the program alive.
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
            t.setDaemon(true);
            t.start();
        }

        // Every change in license validity refreshes the title, which adds or drops the "Free"
        // tag. A change to valid also queues an information message.
        context.getLicenseManager().addPropertyChangeListener("licenseValid", evt -> {
            setTitle();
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

        // Changes to look and feel, font size or the HTML editor button setting only take effect
        // after a restart, so they trigger the restart message; other properties are ignored.
        cfg.addPropertyChangeListener((PropertyChangeEvent pce) -> {
            switch (pce.getPropertyName()) {
                case "lookAndFeelName":
                case "fontSize":
                case "showOpenHTMLEditorButton":
                    restartPrompter.onIdle(() -> JOptionPane.showMessageDialog(this, Msg.get("ui.restartToActivateChanges")));
                    break;
                default:
                    break;
            }
        });

        // The keyboard dispatcher sees key events before any component does. Returning true
        // consumes the event.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
            // Swallows Ctrl+Alt with these keys in text components
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                // The modifiers must be exactly Ctrl and Alt, so adding Shift or another modifier
                // lets the key through. Only events whose source is a text component are checked.
                if (e.getSource() instanceof JTextComponent && e.getModifiersEx() == (KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK)) {
                    switch (e.getKeyCode()) {
                        case KeyEvent.VK_A:
                        case KeyEvent.VK_F:
                        case KeyEvent.VK_G:
                        case KeyEvent.VK_K:
                        case KeyEvent.VK_W:
                        case KeyEvent.VK_P:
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
        // On a language change the spell checker follows the default locale's language. If it
        // rejects that locale, spell checking is switched off in the configuration.
        config.addPropertyChangeListener("language", pce -> {
            try {
                SpellChecker.setCurrentLocale(new Locale(Locale.getDefault().getLanguage()));
            } catch (IllegalArgumentException ex) {
                config.setCheckSpelling(false);
            }
        });

        // Runs on every skin-loaded event but only acts while the license is invalid. The main
        // settings come from the settings window and the skin settings from the skin UI, which
        // replace any older snapshot.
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

        // Treats MileNix.getGUID() as a millisecond time. The background-mode tip only appears
        // when background mode is off and more than 86,400,000 ms (24 hours) have passed since
        // that time.
        if (!config.isBackgroundMode() && (System.currentTimeMillis() - MileNix.getGUID()) > 24 * 60 * 60 * 1000L) {
            JNotification n = new JNotification(Msg.get("prefs.backgroundModeToolTip") + ". <a href=\"about:blank\">" + Msg.get("ui.showMeHow") + "</a>", JNotification.Type.TIP);
            // Clicking the link dismisses the tip and opens the preferences control for background
            // mode, using the click's input event.
            n.onLinkClicked(he -> {
                n.setDismissed(true);
                UITarget backgroundModeTarget = new UITarget(preferencesWindow.backgroundMode);
                backgroundModeTarget.open(he.getInputEvent());
            });
            // The tip gets an expiration of 20, and once dismissed it is remembered so later
            // starts skip it.
            n.setExpiration(20);
            n.setRememberDismissed(true);
            if (!n.isDismissedBefore()) {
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

        // The west half holds the change status, the progress spinner and the status text, with
        // the text stretching to fill. The east half holds the progress manager, account panel and
        // errors button.
        ControlPanel westPanel = new ControlPanel(new RiverLayout2(4, 0));
        westPanel.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
        westPanel.add(changeStatus);
        westPanel.add(progressSpinner);
        // The spinner starts hidden and appears only while work is reported to it.
        progressSpinner.setHidden(true);
        progressSpinner.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 2));
        if (Platform.isMac()) {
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
        // The divider bar added just after it is the progress manager's reference component.
        progressManager.setReferenceComponent(dividerBar);
        eastPanel.add(dividerBar);
        eastPanel.add(accountStatusPanel);
        eastPanel.add(showErrorsButton);
        showErrorsButton.setToolTipText(Msg.get("ui.clickToShowErrors"));
        // The errors button stays hidden until something is printed to System.err.
        showErrorsButton.setVisible(false);
        // Opening the console hides the button again until the next error output.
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
        // In debug mode output goes both to the original streams and to the console; otherwise
        // only to the console.
        if (cfg.isDebugMode()) {
            System.setOut(new DualPrintStream(System.out, console.getPrintStream()));
            System.setErr(new DualPrintStream(System.err, console.getPrintStream()));
        } else {
            System.setOut(console.getPrintStream());
            System.setErr(console.getPrintStream());
        }

        // Wraps the error stream chosen above. Any printed data makes the errors button visible,
        // and this is done through runOnAWT because errors can be printed from any thread.
        NotifyingPrintStream errorNotifier = new NotifyingPrintStream(System.err) {
            @Override
            public void dataPrinted() {
                MileNixUtilities.runOnAWT(() -> showErrorsButton.setVisible(true));
            }
        };

        System.setErr(errorNotifier);
        // The logger handler writes to System.out, which by now is the console stream.
        MileNix.logger.addHandler(new MyConsoleHandler(System.out));
        console.setDefaultScriptEngine();
    }

    public void initProject(File inputDir) {
        // The chosen folder becomes the image directory in the general panel.
        settingsWindow.generalPanel.directory.setText(inputDir.getAbsolutePath());
        // With the web output location, the output folder is the image folder's name under the web
        // directory. Example: web directory /srv/www and input /pics/Trip give /srv/www/Trip.
        if (Config.getConfig().getOutputDirectoryLocation() == Config.OutputDirectoryLocation.web) {
            File webDir = new File(Config.getConfig().getWebDirectory());
            File outputDir = new File(webDir, inputDir.getName());
            settingsWindow.generalPanel.outputDirectory.setText(outputDir.getAbsolutePath());
        }
        File projectFile = new File(inputDir, "milenix-settings.jap");
        projectChooser.setSelectedFile(projectFile);
        // A folder that already holds a project file is loaded as that project; otherwise the new
        // values are copied from the UI into the engine.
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
        // The dialog is centred over the frame. Example: a 1000x800 frame at (100,50) and a
        // 400x300 dialog give the position (400,300). It is then shown modally.
        JAboutWindow dlg = new JAboutWindow(this);

        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = getSize();
        Point loc = getLocation();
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
                // With a visible tray icon, closing only hides the window, and the program keeps
                // running. Systems without tray support throw UnsupportedOperationException, which
                // is ignored so the normal exit path runs.
                if (MileNixTrayIcon.getInstance().isVisible()) {
                    setVisible(false);
                    return;
                }
            } catch (UnsupportedOperationException e) {
                //exception means no tray icon system available
            }

            // Each question can stop the exit: cancelling the save question or refusing to stop
            // shares returns with the window still open.
            if (!askProjectSave(Msg.get("ui.exitMenu"))) {
                return;
            }

            //Stop sharing?
            if (!askStopSharing()) {
                return;
            }

            // The explorer stores its last location before plugins are asked whether exiting is
            // allowed.
            albumExplorer.rememberLastLocation();

            // Plugins can veto the exit; when onExit returns false nothing is saved and the
            // program keeps running.
            if (PluginManager.onExit()) {
                if (preferencesWindow.rememberWindowBounds.isSelected()) {
                    // Bounds are only taken from a NORMAL window, so a maximized size never
                    // replaces the stored normal size. The extended state is saved on its own.
                    if (getExtendedState() == Frame.NORMAL) {
                        preferencesWindow.windowBounds = getBounds();
                    }
                    cfg.setWindowState(getExtendedState());
                    // A Mac frame in full screen is stored as -1, which packThis and
                    // setFullscreenForMac read back.
                    if (Platform.isMac() && MacUtilities.isFullScreen(this)) {
                        cfg.setWindowState(-1);
                    }
                    cfg.setDividerLocation(albumExplorer.splitPane.getDividerLocation());
                    cfg.setFolderPropertiesWidth(albumExplorer.folderPropertyPanel.getWidth());
                    preferencesWindow.savePreferences();
                }
                // The browser panel is disposed before System.exit ends the program.
                albumExplorer.browserPanel.dispose();
                System.exit(0);
            }
        }
    }

    @Override
    protected void processWindowEvent(WindowEvent e) {
        // The closing event is not passed to the superclass, so JFrame's default close operation
        // never runs. Whether the window closes is decided only by doExit.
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
        // A null flag asks for the incremental make path.
        makeAlbum(null);
    }

    void makeAlbum(Boolean forceRebuild) {
        // In background mode the multi maker takes the job; otherwise the make runs here, with the
        // progress dialog closed afterwards if the preference says so. A null flag means an
        // incremental make (smartMakeAlbum); true means a full rebuild without appending images;
        // false means makeAlbum with appending.
        if (Config.getConfig().isBackgroundMode()) {
            multiMaker.makeCurrentProjectInBackground(forceRebuild, false);
        } else {
            doMakeAlbum(forceRebuild, preferencesWindow.closeProgressDialog.isSelected());
        }
    }
    
    private void doMakeAlbum(final Boolean forceRebuid, final boolean closeWhenFinished) {
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // let's check if we're typing into a text field
        Component fo = kfm.getFocusOwner();
        // A text field that still has focus may hold an uncommitted edit. Moving focus away fires
        // focus-lost, which commits the edit; the make is then queued again with focusCommitted
        // set, so this branch runs only once.
        if (fo instanceof JTextComponent && !focusCommitted) {
            fo.transferFocus(); // here focus lost event is fired
            fo.requestFocusInWindow();
            SwingUtilities.invokeLater(() -> {
                focusCommitted = true;
                try {
                    doMakeAlbum(forceRebuid, closeWhenFinished);
                } finally {
                    focusCommitted = false;
                }
            });
            return;
        }
        
        // Assumes the skin combo box has a selection, since its value is read without a null
        // check.
        NameValue<File> skin = (NameValue<File>)mainSettingsPanel.skin.getSelectedItem();
        File skinDir = skin.value;
        SkinProperties sp = new SkinProperties(skinDir);
        // A skin on disk that is newer than the loaded one is reloaded first. The listener removes
        // itself on the next skin-loaded event and queues the make again.
        if (sp.getVersion().compareTo(skinVersion) > 0) {
            PropertyChangeListener listener = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    removePropertyChangeListener("skinLoaded", this);
                    SwingUtilities.invokeLater(() -> doMakeAlbum(forceRebuid, closeWhenFinished));
                }
            };
            addPropertyChangeListener("skinLoaded", listener);
            reloadSkin();
            return;
        }

        // The make thread started below synchronizes on the same monitor. It therefore waits until
        // this method has finished its checks and left this block before the engine starts making.
        synchronized (MileNix.initializedOkMonitor) {
            // The output folder is read before ui2Engine so a change made in the UI can be
            // detected.
            File oldOutputDir = engine.getInterpretedOutputDirectory(); 
            ui2Engine();
            File imageDir = new File(engine.getDirectory());
            File outputDir = engine.getInterpretedOutputDirectory();
            // The originals warning only applies when the output folder is neither the image
            // folder nor inside it, originals are linked, and they are not copied.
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
                        if (res != 1) {
                            return;
                        }
                    }
                }
            }
            // warn if the output directory has changed
            if (!outputDir.equals(oldOutputDir)) {
                // A changed output folder must be confirmed; any answer other than 1 cancels the
                // make.
                int res = messageBox(Msg.get("ui.makeAlbumInfo", outputDir), 3, Msg.get("ui.makeAlbum"));
                if (res != 1) {
                    return;
                }
            }
            if (!structureChangeCheck()) {
                return;
            }
            try {
                // With save-on-make on, a project that already has a file is saved to it before
                // making.
                if (preferencesWindow.saveOnMakeAlbum.isSelected() && projectChooser.getSelectedFile() != null) {
                    saveProject(projectChooser.getSelectedFile());
                }
                // The engine gets the signed-in user name, or null when signed out, so a name from
                // an earlier session is never left behind.
                SignInManager manager = SignInManager.getInstance();
                if (manager.isSignedIn()) {
                    engine.setUserName(manager.getUserName());
                } else {
                    engine.setUserName(null);
                }
                // With an explicit flag the append mode is set from it; true rebuilds everything,
                // false appends. A null flag leaves the engine's append setting as it is.
                if (forceRebuid != null) {
                    engine.setAppendImages(!forceRebuid);
                }
                // The chosen core count is only applied on machines with more than one processor.
                if (Runtime.getRuntime().availableProcessors() > 1) {
                    engine.setCpuCores((Integer)preferencesWindow.cpuCores.getSelectedItem());
                }
                // Listeners hear that creation started before the thread is created, so they run
                // on the calling thread.
                fireAlbumCreationStarted(new MileNixEvent(this));
                
                // Only one make thread can exist. A second call while one is running goes to the
                // else branch and starts nothing.
                if (processThread == null) {
                    processThread = new ReportingThread("Make album thread") {
                        @Override
                        public void run() {
                            try {
                                try {
                                    // Each run starts with an empty error buffer; the engine
                                    // listener from setupNewEngine fills it as objects fail.
                                    errorBuffer = new StringBuffer();
                                    dismissNotifications();
                                    actions.makeAction.setEnabled(false);
                                    actions.publishAction.setEnabled(false);
                                    progressSpinner.workStarted();
                                    // Blocks until doMakeAlbum on the calling thread leaves its
                                    // synchronized block. A null flag runs smartMakeAlbum, an
                                    // explicit flag runs makeAlbum.
                                    synchronized (MileNix.initializedOkMonitor) {
                                        statusBar.setText("");
                                        if (forceRebuid != null) {
                                            engine.makeAlbum();
                                        } else {
                                            engine.smartMakeAlbum();
                                        }
                                    }
                                    // The status line reports the project name and the engine's
                                    // stopwatch value.
                                    statusBar.setText(Msg.get("ui.makingAlbumDone", engine.getCurrentProject().getName(), engine.getStopwatch()));
                                    // The progress dialog is either closed or switched to its
                                    // finished state, with the switch done on the AWT thread and
                                    // waited for.
                                    if (closeWhenFinished) {
                                        progressDialog.setVisible(false);
                                    } else {
                                        SwingUtilities.invokeAndWait(progressDialog::setDialogToFinishedState);
                                    }
                                    
                                    // Cleared before the UI is refreshed, so a new make can start
                                    // as soon as this one is done.
                                    processThread = null;

                                    changeStatus.refresh();
                                } catch (Error | RuntimeException | IOException | InterruptedException | InvocationTargetException | ScriptException | ElementException t) {
                                    progressDialog.setVisible(false);
                                    
                                    processThread = null;
                                    
                                    // make an exception for the user aborting processing
                                    if (!(t instanceof OperationAbortedException)) {
                                        // Every failure except a user abort is traced as a crash
                                        // with the skin name and exception class.
                                        Tracer.getInstance().trace("crash", t, t.toString(), "action:make album",
                                            "skin:" + engine.getSkin(),
                                            "class:" + t.getClass());
                                    }
                                    try {
                                    // The caught throwable is rethrown, or its cause when that is
                                    // a CircularFolderReferenceException, so the catch clauses
                                    // below can handle it by type. NumberFormatException must come
                                    // before IllegalArgumentException, which it extends, or the
                                    // general handler would take it.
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
                                // Runs on every path: the spinner stops, listeners hear that
                                // creation finished, Publish is enabled again, and the engine
                                // values are copied back to the UI on the AWT thread.
                                progressSpinner.workDone();
                                try {
                                    fireAlbumCreationFinished(new MileNixEvent(this));
                                } finally {
                                    actions.publishAction.setEnabled(true);
                                    // invokeAndWait makes the thread wait until the UI is restored
                                    // and the actions re-enabled before it shows the error
                                    // summary.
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
                            // Per-object errors collected during the run are shown together in one
                            // scrollable, read-only warning after the make ends.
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
                    // The daemon flag lets the program exit while a make is running. Before start
                    // the progress dialog's abort flag is cleared, so a stale abort does not stop
                    // the new run.
                    processThread.setDaemon(true);
                    progressDialog.abort = false;

                    // run the thread
                    processThread.start();
                } else {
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
        // Replaces the glass pane built in the constructor with the skin preview itself.
        setGlassPane(skinPreview);
    }
    
    void setPreviewImage() {
        NameValue<File> skin = (NameValue<File>)mainSettingsPanel.skin.getSelectedItem();
        String style = mainSettingsPanel.getSelectedStyle();
        // Nothing is shown until both a skin and a style are selected.
        if (skin == null || style == null) {
            return;
        }
        setPreviewImage(skin, style);
    }

    void setPreviewImage(NameValue<File> skin, String style) {
        // Looks first for a jpg named after the style's base name in the skin's styles folder,
        // then for preview.jpg in the skin folder. When neither exists a "no preview" text is
        // shown.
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

    void executeScript(File f, Map<String, Object> extraVars) {
        // A missing script file is silently ignored.
        if (f.exists()) {
            try {
                // create the engine if needed
                if (engine == null) {
                    engine = setupNewEngine();
                }
                // The engine is created on demand and initialized before every script, and extra
                // variables are merged into its global variables, which are then passed to the
                // script.
                engine.init();
                // add the extra variables
                if (extraVars != null) {
                    engine.globalVariables.putAll(extraVars);
                }
                engine.processScript(f, engine.globalVariables);
            } catch (ScriptException ex) {
                Tracer.getInstance().trace("crash", ex, "action:load skin",
                    "skin:" + engine.getSkin(),
                    "class:" + ex.getClass());

                // Script errors are traced; in debug mode they are shown with copyable text,
                // otherwise in the skin error dialog.
                if (cfg.isDebugMode()) {
                    Debug.showCopyableError(MileNixFrame.this, ex, Msg.get("ui.scriptingError"));
                } else {
                    JSkinErrorDialog d = new JSkinErrorDialog(progressDialog, context, ex);
                    d.setVisible(true);
                }
                ex.printStackTrace(System.out);
            } catch (OperationAbortedException ex) {
                // A user abort only updates the status line.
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
        // Calls from a skin loading thread that has been aborted are dropped, so an old skin
        // cannot install its UI over a newer one. Calls from any other thread are only logged and
        // still applied, and null always passes through.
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
        // The UI is always installed on the AWT thread, whichever thread called.
        MileNixUtilities.runOnAWT(() -> settingsWindow.setSkinUI(ui));
    }
    
    /**
     * Marks up the current settings as clean/unchanged.
     */
    void markAsClean() {
        // Both snapshots are taken from the same object, so askProjectSave and applySettings start
        // from the same clean state.
        try {
            cleanProjectSettings = previousProjectSettings = getProjectSettings();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
    
    void markSkinAsClean() {
        // With a snapshot already present, only its skin part is refreshed from the engine;
        // otherwise a full snapshot is taken.
        if (cleanProjectSettings != null) {
            cleanProjectSettings.skin = engine.getSkinVariables();
        } else {
            cleanProjectSettings = previousProjectSettings = getProjectSettings();
        }
    }
    
    public void reloadSkin() {
        // Any running skin loader is aborted first, so two loaders never fill the UI at once.
        abortCurrentSkinLoading();
        
        try {
            ui2Engine();
            // Hints are switched off while the skin is unloaded and the skin selection listener
            // runs again. The finally block turns them back on even when the reload fails.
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
    
    private static Throwable getRootCause(Throwable t) {
        // Follows the cause chain to its last link. An exception without a cause is returned as
        // is.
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
        // Asks about saving and resets from the defaults file when it exists; a cancelled save
        // question stops here.
        if (!newProject(defaultProjectFile.exists() ? defaultProjectFile : null)) {
            return false;
        }
        JNewProjectDialog newProjectDialog = new JNewProjectDialog(this);
        show(newProjectDialog);
        // True only when the new project dialog was not cancelled.
        return !newProjectDialog.isCancelled();
    }
    
    AlbumBean setupNewEngine() {
        // Each call makes a fresh engine, stores it in the context and binds it to the current
        // project.
        engine = new AlbumBean();
        context.setEngine(engine);
        engine.setCurrentProject(getCurrentProject());
        // The progress dialog hears engine events first, then the anonymous listener below.
        engine.addAlbumBeanListener(progressDialog);
        engine.addAlbumBeanListener(new AlbumBeanListener() {
            @Override
            public void imageProcessingStarted(AlbumBeanEvent e) {
                // Both per-image callbacks update the status line and abort the engine's
                // processing when processThread is null, which is how the make thread signals that
                // the run is over.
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
                // Engine warnings become high priority notifications with an expiration of 6.
                JNotification n = new JNotification(message, JNotification.Type.WARNING);
                n.setPriority(JNotification.Priority.HIGH);
                n.setExpiration(6);
                showNotification(n);
            }

            @Override
            public void errorOccured(Throwable t, AlbumObject ao) {
                // The root cause is what gets reported. In debug mode a RuntimeException root
                // cause is thrown again instead of being turned into a notification.
                if (cfg.isDebugMode()) {
                    t.printStackTrace(System.err);
                }
                t = getRootCause(t);
                if (t instanceof RuntimeException && cfg.isDebugMode()) {
                    throw (RuntimeException)t;
                } 
                // A high priority notification names the skipped object, and its link jumps the
                // explorer to that object. The same path and error are added to the error buffer,
                // which is shown after the make.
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
                // The header line is written only once, before the first error of a run.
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
        // The save question is only asked when an engine already exists, so the first call from
        // the constructor never prompts. Its title depends on whether the defaults file is being
        // used.
        if (engine != null && !askProjectSave(defaultProjectFile.equals(projectFile) ? Msg.get("ui.newProjectMenu") : Msg.get("ui.openProjectMenu"))) {
            return false;
        }
        
        // The new engine is put in the context before initView rebuilds the tree from the settings
        // window.
        engine = new AlbumBean();
        context.setEngine(engine);
        
        initView();

        // fill the style combo from the skin's styles directory
        File skinDir = cfg.chainedSkinsDir.getFile(engine.getSkin());
        // The style combo box is filled from the styles folder of the engine's default skin.
        MileNixUtilities.fillCombo(mainSettingsPanel.style, new File(skinDir, "styles"), new StyleFileFilter());

        // Clearing the selection marks the project as never saved. Loading the defaults file below
        // does not set it again.
        projectChooser.setSelectedFile(null);
        setTitle();

        if (projectFile != null) {
            // The given file, normally the defaults file, fills the new project through the full
            // load path.
            doLoadProject(projectFile);
        } else {
            try {
                // Without a file, the skin is selected and the engine copied to the UI with hints
                // off. applyHints then runs once with hints on, and the result is copied back and
                // taken as the clean snapshot.
                loadHints = false;
                try {
                    mainSettingsPanel.setSelectedSkin(engine.getSkin());
                    engine2UI();
                } finally {
                    loadHints = true;
                }

                // add hints to engine for variables which are dependent on a variable that have a predefined default but should have a different default based on some other variable state
                applyHints();
                
                // Copies the hinted UI back into the engine, so the snapshot taken next holds the
                // final values.
                ui2Engine();

                cleanProjectSettings = previousProjectSettings = getProjectSettings();
            } catch (BeanBinderException ex) {
                ex.printStackTrace(System.err);
            }
        } 
        // The intro text is not written while an update check is running, so the checker's own
        // status line stays visible.
        if (updateCheckerThread == null || !updateCheckerThread.isAlive()) {
            statusBar.setText(Msg.get("ui.introInfo"));
        }
        return true;
    }

    public boolean closeProject() {
        Tracer.getInstance().trace("close project");
        
        // Closing means starting over from the defaults file, or blank when it does not exist. The
        // save question in newProject can cancel it.
        return newProject(defaultProjectFile.exists() ? defaultProjectFile : null);
    }

    static void fillCombo(JComboBox combo, File dir, java.io.FileFilter filter) {
        MileNixUtilities.fillCombo(combo, dir, filter);
    }

    static void fillCombo(JComboBox combo, ChainedDirectory dir, java.io.FileFilter filter) {
        MileNixUtilities.fillCombo(combo, dir, filter);
    }

    boolean saveProject(boolean alwaysSaveAs) {
        // A project that already has a file is saved in place unless a dialog is forced.
        if (!alwaysSaveAs && projectChooser.getSelectedFile() != null) {
            saveProject(projectChooser.getSelectedFile());
            return true;
        }
        // The old selection is kept so cancelling the dialog leaves the chooser pointing at the
        // current project.
        File oldFile = projectChooser.getSelectedFile();
        int returnVal = projectChooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            saveProject(projectChooser.getSelectedFile());
            return true;
        } else {
            projectChooser.setSelectedFile(oldFile);
            return false;
        }
    }

    /** Load settings from file milenix-settings.jap */
    public void scanImageDirectory() {
        // Does nothing when the directory is missing or has no milenix-settings.jap.
        File dir = new File(settingsWindow.getDirectory());
        // A missing or non-folder image directory is ignored.
        if (!dir.isDirectory())
            return;
        File projectFile = new File(dir, "milenix-settings.jap");
        if (projectFile.exists()) {
            loadProject(projectFile);
        }
    }

    private Set getChangedKeys(Properties before, Properties after) {
        // Example: before {a=1, b=2} and after {a=1, b=3} give {b}. A key missing from after also
        // counts as changed. A null before gives an empty set.
        Set changedKeys = new HashSet();
        if (before == null)
            return changedKeys;
        for (Iterator it = before.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            // Assumes every key in before has a string value, since getProperty is called on each
            // one.
            if (!before.getProperty(key).equals(after.getProperty(key))) {
                changedKeys.add(key);
            }
        }
        return changedKeys;
    }

    private Properties filterProperties(Map allSettings, Set keysToKeep) {
        // Keeps only the listed keys that exist in the map. Example: keys {a, c} on {a=1, b=2}
        // give {a=1}.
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
        // Thumbnail making is switched on at every call, before the hint checks can return early.
        engine.setMakeThumbs(true);
        // Nothing else happens when layout hints are off in the preferences or loadHints is false.
        if (!preferencesWindow.useLayoutHints.isSelected() || !loadHints)
            return;
        try {
            // Outside a project load the UI is copied into the engine first, so hints work on the
            // current values.
            if (!loadingProject) {
                ui2Engine();
            }
            // The values overwritten by the last hints are restored, except for keys the user has
            // changed since those hints were applied.
            if (preferencesWindow.restorePreviousSettings.isSelected() && previousSettings != null) {
                // Example: the last hints set a=1 and the engine now has a=2, so a is dropped from
                // the restore and the user's 2 stays.
                Set changedKeys = getChangedKeys(appliedHints, BeanBinder.getProperties(engine));
                for (Iterator it = changedKeys.iterator(); it.hasNext();) {
                    String key = (String) it.next();
                    previousSettings.remove(key);
                }
                BeanBinder.setProperties(engine, previousSettings);
            }
            NameValue<File> skin = (NameValue<File>) mainSettingsPanel.skin.getSelectedItem();
            // Hints depend on both the selected skin's name and the engine's style.
            Properties hints = MileNixUtilities.loadHints(skin.name, engine.getStyle());
            // Before the new hints are applied, the values they are about to replace are saved for
            // the next call.
            if (preferencesWindow.restorePreviousSettings.isSelected()) {
                Properties allSettings = BeanBinder.getProperties(engine, false);
                previousSettings = filterProperties(allSettings, hints.keySet());
            }
            // Only skin variables named in the skin's preserveVariables property survive a change
            // of hints.
            engine.setSkinVariables(filterProperties(engine.getSkinVariables(),
                    StringUtil.stringToSet(engine.getSkinProperties().getProperty("preserveVariables", ""))));
            // The new hints overwrite the engine values and are remembered for the next change
            // check.
            engine.setProperties(hints);
            appliedHints = hints;
        } catch (Exception ex) {
            statusBar.setText(ex.getMessage());
            Debug.showErrorDialog(MileNixFrame.this, ex);
        } finally {
            // Outside a project load the engine is copied to the UI even when something above
            // failed.
            if (!loadingProject) {
                engine2UI();
            }
        }
    }

    public boolean renameProjectDirectory(String newName) throws IOException {
        // Renames the project folder on disk. Both directory fields and the project file are then
        // rewritten by replacing the old folder path with the new one. Example: folder /a/Old with
        // images in /a/Old/pics becomes /a/New/pics.
        File oldImageDir = new File(settingsWindow.getDirectory());
        File oldProjectDir = getProjectDir();
        File projectDir = new File(oldProjectDir.getParentFile(), newName);
        // Returns false and changes nothing else when the rename fails or the renamed folder
        // cannot be listed.
        if (oldProjectDir.renameTo(projectDir) && projectDir.listFiles() != null) {
            String directory = oldImageDir.getAbsolutePath();
            directory = directory.replace(oldProjectDir.getAbsolutePath(), projectDir.getAbsolutePath());
            settingsWindow.generalPanel.directory.setText(directory);
            String outputDirectory = settingsWindow.getOutputDirectory()
                    .replace(oldProjectDir.getAbsolutePath(), projectDir.getAbsolutePath());
            settingsWindow.generalPanel.directory.repaint();
            settingsWindow.generalPanel.outputDirectory.setText(outputDirectory);
            File oldProjectFile = projectChooser.getSelectedFile();
            File projectFile = new File(projectDir, oldProjectFile.getName());
            projectChooser.setSelectedFile(projectFile);
            // The recent files menu swaps the old project file path for the new one.
            frameMenus.fileMenuRecentFilesMenu.replaceFile(oldProjectFile, projectFile);
            setTitle();
            if (projectFile.exists()) {
                // The saved project file gets the new paths, and the remote directory is cleared
                // both there and in the engine.
                Properties props = MileNixUtilities.importProject(projectFile);
                props.setProperty("directory", directory);
                props.setProperty("outputDirectory", outputDirectory);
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
        // Read before the image field changes, because the output folder only follows the image
        // folder when the two were the same.
        boolean sameDir = settingsWindow.getDirectory().equals(settingsWindow.getOutputDirectory());
        File currentImageDirectory = new File(settingsWindow.getDirectory());
        // The new folder is a sibling of the current one. The folder on disk is not renamed here;
        // only the fields and the project file are changed.
        File newImageDirectory = new File(currentImageDirectory.getParent(), newImageDirectoryName);
        File currentProjectFile = projectChooser.getSelectedFile();
        File projectFile = currentProjectFile;

        settingsWindow.generalPanel.directory.setText(newImageDirectory.getAbsolutePath());
        settingsWindow.generalPanel.directory.repaint();

        if (sameDir) {
            settingsWindow.generalPanel.outputDirectory.setText(newImageDirectory.getAbsolutePath());
        }

        // The project file moves along only when it sits inside the image folder; otherwise the
        // same file is updated in place.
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
            // The remote directory is cleared in the file and in the engine. The method always
            // returns true.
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
        // Clearing editDirectory makes the next initView rebuild the tree even when the image
        // folder is unchanged.
        editDirectory = null;
        // Loading the defaults file skips the save question; any other file asks first, and a
        // cancel returns false.
        if (!projectFile.equals(defaultProjectFile) && !askProjectSave(Msg.get("ui.openProjectMenu"))) {
            return false;
        } else {
            return doLoadProject(projectFile);
        }
    }

    private boolean doLoadProject(File projectFile) {
        // The free-settings copy and clean snapshot are dropped, and any running skin loader is
        // aborted, so nothing from the previous project reaches the new engine.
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
            // The loading flag is set before the projectLoading event, so listeners can check
            // isLoadingProject.
            firePropertyChange("projectLoading", null, null);

            // A fresh engine gets the project's main, skin and user variables from the file.
            setupNewEngine();

            props = MileNixUtilities.importProject(projectFile);
            BeanBinder.setProperties(engine, props);
            engine.setSkinVariables(MileNixUtilities.getSkinVariables(props));
            engine.setUserVariables(MileNixUtilities.getUserVariables(props));

            File imageDirectory = new File(engine.getDirectory());
            // An image folder that no longer exists falls back to the project file's own folder,
            // except when loading the defaults file. An empty directory value is left alone.
            if (engine.getDirectory().length() > 0) {
                if (!projectFile.equals(defaultProjectFile) && !imageDirectory.exists()) {
                    engine.setDirectory(projectFile.getParentFile().getAbsolutePath());
                }
            }
            if (projectFile.equals(defaultProjectFile)) {
                // The defaults file also carries application preferences, so they are applied to
                // the configuration and the preferences window.
                BeanBinder.setProperties(Config.getConfig(), props);
                PropertyBinder.syncUI(props, preferencesWindow);
                BeanBinder.getProperties(Config.getConfig(), preferencesWindow);
            } else {
                // An ordinary project becomes the recent file and the chooser selection, and its
                // title and status line are updated.
                frameMenus.fileMenuRecentFilesMenu.addFile(projectFile);
                projectChooser.setSelectedFile(projectFile);
                setTitle();
                statusBar.setText(Msg.get("ui.projectLoaded") + " " + projectFile.getAbsolutePath());
            }
            // A file with no skin key is taken as preferences only and leaves hints on. A full
            // project switches them off so its own values are not replaced by hints.
            if (!isJustPreferences(props))
                loadHints = false;
            // When the skin is not installed, the user may download it. The install callback loads
            // this project again once the skin is there.
            if (!engine.getSkinDir().exists()) {
                int answer = JOptionPane.showConfirmDialog(this, Msg.get("ui.missingSkin", engine.getSkin()),
                        Msg.get("ui.missingSkinTitle"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
                if (answer == JOptionPane.YES_OPTION) {
                    SkinManager sm = new SkinManager();
                    sm.installSkin(engine.getSkin(),
                            new URL(MileNixSite.getInstance().getSkinDownloadUrl(engine.getSkin())),
                            () -> doLoadProject(projectFile));
                }
            }
            if (!albumExplorer.isPreviewTabShowing()) {
                albumExplorer.setExplorerView();
            }
            // Any earlier delayed clean marking is cancelled and the one-shot listener re-armed,
            // so the clean snapshot is taken once this project's skin has loaded.
            removePropertyChangeListener("skinLoaded", markAsCleanListener);
            if (markAsCleanFuture != null) {
                markAsCleanFuture.cancel(false);
                markAsCleanFuture = null;
            }
            addPropertyChangeListener("skinLoaded", markAsCleanListener);
            // Marks the skin combo box's next action events with a distinct command while the
            // project's skin is selected.
            mainSettingsPanel.skin.setActionCommand("comboBoxChangedDuringProjectLoading");
            mainSettingsPanel.setSelectedSkin(engine.getSkin());
            // The engine's values are copied to the UI after the skin selection, and the root
            // folder is selected in the tree view.
            engine2UI();
            albumExplorer.selectRootFolderInTreeView();
            // Project notes are announced only when notification is on and the notes are not
            // empty. The link closes the tip and opens the notes page of the settings window.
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
                // The notes tip gets an expiration of 10.
                n.setExpiration(10);
                showNotification(n);
            }
            // Loading is marked finished before projectLoaded fires, and focus moves to the
            // explorer.
            loadingProject = false;
            firePropertyChange("projectLoaded", null, null);
            albumExplorer.explorer.requestFocusInWindow();
            return loaded = true;
        } catch (IOException ex) {
            // On a read error the UI is refreshed from the half-filled engine and the cursor reset
            // before the error is shown.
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
            // Whatever happened, hints are switched back on, the loading flag is cleared and the
            // work counter closed.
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
        // Example: skin "Tiger" gives Tiger-defaults.jap in the config folder.
        return new File(MiniConfig.getMiniConfig().configDir, engine.getSkin() + "-defaults.jap");
    }

    /** Save defaults to skin specific file */
    void saveAsSkinDefault() {
        try {
            ui2Engine();
            ProjectSettings settings = getProjectSettings();
            File f = getSkinDefaultsFile();
            // Project paths, account, remote folder and notes are removed before saving, so skin
            // defaults never point at one project's folders.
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
        // Example: "Trip" becomes "Trip.jap". The check is case-sensitive, so "a.JAP" becomes
        // "a.JAP.jap".
        if (!fileName.endsWith(".jap"))
            fileName += ".jap";
        projectFile = new File(projectFile.getParentFile(), fileName);
        try {
            // The UI is copied into the engine first, because the settings are read from the
            // engine.
            ui2Engine();
            ProjectSettings settings = getProjectSettings();
            // The defaults file also stores configuration and preferences. Folder paths are
            // removed from it so new projects never inherit them.
            if (projectFile.equals(defaultProjectFile)) {
                BeanBinder.getProperties(Config.getConfig(), settings.main);
                PropertyBinder.getProperties(preferencesWindow, settings.main);
                // Remove directory, we dont want to store this
                settings.main.remove("directory");
                settings.main.remove("remoteDirectory");
            } else {
                // When the project file sits in the image folder, ignoreDirectory is set to true.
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
                // With backups on, an existing file is copied to <name>.jap.bak before it is
                // overwritten.
                if (preferencesWindow.backupProjects.isSelected() && projectFile.exists()) {
                    File backupFile = new File(projectFile.getParentFile(), projectFile.getName() + ".bak");
                    IO.copyFile(projectFile, backupFile);
                }
            }
            // After a successful save the current state becomes the clean snapshot.
            settings.save(projectFile);
            markAsClean();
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
            // Reads a project file and imports it as settings; read errors show a friendly error
            // dialog.
            Properties props = IO.readPropertyFile(f);
            importSettings(props, f.getAbsolutePath());
        } catch (java.io.IOException ex) {
            Debug.showFriendlyErrorDialog(this, ex);
        }
    }

    private boolean isOwningAlbum(String fromPath) {
        try {
            // A path without an http or https prefix counts as one of the user's own albums.
            if (!fromPath.startsWith("http:") && !fromPath.startsWith("https:"))
                return true;
            // Web addresses count as own only when their host equals the host of a configured
            // account's web root. Accounts with a malformed root are skipped, and a malformed
            // address counts as foreign.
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

    static void removeProjectSpecific(Properties props) {
        // Removes the keys that tie settings to one project: both folders, account, remote folder
        // and notes.
        props.remove("directory");
        props.remove("outputDirectory");
        props.remove("accountProfileName");
        props.remove("remoteDirectory");
        props.remove("notes");
    }

    private void importSettings(Properties props, final String fromPath) {
        // Folder-specific keys are removed first, and the imported skin, when given, replaces the
        // engine's.
        removeProjectSpecific(props);
        String newSkin = props.getProperty("skin");
        if (newSkin != null)
            engine.setSkin(newSkin);
        // For settings from someone else's album, the skin variables listed in the skin's
        // preventCopy property, or in the built-in list, are removed. Example: "logoName,
        // watermark" splits into logoName and watermark, so skin.logoName and skin.watermark are
        // dropped.
        if (!isOwningAlbum(fromPath)) {
            SkinProperties sp = engine.getSkinProperties();
            String preventCopy = sp.getProperty("preventCopy",
                    "backgroundImageName,logoName,customLink,customLinkText,watermark," + "googleSiteID,"
                            + "facebookAppId,fotomotoID,shopId,uploadPath,header,footer,headHook,bodyHook," + "playlist,"
                            + "debugMode,debugVars");
            for (String v : preventCopy.split(" *,\\ *")) {
                props.remove("skin." + v);
            }
        }
        BeanBinder.setProperties(engine, props);
        engine.setSkinVariables(MileNixUtilities.getSkinVariables(props));
        engine.setUserVariables(MileNixUtilities.getUserVariables(props));
        try {
            // The skin is selected with hints off and the loading flag on, so hint logic does not
            // overwrite the imported values.
            loadHints = false;
            loadingProject = true;
            mainSettingsPanel.setSelectedSkin(engine.getSkin());
        } finally {
            loadHints = true;
            loadingProject = false;
        }
        // When the imported skin is missing, the user may download it. The UI update and status
        // text then wait for the install callback.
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
                return;
            }
        }
        // The quick variant copies the engine to the UI without firing the skin selection
        // listener.
        engine2UI(true);
        statusBar.setText(Msg.get("ui.importSettingsDone", fromPath));
    }

    /** returns an empty string if the project has not been saved yet */
    public String getProjectName() {
        // The parent folder's name is made web safe; an unsaved project gives an empty string.
        File projectFile = projectChooser.getSelectedFile();
        return (projectFile != null ? IO.webSafe(projectFile.getParentFile().getName()) : "");
    }

    /** returns null if the project has not been saved yet */
    public File getProjectDir() {
        File projectFile = projectChooser != null ? projectChooser.getSelectedFile() : null;
        return (projectFile != null ? projectFile.getParentFile() : null);
    }

    public ProjectSettings getProjectSettings() {
        // Reads the engine, not the controls, so callers run ui2Engine first when the UI may hold
        // newer values.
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
            // In quick mode the skin listener is detached while readModel sets the combo box, so
            // copying values does not start a skin load. It is attached again right after.
            if (quick) {
                mainSettingsPanel.skin.removeActionListener(mainSettingsPanel.skinSelectedActionListener);
            }
            settingsWindow.userVariablesTable.clear();
            // User variables are sorted by name through a TreeMap before they fill the table.
            Map<String, Object> vars = new TreeMap<>(engine.getUserVariables());
            settingsWindow.userVariablesTable.putAll(vars);
            binder.readModel(engine);
            if (quick) {
                mainSettingsPanel.skin.addActionListener(mainSettingsPanel.skinSelectedActionListener);
            }
            // The video parameter table is filled from the engine.
            settingsWindow.videosPanel.videoParametersTable.setData(engine.getVideoParameters());

            // The skin UI type decides how values are pushed into it: a Swing holder, a JavaFX
            // node or a web browser. User variables go first, then skin variables.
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

            // The view, the enabled state of the actions and the window are refreshed. Any failure
            // is shown as a dialog and on the status line.
            initView();
            fixUIdisabling();
            repaint();
        } catch (Exception ex) {
            Debug.showErrorDialog(MileNixFrame.this, ex);
            statusBar.setText(ex.getMessage());
        }
    }

	/** Puts current settings from windows into the engine bean. */
	void applySettings() {
		// Old values are kept to find out what the user changed once the UI has been copied into
		// the engine.
		boolean oldVisibleOnProfiePage = engine.isVisibleOnProfilePage();
		String oldWebPassword = engine.getWebPassword();

		File oldOutputDirectory=engine.getInterpretedOutputDirectory();
		ui2Engine();
		File outputDirectory=engine.getInterpretedOutputDirectory();

		// A changed output folder offers to move the existing album, but only when the old folder
		// exists.
		if(!outputDirectory.equals(oldOutputDirectory) && oldOutputDirectory.exists()){
			// changed album directory
			int answer=JOptionPane.showConfirmDialog(this,
					Msg.get("ui.outputDirectoryChangedPrompt", outputDirectory.getAbsolutePath()),
					Msg.get("ui.outputDirectoryChangedTitle"),
					JOptionPane.YES_NO_OPTION
			);

			if(answer==JOptionPane.YES_OPTION){
				// move directory
				boolean success=oldOutputDirectory.renameTo(outputDirectory);
				// When the first rename fails and the target exists, the target is deleted and the
				// rename tried once more.
				if(!success && outputDirectory.exists()){
					// Remove an existing target directory and retry
					outputDirectory.delete();
					success=oldOutputDirectory.renameTo(outputDirectory);
				}
				// Only a successful move updates the actions and the status line.
				if(success){
					directorySelected();
					statusBar.setText(Msg.get("ui.albumMoved", outputDirectory.getAbsolutePath()));
				}
			}
		}

		// A change in profile page visibility or in the web password gets a note that it applies
		// on the next upload.
		if(oldVisibleOnProfiePage != engine.isVisibleOnProfilePage() ||
				!oldWebPassword.equals(engine.getWebPassword())){
			// This also triggers when adding something to web password
			messageBox(Msg.get("ui.changesAppliedOnUpload"), Msg.get("ui.shareOnMilenixNet"));
		}

		// When the settings differ from the last applied ones, the settings property fires. The
		// current settings then become the new reference, and exceptions are only printed.
		if (previousProjectSettings != null) {
			try {
				ProjectSettings currentSettings = getProjectSettings();
				if (!currentSettings.unionEquals(previousProjectSettings)) {
					firePropertyChange("settings", false, true);
				}
				previousProjectSettings = currentSettings;
			} catch (Exception ex) {
				ex.printStackTrace(System.err);
			}
		}
	}

	@Override
	public void ui2Engine() throws BeanBinderException {
		// The change status indicator is refreshed after every copy into this frame's engine.
		ui2Engine(engine);
		changeStatus.refresh();
	}

	public void skinUI2Engine(AlbumBean engine) {
		// While unlicensed with a free-settings copy, the engine gets that copy's main and skin
		// settings. Otherwise it gets the skin UI's values when a skin UI exists.
		if ((!context.getLicenseManager().isLicenseValid()) &&
			(freeSettings != null)) {
			/* explicitly add static and qt properties... */
			BeanBinder.setProperties (engine, freeSettings.main);
			engine.setSkinVariables(freeSettings.skin);
		}
		else {
			Map vars = getSkinUIVariables();
			if (vars != null) {
				engine.setSkinVariables(vars);
			}
		}
	}
	
	/** Returns getSkinUI() as Map, or null if no skin UI available. */
	public Map getSkinUIVariables() {
		// Reads the skin UI in the way that matches its type: Swing holder, JavaFX node or web
		// browser. Browser read errors are rethrown unchecked.
		Object ui = getSkinUI();
		if (ui instanceof JComponentHolder) {
			Map props = PropertyBinder.getProperties((JComponentHolder)ui);
			return props;
		} else if (ui instanceof Parent) {
			return FXBinder.getMap((Parent)ui);
		} else if (ui instanceof JWebBrowser) {
			try {
				return WebBinder.getMap(((JWebBrowser)ui).getBrowser().getEngine());
			} catch(IOException ex) {
				throw new RuntimeException(ex);
			}
		} else {
			return null; // not available...
		}
	}

	/** Put settings from windows into the specified bean */
	public void ui2Engine(AlbumBean engine) throws BeanBinderException {
		// Unlicensed with a free-settings copy, only the image folder, output folder, skin and
		// style are taken from the UI. They are written into the copy, and the copy then fills the
		// engine.
		if ((!context.getLicenseManager().isLicenseValid()) &&
			(freeSettings != null)) {
			freeSettings.main.put("directory", settingsWindow.generalPanel.directory.getText());
			freeSettings.main.put("outputDirectory", settingsWindow.generalPanel.outputDirectory.getText());
			freeSettings.main.put("skin", mainSettingsPanel.getSelectedSkin());
			String style = mainSettingsPanel.getSelectedStyle();
			if (style != null) {
				freeSettings.main.put("style", style);
			}
			BeanBinder.setProperties (engine, freeSettings.main);
			engine.setSkinVariables(freeSettings.skin);
		}

		else {
			// Otherwise every bound control, the skin UI, the user variable table and, when
			// enabled, the video table are copied into the engine.
			binder.writeModel(engine);

			skinUI2Engine(engine);

			Map userVariables = settingsWindow.userVariablesTable.getMap();
			engine.setUserVariables(userVariables);

			if (settingsWindow.videosPanel.videoParametersTable.isEnabled()){
				engine.setVideoParameters(settingsWindow.videosPanel.videoParametersTable.getData());
			}
		}

		// In both cases the editor saves its state and the preferences window's values go to the
		// engine.
		albumExplorer.editor.saveState();

		BeanBinder.setProperties(engine, preferencesWindow);
	}

	public void fixUIdisabling() {
		// Enable or disable buttons
		frameMenus.fileMenuSaveItem.setEnabled(projectChooser.getSelectedFile() != null);
		// Save and Duplicate require a saved project file.
		actions.duplicateProjectAction.setEnabled(projectChooser.getSelectedFile() != null);
		directorySelected();
	}

	void directorySelected() {
		// Both directory fields must be non-empty. Example: an image folder with an empty output
		// field leaves selected false and disables every make action.
		boolean selected = settingsWindow.getDirectory().length() > 0 && settingsWindow.getOutputDirectory().length() > 0;
		// While the engine is making, the make, upload and share actions stay disabled.
		boolean ready = selected && !engine.isMakingAlbum();

		shareWindow.setShareCurrentEnabled(ready);
		albumExplorer.albumManager.infoAction.setEnabled(ready);
		// Make and Publish are also blocked while the browser panel is rebuilding.
		actions.makeAction.setEnabled(ready && !albumExplorer.browserPanel.isRebuilding());
		actions.makeInBackgroundAction.setEnabled(ready);
		actions.makeAndUploadInBackgroundAction.setEnabled(ready);
		actions.uploadInBackgroundAction.setEnabled(ready);
		actions.forceRebuildAction.setEnabled(ready);
		actions.makeTestAction.setEnabled(ready);
		actions.embedAlbumAction.setEnabled(ready);
		albumExplorer.reviewModeAction.setEnabled(ready);

		// Enable or disable external view and external phone preview
		boolean hasFiles = albumDirHasFiles();
		// Preview needs an existing output folder with at least one file the upload filter
		// accepts. Phone preview additionally needs server-based preview.
		actions.viewAlbumAction.setEnabled(selected && hasFiles);
		actions.phonePreviewerAction.setEnabled(selected && hasFiles && Config.getConfig().isServerBasedPreview()); // Needs files and local server
		actions.publishAction.setEnabled(ready && hasFiles && !albumExplorer.browserPanel.isRebuilding());
	}

	private boolean albumDirHasFiles() {
		File dir=new File(settingsWindow.getOutputDirectory());
		// A relative output path is resolved against the image folder. Example: "album" with
		// images in /pics checks /pics/album.
		if(!dir.isAbsolute()){
			dir=new File(settingsWindow.getDirectory(), settingsWindow.getOutputDirectory());
		}
		if(dir.exists() && dir.isDirectory()){
			File[] files=dir.listFiles(new UploadBean.UploadFileFilter());
			return files.length > 0;
		} else {
			return false;
		}
	}

	public AlbumObject getRoot() {
		return albumExplorer.getRootFolder();
	}

	public void initView() {
		// The tree is rebuilt only for a new image folder, so repeated calls for the same folder
		// keep the current tree and its undo history.
		File f = new File(settingsWindow.getDirectory());
		if (editDirectory == null || !editDirectory.equals(f)) {
			editDirectory = f;

			// The project factory uses this frame's engine. Its file filter is made on first use
			// and lets the resource folder show even though the filter ignores it by default.
			AlbumObjectFactory factory = new AlbumObjectFactory(engine) {
				@Override
				public AlbumFileFilter getFileFilter() {
					if (fileFilter == null) {
						fileFilter = new AlbumFileFilter(engine);
						// Allow resources dir to be selected...
						String resName = engine.getResourceDirectory();
						fileFilter.getIgnoreDirs().remove(resName);
					}

					return fileFilter;
				};
				@Override
				public boolean isCacheThumbnails() {
					return Config.getConfig().isCacheThumbnails();
				}
			};

			// The factory reports edits to the undo handler and is shared through the context.
			factory.setUndoNotifier(undoHandler);
			context.setAlbumObjectfactory(factory);

			// The new root replaces the old one in the explorer, and the undo history is
			// discarded.
			AlbumObject root = factory.createInstance(f);
			AlbumObject oldRoot = albumExplorer.getRootFolder();
			albumExplorer.setRootFolder(root);
			albumExplorer.viewFolder(root);
			/* Does not make sense to undo this, so reset undo handler */
			undoHandler.discardAllEdits();

			// The collaboration actions are refreshed for the new root, then rootFolder fires with
			// the old and new roots.
			actions.updateCollaborationActions();

			firePropertyChange("rootFolder", oldRoot, root);

			projectLoadedProperty.set(root != null && root.getChildren(false) != null);
		}
	}
	
	void checkForUpdates(final boolean onStartup) {
		
		// Runs the check on a daemon thread, so network delays never block the window. The status
		// text is pushed first and popped in finally.
		updateCheckerThread = new Thread("UpdateChecker") {

			@Override
			public void run() {
				try {
					statusBar.pushText(Msg.get("ui.updateCheckInfo"));

					String padVersion = MileNixSite.getTrueInstance().getClientVersion();
					// Only a server version newer than the program's internal version leads to an
					// offer. The message says whether the license covers that version.
					int compare = new VersionNumber(padVersion).compareTo(new VersionNumber(AlbumBean.getInternalVersion()));
					if (compare > 0) {
						LicenseManagerImpl mgr = (LicenseManagerImpl) (MileNixContext.getInstance().getLicenseManager());
						String msg = Msg.get("ui.newUpdateAvailable",padVersion,
								mgr.isLicenseValidFor(padVersion)?Msg.get("ui.freeUpdate"):Msg.get("ui.updateNotFree"));
						int answer = JOptionPane.showConfirmDialog(MileNixFrame.this, msg, Msg.get("ui.checkForUpdatesTitle"),JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
						if (answer == JOptionPane.YES_OPTION) {
							/*
						 * Launch browser to download new update, then exit
						 */
							String uic = "";
							// The upgrade page gets the license's uic value only when the license
							// is valid and has one.
							if (mgr.isLicenseValid() && mgr.getUIC()!=null) {
								uic = "&uic=" + mgr.getUIC();
							}
							BrowserLauncher.openURL(MileNixSite.getTrueInstance().getUpgradeUrl() + 
									"?utm_source=client&utm_medium=yesButton&utm_campaign=checkForUpdatesDialog" + 
									uic);
							// Accepting opens the upgrade page in the browser and then runs the
							// normal exit path, including its save question.
							doExit();
						}
					} else if (!onStartup) {
						String msg = Msg.get("ui.versionIsCurrentInfo");
						javax.swing.JOptionPane.showMessageDialog(MileNixFrame.this, msg, Msg.get("ui.checkForUpdates"),
								JOptionPane.INFORMATION_MESSAGE);
					}
				} catch (HeadlessException | IOException | ElementException ex) {
					// During the start-up check, errors and the "up to date" message are not
					// shown; only a check from the menu reports them.
					if (!onStartup) {
						ex.printStackTrace(System.err);
						javax.swing.JOptionPane.showMessageDialog(MileNixFrame.this, ex.toString(), Msg.get("ui.checkForUpdatesTitle"),
								JOptionPane.ERROR_MESSAGE);
					}
				} finally {
					statusBar.popText(Msg.get("ui.updateCheckInfo"));
				}
			}
		};
		
		updateCheckerThread.setDaemon(true);
		updateCheckerThread.start();
	}
	
	void prepareWindow(Window win) {
		// A window that is already showing is only brought to front and keeps its size.
		if (win.isShowing()) {
			win.toFront();
			return;
		}

		// Limit window size to the available screen area
		win.pack();
		// The window is packed and then sized to the smaller of its preferred size and the usable
		// screen area. Example: preferred 1600x1200 on a 1440x870 area gives 1440x870.
		Dimension windowPreferedSize = win.getPreferredSize();
		GraphicsConfiguration gc = getGraphicsConfiguration();
		Rectangle sb = gc.getBounds();
		// On the default screen the maximum window bounds are used, which leave out task bars and
		// similar insets.
		if (gc.getDevice() == GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()) {
			sb = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		}
		Dimension assignedSize = min(windowPreferedSize, sb.getSize());
		win.setSize(assignedSize);
		win.setLocationRelativeTo(this);
	}
	
	public void show(Window win) {
		prepareWindow(win);
		win.setVisible(true);
	}
	
	public static void centerRelativeTo(Component comp, Component ref) {
		// Centres comp over ref in screen coordinates. Example: ref at (100,100) sized 800x600 and
		// comp 200x100 give (400,350).
		Point refLoc = ref.getLocationOnScreen();
		Dimension refSize = ref.getSize();
		Dimension compSize = comp.getSize();
		int xpos = (refSize.width - compSize.width)/2 + refLoc.x;
		int ypos = (refSize.height - compSize.height)/2 + refLoc.y;
		comp.setLocation(xpos, ypos);
	}
	
	private Dimension min(Dimension d1, Dimension d2) {
		// Width and height are each the smaller of the two, so the result can mix dimensions from
		// both arguments.
		int minWidth = d1.width < d2.width ? d1.width : d2.width;
		int minHeight = d1.height < d2.height ? d1.height : d2.height;
		return new Dimension(minWidth, minHeight);
	}
	
	public AlbumBean getEngine() {
		return engine;
	}
	
	public NotificationManager getNotificationManager() {
		return notificationManager;
	}
	
	/** Skin UI component, or null if not present */
	@Override
	public Object getSkinUI() {
		// Returns null while the settings window is not yet built.
		if (settingsWindow == null) {
			return null;
		}
		// For a JavaFX panel the scene's root node is returned, or null when no scene is set yet,
		// so the binders work on JavaFX nodes.
		if (settingsWindow.skinUIHolder.skinUI instanceof JFXPanel) {
			JFXPanel jfxPanel = (JFXPanel)settingsWindow.skinUIHolder.skinUI;
			return jfxPanel.getScene() != null ? jfxPanel.getScene().getRoot() : null;
		}
		return settingsWindow.skinUIHolder.skinUI;
	}	
	
	public boolean isExitOnClose() {
		return exitOnClose;
	}
	
	public void setExitOnClose(boolean exitOnClose) {
		this.exitOnClose = exitOnClose;
	}	
	
	public void addFiles(List<File> files) {
		albumExplorer.explorer.handleFileAdd(files);
	}
	
	private static boolean isJustPreferences(Properties props) {
		// A property set without a skin key counts as preferences only.
		return !props.containsKey("skin");
	}
	
	void setPreviousProjectSettings(ProjectSettings projectSettings) {
		previousProjectSettings = projectSettings;
	}
	
	private void showBrowserErrorMessage() {
		JOptionPane.showMessageDialog(this,
				Msg.get("browser.notWorking"), 
				Msg.get("browser.notWorkingTitle"),
				JOptionPane.ERROR_MESSAGE);
	}
	

	/* Visit URL specified by string. Make sure to use http:-format on url */
	public void openInBrowser(String urlString) {
		try {
			// A malformed address is reported with the address as the message.
			openInBrowser(new URL(urlString), null);
		} catch(java.net.MalformedURLException ex) {
			Debug.showErrorDialog(this, new MalformedURLException(urlString));
		}
	}
	
	/* 
	 * Visit URL specified by string with external or internal browser. Make sure to use http:-format on url 
	 * @param urlString URL to visit
	 * @param useInternal true for the internal browser, false for an external one, null to follow the preferences 
	 **/
	public void openInBrowser(String urlString, Boolean useInternal) {
		try {
			openInBrowser(new URL(urlString), useInternal);
		} catch(java.net.MalformedURLException ex) {
			Debug.showErrorDialog(this, new MalformedURLException(urlString));
		}
	}

		/* 
		 * Visit URL with external or internal browser. Make sure to use http:-format on url 
		 * @param url URL to visit
		 * @param useInternal true for the internal browser, false for an external one, null to follow the preferences 
		 **/
		public void openInBrowser(URL url, Boolean useInternal) {
			// Opens the URL for the current project, without modifier keys.
			openInBrowser(getCurrentProject(), url, useInternal);
		}

	void openInBrowser(AlbumProject ap, URL url, Boolean useInternal) {
		openInBrowser(ap, url, useInternal, 0);
	}

		/** Opens url in the browser.
		 * Special case: Converts file-URL to server URL for serverside preview
		 */
		void openInBrowser(AlbumProject ap, URL url, Boolean useInternal, int modifiers) {
			// When server-based preview is on, a file URL becomes a URL on the preview server. On
			// failure it is logged and the file URL is kept.
			boolean fileURL = url.getProtocol().equals("file");
			if (fileURL && Config.getConfig().isServerBasedPreview()) {
				try {
					url = prepareServerBasedPreview(ap, new File(url.toURI()));
					fileURL = false;
				} catch (Exception ex) {
					Logger.getLogger(MileNixFrame.class.getName()).log(Level.SEVERE, null, ex);
				}
			}

			/* Fix local server URL */
			if (fileURL && Config.getConfig().getLocalServerURL().length() > 0) {
				// With a local server address set, a file under the web folder is mapped onto it.
				// Example: /srv/www/Trip/index.html gives Trip/index.html after the server
				// address; a path starting with ../ lies outside and stays a file URL.
				try {
					File f = new File(url.toURI());
					String relPath = IO.relativePath(f, new File(Config.getConfig().getWebDirectory()));
					if (!relPath.startsWith("../")) {
						url = new URL(IO.combinePaths(Config.getConfig().getLocalServerURL(), relPath));
						fileURL = false;
					}
				} catch (Exception ex) {
					Logger.getLogger(MileNixFrame.class.getName()).log(Level.SEVERE, null, ex);
				}
			}

			try {
				if (useInternal == null) {
					// A null choice follows the preview mode: every mode other than external uses
					// the internal browser.
					useInternal = Config.getConfig().getPreviewMode() != Config.PreviewMode.external;
				}

				// Bit 1 is the Shift flag. Phone preview works only for http or https URLs; other
				// URLs get a beep and a message.
				if ((modifiers & 1) != 0) {
					// Shift modifier => PhonePreview
					if(url.getProtocol().startsWith("http")){
						JPhonePreviewer.showDialog(this, url);
						return;
					} else {
						Toolkit.getDefaultToolkit().beep();
						JOptionPane.showMessageDialog(this,
								Msg.get("ui.activateEmbeddedWebServer"),
								Msg.get("ui.phonePreviewer"),
								JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
				
				if(useInternal){
					// Use internal browser
					try {
						openWithInternalBrowser(url, fileURL);
					} catch(RuntimeException ex) {
						// If the internal browser fails with a runtime exception, an Error or an
						// IOException, an error message is shown and the page opens in the
						// external browser instead.
						showBrowserErrorMessage();
						Logger.getLogger(MileNixFrame.class.getName()).log(Level.SEVERE, null, ex);
						if (fileURL) {
							openLocalWithBrowserLauncher(new File(url.toURI()));
						} else {
							openWithBrowserLauncher(url);
						}
					} catch (Error error) {
						showBrowserErrorMessage();
						Logger.getLogger(MileNixFrame.class.getName()).log(Level.SEVERE, null, error);
						if (fileURL) {
							openLocalWithBrowserLauncher(new File(url.toURI()));
						} else {
							openWithBrowserLauncher(url);
						}
					} catch (IOException error) {
						showBrowserErrorMessage();
						Logger.getLogger(MileNixFrame.class.getName()).log(Level.SEVERE, null, error);
						if (fileURL) {
							openLocalWithBrowserLauncher(new File(url.toURI()));
						} else {
							openWithBrowserLauncher(url);
						}
					}
				} else {
					// The external browser opens local files as files and other URLs by address.
					if (fileURL) {
						Tracer.getInstance().trace("preview album", "previewMode:external");
						openLocalWithBrowserLauncher(new File(url.toURI()));
					} else {
						openWithBrowserLauncher(url);
					}
				}
			} catch (URISyntaxException ex ) {
				// A URL that cannot become a URI is rethrown unchecked.
				throw new RuntimeException( ex );
			}
		}
	

	private void openWithInternalBrowser(URL url, boolean local) throws IOException {
		// Local files open at once. Remote URLs must answer with a status below 401, so 200 or 304
		// pass while 401 or 404 show an error instead.
		if (local || URLChecker.getResponseCode(url) < 401) {
			// The preview toggle button is selected when present, so the tool bar matches the
			// visible preview.
			JToggleButton tb = (JToggleButton)albumExplorer.previewAction.getValue("toggleButton");
			if (tb != null) {
				tb.setSelected(true);
			}
			albumExplorer.showPreview();
			albumExplorer.browserPanel.openURL(url);
		} else {
			javax.swing.JOptionPane.showMessageDialog(this,
					Msg.get("browser.URLnotWorking"), 
					Msg.get("browser.URLnotWorking"),
					JOptionPane.ERROR_MESSAGE);
		}
	}
	
	private void openWithBrowserLauncher(URL url) {
		try {
			BrowserLauncher.openURL(url.toExternalForm());
		} catch(IOException ex) {
			Logger.getLogger(MileNixFrame.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	private void openLocalWithBrowserLauncher(File local) {
		try {
			BrowserLauncher.openLocal(local);
		} catch(java.io.IOException ex) {
			System.err.println(ex);
			statusBar.setText(ex.getMessage());
		}
	}

	public File getIndexFile() {
		// Example: output "album" with images in /pics, index name "index" and extension ".html"
		// give /pics/album/index.html.
		File dir = new File(settingsWindow.getOutputDirectory());
		if (!dir.isAbsolute()) {
			dir = new File(settingsWindow.getDirectory(), settingsWindow.getOutputDirectory());
		}
		return new File(dir, settingsWindow.indexPageName.getText() + settingsWindow.pageExtension.getText());
	}
	
	public boolean indexFileExists() {
		// Returns false only when the page is missing and the user declines making it. Accepting
		// registers a one-shot listener that opens the page once making finishes, starts a make
		// and returns true at once.
		if (!getIndexFile().exists()) {
			int answer=JOptionPane.showConfirmDialog(
					this,
					Msg.get("ui.albumNotFoundInfo"),
					Msg.get("ui.preview"),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE
					);
			if (answer != JOptionPane.YES_OPTION) {
				albumExplorer.setExplorerView();
				return false;
			}

			addMileNixListener(new MileNixAdapter() {
				@Override
				public void albumCreationFinished(MileNixEvent e) {
					try {
						openWithInternalBrowser(getIndexFile().toURI().toURL(), true);
					} catch (IOException ex) {
						Logger.getLogger(MileNixFrame.class.getName()).log(Level.SEVERE, null, ex);
					}
					progressDialog.dispose();
					removeMileNixListener(this);
				}
			});
			actions.makeTestAction.actionPerformed(null);
			return true;
		}
		return true;
	}
	
	private static boolean isScreenMenuBar() {
		// Reads the Mac screen menu bar property, false when unset. When true, buildMenu leaves
		// out Exit, Preferences and About.
		return new Boolean(System.getProperty("apple.laf.useScreenMenuBar", "false"));
	}
	
	void setProjectName(String newName) {
		// Only the in-memory references change here. The project, chooser and recent list point to
		// <folder>/<newName>.jap in the current file's folder.
		AlbumProject ap = getCurrentProject();
		File oldProjectFile = ap.getProjectFile();
		File newProjectFile = new File(ap.getProjectFile().getParentFile(), newName + ".jap");
		ap.setProjectFile(newProjectFile);
		albumExplorer.albumManager.setCurrentProject(ap);
		projectChooser.setSelectedFile(newProjectFile);
		frameMenus.fileMenuRecentFilesMenu.replaceFile(oldProjectFile, newProjectFile);
		setTitle();
	}
	
	public URL prepareServerBasedPreview(File indexFile) throws Exception {
		return prepareServerBasedPreview(getCurrentProject(), indexFile);
	}

	private URL prepareServerBasedPreview(AlbumProject ap, File indexFile) throws Exception {
		// Serves the index file's folder under "/" plus the project name. Example: project "Trip"
		// and index.html give the path /Trip/index.html, which is URL-encoded.
		Set<Share> shares = previewServer.getShares();
		String shareName = "/" + ap.getName();
		Share previewShare = new Share(indexFile.getParent(), shareName, true);
		// Removing before adding replaces an existing share that counts as equal, so a moved
		// output folder is served from its new place.
		shares.remove(previewShare);
		shares.add(previewShare);
		// Shares are served with no-cache, must-revalidate, so the browser reloads a rebuilt
		// album.
		previewServer.setShares(shares, "no-cache,must-revalidate");
		// A stopped server takes the configured port before starting; a missing or non-numeric
		// setting leaves the server's own port.
		if (!previewServer.isRunning()) {
			try {
				int port = Integer.parseInt(Config.getConfig().getPreviewServerPort());
				previewServer.setPort(port);
			} catch (NumberFormatException e) {
				// Not configured or not an integer; use default port
			}
			previewServer.start();
		}
		String indexPath = shareName;
		indexPath = IO.combinePaths(indexPath, indexFile.getName());
		// The server's host is used when set, otherwise the machine's local address.
		return new URL("http",
				previewServer.getHost() != null ? previewServer.getHost() : NetUtil.getLocalHostAddress(),
				previewServer.getPort(), IO.urlEncode(indexPath));
	}

	class MileNixFrameMenus {
		/**
		 * Built in the frame's constructor after the explorer and actions exist, since many items
		 * wrap their actions. The constructor wires listeners and shortcuts, then assembles the
		 * menu bar.
		 */
		final JMenuBar mainMenuBar = new JMenuBar();

		final JMenu fileMenu = new JMenu();
		final JMenuItem fileMenuNewItem = new JMenuItem();
		final JMenuItem fileMenuProjectGalleryItem = new JMenuItem();
		final JMenuItem fileMenuOpenItem = new JMenuItem();
		/**
		 * Lists the files kept by RecentProjectFiles; choosing one loads that project.
		 */
		final JFileListMenu fileMenuRecentFilesMenu = new JFileListMenu(RecentProjectFiles.getInstance());
		final JMenu importMenu = new JMenu();
		final JMenuItem importMenuImportPublishedAlbumItem = new JMenuItem(actions.importPublishedAlbum);
		final JMenuItem importMenuImportLocalAlbumItem = new JMenuItem(actions.importLocalAlbum);
		final JMenuItem importMenuImportSettingsItem = new JMenuItem();
		final JMenuItem importMenuImportPublishedSettingsItem = new JMenuItem();
		final JMenuItem importMenuImportDefaultSettingsItem = new JMenuItem();
		final JMenuItem fileMenuCloseItem = new JMenuItem(actions.closeProjectAction);
		final JMenuItem fileMenuSaveItem = new JMenuItem();
		final JMenuItem fileMenuSaveAsItem = new JMenuItem();
		final JMenuItem fileMenuSaveAsSkinDefaultItem = new JMenuItem();
		final JMenuItem fileMenuSaveAsDefaultItem = new JMenuItem();
		final JMenuItem fileMenuPrintItem =
			new JMenuItem(new MenuAction(MileNixFrame.this.albumExplorer.printAction));
		final JMenuItem fileMenuExitItem = new JMenuItem();

		final JMenu editMenu = new JMenu();

		final JMenu viewMenu = new JMenu();
		final JMenuItem viewMenuAddressBarItem =
			new JCheckBoxMenuItem(MileNixFrame.this.albumExplorer.addressBarAction);
		final JMenuItem viewMenuFilterBarItem = new JCheckBoxMenuItem(
			MappedAction.noIcon(MileNixFrame.this.albumExplorer.filterBarAction));
		final JMenuItem viewMenuFolderPropertiesItem = new JCheckBoxMenuItem(
			MappedAction.noIcon(MileNixFrame.this.albumExplorer.folderPropertiesAction));
		final JMenuItem viewMenuHideExcludedItem =
			new JCheckBoxMenuItem(MileNixFrame.this.albumExplorer.hideExcludedAction);
		final JMenu viewMenuLabelTypeSubMenu = new JMenu();
		final JMenu viewMenuZoomSubMenu = new JMenu();
		final JMenu viewMenuOrderBySubMenu = new JMenu();
		final JMenu viewMenuOrderFoldersBySubMenu = new JMenu();
		final JMenuItem viewMenuRefreshItem =
			new JMenuItem(MileNixFrame.this.albumExplorer.refreshAction);

		final JMenu organizeMenu = new JMenu();

		final JMenu albumMenu = new JMenu();
		final JMenuItem albumMenuMakeAlbumItem = new JMenuItem(new MenuAction(actions.makeAction));
		final JMenuItem albumMenuMakeInBackgroundItem = new JMenuItem(new MenuAction(actions.makeInBackgroundAction));
		final JMenuItem albumMenuMakeAndUploadInBackgroundItem = new JMenuItem(new MenuAction(actions.makeAndUploadInBackgroundAction));
		final JMenuItem albumMenuUploadInBackgroundItem = new JMenuItem(new MenuAction(actions.uploadInBackgroundAction));
		final JMenuItem albumMenuMakeAllItem = new JMenuItem(actions.forceRebuildAction);
		final JMenuItem albumMenuMakeChangesItem = new JMenuItem(actions.makeTestAction);
		final JMenuItem albumMenuViewAlbumItem = new JMenuItem(actions.viewAlbumAction);
		final JMenuItem albumMenuPhonePreviewerItem = new JMenuItem(actions.phonePreviewerAction);
		final JMenuItem albumMenuEmbedAlbumItem = new JMenuItem(new MenuAction(actions.embedAlbumAction));
		final JMenuItem albumMenuSettingsItem = new JMenuItem(new MenuAction(actions.settingsAction));

		final JMenu toolsMenu = new JMenu();
		final JMenuItem toolsMenuLastToolItem = new JMenuItem(actions.lastToolAction);
		final JMenuItem toolsMenuRunSlideshowItem =
			new JMenuItem(MileNixFrame.this.albumExplorer.reviewModeAction);
		final JMenuItem toolsMenuShareMenuItem = new JMenuItem(actions.showShareWindowAction);
		final JMenuItem toolsMenuMultiMakerItem = new JMenuItem(actions.multiMakerAction);
		final JMenuItem toolsMenuPublishMenuItem = new JMenuItem(actions.showPublishWindowAction);
		final JMenu openDirectoriesMenu = new JMenu();
		final JMenuItem openSkinDirectoryMenuItem = new JMenuItem();
		final JMenuItem openProgramDirectoryMenuItem = new JMenuItem();
		final JMenuItem openConfigDirectoryMenuItem = new JMenuItem();
		final JMenuItem openImageDirectoryMenuItem = new JMenuItem();
		final JMenuItem openOutputDirectoryMenuItem = new JMenuItem();
		final JMenu toolsMenuExternalToolsSubMenu = new JExternalToolsMenu(MileNixFrame.this);
		final JMenuItem toolsMenuPreferencesMenuItem = new JMenuItem(actions.showPreferencesWindowAction);

		final JMenu helpMenu = new JMenu();
		final JMenuItem helpMenuCheckForUpdates = new JMenuItem();
		final JMenuItem helpMenuSearchItem = new JMenuItem(new MenuAction(MileNixFrame.this.actions.searchAction));
		final JMenuItem helpMenuTopicsItem = new JMenuItem();
		final JMenuItem helpMenuWebItem = new JMenuItem();
		final JMenuItem helpMenuLicenseInformation = new JMenuItem();
		final JMenuItem helpMenuActivateLicenseMenuItem = new JMenuItem();
		final JMenuItem helpMenuSupportingItem = new JMenuItem();
		final JMenuItem helpMenuAboutItem = new JMenuItem();

		/**
		 * Signed-in users get a "&cid=" fragment built from their user name and password for the
		 * supporter page; others get an empty string.
		 */
		private String attemptSignIn() {
			SignInManager mgr = SignInManager.getInstance();
			if (mgr.isSignedIn()) {
				return "&cid=" + AccountManager.getCid(mgr.getUserName(), mgr.getPassword());
			}
			return "";
		}

		MileNixFrameMenus() {
			// The refresh item gets its own action command.
			viewMenuRefreshItem.setActionCommand("browserRefresh");
			fileMenuExitItem.addActionListener(e -> doExit());
			albumMenuViewAlbumItem.setIcon(null);

			helpMenuTopicsItem.addActionListener(e -> {
				try {
					// Help opens from the program's help folder when it exists, otherwise from the
					// help site. Errors go to a message box.
					File localHelp = new File(cfg.progDir, "help/index.html");
					if (localHelp.exists()) {
						BrowserLauncher.openLocal(localHelp);
					} else {
						BrowserLauncher.openURL(MileNixSite.getInstance().getHelpUrl()
							+ "?referrer=milenixHelpMenu" +
							"&utm_source=client&utm_medium=helpTopicsItem&utm_campaign=helpMenu");
					}
				} catch (IOException ex) {
					messageBox(ex.getMessage(), 32);
				}
			});
			helpMenuWebItem.addActionListener(e -> {
				try {
					BrowserLauncher.openURL(
						"http://photo-site.example?utm_source=client&utm_medium=mileNixWeb&utm_campaign=helpMenu");
				} catch (IOException ex) {
					messageBox(ex.getMessage(), 32);
				}
			});
			helpMenuLicenseInformation.addActionListener(e -> showAboutBox());
			helpMenuSupportingItem.addActionListener(e -> {
				try {
					BrowserLauncher.openURL(MileNixSite.getInstance().getSupportingUrl()
						+ "/?utm_source=client&utm_medium=supportingItem&utm_campaign=helpMenu&referrer=milenixHelpMenu"
						+ attemptSignIn());
				} catch (IOException ex) {
					Debug.showErrorDialog(MileNixFrame.this, ex);
				}
			});

			helpMenuAboutItem.addActionListener(e -> showAboutBox());

			fileMenuNewItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx(), false));
			fileMenuNewItem.addActionListener(e -> newProject());

			importMenuImportSettingsItem.addActionListener(e -> {
				// Importing uses its own chooser, so the main chooser's selection, which is the
				// current project file, is never changed.
				FileChooser projectChooser = ChooserFactory.createFileChooser(MileNixFrame.this);
				File myAlbums = new File(cfg.getMyAlbumsLocation());
				if (myAlbums.exists()) {
					projectChooser.setCurrentDirectory(myAlbums);
				}
				projectChooser.setDialogTitle(Msg.get("ui.importSettingsTitle"));
				projectChooser.setFileFilter(albumProjectFileFilter);

				int returnVal = projectChooser.showOpenDialog(MileNixFrame.this);

				if (returnVal == JFileChooser.APPROVE_OPTION) {
					importSettingsFromFile(projectChooser.getSelectedFile());
				}
			});
			importMenuImportPublishedSettingsItem.addActionListener(e -> {
				// The last address is offered as the default. Cancelling returns null and nothing
				// happens.
				String answer = (String) JOptionPane.showInputDialog(
					MileNixFrame.this,
					Msg.get("ui.importPublishedSettingsInfo"),
					Msg.get("ui.importPublishedSettingsTitle"),
					JOptionPane.INFORMATION_MESSAGE, null, null, importPublishedSettingsAddress);
				if (answer != null) {
					importPublishedSettingsAddress = answer;
					// Downloading runs on a background thread; done() runs on the AWT thread and
					// applies the settings.
					new SwingWorker<Properties, Object>() {
						@Override protected Properties doInBackground() throws Exception {
							progressSpinner.workStarted();
							statusBar.setText("");
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							String address = answer.trim();
							if (address.indexOf(' ') != -1) {
								address = IO.urlEncode(address);
							}
							final String lowercaseAddress = address.toLowerCase();
							if (!lowercaseAddress.startsWith("http://") && !lowercaseAddress.startsWith("https://")) {
								address = "http://" + address;
							}
							// An address that ends in .html or .htm is cut back to its folder.
							// Example: .../trip/index.html becomes .../trip.
							if (lowercaseAddress.endsWith(".html") || lowercaseAddress.endsWith(".htm")) {
								address = address.substring(0, address.lastIndexOf('/'));
							}
							// lifeboat.zip is fetched from that folder into memory.
							IO.downloadFile(new URL(IO.combinePaths(address, "lifeboat.zip")), baos);
							byte[] bytes = baos.toByteArray();
							ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
							ZipInputStream zis = new ZipInputStream(bais);
							Properties props = new Properties();
							ZipEntry entry;
							// The first entry ending in .jap is read as the settings; a zip
							// without one raises FileNotFoundException.
							while (((entry = zis.getNextEntry()) != null)) {
								// everything that ends with *.jap is considered as project file
								if (entry.getName().endsWith(".jap")) {
									props.load(zis);
									zis.close();
									return props;
								}
							}
							throw new FileNotFoundException(Msg.get("ui.projectFileNotFoundError", address));
						}
						@Override protected void done() {
							progressSpinner.workDone();
							try {
								// The address is built again without the page-stripping step.
								// importSettings uses it for the ownership check and the status
								// text.
								String address = answer.trim();
								if (address.indexOf(' ') != -1) {
									address = IO.urlEncode(address);
								}
								final String lowercaseAddress = address.toLowerCase();
								if (!lowercaseAddress.startsWith("http://") && !lowercaseAddress.startsWith("https://")) {
									address = "http://" + address;
								}
								importSettings(get(), address);
							} catch (InterruptedException e1) {
							} catch (ExecutionException ex) {
								// A missing settings file gets its own message; any other failure
								// shows the cause's error dialog.
								Throwable cause = ex.getCause();
								if (cause instanceof FileNotFoundException) {
									JOptionPane.showMessageDialog(MileNixFrame.this,
										Msg.get("ui.albumSettingsNotFoundError"),
										Msg.get("ui.importPublishedSettingsTitle"),
										JOptionPane.ERROR_MESSAGE);
								} else {
									Debug.showErrorDialog(MileNixFrame.this, cause);
								}
							}
						}
					}.execute();
				}
			});
			importMenuImportDefaultSettingsItem.addActionListener(e -> importSettingsFromFile(defaultProjectFile));

			fileMenuOpenItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx(), false));
			fileMenuOpenItem.addActionListener(e -> {
				// The save question is asked here, and the chosen file then goes straight to
				// doLoadProject, so loadProject does not ask a second time.
				if (!askProjectSave(Msg.get("ui.openProjectMenu"))) {
					return;
				}

				File oldFile = MileNixFrame.this.projectChooser.getSelectedFile();
				int returnVal = MileNixFrame.this.projectChooser.showOpenDialog(MileNixFrame.this);

				if (returnVal == JFileChooser.APPROVE_OPTION) {
					doLoadProject(MileNixFrame.this.projectChooser.getSelectedFile());
				}
				else {
					// Cancelling restores the chooser's old selection, which stays the current
					// project file.
					MileNixFrame.this.projectChooser.setSelectedFile(oldFile);
				}
			});

			fileMenuProjectGalleryItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
			fileMenuProjectGalleryItem.addActionListener(ae -> {
				JProjectsPanel.showDialog(MileNixFrame.this);
			});

			fileMenuSaveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx(), false));
			// Save does nothing for a project without a file.
			fileMenuSaveItem.addActionListener(e -> {
				if (MileNixFrame.this.projectChooser.getSelectedFile() != null) {
					saveProject(MileNixFrame.this.projectChooser.getSelectedFile());
				}
			});

			fileMenuSaveAsItem.addActionListener(e -> {
				// Save As puts the old selection back on cancel.
				File oldFile = MileNixFrame.this.projectChooser.getSelectedFile();
				int returnVal = MileNixFrame.this.projectChooser.showSaveDialog(MileNixFrame.this);

				if (returnVal == JFileChooser.APPROVE_OPTION) {
					saveProject(MileNixFrame.this.projectChooser.getSelectedFile());
				}
				else {
					MileNixFrame.this.projectChooser.setSelectedFile(oldFile);
				}
			});

			// Saving as default writes the defaults file, which carries preferences and no folder
			// paths.
			fileMenuSaveAsDefaultItem.addActionListener(e -> saveProject(defaultProjectFile));

			fileMenuSaveAsSkinDefaultItem.addActionListener(e -> saveAsSkinDefault());

			openConfigDirectoryMenuItem.setAccelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_C,
					Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK,
					false));
			openConfigDirectoryMenuItem.addActionListener(e -> {
				try {
					BrowserLauncher.openLocal(MiniConfig.getMiniConfig().configDir);
				} catch (IOException e1) {
					// Ignore
				}
			});

			openSkinDirectoryMenuItem.setAccelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_S,
					Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK,
					false));
			openSkinDirectoryMenuItem.addActionListener(e -> {
				try {
					File skinDir = cfg.chainedSkinsDir.getFile(engine.getSkin());
					BrowserLauncher.openLocal(skinDir);
				} catch (IOException e1) {
					// Ignore
				}
			});

			openProgramDirectoryMenuItem.setAccelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_P,
					Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK,
					false));
			openProgramDirectoryMenuItem.addActionListener(e -> {
				try {
					BrowserLauncher.openLocal(cfg.progDir);
				} catch (IOException e1) {
					// Ignore
				}
			});

			openImageDirectoryMenuItem.setAccelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_I,
					Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK,
					false));
			openImageDirectoryMenuItem.addActionListener(e -> {
				try {
					ui2Engine();
					Tracer.getInstance().trace("open image directory");
					// The UI is copied into the engine first, so the image or output folder opened
					// matches the fields.
					BrowserLauncher.openLocal(new File(engine.getDirectory()));
				} catch (IOException e1) {
					// Ignore
				}
			});

			openOutputDirectoryMenuItem.setAccelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_O,
					Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK,
					false));
			openOutputDirectoryMenuItem.addActionListener(e -> {
				try {
					ui2Engine();
					Tracer.getInstance().trace("open output directory");
					BrowserLauncher.openLocal(engine.getInterpretedOutputDirectory());
				} catch (IOException e1) {
					// Ignore
				}
			});

			fileMenuRecentFilesMenu.addFileListMenuListener(e -> {
				JFileMenuItem item = (JFileMenuItem) e.getSource();
				// A recent file goes through loadProject, which asks about saving first.
				loadProject(item.getFullPath());
			});

			helpMenuCheckForUpdates.addActionListener(e -> checkForUpdates(false));

			LicenseManager mgr = context.getLicenseManager();
			// The license item switches between activate and detach. A user id other than -1 shows
			// detach, both now and after each "identified" change.
			mgr.addPropertyChangeListener("identified", (evt) -> {
				helpMenuActivateLicenseMenuItem.setAction(
					mgr.getUserId() != -1 ?
						actions.detachLicenseAction : actions.activateLicenseAction);
			});
			helpMenuActivateLicenseMenuItem.setAction(
				mgr.getUserId() != -1 ? actions.detachLicenseAction : actions.activateLicenseAction);

			// The menu is assembled after every listener and shortcut is set.
			buildMenu();
		}

		private void buildMenu() {
			fileMenu.add(fileMenuNewItem);
			fileMenu.addSeparator();
			fileMenu.add(fileMenuProjectGalleryItem);
			fileMenu.add(fileMenuOpenItem);
			fileMenu.add(fileMenuRecentFilesMenu);
			fileMenu.add(importMenu);
			importMenu.add(importMenuImportSettingsItem);
			importMenu.add(importMenuImportPublishedSettingsItem);
			importMenu.add(importMenuImportDefaultSettingsItem);
			importMenu.addSeparator();
			importMenu.add(importMenuImportLocalAlbumItem);
			importMenu.add(importMenuImportPublishedAlbumItem);
			fileMenu.add(fileMenuCloseItem);
			fileMenu.addSeparator();
			fileMenu.add(fileMenuSaveItem);
			fileMenu.add(fileMenuSaveAsItem);
			fileMenu.add(actions.duplicateProjectAction);
			fileMenu.addSeparator();
			fileMenu.add(actions.backupProjectsAction);
			fileMenu.add(actions.restoreProjectsAction);
			fileMenu.addSeparator();
			fileMenu.add(fileMenuSaveAsDefaultItem);
			fileMenu.add(fileMenuSaveAsSkinDefaultItem);
			fileMenu.addSeparator();
			fileMenu.add(fileMenuPrintItem);
			// Exit, Preferences and About are added only without the Mac screen menu bar.
			if (!isScreenMenuBar()) {
				fileMenu.addSeparator();
				fileMenu.add(fileMenuExitItem);
			}
			// Edit holds undo and redo followed by the explorer's clipboard and selection actions.
			editMenu.add(new MenuAction(undoHandler.getUndoAction()));
			editMenu.add(new MenuAction(undoHandler.getRedoAction()));
			editMenu.addSeparator();
			editMenu.add(new MenuAction(albumExplorer.addAction));
			editMenu.addSeparator();
			editMenu.add(new MenuAction(albumExplorer.cutAction));
			editMenu.add(new MenuAction(albumExplorer.copyAction));
			editMenu.add(new MenuAction(albumExplorer.pasteAction));
			editMenu.addSeparator();
			editMenu.add(albumExplorer.selectAllAction);
			editMenu.add(albumExplorer.invertSelectionAction);
			// The view checkboxes share the explorer's button models, so the menu and the explorer
			// show the same checked state.
			viewMenuAddressBarItem.setModel(albumExplorer.addressBarMenuItem.getModel());
			viewMenu.add(viewMenuAddressBarItem);
			viewMenu.add(viewMenuFilterBarItem);
			viewMenu.add(viewMenuFolderPropertiesItem);
			viewMenu.add(viewMenuLabelTypeSubMenu);
			viewMenuHideExcludedItem.setModel(albumExplorer.hideExcludedMenuItem.getModel());
			viewMenu.add(viewMenuHideExcludedItem);
			for (JMenuItem item : albumExplorer.createLabelTypeItems()) {
				viewMenuLabelTypeSubMenu.add(item);
			}
			viewMenu.addSeparator();
			viewMenuZoomSubMenu.add(albumExplorer.zoomInAction);
			viewMenuZoomSubMenu.add(albumExplorer.zoomOutAction);
			viewMenuZoomSubMenu.add(albumExplorer.resetZoomAction);
			viewMenu.add(viewMenuZoomSubMenu);
			viewMenu.addSeparator();
			viewMenu.add(viewMenuOrderBySubMenu);
			// The explorer fills the ordering submenus and the organize menu.
			albumExplorer.populateOrderingSubMenu(viewMenuOrderBySubMenu);
			viewMenu.add(viewMenuOrderFoldersBySubMenu);
			albumExplorer.populateFolderOrderingSubMenu(viewMenuOrderFoldersBySubMenu);
			viewMenu.addSeparator();
			viewMenu.add(viewMenuRefreshItem);
			albumExplorer.populateOrganizeMenu(organizeMenu);
			albumMenu.add(albumMenuMakeAlbumItem);
			albumMenu.add(albumMenuMakeInBackgroundItem);
			albumMenu.add(albumMenuMakeAndUploadInBackgroundItem);
			albumMenu.add(albumMenuMakeAllItem);
			albumMenu.add(albumMenuMakeChangesItem);
			albumMenu.add(albumMenuViewAlbumItem);
			albumMenu.add(albumMenuPhonePreviewerItem);
			albumMenu.addSeparator();
			albumMenu.add(albumMenuUploadInBackgroundItem);
			albumMenu.add(albumMenuEmbedAlbumItem);
			albumMenu.add(new MenuAction(albumExplorer.albumManager.infoAction));
			albumMenu.add(albumMenuSettingsItem);
			toolsMenu.add(toolsMenuLastToolItem);
			toolsMenu.addSeparator();
			toolsMenu.add(toolsMenuRunSlideshowItem);
			toolsMenu.add(toolsMenuShareMenuItem);
			toolsMenu.add(toolsMenuMultiMakerItem);
			toolsMenu.add(toolsMenuPublishMenuItem);
			toolsMenu.addSeparator();
			toolsMenu.add(openDirectoriesMenu);
			openDirectoriesMenu.add(openImageDirectoryMenuItem);
			openDirectoriesMenu.add(openOutputDirectoryMenuItem);
			openDirectoriesMenu.add(openSkinDirectoryMenuItem);
			openDirectoriesMenu.add(openProgramDirectoryMenuItem);
			openDirectoriesMenu.add(openConfigDirectoryMenuItem);
			toolsMenu.add(toolsMenuExternalToolsSubMenu);
			toolsMenu.addSeparator();
			toolsMenu.add(actions.showConsoleWindowAction);
			if (!isScreenMenuBar()) {
				toolsMenu.addSeparator();
				toolsMenu.add(toolsMenuPreferencesMenuItem);
			}
			helpMenu.add(helpMenuSearchItem);
			helpMenu.add(helpMenuTopicsItem);
			helpMenu.add(new JMenuItem(actions.contextHelpAction));
			helpMenu.addSeparator();
			helpMenu.add(helpMenuCheckForUpdates);
			helpMenu.addSeparator();
			helpMenu.add(helpMenuWebItem);
			helpMenu.add(new JMenuItem(actions.downloadMoreSkinsAction));
			helpMenu.add(helpMenuSupportingItem);
			helpMenu.add(helpMenuLicenseInformation);
			helpMenu.add(helpMenuActivateLicenseMenuItem);
			if (!isScreenMenuBar()) {
				helpMenu.addSeparator();
				helpMenu.add(helpMenuAboutItem);
			}
			mainMenuBar.add(fileMenu);
			mainMenuBar.add(editMenu);
			mainMenuBar.add(viewMenu);
			mainMenuBar.add(organizeMenu);
			mainMenuBar.add(albumMenu);
			mainMenuBar.add(toolsMenu);
			mainMenuBar.add(helpMenu);
		}

		void setTexts() {
			fileMenu.setText(Msg.get("ui.fileMenu"));
			fileMenuOpenItem.setText(Msg.get("ui.openProjectMenu"));
			fileMenuProjectGalleryItem.setText(Msg.get("ui.projectGallery") + "...");
			fileMenuNewItem.setText(Msg.get("ui.newProjectMenu") + "...");
			importMenu.setText(Msg.get("ui.import"));
			importMenuImportSettingsItem.setText(Msg.get("ui.importSettingsMenu"));
			importMenuImportPublishedSettingsItem.setText(Msg.get("ui.importPublishedSettingsMenu"));
			importMenuImportDefaultSettingsItem.setText(Msg.get("ui.importDefaultSettingsMenu"));
			fileMenuSaveItem.setText(Msg.get("ui.saveProjectMenu"));
			fileMenuSaveAsItem.setText(Msg.get("ui.saveProjectAsMenu"));
			fileMenuSaveAsDefaultItem.setText(Msg.get("ui.saveAsDefaultMenu"));
			fileMenuSaveAsDefaultItem.setToolTipText(Msg.get("ui.saveAsDefaultToolTip"));
			fileMenuSaveAsSkinDefaultItem.setText(Msg.get("ui.saveAsSkinDefault"));
			fileMenuSaveAsSkinDefaultItem.setToolTipText(Msg.get("ui.saveAsSkinDefaultToolTip"));
			fileMenuRecentFilesMenu.setText(Msg.get("ui.recentProjectsMenu"));
			fileMenuExitItem.setText(Msg.get("ui.exitMenu"));
			helpMenu.setText(Msg.get("ui.helpMenu"));
			helpMenuTopicsItem.setText(Msg.get("ui.helpTopicsMenu"));
			helpMenuWebItem.setText(Msg.get("ui.milenixOnTheWebMenu"));
			helpMenuLicenseInformation.setText(Msg.get("ui.licenseInfo"));
			helpMenuSupportingItem.setText(Msg.get("ui.supportingMileNixMenu"));
			helpMenuAboutItem.setText(Msg.get("ui.aboutMenu"));
			helpMenuCheckForUpdates.setText(Msg.get("ui.checkForUpdatesMenu"));
			toolsMenu.setText(Msg.get("ui.toolsMenu"));
			toolsMenuPublishMenuItem.setText(Msg.get("ui.publishPanel") + "...");
			openDirectoriesMenu.setText(Msg.get("ui.openDirectoriesMenu"));
			openSkinDirectoryMenuItem.setText(Msg.get("ui.skinDirectoryMenu"));
			openProgramDirectoryMenuItem.setText(Msg.get("ui.programDirectoryMenu"));
			openConfigDirectoryMenuItem.setText(Msg.get("ui.configDirectoryMenu"));
			openImageDirectoryMenuItem.setText(Msg.get("ui.imageDirectoryLabel"));
			openOutputDirectoryMenuItem.setText(Msg.get("ui.outputDirectory"));
			toolsMenuExternalToolsSubMenu.setText(Msg.get("ui.externalToolsMenu"));
			actions.showConsoleWindowAction.putValue(Action.NAME, Msg.get("ui.consoleMenu"));
			toolsMenuPreferencesMenuItem.setText(Msg.get("ui.prefsPanel") + "...");
			albumMenu.setText(Msg.get("ui.albumMenu"));
			actions.signInAction.putValue(Action.NAME, Msg.get("ui.signIn"));
			actions.signOutAction.putValue(Action.NAME, Msg.get("ui.signOutUser", SignInManager.getInstance().getUserName()));
			actions.helpAction.putValue(Action.NAME, Msg.get("ui.helpMenu"));
			editMenu.setText(Msg.get("ui.edit"));
			viewMenu.setText(Msg.get("ui.view"));
			viewMenuLabelTypeSubMenu.setText(Msg.get("ui.labelType"));
			viewMenuZoomSubMenu.setText(Msg.get("ui.zoom"));
			organizeMenu.setText(Msg.get("edit.organize"));
			viewMenuOrderBySubMenu.setText(Msg.get("edit.ordering"));
			viewMenuOrderFoldersBySubMenu.setText(Msg.get("edit.folderOrdering"));

			// The progress manager's tool tip is set to the key text itself.
			progressManager.setToolTipText("ui.clickForDetails");
		}
	}

	public class MileNixFrameButtons {
		public static final int MARGIN = 8;
		/**
		 * The tool bar is not floatable and holds the pricing link, notifications, sign-in, search
		 * and context help.
		 */
		private JToolBar communityToolBar = new JToolBar();
		public JButton signInOutButton = new JToolBarButton(actions.signInAction);
		/**
		 * Shows the number of old notifications through the listener added in init.
		 */
		public JNotificationsButton notificationButton = new JNotificationsButton(albumExplorer.notificationButtonAction);
		/**
		 * The pricing link is shown only while no valid license exists.
		 */
		JLinkLabel pricingLink = new JLinkLabel(MileNixSite.getInstance().getPricingUrl() + "/?utm_source=client&utm_medium=pricingLink&utm_campaign=mainWindow", Msg.get("ui.pricing"));

		MileNixFrameButtons() {
			init();
		}

		public JComponent getCommunityToolBar() {
			return communityToolBar;
		}

		private void init() {
			communityToolBar.setFloatable(false);
			communityToolBar.add(pricingLink);
			communityToolBar.add(Box.createHorizontalStrut(MARGIN));
			communityToolBar.add(notificationButton);
			communityToolBar.add(Box.createHorizontalStrut(MARGIN / 2));
			communityToolBar.add(signInOutButton);
			// Sign-out is registered on the button with WHEN_IN_FOCUSED_WINDOW, so its shortcut
			// works anywhere in the window.
			signInOutButton.registerKeyboardAction(actions.signOutAction,
				(KeyStroke) actions.signOutAction.getValue(Action.ACCELERATOR_KEY), JComponent.WHEN_IN_FOCUSED_WINDOW);
			communityToolBar.addSeparator();
			communityToolBar.add(new JToolBarButton(actions.searchAction, true));
			communityToolBar.addSeparator();
			communityToolBar.add(ContextHelp.getInstance().getContext(MileNixFrame.this).getHelpButton());
			communityToolBar.add(Box.createHorizontalStrut(MARGIN / 2));
			// The notification button shows the count from each oldNotificationsSize change.
			getNotificationManager().addPropertyChangeListener("oldNotificationsSize", evt -> notificationButton.setNotifications((Integer) evt.getNewValue()));
			// Sign-in and license changes both refresh the pricing link.
			PropertyChangeListener listener = evt -> refreshPricingLinkState();
			SignInManager.getInstance().addPropertyChangeListener("signIn", listener);
			// Signing in starts collaboration polling for all listed projects; signing out stops
			// it.
			SignInManager.getInstance().addPropertyChangeListener("signIn", evt -> {
				if (evt.getNewValue() == Boolean.TRUE) {
					CollaborationBean.enablePolling(albumExplorer.albumManager.getProjects());
				} else {
					CollaborationBean.disablePolling();
				}
			});
			context.getLicenseManager().addPropertyChangeListener("licenseValid", listener);
			refreshPricingLinkState();
		}

		void refreshPricingLinkState() {
			pricingLink.setVisible(!context.getLicenseManager().isLicenseValid());
		}

		void setTexts() {
			pricingLink.setText(Msg.get("ui.pricing"));
		}
	}

    public class MileNixFrameActions {
        @Text(value = "ui.duplicateProject", postfix = "...")
        Action duplicateProjectAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Asks for a name until a free one is chosen or the prompt is cancelled. The
                // default is the project name plus the translated copy marker in brackets, and the
                // copy goes next to the current root folder.
                AlbumProject currentProject = getCurrentProject();

                File dest = null;
                try {
                    String projectName = null;
                    // An existing folder name gets an error message and the prompt again.
                    while (true) {
                        projectName = currentProject.getName()+" ("+Msg.get("ui.copyOfSomething")+")";
                        projectName = readString(Msg.get("newproject.albumNameLabel"), Msg.get("ui.duplicateProject"), projectName);
                        if (projectName == null) {
                            return;
                        }
                        dest = new File(currentProject.getRootFolder().getFile().getParentFile(), projectName);
                        if (!dest.exists()) {
                            break;
                        }
                        JOptionPane.showMessageDialog(MileNixFrame.this, Msg.get("newProject.projectAlreadyExistsError", dest.getName()), Msg.get("ui.duplicateProject"), JOptionPane.ERROR_MESSAGE);
                    }
                    dest.mkdir();

                    FileCopier copier = new FileCopier(MileNixFrame.this);
                    AlbumObject destAO = currentProject.getRootFolder().getFactory().createInstance(dest);

                    // First copy and save the settings
                    ProjectSettings settings = MileNixFrame.this.getProjectSettings();
                    settings.main.remove("directory");
                    settings.main.remove("remoteDirectory");
                    settings.main.remove("outputDirectory");
                    File newProjFile = new File(dest, "milenix-settings.jap");
                    // The copy's settings file carries no folder paths, so loading it falls back
                    // to the new folder.
                    settings.save(newProjFile);

                    // Then all the others except output directory
                    File interpretedOutputDirectory = engine.getInterpretedOutputDirectory();
                    // Everything except .jap files and the interpreted output folder is copied.
                    copier.copyFiles(Arrays.asList(currentProject.getRootFolder().getFile().listFiles(f -> !f.getName().endsWith(".jap") && !f.equals(interpretedOutputDirectory))), destAO);
                    // Loading the copy goes through loadProject, which asks about saving the
                    // current project first.
                    loadProject(newProjFile);
                    AlbumObject root = MileNixFrame.this.albumExplorer.getRootFolder();
                    AlbumObjectProperties rootProps = root.getProperties();
                    // Publishing details are removed from the copy's root, so it is not taken as
                    // the published album.
                    rootProps.remove("lastPublishedDate");
                    rootProps.remove("firstPublishedDate");
                    rootProps.remove("remotePath");
                    rootProps.remove("albumURL");
                    rootProps.save();
                }
                catch(IOException ex) {
                    Debug.showErrorDialog(MileNixFrame.this, ex);
                }
            }
        };
        @Text(value = "ui.backupProjects", postfix = "...")
        Action backupProjectsAction =  new LambdaAction<>((ae) -> {
            JBackupFrame backupFrame = new JBackupFrame(context);
            backupFrame.setVisible(true);
            });
        @Text(value = "ui.restoreProjects", postfix = "...")
        Action restoreProjectsAction =  new LambdaAction<>((ae) -> {
            JRestoreFrame restoreFrame = new JRestoreFrame(context);
            restoreFrame.setVisible(true);
            });
        public Action lastToolTargetAction;

        public MileNixFrameActions() {
            // Runs after the field initializers, so every annotated action exists when
            // Msg.maintainTranslated is given this object.
            Msg.maintainTranslated(this);

            // Sign-in changes refresh the collaboration actions.
            SignInManager.getInstance().addPropertyChangeListener("signIn", evt -> updateCollaborationActions());

            // The multi maker action is enabled only while the license is valid, through a
            // property binding.
            multiMakerAction.enabledProperty().bind(context.getLicenseManager().licenseValidProperty());
        }

        public void setLastTool(Action lastTool) {
            // Uses the action's own name as the label.
            setLastTool(lastTool, (String) lastTool.getValue(Action.NAME));
        }

        public void setLastTool(Action lastTool, String name) {
            // The target is stored and the last-tool item is renamed and enabled.
            lastToolTargetAction = lastTool;
            lastToolAction.putValue(Action.NAME, Msg.get("ui.lastTool")+": "+name);
            lastToolAction.setEnabled(true);
        }
        /**
         * Stays disabled until setLastTool runs; it beeps when no target is set.
         */
        @Text("ui.lastTool")
        public Action lastToolAction = new AbstractAction(){
            {
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_L, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
                setEnabled(false);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                if (lastToolTargetAction != null) {
                    lastToolTargetAction.actionPerformed(e);
                } else {
                    Toolkit.getDefaultToolkit().beep();
                }
            }
        };
        @Text("ui.reloadSkin")
        Action reloadSkinAction = new AbstractAction() {
            {
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
            }
            @Override
            public void actionPerformed(ActionEvent e) {
                reloadSkin();
            }
        };
        @ToolTipText("ui.attachInboxToolTip")
        @Icon("20x20/collaborative-attach.svg")
        private Action getAccountAction = new AbstractAction(Msg.get("ui.attachInbox", Msg.get("ui.userName").toLowerCase() + "@milenix.net")) {
            // Without an account the user is led through sign-up or sign-in, and attaching runs
            // once sign-in is confirmed.
            public void actionPerformed(ActionEvent e) {
                ensureSignedIn(Msg.get("ui.attachInbox", Msg.get("ui.userName").toLowerCase() + "@milenix.net"), attachAction);
            }
        };
        @ToolTipText("ui.attachInboxToolTip")
        @Icon("20x20/collaborative-attach.svg")
        private Action attachAction = new AbstractAction(Msg.get("ui.attachInbox", Msg.get("ui.userName").toLowerCase() + "@milenix.net")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Attaching runs on a background thread with the action disabled. done()
                // re-enables it, refreshes the actions and shows either the confirmation or the
                // cause of the failure.
                new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        progressSpinner.workStarted();
                        setEnabled(false);

                        CollaborationBean cb = new CollaborationBean();
                        cb.attachInbox(getRoot(), getSignedInAccountProfile());
                        return null;
                    }

                    @Override
                    protected void done() {
                        setEnabled(true);
                        progressSpinner.workDone();
                        updateCollaborationActions();
                        try {
                            get();
                            JOptionPane.showMessageDialog(MileNixFrame.this, Msg.get("ui.attachInboxConfirmation", getAttachedEmail(), getRoot().getName()), Msg.get("ui.attachInbox", getAttachedEmail()), JOptionPane.INFORMATION_MESSAGE);
                        } catch (InterruptedException e) {
                        } catch (ExecutionException ex) {
                            Debug.showFriendlyErrorDialog(MileNixFrame.this, ex.getCause());
                        }
                    }
                }.execute();
            }
        };
        @Icon("20x20/collaborative-detach.svg")
        private Action detachAction = new AbstractAction(Msg.get("ui.detachInbox", Msg.get("ui.userName").toLowerCase() + "@milenix.net")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        progressSpinner.workStarted();
                        setEnabled(false);

                        CollaborationBean cb = new CollaborationBean();
                        cb.detachInbox(getRoot(), getAttachedAccountProfile());
                        return null;
                    }

                    @Override
                    protected void done() {
                        setEnabled(true);
                        progressSpinner.workDone();
                        updateCollaborationActions();
                        try {
                            get();
                        } catch (InterruptedException e) {
                        } catch (ExecutionException ex) {
                            Debug.showFriendlyErrorDialog(MileNixFrame.this, ex.getCause());
                        }
                    }
                }.execute();
            }
        };
        /**
         * updateCollaborationActions swaps the action behind it between attach, detach and
         * get-account.
         */
        public AliasAction attachDetachAction = new AliasAction(attachAction);
        @Text("ui.fetchNewObjects")
        @Icon("20x20/collaborative-fetch.svg")
        Action fetchNewObjectsAction = new AbstractAction() {
            // The project is saved at click time, so the background work and done() use the same
            // project even if another is selected meanwhile.
            AlbumProject currentProject;

            @Override
            public void actionPerformed(ActionEvent e) {
                currentProject = getCurrentProject();

                new SwingWorker<Integer, String>() {
                    CollaborationBean cb = new CollaborationBean();

                    @Override
                    protected void process(List<String> chunks) {
                        // Progress messages are shown on the status line on the AWT thread.
                        for (String msg : chunks) {
                            statusBar.setText(msg);
                        }
                    }

                    @Override
                    protected Integer doInBackground() throws Exception {
                        // Connects with the attached account, lists new objects and fetches them
                        // when there are any.
                        currentProject.workStarted();
                        setEnabled(false);

                        publish(Msg.get("ui.checkingObjects", getRoot().getName()));
                        AccountProfile ap = getAttachedAccountProfile();

                        cb.connect(ap);
                        List<RemoteFile> newObjects = cb.listNewObjects(ap, getRoot());
                        int objectCount = newObjects.size();
                        if (objectCount > 0) {
                            publish(Msg.get("ui.fetchingObjects", objectCount, getRoot().getName()));
                            cb.fetchNewObjects(newObjects, getRoot());
                        }
                        publish(Msg.get("edit.doneInfo"));
                        return objectCount;
                    }

                    @Override
                    protected void done() {
                        // done() always disconnects, re-enables the action and ends the project's
                        // work, then shows any failure.
                        cb.disconnect();
                        setEnabled(true);
                        currentProject.workDone();
                        updateCollaborationActions();
                        try {
                            int objectCount = get();
                        } catch (InterruptedException e) {
                        } catch (ExecutionException ex) {
                            Debug.showFriendlyErrorDialog(MileNixFrame.this, ex.getCause());
                        }
                    }
                }.execute();
            }
        };

        private void updateCollaborationActions() {
            // An attached root selects detach. The invite and fetch actions are enabled only when
            // a matching account profile is found.
            if (getRoot() != null) {
                String email = getAttachedEmail();
                if (email != null) {
                    detachAction.putValue(Action.NAME, Msg.get("ui.detachInbox", email));
                    attachDetachAction.setAction(detachAction);

                    boolean found = getAttachedAccountProfile() != null;
                    detachAction.setEnabled(found);
                    inviteEmailAction.setEnabled(found);
                    inviteQRAction.setEnabled(found);
                    fetchNewObjectsAction.setEnabled(found);
                    return;
                }
            }
            // Unattached, invites and fetch are disabled. A signed-in user gets attach with their
            // inbox name; otherwise the get-account action asks about an account first.
            inviteEmailAction.setEnabled(false);
            inviteQRAction.setEnabled(false);
            fetchNewObjectsAction.setEnabled(false);
            String username = getRoot() != null ? (String) getRoot().getProperties().get("inboxUserName") : null;
            if (username == null) {
                SignInManager siMgr = SignInManager.getInstance();
                if (siMgr.isSignedIn()) {
                    username = siMgr.getUserName();
                    attachAction.putValue(Action.NAME, Msg.get("ui.attachInbox", username.toLowerCase() + "@milenix.net"));
                    attachDetachAction.setAction(attachAction);
                } else {
                    attachDetachAction.setAction(getAccountAction);
                    username = Msg.get("ui.userName");
                }
            }
        }
        @Text("ui.inviteEmail")
        @ToolTipText("ui.inviteTooltip")
        @Icon("20x20/email.svg")
        Action inviteEmailAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // The mail body and subject are URL-encoded into a mailto URI with the attached
                // address as reply-to, and opened with the desktop mail client.
                String body = Msg.get("ui.inviteMailBody", getAttachedEmail(), getRoot().getName());
                body = IO.urlEncode(body);
                try {
                    URI uri = new URI("mailto:?reply-to=" + getAttachedEmail() + "&subject=" + IO.urlEncode(getRoot().getName()) + "&body=" + body);
                    Desktop.getDesktop().mail(uri);
                } catch (IOException | URISyntaxException ex) {
                    Debug.showErrorDialog(MileNixFrame.this, ex);
                }
            }
        };
        @Text("ui.inviteQR")
        @Icon("20x20/qr-code.svg")
        Action inviteQRAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // The QR code holds a mailto link to the attached address with the root's name as
                // subject.
                String body = IO.urlEncode(Msg.get("ui.inviteQRMailBody"));
                String url = "mailto:" + getAttachedEmail() + "?&subject=" + IO.urlEncode(getRoot().getName()) + "&body=" + body;
                JOptionPane.showMessageDialog(MileNixFrame.this, new JQRComponent(url), Msg.get("ui.inviteQR"), JOptionPane.PLAIN_MESSAGE);
            }
        };

        String getAttachedEmail() {
            // The root's inboxUserName in lower case, joined to the fixed inbox domain; null when
            // no inbox is attached.
            String inboxUserName = (String) getRoot().getProperties().get("inboxUserName");
            if (inboxUserName != null) {
                return inboxUserName.toLowerCase() + "@milenix.net";
            }
            return null;

        }

        private AccountProfile getAttachedAccountProfile() {
            AccountProfile ap = null;
            // Looks for a saved account with the inbox user name. Failing that, the signed-in
            // profile is used when its user name matches exactly, case included.
            String inboxUserName = (String) getRoot().getProperties().get("inboxUserName");
            if (inboxUserName != null) {
                AccountManager mgr = AccountManager.getInstance();
                ap = mgr.findMileNixAccountByUserName(inboxUserName);
                if (ap == null) {
                    SignInManager smgr = SignInManager.getInstance();
                    if (inboxUserName.equals(smgr.getUserName())) {
                        ap = getSignedInAccountProfile();
                    }
                }
            }
            return ap;
        }

        /**
         * Builds an SFTP profile from the current sign-in on port 22. For user "demo" the server
         * is "demo.milenix.net". Returns null when signed out.
         */
        private AccountProfile getSignedInAccountProfile() {
            AccountProfile ap = null;
            SignInManager smgr = SignInManager.getInstance();
            if (smgr.isSignedIn()) {
                ap = new AccountProfile();
                ap.setProtocol(TransferProtocol.sftp);
                ap.setFtpServer(smgr.getUserName() + ".milenix.net");
                ap.setFtpPort(22);
                ap.setFtpUser(smgr.getUserName());
                ap.setFtpPassword(smgr.getPassword());
                ap.setName();
            }
            return ap;
        }
        @Text("ui.downloadSkins")
        @ToolTipText("ui.downloadSkinsToolTip")
        Action downloadMoreSkinsAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                try {
                    BrowserLauncher.openURL(MileNixSite.getInstance().getSkinsUrl() + "?utm_source=client&utm_medium=mileNixWeb&utm_campaign=helpMenu");
                } catch (IOException ex) {
                    messageBox(ex.getMessage(), 32);
                }

            }
        };
        @Icon("14x14/sign-in.svg")
        Action signInAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Sign-in opens the sign-in dialog.
                SignInManager.getInstance().showDialog();
            }
        };
        Action signOutAction = new AbstractAction() {
            {
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Q, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));
            }

            public void actionPerformed(ActionEvent e) {
                // The button is set back to sign-in before signing out.
                toolBars.signInOutButton.setAction(signInAction);
                SignInManager.getInstance().doSignOut();
            }
        };
        @Icon("16x16/btn-view.svg")
        @Text("ui.search")
        @ToolTipText("ui.searchToolTip")
        Action searchAction = new AbstractAction() {
            {
                // Search uses Ctrl+Space on every platform, not the menu shortcut key.
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK));
            }

            public void actionPerformed(ActionEvent e) {
                searchBar.activate();
            }
        };
        @Icon("20x20/help.svg")
        Action helpAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // Help opens locally or online in the same way as the help menu item.
                    File localHelp = new File(cfg.progDir, "help/index.html");
                    if (localHelp.exists()) {
                        BrowserLauncher.openLocal(localHelp);
                    } else {
                        BrowserLauncher.openURL(MileNixSite.getInstance().getHelpUrl() + "?referrer=milenixHelpButton&utm_source=client&utm_medium=helpButton&utm_campaign=client");
                    }
                } catch (IOException ex) {
                    messageBox(ex.getMessage(), 32);
                }

            }
        };
        @Text(value = "ui.importPublishedAlbum", postfix = "...")
        public Action importPublishedAlbum = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Use download wizard to connect the project and import it
                Tracer.getInstance().trace("import published album");
                // The download wizard connects before it is shown.
                JPublishWizard pw = new JDownloadWizard(context);
                prepareWindow(pw);
                pw.accountsStep.connectAction.actionPerformed(null);
                pw.setVisible(true);
            }
        };
        @Text(value = "ui.importLocalAlbum", postfix = "...")
        public Action importLocalAlbum = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Tracer.getInstance().trace("import local album");
                // The chosen album folder is rebuilt into a project under My Albums, in a unique
                // folder named after it. The status text, spinner and cursor are reset in finally.
                DirectoryChooser chooser = ChooserFactory.createDirectoryChooser(MileNixFrame.this);
                chooser.setDialogTitle("Select album folder to import as project");
                int answer = chooser.showOpenDialog(MileNixFrame.this);
                if (answer != JFileChooser.APPROVE_OPTION) return;

                File srcDir = chooser.getSelectedFile();
                File projectDir = IO.ensureUnique(new File(Config.getConfig().getMyAlbumsLocation()), srcDir.getName());
                projectDir.mkdirs();
                try {
                    statusBar.pushText("Importing...");
                    progressSpinner.workStarted();
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    RecoveryTool.recreateProjectFromAlbum(srcDir, projectDir);
                } catch (IOException ex) {
                    Debug.showErrorDialog(MileNixFrame.this, ex);
                }
                finally {
                    statusBar.popText("Importing...");
                    progressSpinner.workDone();
                    setCursor(Cursor.getDefaultCursor());
                }
            };
        };
        @Text("ui.closeProjectMenu")
        public Action closeProjectAction = new AbstractAction() {
            {
                // Close uses the menu shortcut key with W.
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(
                        KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx(), false));
            }

            public void actionPerformed(ActionEvent e) {
                closeProject();
            }
        };
        @Text("ui.makeAlbum")
        @Icon("16x16/btn-make.svg")
        public Action makeAction = new AbstractAction() {
            {
                // Make, make test and force rebuild start disabled; directorySelected enables them
                // once both folders are set.
                setEnabled(false);
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0));
            }

            public void actionPerformed(ActionEvent e) {
                makeAlbum(null);
            }
        };
        /**
         * Background make uses the menu key with M; make and upload adds Shift.
         */
        @Text("ui.makeInBackground")
        public Action makeInBackgroundAction = new LambdaAction<>(() -> multiMaker.makeCurrentProjectInBackground(false))
                .accelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        @Text("ui.makeAndUploadInBackground")
        public Action makeAndUploadInBackgroundAction = new LambdaAction<>(() -> multiMaker.makeCurrentProjectInBackground(true))
                .accelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));

		// Make, display and publish actions
		@Text("ui.makeTest") 
		@ToolTipText("ui.makeAlbumToolTip")
		public Action makeTestAction = new AbstractAction() {

			{
				setEnabled(false);
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F9, InputEvent.ALT_DOWN_MASK));
			}
			
			@Override
			public void actionPerformed(ActionEvent e) {				
				// Passes false to makeAlbum, which makes with image appending on.
				makeAlbum(false);
			}
		};
		@Text("ui.forceRemake") 
		@ToolTipText("ui.rebuildAllToolTip")
		Action forceRebuildAction = new AbstractAction() {

			{
				setEnabled(false);
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F9, InputEvent.SHIFT_DOWN_MASK));				
			}
			
			@Override
			public void actionPerformed(ActionEvent e) {				
				// Passes true to makeAlbum, which rebuilds everything.
				makeAlbum(true);
			}
		};
		@Text(value = "ui.multiMaker", postfix = "...")
		public SmartAction multiMakerAction = new SmartAction() {

			{
				// The tool tip says whether the multi maker needs a license, and it is updated on
				// every license change.
				updateToolTip();
				
				context.getLicenseManager().addPropertyChangeListener("licenseValid", pce -> updateToolTip());

				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK));
			}

			private void updateToolTip() {
				putValue(SHORT_DESCRIPTION, context.getLicenseManager().isLicenseValid() ? Msg.get("ui.multiMakerToolTip") : Msg.get("ui.licensedOnlyMask"));
			}
			
			@Override
			public void actionPerformed(ActionEvent e) {				
				// The multi maker window is shown, restored from minimized state and brought to
				// front.
				multiMaker.setVisible(true);
				multiMaker.setState(JFrame.NORMAL);
				multiMaker.toFront();
			}
		};
		@Text("ui.settings")
		@Icon("16x16/btn-settings.svg")
		public Action settingsAction = new AbstractAction() {

			{
				// Settings uses F4.
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				Tracer.getInstance().trace("show settings");
				show(settingsWindow);
			}			
		};
		@Icon("16x16/btn-settings.svg")
		public Action skinSettingsAction = new MultilingualAction() {

			{
				// Starts disabled. Each setEnabled call also refreshes the name, which mentions
				// the skin only when it has a settings UI.
				setEnabled(false);
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				if (getSkinUI() != null) {
					if (!settingsWindow.isShowing()) {
						settingsWindow.pack();
						settingsWindow.setVisible(true);
					}
					Tracer.getInstance().trace("show skin settings");
					settingsWindow.buttonBarPane.show(settingsWindow.skinSettingsPanel);
					settingsWindow.toFront();
				}
			}

			@Override
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
				languageUpdated();
			}

			@Override
			public void languageUpdated() {
				putValue(NAME, getSkinUI() != null ? Msg.get("ui.skinSettings", engine.getSkin()) + "..." : Msg.get("ui.noSkinSettings"));
			}
		};
		@ToolTipText(value = "skinInfo.title", postfix = "...")
		@Icon("16x16/information.svg")
		public Action skinInfoAction = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {				
				// The skin info window is made on first use and reused.
				if (skinInfoFrame == null){
					skinInfoFrame = new JSkinInfo(MileNixContext.getInstance());
				}
				show(skinInfoFrame);
				skinInfoFrame.toFront();
			}			
		};
		@Icon("20x20/btn-view-uploaded.svg")
		public Action viewRemoteAlbumAction = new AbstractAction() {

			{
				setEnabled(false);
			}

			@Override
			public void actionPerformed(ActionEvent e) {
	            // Alt forces the external browser. The event's modifiers are passed on, so Shift
	            // still asks for phone preview.
	            boolean altDown = e!=null && ((e.getModifiers() & ActionEvent.ALT_MASK) != 0);
				AlbumObjectProperties props = albumExplorer.getRootFolder().getProperties();
				String url = (String) props.get("albumURL");
				url = IO.urlEncode(url);
				try {
					if (altDown)
						openInBrowser(getCurrentProject(), new URL(url), Boolean.FALSE, e.getModifiers());
					else
						openInBrowser(getCurrentProject(), new URL(url), null, e.getModifiers());
				} catch (MalformedURLException ex) {
					Debug.showErrorDialog(MileNixFrame.this, new MalformedURLException(url));
				}
			}			
		};
		@Text("ui.preview")
		@ToolTipText("ui.viewAlbumToolTip")
		@Icon("20x20/btn-view.svg")
		public Action viewAlbumAction = new AbstractAction() {

			{
				setEnabled(false);
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					final boolean altDown = e != null && ((e.getModifiers() & ActionEvent.ALT_MASK) != 0);
					// A missing index page must be made first; with Alt, the page made then opens
					// in the external browser.
					final File indexFile = getIndexFile();
					if (!indexFile.exists()) {
						// Confirm before creating the index page
						int answer = JOptionPane.showConfirmDialog(MileNixFrame.this,
								Msg.get("ui.albumNotFoundInfo"),
								Msg.get("ui.preview"),
								JOptionPane.YES_NO_OPTION,
								JOptionPane.INFORMATION_MESSAGE);
						if (answer != JOptionPane.YES_OPTION) {
							return;
						}
						// We'll get a call when the album creation is finished
						// so that we can display the actual page
						final MileNixListener myListener =
								new MileNixAdapter() {
									@Override
									public void albumCreationFinished(MileNixEvent e) {
										try {
											if (altDown)
												openInBrowser(indexFile.toURI().toURL(), false);
											else
												openInBrowser(indexFile.toURI().toURL(), null);
										} catch (MalformedURLException ex) {
											throw new RuntimeException(ex);
										}
										progressDialog.dispose();
										removeMileNixListener(this);
									}
								};
						addMileNixListener(myListener);
						// Start album creation
						makeTestAction.actionPerformed(e);
					} else {
						if (altDown)
							openInBrowser(getCurrentProject(), indexFile.toURI().toURL(), false, e.getModifiers());
						else
							openInBrowser(getCurrentProject(), indexFile.toURI().toURL(), null, e.getModifiers());
					}
				} catch (HeadlessException | MalformedURLException ex) {
					Logger.getLogger(MileNixFrame.class.getName()).log(Level.SEVERE, null, ex);
				}
			}

		};
		@Text("ui.phonePreviewer")
		public Action phonePreviewerAction =  new AbstractAction() {

			{
				// Phone preview starts disabled and uses Shift+F12.
				setEnabled(false);
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F12, InputEvent.SHIFT_DOWN_MASK));
			}

			@Override
			public void actionPerformed(ActionEvent e) {				
				// The event is sent again with only Shift set, so openInBrowser takes its phone
				// preview branch and any Alt is dropped.
				viewAlbumAction.actionPerformed(new ActionEvent(e.getSource(), 
						e.getID(), 
						e.getActionCommand(), 
						e.getWhen(), 
						ActionEvent.SHIFT_MASK));
			}
		};
		@Text(value = "ui.sharePanel", postfix = "...")
		Action showShareWindowAction = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				show(shareWindow);
			}
		};
		@Text(value = "ui.publishPanel", postfix = "...")
		Action showPublishWindowAction = new AbstractAction() {

			{
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_U, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK));				
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// An open wizard is reused unless Shift is held, which builds a new one.
				if (publishWizard != null && publishWizard.isShowing() && (e.getModifiers() & ActionEvent.SHIFT_MASK) == 0) {
					// Already open: just bring it to front
					publishWizard.toFront();
					return;
				}
				publishWizard = new JPublishWizard(context);
				show(publishWizard);
			}
		};
		@Text("ui.upload")
		@ToolTipText("ui.publishToolTip")
		@Icon("20x20/upload.svg")
		public Action publishAction = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The current account decides whether upload starts at once; a null account counts
				// as a milenix.net account.
				AccountManager manager = AccountManager.getInstance();
				AccountProfile currentAccount = manager.findCurrentAccount(engine);
				boolean externalAccount = currentAccount != null && !currentAccount.isMyjalbum();
				boolean altDown = e != null && ((e.getModifiers() & ActionEvent.ALT_MASK) != 0);
				boolean shiftDown = e != null && ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
				// Shift with accounts opens the full publish window instead.
				if (manager.hasAccounts() && shiftDown) {
					showPublishWindowAction.actionPerformed(e);
				} else if (manager.hasAccounts()) {
					// Display the wizard and immediately start publishing
					// but, first, make sure the album is already made
					ui2Engine();
					// The album must already be made: a missing output folder shows a message and
					// stops.
					File dir = engine.getInterpretedOutputDirectory();
					if (!dir.isDirectory()) {
						JOptionPane.showMessageDialog(MileNixFrame.this,
								Msg.get("publish.invalidOutputDirectoryError"),
								Msg.get("publish.publishAlbumTitle"),
								JOptionPane.INFORMATION_MESSAGE);
						return;
					}
					Tracer.getInstance().trace("open quick publish window");
					final JPublishWizard pw = new JPublishWizard(context);
					prepareWindow(pw);
					// The wizard connects before the upload starts or the wizard appears.
					pw.accountsStep.connectAction.actionPerformed(null);
					// Upload starts at once when Alt and an external account agree: no Alt with a
					// milenix.net account, or Alt with an external one. In the other two cases the
					// wizard is shown instead.
					if (!(altDown ^ externalAccount)) {
						pw.publishStep.smartUploadAction.actionPerformed(null);
					} else {
						// Internet connection is established
						// before we pop up the publish wizard
						SwingUtilities.invokeLater(() -> show(pw));
					}
				} else {
					// Without accounts a question offers milenix.net or an own web site. Each
					// button closes the dialog and starts its own path.
					JButton toMilenix = new JButton(Msg.get("upload.toMilenixNet"), Icons.get("dor-32-gradient", 24));
					toMilenix.addActionListener(e2 -> {
						getDialogAncestor((JButton) e2.getSource()).setVisible(false);
						getDialogAncestor((JButton) e2.getSource()).dispose();
						ensureSignedIn(Msg.get("ui.upload"), actions.publishAction);
					});
					JButton toOwnSite = new JButton(Msg.get("upload.toOwnWebSite"), Icons.get("earth_mini", 24));
					toOwnSite.addActionListener(e2 -> {
						getDialogAncestor((JButton) e2.getSource()).setVisible(false);
						getDialogAncestor((JButton) e2.getSource()).dispose();
						AccountManager.getInstance().addAccount(new AccountProfile(Msg.get("publish.NewAccount")));
						actions.showPublishWindowAction.actionPerformed(e);
					});
					try {
						// A signup.properties file in the program's system folder can replace the
						// milenix.net button with a partner button. Its action opens the publish
						// window and adds an account with the partner's server and protocol when
						// given.
						File signupFile = new File(Config.getConfig().progDir, "system/signup.properties");
						if (signupFile.exists()) {
							Map props = IO.readPropertyFile(signupFile);
							String pName = (String) props.get("partnerName");
							String pIconUrl = (String) props.get("partnerIconUrl");
							String pServerName = (String) props.get("partnerServerName");
							String pProtocol = (String) props.get("partnerProtocol");
							if (pName != null && pIconUrl != null) {
								// The partner button replaces the default milenix.net button only
								// when both the name and the icon URL are set. A malformed icon
								// URL is a MalformedURLException, which is an IOException, so it
								// falls through to the catch and the default button stays.
								toMilenix = new JButton(pName, new ImageIcon(new URL(pIconUrl)));
								toMilenix.addActionListener(e2 -> {
									getDialogAncestor((JButton) e2.getSource()).setVisible(false);
									getDialogAncestor((JButton) e2.getSource()).dispose();
									actions.showPublishWindowAction.actionPerformed(e);
									AccountProfile ap = new AccountProfile(Msg.get("publish.NewAccount"));
									if (pServerName != null)
										ap.setFtpServer(pServerName);
									if (pProtocol != null)
										ap.setProtocol(TransferProtocol.valueOf(pProtocol));
									publishWizard.accountsStep.addAccount(ap);
									publishWizard.accountsStep.ftpUser.requestFocusInWindow();
								});
							}
						}
					} catch (IOException ex) {
						ex.printStackTrace(System.err);
					}
					// The dialog's return value is ignored; each button's own listener closes the
					// dialog and does the work. toMilenix is the initially selected option.
					JOptionPane.showOptionDialog(MileNixFrame.this,
							Msg.get("upload.destinationQuestion"),
							Msg.get("ui.upload"),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE,
							null,
							new Object[]{toMilenix, toOwnSite},
							toMilenix);
				}
			}
			
		};
		@Text("ui.uploadInBackground")
		public Action uploadInBackgroundAction = new LambdaAction<>(() -> {
			// Without accounts, background upload falls back to the normal publish flow.
			if (!AccountManager.getInstance().hasAccounts()) {
				publishAction.actionPerformed(null);
			} else
				multiMaker.uploadInBackground(engine);
		}).accelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));
		@Text("ui.embedAlbum")
		@ToolTipText
		@Icon("16x16/embed.svg")
		public Action embedAlbumAction = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The embed panel is shown in a dialog centred on the frame.
				JSmartDialog dialog = new JSmartDialog(MileNixFrame.this, Msg.get("ui.embedAlbum"));
				JEmbedPanel embedPanel = new JEmbedPanel(context);
				embedPanel.setBorder(null);
				dialog.getContentPane().add(embedPanel);
				dialog.pack();
				dialog.setLocationRelativeTo(MileNixFrame.this);
				dialog.setVisible(true);
			}			
		};

		// Various other actions
		Action showPreferencesWindowAction = new AbstractAction() {

			{
				// Preferences uses the menu shortcut key with a comma.
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				Tracer.getInstance().trace("show preferences");
				show(preferencesWindow);
			}
		};
		Action showConsoleWindowAction = new AbstractAction() {

			{
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// F7 shows the console window.
				console.setVisible(true);
			}
		};		
		@Text(value = "ui.activateLicense", postfix = "...")
		Action activateLicenseAction = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// License activation is handled by the license manager.
				LicenseManagerImpl mgr = (LicenseManagerImpl) context.getLicenseManager();
				mgr.activateLicense();
			}
		};
		@Text(value = "ui.detachLicense", postfix = "...")
		Action detachLicenseAction = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				LicenseManagerImpl mgr = (LicenseManagerImpl) context.getLicenseManager();
				// Detaching needs a confirmation that names the licensed user.
				int answer = JOptionPane.showConfirmDialog(MileNixFrame.this,
						Msg.get("ui.detachLicenseConfirmation", mgr.getUserName()),
						Msg.get("ui.detachLicense"),
						JOptionPane.YES_NO_OPTION);
				if (answer == JOptionPane.YES_OPTION) {
					mgr.detachLicense();
				}
			}

		};

		@Text("ui.contextHelp")
		Action contextHelpAction =new AbstractAction()  {
			{
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// Help is shown for whatever window is active, so F1 in a dialog opens that
				// dialog's help.
				KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
				Window activeWindow = keyboardFocusManager.getActiveWindow();
				ContextHelp ch = ContextHelp.getInstance();
				ch.getContext(activeWindow).getHelpAction().actionPerformed(null);
			}
			
		};

        }

	private static Window getDialogAncestor(Component c) {
		// Walks up the parents to the nearest Dialog. Returns null when none is found, which is
		// how the upload buttons find and close their option dialog.
		Container p = c.getParent();
		while (p != null && !(p instanceof Dialog)) {
			p = p.getParent();
		}
		return (Dialog) p;
	}
  
}
