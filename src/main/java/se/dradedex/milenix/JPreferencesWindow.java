/*
 * Shows the application's preferences as a tabbed, non-modal dialog with one control per setting.
 * The field annotations give each control its translated text, tooltip or panel title. The
 * constructor runs jbInit to lay out the tabs and wire the dependencies between controls. It then
 * calls loadPreferences, which fills the controls from MileNixFrame.defaultProjectFile and from
 * the shared Config. OK runs savePreferences, which pushes the controls into Config and merges
 * everything back into that file. Cancel reloads the file and Config so that unsaved edits are
 * dropped, and a change of language retranslates the parent frame at once.
 */
package se.dradedex.milenix;

import com.inet.jortho.SpellChecker;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.prefs.BackingStoreException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import net.milenix.component.JDraggableList;
import net.miginfocom.swing.MigLayout;

import se.dradedex.component.ComboBoxFilter;
import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.JDatePatternComboBox;
import se.dradedex.component.JFileSelector;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JNotification;
import se.dradedex.component.JNumberField;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.Item;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.LaF;
import se.dradedex.util.Languages;
import se.dradedex.util.Platform;
import se.dradedex.util.PropertyBinder;
import se.dradedex.util.annotations.Bound;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.TabTitle;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.Title;
import se.dradedex.util.annotations.ToolTipText;

/**
 * The window is handed as a whole to PropertyBinder, BeanBinder and Msg, so its fields are the set
 * of controls those helpers work on. Adding a field here therefore matters beyond layout.
 */
public class JPreferencesWindow extends JSmartDialog implements JComponentHolder {

  //Members
  MileNixFrame parent;
  JTabbedPane tabs = new JTabbedPane();

  @Text("ui.~")
  JLabel loggingLevelLabel = new JLabel();
  JComboBox<Config.LoggingLevel> loggingLevel = new JComboBox<>(Config.LoggingLevel.values());

  @Text("prefs.projectsByUse")
  @ToolTipText("prefs.projectsListToolTip")
  JLabel recentProjectsLabel = new JLabel();

  @ToolTipText("prefs.projectsListToolTip")
  JSpinner recentProjects = new JSpinner(new SpinnerNumberModel(50, 0, 99, 1));

  @Text("ui.thumbnailsLabel")
  JLabel thumbnailQualityLabel = new JLabel();
  JComboBox<Config.ThumbnailQuality> thumbnailQuality = new JComboBox<>(Config.ThumbnailQuality.values());

  @Text("ui.type")
  JLabel previewModeLabel = new JLabel();
  /**
   * Holds every Config.PreviewMode constant; closeProgressDialog is enabled only while external is
   * selected.
   */
  JComboBox previewMode = new JComboBox<>(Config.PreviewMode.values());

  @Text("prefs.serverBasedPreview")
  JCheckBox serverBasedPreview = new JCheckBox();

  @Text("share.port")
  @ToolTipText("ui.emptyAutoSelects")
  JLabel previewServerPortLabel = new JLabel();

  @Text("prefs.localServerURL")
  JLabel localServerURLLabel = new JLabel();

  @ToolTipText("prefs.localServerURLToolTip")
  JTextField localServerURL = new JTextField(20);

  @ToolTipText("ui.emptyAutoSelects")
  JNumberField previewServerPort = new JNumberField(5);

  @Text("ui.notifications")
  JLabel bgNotificationsLabel = new JLabel();
  JComboBox bgNotifications = new JComboBox(Config.NotificationLevel.values());

  @Text("ui.~")
  @ToolTipText("ui.~ToolTip")
  JCheckBox checkForUpdates = new JCheckBox();

  @Text("prefs.~")
  JCheckBox checkSpelling = new JCheckBox();

  @Text("prefs.~")
  JCheckBox closeProgressDialog = new JCheckBox();

  @Text("prefs.~")
  JCheckBox saveOnMakeAlbum = new JCheckBox();

  @Text("prefs.~")
  @ToolTipText("prefs.~ToolTip")
  JCheckBox backgroundMode = new JCheckBox();

  @Text("prefs.~")
  @ToolTipText("prefs.~ToolTip")
  JCheckBox compressAudioClips = new JCheckBox();

  @Text("prefs.~")
  JCheckBox showOpenHTMLEditorButton = new JCheckBox();

  @Text("ui.available")
  JLabel availableDetailsViewFieldsLabel = new JLabel();

  @Text("ui.chosen")
  JLabel chosenDetailsViewFieldsLabel = new JLabel();

  @ToolTipText("ui.tipLabel")
  public JDraggableList<Config.FieldType> detailsViewFields = new JDraggableList<>(Config.FieldType.values(),
                                                                            Config.FieldType.fileName, Config.FieldType.title, Config.FieldType.caption).small();

  @Text("ui.reset")
  JButton detailsViewFieldsResetButton = new JButton();

  @Text("ui.tipLabel")
  @Icon("16x16/lightbulb.svg")
  JLabel dragAndDropWorksLabel = new JLabel();

  @Text("ui.~")
  JCheckBox useLayoutHints = new JCheckBox();

  @Text("ui.~")
  @ToolTipText("ui.~ToolTip")
  JCheckBox restorePreviousSettings = new JCheckBox();

  @Text("prefs.~")
  JCheckBox writeXmp = new JCheckBox();

  // languages are taken from the text file folder
  JComboBox language = new JComboBox(Languages.modelFrom(new File(Config.getConfig().progDir, "texts")))
  
  // add the default, system bundle item
  {{
    // Puts the "default" Item first, ahead of the languages read from the texts folder. Its value
    // "default" is the string language_actionPerformed passes to config.setLanguage.
    insertItemAt(new Item("default", Msg.get("prefs.systemDefault")), 0);
  }};

  @Text("ui.dateFormat")
  JLabel datePatternLabel = new JLabel();

  @ToolTipText("ui.dateFormatTemplateToolTip")
  JDatePatternComboBox datePattern = new JDatePatternComboBox();

  @Text("ui.dateAndTimePatterns")
  JLinkLabel dateAndTimePatternsLink = new JLinkLabel(
      "http://docs.oracle.com/javase/7/docs/api/java/text/SimpleDateFormat.html",
      "");

  /**
   * Its text is rewritten by updateDateExample on every pattern edit and every language change.
   */
  JLabel dateExampleLabel = new JLabel();

  /**
   * Items come from fillLookAndFeels, with the system entry first. setMaximumRowCount(12) lets up
   * to 12 entries show before the popup scrolls.
   */
  JComboBox lookAndFeelName =
      new JComboBox(fillLookAndFeels()) {
        {
          new ComboBoxFilter(this, "Metal", "CDE/Motif", "Nimbus");
          setMaximumRowCount(12);
        }
      };

  @Text("ui.fontSize")
  JLabel fontSizeLabel = new JLabel();
  /**
   * Starts at 11 and accepts sizes from 10 to 18.
   */
  JSpinner fontSize = new JSpinner(new SpinnerNumberModel(11, 10, 18, 1));

  // tabs

  @TabTitle("ui.mainPanel")
  ControlPanel general = new ControlPanel();

  @TabTitle("ui.explorer")
  ControlPanel explorer = new ControlPanel();

  @Title("ui.detailsViewFields")
  ControlPanel detailsViewPanel = new ControlPanel();

  @TabTitle("ui.projects")
  ControlPanel projects = new ControlPanel();

  @TabTitle("ui.preview")
  ControlPanel preview = new ControlPanel();

  @TabTitle("ui.~Title")
  ControlPanel publishing = new ControlPanel();

  /**
   * The two-column MigLayout puts both search checkboxes on one row.
   */
  @Title("ui.search")
  ControlPanel search = new ControlPanel(new MigLayout("insets 0,wrap 2"));

  @TabTitle("ui.advancedPanel")
  ControlPanel advanced = new ControlPanel();

  @Title("prefs.webProxy")
  ControlPanel webProxy = new ControlPanel();

  @Title("ui.backgroundTasks")
  ControlPanel backgroundTasks = new ControlPanel();

  @Title("prefs.whenCreatingProjects")
  ControlPanel whenCreatingProjects = new ControlPanel();

  @Title("prefs.~Border")
  ControlPanel skins = new ControlPanel();

  @Title("prefs.imageEditingBorder")
  ControlPanel editing = new ControlPanel();

  @Title("prefs.~Border")
  ControlPanel guides = new ControlPanel();

  @Text("prefs.~")
  JCheckBox showWarnings = new JCheckBox();
  @Title("prefs.~Border")
  ControlPanel multipleProcessors = new ControlPanel();

  @Text("prefs.nThreadsLabel")
  JLabel cpuCoresLabel = new JLabel();
  /**
   * Offers the thread counts 1 to availableProcessors; jbInit preselects at most 8.
   */
  JComboBox cpuCores = new JComboBox<>(fillCpuCores());

  @Text("prefs.projectsDirectory")
  JLabel myAlbumsLocationLabel = new JLabel();
  JTextField myAlbumsLocation = new JSmartTextField();

  /**
   * Fills myAlbumsLocation; jbInit sets it to pick directories.
   */
  private JFileSelector myAlbumsSelector = new JFileSelector(myAlbumsLocation);

  @Text("prefs.outputDirectoryLocation")
  JLabel outputDirectoryLocationLabel = new JLabel();

  /**
   * Choosing web enables webDirectoryLabel, webDirectory and webDirectorySelector; any other value
   * disables them.
   */
  JComboBox<Config.OutputDirectoryLocation> outputDirectoryLocation = new JComboBox<>(Config.OutputDirectoryLocation.values());

  @Text("prefs.webDirectory")
  JLabel webDirectoryLabel = new JLabel();
  JTextField webDirectory = new JSmartTextField();

  private JFileSelector webDirectorySelector = new JFileSelector(webDirectory);

  @Text("prefs.illegalCharacters")
  @ToolTipText("prefs.illegalCharactersToolTip")
  JLabel illegalCharactersLabel = new JLabel();

  @ToolTipText("prefs.illegalCharactersToolTip")
  JTextField illegalCharacters = new JSmartTextField();

  @Text("prefs.language")
  JLabel languageLabel = new JLabel();

  @Text("prefs.lookAndFeel")
  JLabel lookAndFeelLabel = new JLabel();

  @Text("prefs.slideShow")
  JLabel slideShowLabel = new JLabel();

  @Text("prefs.~")
  JCheckBox cleanOutputFiles = new JCheckBox();

  @Text("prefs.~")
  @ToolTipText("prefs.~ToolTip")
  JCheckBox synchronizeOutputDirectory = new JCheckBox();

  @Text("prefs.~")
  @ToolTipText("prefs.~ToolTip")
  JCheckBox useHardLinks = new JCheckBox();

  @Text("prefs.~")
  JCheckBox cacheThumbnails = new JCheckBox();

  @Text("prefs.videoSupport")
  @ToolTipText("prefs.videoSupportToolTip")
  JCheckBox videoSupported = new JCheckBox();

  @Text("prefs.fileAddBehavior")
  JLabel fileAddBehaviorLabel = new JLabel();

  public JComboBox fileAddMethod = new JComboBox<>(Config.FileAddMethod.values());

  @Text("prefs.~")
  @ToolTipText("prefs.~ToolTip")
  JCheckBox rememberCopiedFiles = new JCheckBox();

  @Text("prefs.~")
  public JCheckBox thumbnailsInFileChooser = new JCheckBox();

  @Text("prefs.afterPublishingAction")
  JLabel afterPublishingLabel = new JLabel();
  JComboBox afterPublishAction = new JComboBox<>(Config.AfterPublishAction.values());

  @Text("ui.~")
  @ToolTipText("ui.~ToolTip")
  JCheckBox includeLifeboatFile = new JCheckBox();

  @Text("prefs.maxSimultaneousTransfers")
  JLabel maxSimultaneousTransfersLabel = new JLabel();
  /**
   * Offers Integer items 1 through 10.
   */
  JComboBox maxSimultaneousTransfers = new JComboBox(new Object[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10});

  public JToggleButton addressBar = new JToggleButton("", true);
  public JToggleButton largeThumbnails = new JToggleButton("", true);

  JCheckBox expandedMainSettings = new JCheckBox();
  JCheckBox expandedFolderSettings = new JCheckBox();
  JTextField userName = new JTextField();
  JTextField password = new JTextField();
  JCheckBox rememberSignIn = new JCheckBox();
  JCheckBox doNotShowSigninAgain = new JCheckBox();
  JCheckBox backgroundSignInOnStart = new JCheckBox();

  // Paranoia: Manifest file, password

  @Title("ui.~")
  JCollapsiblePanel paranoia = new JCollapsiblePanel(new RiverLayout());

  @Text("prefs.~")
  @ToolTipText("prefs.~ToolTip")
  JCheckBox encryptManifest = new JCheckBox();

  @Text("prefs.manifestPassword")
  JLabel manifestPasswordLabel = new JLabel();

  /**
   * Enabled only while encryptManifest is selected.
   */
  JTextField manifestPassword = new JTextField(12);

  // advanced publishing

  @Title("ui.advancedPanel")
  JCollapsiblePanel advancedPublishing = new JCollapsiblePanel(new RiverLayout());

  @Text("prefs.~")
  @ToolTipText("prefs.~ToolTip")
  JCheckBox zipstreaming = new JCheckBox();

  @Text("prefs.~")
  JCheckBox rememberWindowBounds = new JCheckBox();

  @Text("prefs.~")
  @ToolTipText("prefs.~ToolTip")
  JCheckBox rememberLastSelectedItem = new JCheckBox();

  @Text("prefs.scrollSpeed")
  @ToolTipText("prefs.scrollSpeedToolTip")
  JLabel explorerScrollSpeedLabel = new JLabel();

  /**
   * Range 1 to 70, starting at 30.
   */
  JSlider explorerScrollSpeed = new JSlider(1, 70, 30);

  @Text("prefs.~")
  JCheckBox backupProjects = new JCheckBox();

  @Text("prefs.~")
  JCheckBox showTipOfTheDay = new JCheckBox();

  @ToolTipText("share.hostName")
  JTextField httpProxyHost = new JTextField(12);

  @ToolTipText("share.port")
  JTextField httpProxyPort = new JTextField(4);

  @Text("prefs.~")
  @ToolTipText("prefs.~ToolTip")
  JCheckBox useWatchdog = new JCheckBox();

  @Text("prefs.~")
  JCheckBox useNativeFileDialogs = new JCheckBox();

  @Text("prefs.~")
  @ToolTipText("prefs.~ToolTip")
  JCheckBox unifyColorModel = new JCheckBox();

  @Text("prefs.~")
  JLabel supportedVideoFormatsLabel = new JLabel();

  /**
   * Five rows by thirty columns; jbInit turns on word wrapping so long lists wrap at word
   * boundaries.
   */
  JTextArea supportedVideoFormats = new JSmartTextArea(5, 30);

  @Text("ui.restore")
  Action restoreIllegalCharacters = new AbstractAction() {
    public void actionPerformed(ActionEvent ae) {
      illegalCharacters.setText("#$%&*\"\\/:;?=|~");
    }
  };

  @Text("prefs.~")
  JCheckBox indexAlbumObjects = new JCheckBox();

  @Text("prefs.~")
  JCheckBox indexMetadata = new JCheckBox();

  @Bound
  Rectangle windowBounds = new Rectangle();

  //Constructors
  public JPreferencesWindow(MileNixFrame parent) {
    super(parent, false);
    this.parent = parent;

    // jbInit has to build the components before prepareWindow and loadPreferences work on them.
    // Any exception is only printed, so the dialog can still be constructed partly set up.
    try {
      jbInit();
      parent.prepareWindow(this);
      loadPreferences();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Formats the current time with the typed pattern and falls back to DateFormat's default
   * date-time instance when the field is empty. For example, "yyyy" shows the four-digit year.
   */
  private void updateDateExample() {
    String dateString = "";

    try {
      String pattern = datePattern.getEditorComponent().getText();
      DateFormat formatter;
      if (pattern.length() > 0) {
        formatter = new SimpleDateFormat(pattern);
      } else {
        formatter = DateFormat.getDateTimeInstance();
      }
      dateString = formatter.format(new Date());
    } catch (IllegalArgumentException e) {
      // Pattern is invalid while still editing
    }

    // The "example" prefix is always written, so an invalid pattern still shows the label with
    // nothing after the colon.
    dateExampleLabel.setText(Msg.get("ui.example") + ": " + dateString);
  }

  //Component initialization
  private void jbInit() throws Exception {

    // Both labels shrink by two points, but never below 10; see makeSmaller.
    makeSmaller(dateExampleLabel);
    makeSmaller(dateAndTimePatternsLink);

    // On every language change, the field's background hint is reset to the pattern of the default
    // date-time instance, the same fallback updateDateExample uses for an empty pattern. The cast
    // assumes that instance is a SimpleDateFormat.
    Config.getConfig().bind("language", pce -> {
      datePattern.getEditorComponent().setBackgroundText(((SimpleDateFormat)DateFormat.getDateTimeInstance()).toPattern());
      updateDateExample();
    });

    // Refreshes the example on each edit, so typing mistakes show up as an empty example rather
    // than an error.
    datePattern.getEditorComponent().onChange(de -> updateDateExample());

    // These run before loadPreferences in the constructor, so they are starting values that
    // loading may replace.
    expandedMainSettings.setSelected(true);
    rememberSignIn.setSelected(true);
    restorePreviousSettings.setSelected(true);
    cleanOutputFiles.setSelected(true);
    synchronizeOutputDirectory.setSelected(true);
    thumbnailsInFileChooser.setSelected(true);
    zipstreaming.setSelected(true);
    rememberWindowBounds.setSelected(true);

    // Reset replaces the chosen list with fileName, title, caption. That change fires
    // listViewFields through the model listener added at the end of jbInit.
    detailsViewFieldsResetButton.addActionListener(ae -> {
      detailsViewFields.setContent(
                                   new Config.FieldType[]{Config.FieldType.fileName, Config.FieldType.title, Config.FieldType.caption});
    });

    // Keeps the checkbox in step when checkSpelling is changed on Config elsewhere. The new value
    // is unboxed as a Boolean.
    Config.getConfig().addPropertyChangeListener("checkSpelling",
                                                 pce -> checkSpelling.setSelected((Boolean)pce.getNewValue()));
    // Only selecting does any work; deselecting leaves the spell checker as it is. If
    // setCurrentLocale throws IllegalArgumentException for the interpreted language, that is
    // handled by downloading a dictionary for it.
    checkSpelling.addActionListener(ae -> {
      if (checkSpelling.isSelected()) {
        new File(MiniConfig.getMiniConfig().configDir, "dictionaries");
        String lang = Config.getConfig().getInterpretedLanguage();
        try {
          SpellChecker.setCurrentLocale(new Locale(lang));
        } catch (IllegalArgumentException ex) {
          SpellCheckerUtils.downloadDictionary(checkSpelling, lang);
        }
      }
    });

    ComponentUtilities.whenSelectedDisable(serverBasedPreview, localServerURLLabel, localServerURL);
    ComponentUtilities.whenSelectedEnable(encryptManifest, manifestPasswordLabel, manifestPassword);
    ComponentUtilities.whenSelectedEnable(serverBasedPreview, previewServerPortLabel, previewServerPort);
    ComponentUtilities.whenEqualsEnable(previewMode, Config.PreviewMode.external, closeProgressDialog);
    ComponentUtilities.whenSelectedEnable(indexAlbumObjects, indexMetadata);

    // Index 7 is the eighth item, value 8. With 4 processors there are 4 items, so index 3 (value
    // 4) is chosen; with 16 processors index 7 (value 8) is chosen.
    cpuCores.setSelectedIndex(Math.min(cpuCores.getItemCount() - 1, 7)); // at most 8 threads by default

    // Runs on every click, whether the box is being selected or cleared. A BackingStoreException
    // is rethrown unchecked from the listener.
    showTipOfTheDay.addActionListener(e -> {
      try {
        JNotification.forgetAllShown();
      } catch (BackingStoreException ex) {
        throw new RuntimeException(ex);
      }
    });

    // The warning appears only when the option is turned on; turning it off is silent.
    useHardLinks.addActionListener(ae -> {
      if (useHardLinks.isSelected()) {
        JOptionPane.showMessageDialog(this, Msg.get("prefs.useHardLinksWarning"), Msg.get("prefs.useHardLinks"), JOptionPane.WARNING_MESSAGE);
      }
    });

    myAlbumsSelector.setDirectories(true);
    webDirectorySelector.setDirectories(true);

    ComponentUtilities.whenEqualsEnable(outputDirectoryLocation, Config.OutputDirectoryLocation.web, webDirectoryLabel, webDirectory, webDirectorySelector);

    // Turning this on also turns on backupProjects; turning it off leaves backupProjects
    // unchanged.
    saveOnMakeAlbum.addActionListener(e -> {
      if (saveOnMakeAlbum.isSelected()) {
        backupProjects.setSelected(true);
      }
    });

    // Both actions hide the dialog first. OK then saves, and Cancel reloads stored values over the
    // controls.
    Action okAction = new AbstractAction(Msg.get("ok")) {
      public void actionPerformed(ActionEvent e) {
        setVisible(false);
        savePreferences();
      }
    };

    Action cancelAction = new AbstractAction(Msg.get("cancel")) {
      public void actionPerformed(ActionEvent e) {
        setVisible(false);
        cancelPreferences();
      }
    };

    registerActions(okAction, cancelAction);

    // Wrapping at word boundaries keeps each format name on one line inside the 30-column area.
    supportedVideoFormats.setLineWrap(true);
    supportedVideoFormats.setWrapStyleWord(true);

    language.addActionListener(new JPrefsPanel_language_actionAdapter(this));

    Container c = getContentPane();

    // Constraint strings such as "br", "tab", "p", "hfill" and "vfill" in the add calls below are
    // passed to RiverLayout or ControlPanel. Within a panel, the order of the add calls sets the
    // on-screen order.
    c.setLayout(new RiverLayout());

    tabs.add(general);
    tabs.add(explorer);
    tabs.add(projects);
    tabs.add(preview);
    tabs.add(publishing);
    // Tabs appear in the order they are added here; the titles come from the @TabTitle keys.
    tabs.add(advanced);

    // The scroll pane lets the tabs scroll when the dialog is smaller than their content; its
    // border is removed.
    JScrollPane scroller = new JScrollPane(tabs); scroller.setBorder(null);

    c.add("br hfill vfill", scroller);

    general.add("br", languageLabel);
    general.add("tab", language);

    general.add("br", datePatternLabel);
    general.add("tab", datePattern);
    general.add(dateAndTimePatternsLink);
    general.add("br tab", dateExampleLabel);

    general.add("br", lookAndFeelLabel);
    general.add("tab", lookAndFeelName);

    general.add("br", fontSizeLabel);
    general.add("tab", fontSize);

    general.add("br", loggingLevelLabel);
    general.add("tab", loggingLevel);

    general.add("br", recentProjectsLabel);
    general.add("tab", recentProjects);
    // The search and image-editing groups are nested inside the general tab rather than given tabs
    // of their own.
    general.add("br hfill", search);
    editing.add(writeXmp);
    general.add("br hfill", editing);

    // Two columns with wrap: the nine checkboxes fill five rows, and the last row holds one box.
    JPanel generalOptions = new JPanel(new MigLayout("insets 0,wrap 2"));
    generalOptions.add(checkForUpdates);
    generalOptions.add(showWarnings);
    generalOptions.add(rememberWindowBounds);
    generalOptions.add(showTipOfTheDay);
    generalOptions.add(thumbnailsInFileChooser);
    generalOptions.add(backgroundMode);
    generalOptions.add(closeProgressDialog);
    generalOptions.add(checkSpelling);
    generalOptions.add(showOpenHTMLEditorButton);
    general.add("br hfill", generalOptions);

    // explorer

    detailsViewPanel.add("br", availableDetailsViewFieldsLabel);
    detailsViewPanel.add("tab", chosenDetailsViewFieldsLabel);
    // The secondary list (available fields) goes on the left and the chosen list on the right.
    // Both always show a vertical scrollbar and never a horizontal one.
    detailsViewPanel.add("br", new JScrollPane(detailsViewFields.getSecondaryList(), JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
    detailsViewPanel.add("tab", new JScrollPane(detailsViewFields, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
    detailsViewPanel.add("br", dragAndDropWorksLabel);
    detailsViewPanel.add("hfill", Box.createHorizontalGlue());
    detailsViewPanel.add("right", detailsViewFieldsResetButton);

    explorer.add("br", fileAddBehaviorLabel);
    explorer.add("tab", fileAddMethod);

    explorer.add("br", thumbnailQualityLabel);
    explorer.add("tab", thumbnailQuality);

    JPanel explorerOpts = new JPanel(new MigLayout("insets 0,wrap 2"));
    explorerOpts.add(cacheThumbnails);
    explorerOpts.add(rememberLastSelectedItem);
    explorer.add("br", explorerOpts);

    explorer.add("br", explorerScrollSpeedLabel);
    explorer.add("tab", explorerScrollSpeed);

    explorer.add("p", detailsViewPanel);

    // Both lists show 12 rows, so the two columns line up in height.
    detailsViewFields.getSecondaryList().setVisibleRowCount(12);
    detailsViewFields.setVisibleRowCount(12);

    // projects

    projects.add("br hfill", whenCreatingProjects);
    whenCreatingProjects.add("br", myAlbumsLocationLabel);
    whenCreatingProjects.add("tab hfill", myAlbumsLocation);
    whenCreatingProjects.add(myAlbumsSelector);
    whenCreatingProjects.add("br", outputDirectoryLocationLabel);
    whenCreatingProjects.add(outputDirectoryLocation);
    whenCreatingProjects.add("br", webDirectoryLabel);
    whenCreatingProjects.add("tab hfill", webDirectory);
    whenCreatingProjects.add(webDirectorySelector);

    projects.add("br", illegalCharactersLabel);
    projects.add("tab hfill", illegalCharacters);
    projects.add(new JButton(restoreIllegalCharacters));

    // On a single-processor machine this panel is disabled.
    if (Runtime.getRuntime().availableProcessors() < 2) {
      multipleProcessors.setEnabled(false);
    }

    JPanel albumCheckboxes = new JPanel(new MigLayout("insets 0,wrap 2"));
    albumCheckboxes.add(cleanOutputFiles);
    albumCheckboxes.add(synchronizeOutputDirectory);
    albumCheckboxes.add(includeLifeboatFile);
    albumCheckboxes.add(backupProjects);
    albumCheckboxes.add(saveOnMakeAlbum);
    albumCheckboxes.add(useHardLinks);
    albumCheckboxes.add(compressAudioClips);
    projects.add("p hfill", albumCheckboxes);

    skins.add(useLayoutHints);
    skins.add("br", restorePreviousSettings);
    projects.add("br hfill", skins);

    // preview

    preview.add("br", previewModeLabel);
    preview.add("tab", previewMode);
    preview.add("br", serverBasedPreview);
    preview.add("", previewServerPortLabel);
    preview.add("", previewServerPort);
    preview.add("br", localServerURLLabel);
    preview.add("tab", localServerURL);

    // publishing

    publishing.add("br", afterPublishingLabel);
    publishing.add("tab", afterPublishAction);

    publishing.add("br", maxSimultaneousTransfersLabel);
    publishing.add("", maxSimultaneousTransfers);

    advancedPublishing.getContentPanel().add(zipstreaming);
    publishing.add("br hfill", advancedPublishing);

    paranoia.getContentPanel().add(encryptManifest);
    paranoia.getContentPanel().add("br", manifestPasswordLabel);
    paranoia.getContentPanel().add("tab", manifestPassword);
    publishing.add("p hfill", paranoia);

    // Search

    search.add(indexAlbumObjects);
    search.add(indexMetadata);

    // advanced

    webProxy.add(httpProxyHost);
    webProxy.add(new JLabel(":"));
    webProxy.add(httpProxyPort);
    advanced.add("hfill", webProxy);

    advanced.add("p", cpuCoresLabel);
    advanced.add("tab", cpuCores);

    backgroundTasks.add(bgNotificationsLabel);
    backgroundTasks.add(bgNotifications);
    advanced.add("br hfill", backgroundTasks);
    ControlPanel advOpts = new ControlPanel(new MigLayout("insets 0,wrap 2")); // advanced
    advOpts.add(useWatchdog);
    advOpts.add(videoSupported);
    advOpts.add(unifyColorModel);
    // The native file dialog option is only offered on macOS and Linux; on other platforms the
    // checkbox is never placed.
    if (Platform.isMac() || Platform.isLinux()) {
      advOpts.add(useNativeFileDialogs);
    }
    advanced.add("br", advOpts);
    advanced.add("p", supportedVideoFormatsLabel);
    advanced.add("br hfill vfill", new JScrollPane(supportedVideoFormats));

    Msg.maintainTranslated(this);

    // Each panel is mapped to a help topic anchor so the help button can open the topic for the
    // current tab or group.
    ContextHelp help = ContextHelp.getInstance();
    help.installHelpButton(this, ContextHelp.Corner.TOP_RIGHT);
    help.add(general, "Preferences#General");
    help.add(explorer, "Preferences#Details_view");
    help.add(projects, "Preferences#Album");
    help.add(publishing, "Preferences#Publishing");
    help.add(search, "Preferences#Search");
    help.add(advanced, "Preferences#Advanced");

    // notify listeners whenever the chosen details view fields change
    detailsViewFields.getModel().addListDataListener(new ListDataListener() {
      @Override
      public void intervalAdded(ListDataEvent e) {
        firePropertyChange("listViewFields", null, null);
      }

      @Override
      public void intervalRemoved(ListDataEvent e) {
        firePropertyChange("listViewFields", null, null);
      }

      @Override
      public void contentsChanged(ListDataEvent e) {
        firePropertyChange("listViewFields", null, null);
      }
    });
  }

  /**
   * Reads the saved file into the controls through PropertyBinder.syncUI, then passes Config and
   * the window to BeanBinder. A missing file or an IOException leaves the controls as they were
   * before the Config step.
   */
  public void loadPreferences() {
    if ((MileNixFrame.defaultProjectFile != null) && (MileNixFrame.defaultProjectFile.exists())) {
      try {
        Properties props = IO.readPropertyFile(MileNixFrame.defaultProjectFile);
        PropertyBinder.syncUI(props, this);
      } catch (IOException ioe) {
        // ignore, keep the current settings
      }
    }

    BeanBinder.getProperties(Config.getConfig(), this);
  }

  /**
   * Order matters. Visible control values go into Config first, so that BeanBinder.getProperties
   * then reports the updated Config together with those values. That result is laid over the
   * file's current contents, so keys that no control covers are kept. Values from this dialog win
   * over old file values for the same key.
   */
  public void savePreferences() {
    FileOutputStream fos = null;

    try {
      Config config = Config.getConfig();

      // first apply the visible properties to the config
      Properties visiblePreferences = PropertyBinder.getProperties(this);
      BeanBinder.setProperties(config, visiblePreferences);

      // get all properties with updated config
      Properties allPreferences = BeanBinder.getProperties(config, visiblePreferences);

      Properties defaults = new Properties();
      if (MileNixFrame.defaultProjectFile.exists()) {
        // When the file is missing, the merge starts from an empty Properties, so only the current
        // preferences are written.
        defaults = IO.readPropertyFile(MileNixFrame.defaultProjectFile);
      }

      defaults.putAll(allPreferences);

      fos = new FileOutputStream(MileNixFrame.defaultProjectFile);
      defaults.store(fos, "MileNix Project");

    } catch (Exception ex) {
      // Failures from reading, writing or binding are shown in a dialog and in the parent's status
      // bar. The finally block still runs even if the stream was never opened.
      Debug.showErrorDialog(this, ex);
      parent.statusBar.setText(ex.getMessage());
    } finally {
      IO.close(fos); // even when there was an exception
    }
  }

  /**
   * Discards edits by reapplying the saved file (or an empty Properties when it does not exist)
   * and then Config. Only a read failure is reported, in the same way savePreferences reports
   * errors.
   */
  private void cancelPreferences() {
    try {
      Properties defaults = new Properties();
      if (MileNixFrame.defaultProjectFile.exists()) {
        defaults = IO.readPropertyFile(MileNixFrame.defaultProjectFile);
      }
      PropertyBinder.syncUI(defaults, this);
      BeanBinder.getProperties(Config.getConfig(), this);
    } catch (IOException ex) {
      Debug.showErrorDialog(this, ex);
      parent.statusBar.setText(ex.getMessage());
    }
  }

  /**
   * Entry 0 is the system look and feel, labelled with the "system default" text. Each installed
   * look and feel follows, using its name as both value and label. With 3 installed there are 4
   * entries.
   */
  private static Object[] fillLookAndFeels() {
    UIManager.LookAndFeelInfo[] lafInfo = UIManager.getInstalledLookAndFeels();
    Object[] result = new Object[lafInfo.length + 1];
    result[0] = new Item(LaF.getNameFromClassName(UIManager.getSystemLookAndFeelClassName()),
                         Msg.get("prefs.systemDefault"));
    for (int i = 0; i < lafInfo.length; i++) {
      result[i + 1] = new Item(lafInfo[i].getName(), lafInfo[i].getName());
    }
    return result;
  }

  /**
   * Gives entries 1 through the processor count; with 4 processors the result is {1, 2, 3, 4}.
   */
  private static Object[] fillCpuCores() {
    Object[] result = new Object[Runtime.getRuntime().availableProcessors()];
    for (int i = 0; i < result.length; i++) {
      result[i] = i + 1;
    }
    return result;
  }

  /**
   * Runs for each action on the language combo but does nothing unless the selected Item's value
   * differs from the configured language. The selected item is cast to Item and its value to
   * String.
   */
  void language_actionPerformed(ActionEvent e) {
    Item lang = (Item)language.getSelectedItem();
    String newLang = (String)lang.value;
    Config config = Config.getConfig();
    if (!config.getLanguage().equals(newLang)) {
      // set language code, note that default will be system default
      config.setLanguage(newLang);
      // The frame's state goes to the engine before the texts are reloaded and the frame
      // relabelled, then comes back into the UI with engine2UI.
      parent.ui2Engine();
      Msg.setTexts();

      parent.setTexts();
      parent.engine2UI();
    }
  }

  /**
   * Two points smaller with a floor of 10: a 13-point font becomes 11, while 11 gives 9 and is
   * raised to 10.
   */
  private static void makeSmaller(JComponent comp) {
    float size = comp.getFont().getSize2D() - 2;
    if (size < 10) {
      size = 10;
    }
    comp.setFont(comp.getFont().deriveFont(size));
  }
}
