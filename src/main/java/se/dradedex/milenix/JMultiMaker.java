/*
 * Lists album projects in a sortable table and makes, uploads, or makes and then uploads the
 * selected ones as background tasks. Rows come from the album manager's project list, from a scan
 * of a folder's subfolders, or from a text file of project paths, and the table follows the
 * manager's add and remove events. Each request builds a MakeAlbumTask or UploadAlbumTask,
 * registers its status with the main window's progress manager and queues it on one of two
 * TaskManagers, whose completion callbacks refresh the affected row. A scheduled checker rebuilds
 * projects flagged makeOnChange once their files stop changing. The selected project names are
 * saved to Preferences on close and selected again at startup.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;
import javax.swing.text.JTextComponent;

import net.milenix.util.AbortableBackgroundTask;
import net.milenix.util.Func;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.DirectoryChooser;
import se.dradedex.component.FileChooser;
import se.dradedex.component.JNotification;
import se.dradedex.component.RiverLayout2;
import se.dradedex.dnd.FileDropListener;
import se.dradedex.dnd.JFileDropPanel;
import se.dradedex.io.CachedFile;
import se.dradedex.io.ConsoleStream;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.NamedThreadFactory;
import se.dradedex.util.TableColumnAdjuster;
import se.dradedex.util.WindowUtilities;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

public class JMultiMaker extends JFrame {

  /**
   * Text for the platform's menu shortcut modifier, such as "Ctrl", inserted into the prompt label
   * so the hint matches the keyboard in use.
   */
  private final String CTRL_KEY = InputEvent.getModifiersExText(Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());

  private static final String CHOOSE_LOCATION = "...";

  /**
   * Gives true when Alt was held during the action and null otherwise, never false, so the make
   * task is passed either true or null as its force-rebuild value.
   */
  private static Boolean altDown(ActionEvent ae) {
    return (ae.getModifiers() & ActionEvent.ALT_MASK) != 0 ? true : null;
  }

  /**
   * Per-user preference node for this package; the "selectedProjects" child node holds one key per
   * selected project name.
   */
  Preferences prefs = Preferences.userNodeForPackage(JMultiMaker.class);

  MileNixFrame window;

  PrintStream log;

  MileNixContext context = MileNixContext.getInstance();

  /**
   * Queue for make tasks; makeInBackground and the change checker ask it whether a project already
   * has a task before adding another.
   */
  TaskManager<MakeAlbumTask> maker = new TaskManager<>("Background maker");

  /**
   * Queue for upload tasks, fed both directly and from the completion callback of a make task that
   * chains an upload.
   */
  TaskManager<UploadAlbumTask> uploader = new TaskManager<>("Background uploader");

  /**
   * Single thread that runs the periodic change scan set up at the end of init.
   */
  private ScheduledExecutorService changeChecker = Executors.newSingleThreadScheduledExecutor(
    new NamedThreadFactory("Background change checker"));

  /**
   * Pool passed to deepLastModified for walking project folders; aborting the monitor task shuts
   * it down and replaces it with a new one, so the field is reassigned.
   */
  ForkJoinPool changeCheckingPool = new ForkJoinPool(4);

  /**
   * Set to null whenever the main frame reports a loaded skin or project, so any cached
   * environment built from older settings is dropped.
   */
  ScriptEnvironment sharedScriptEnvironment;

  JTextArea logArea = new JTextArea(8, 50);

  private AlbumProjectModel model;

  private JTable table;

  private JPopupMenu popup = new JPopupMenu();

  /**
   * Time this window was last shown; dates after it are drawn in green so results from the current
   * session stand out.
   */
  private Date dialogOpenDate;

  /**
   * Project under the mouse when the popup menu or a double-click was handled; the popup actions
   * and openProjectAction all read it instead of the table selection.
   */
  private AlbumProject projectAtPoint;

  private TypeNavigator typeNavigator;
  
  /**
   * Created in init before the table has any rows; setData relies on it being set, so data must
   * not be replaced before init has run.
   */
  private TableRowSorter<AlbumProjectModel> sorter; 

  @Text(value = "ui.fileMenu")
  JMenu fileMenu = new JMenu();
  
  @Text(value = "ui.view")
  JMenu viewMenu = new JMenu();

  MenuItem multiMakerItem;

  @Text(value = "ui.location")
  JLabel locationLabel = new JLabel();
  
  /**
   * Holds the Location enum values, any folders added by loadFolder, and the "..." choice added
   * last in the constructor.
   */
  JComboBox location = new JComboBox<>(JProjectsPanel.Location.values());
  
  /**
   * Loading a location can scan a whole folder tree. It runs on the event thread because it
   * updates the table, the combo and may show a chooser dialog.
   */
  ActionListener locationListener = ae -> SwingUtilities.invokeLater(() -> { 
    setLoc(location.getSelectedItem());
  });
  
  @Icon(value = "16x16/lightbulb.svg")
  JLabel prompt;
  
  @Icon(value = "16x16/lightbulb.svg")
  JLabel prompt2;
  
  @Text(value = "close")
  Action closeAction;

  JButton closeButton;

  @Text(value = "ui.makeSelected")
  @ToolTipText("ui.makeSelectedToolTip")
  Action makeSelectedAction;

  @Text(value = "ui.uploadSelected")
  Action uploadSelectedAction;

  @Text(value = "ui.makeAndUploadSelected")
  Action makeAndUploadAction;

  @Text(value = "ui.openProject")
  Action openProjectAction;

  @Text(value = "ui.viewAlbumToolTip")
  Action viewLocalAlbumAction;

  @Text(value = "ui.viewPublishedAlbum")
  Action viewPublishedAlbumAction;

  @Text(value = "ui.makeInBackground")
  public Action makeInBackgroundAction;

  @Text(value = "ui.makeAndUploadInBackground")
  public Action makeAndUploadInBackgroundAction;

  @Text(value = "ui.uploadInBackground")
  public Action uploadInBackgroundAction;

  @Text(value = "ui.clearList")
  public Action clearListAction;

  @Text(value = "ui.restoreList")
  public Action restoreListAction;

  @Text(value = "ui.openProjectListFile")
  public Action openProjectListFileAction;

  @Text(value = "ui.applyCurrentSettings", postfix = "...")
  public Action applyCurrentSettingsAction;

  JButton makeButton;

  JButton makeAndUploadButton;

  JButton uploadButton;

  /**
   * Shows the project name in column 0 with the project's icon, or a generic new-project icon
   * until one is known.
   */
  protected final DefaultTableCellRenderer albnumProjectRenderer = new DefaultTableCellRenderer() {

    private final ImageIcon newAlbumProjectIcon = Icons.getIcon("big.newAlbumProject");

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
      boolean isSelected, boolean hasFocus, int row, int column) {
      AlbumProject ap = (AlbumProject) value;
      JLabel label = (JLabel) super.getTableCellRendererComponent(table, ap.getName(), isSelected, hasFocus,
        row, column);
      // A cached icon is shown at once; otherwise the placeholder shows until forIcon supplies
      // one.
      label.setIcon(ap.icon != null ? ap.icon : newAlbumProjectIcon);
      // When the icon was not cached it arrives later, so the cell is fired as updated to repaint
      // it with the loaded image.
      ap.forIcon((icon, cached) -> {
        label.setIcon(icon);
        if (!cached) {
          model.fireTableCellUpdated(row, column);
        }
      });
      label.setToolTipText(ap.getLongName());
      return label;
    }
  };

  private static String formatDate(Date date) {
    return date != null ? Config.getConfig().getDateFormatter().format(date) : "";
  }

  /**
   * Renders the last-made and last-published columns using a single label reused for every cell
   * and copies colours and opacity from the default renderer, so selection highlighting still
   * applies.
   */
  private final DefaultTableCellRenderer dateCellRenderer = new DefaultTableCellRenderer() {

    private final JLabel label = new JLabel();

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
      boolean isSelected, boolean hasFocus, int row, int column) {

      JLabel template = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      try {
        Date date = (Date) value;
        // A missing date reaches the renderer as new Date(0L) from the column getter, so epoch
        // zero is shown as an empty cell rather than 1970.
        label.setText(date.getTime() != 0 ? formatDate(date) : "");
        label.setOpaque(template.isOpaque());
        label.setForeground(template.getForeground());
        label.setBackground(template.getBackground());
        label.setBorder(null);
        // A date later than dialogOpenDate means the album was made or published since this window
        // was last opened; for example, opening at 10:00 and making at 10:05 gives a
        // green-bordered, green-text cell.
        if (date.after(dialogOpenDate)) {
          label.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(2, 2, 2, 2),
            BorderFactory.createLineBorder(Color.green.darker())));
          label.setForeground(Color.green.darker());
        }
      } catch (ClassCastException ex) {
      }
      return label;
    }
  };

  /**
   * Table model over a list of AlbumProjects, with one row per project and one column per entry in
   * cols.
   */
  public class AlbumProjectModel extends AbstractTableModel {

    @SuppressWarnings("PackageVisibleField")
    private List<AlbumProject> projects;

    /**
     * Each Column gives a header, a value class and a getter from the project. The two date
     * columns read epoch milliseconds from the root folder properties, defaulting to 0 when unset.
     * None of the columns sets a setter, so isCellEditable is false for every cell.
     */
    private final Column[] cols = new Column[]{
      new Column<>(Msg.get("edit.name"), AlbumProject.class, ap -> ap)
      .renderer(albnumProjectRenderer),
      new Column<>(Msg.get("ui.skin"), String.class, ap -> ap.getProperties().getProperty("skin")),
      new Column<>(Msg.get("ui.style"), String.class, ap -> IO.baseName(ap.getProperties().getProperty("style", ""))),
      new Column<>(Msg.get("ui.lastMade"), Date.class,
        ap -> new Date(ap.getRootFolder().getProperties().get("lastMadeDate", 0L)))
        .renderer(dateCellRenderer),
      new Column<>(Msg.get("ui.lastPublished"), Date.class,
        ap -> new Date(ap.getRootFolder().getProperties().get("lastPublishedDate", 0L)))
        .renderer(dateCellRenderer)
    };

    public AlbumProjectModel(List<AlbumProject> projects) {
      this.projects = projects;
    }

    /**
     * Linear search using equals, so a project loaded again as a separate instance can still be
     * found if AlbumProject equality allows it; returns -1 when absent.
     */
    int getProjectIndex(AlbumProject project) {
      int i = 0;
      for (AlbumProject ap : projects) {
        if (ap.equals(project)) {
          return i;
        }
        i++;
      }
      return -1;
    }

    @Override
    public int getRowCount() {
      return projects.size();
    }

    @Override
    public int getColumnCount() {
      return cols.length;
    }

    @Override
    @SuppressWarnings("Unchecked")
    public String getColumnName(int column) {
      return cols[column].name;
    }

    @Override
    @SuppressWarnings("Unchecked")
    public Class<?> getColumnClass(int columnIndex) {
      return cols[columnIndex].type;
    }

    @Override
    @SuppressWarnings("Unchecked")
    public Object getValueAt(int rowIndex, int columnIndex) {
      // Any exception thrown by a getter, such as missing properties, turns into "-" so one bad
      // project cannot break painting of the table.
      try {
        AlbumProject ap = projects.get(rowIndex);
        Object val = cols[columnIndex].getter.apply(ap);
        // A null from a getter becomes "", so the skin and style columns show blanks for unset
        // properties.
        if (val == null) {
          val = "";
        }
        return val;
      } catch (Exception ex) {
        return "-";
      }
    }

    public AlbumProject getProject(int rowIndex) {
      return projects.get(rowIndex);
    }

    /**
     * The new row is appended at the end, so the inserted-row event uses the old size as its
     * index.
     */
    public void addProject(AlbumProject row) {
      int index = projects.size();
      projects.add(row);
      fireTableRowsInserted(index, index);
    }

    /**
     * Reached from the album manager's "projectRemoved" event; a null project or one not in the
     * current list is ignored.
     */
    private void removeProject(AlbumProject row) {
      if (row != null) {
        int rowIndex = getProjectIndex(row);
        if (rowIndex >= 0) {
          projects.remove(rowIndex);
          fireTableRowsDeleted(rowIndex, rowIndex);
        }
      }
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
      AlbumProject ap = projects.get(rowIndex);
      cols[columnIndex].setter.accept(ap, aValue);
      fireTableCellUpdated(rowIndex, columnIndex);
    }

    /**
     * Replace the current list of {@link AlbumProject}s with the
     * provided list.
     * 
     * @param data List of AlbumProjects
     */
    public void setData(List<AlbumProject> data) {
      projects = data;
      fireTableDataChanged();
      // The sorter caches a view-to-model index mapping, so it is told that every row changed
      // after the list is swapped.
      sorter.allRowsChanged();
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      return cols[columnIndex].isEditable();
    }

    private void clear() {
      int n = projects.size();
      projects.clear();
      fireTableDataChanged();
    }
  }

  /**
   * Describes one table column. The builder-style methods return the column itself, so a renderer
   * or other option can be chained onto the constructor call.
   */
  private static class Column<T> {

    String name;

    String toolTip;

    Class<T> type;

    Func<AlbumProject, T> getter;

    BiConsumer<AlbumProject, T> setter;

    TableCellRenderer renderer;
    
    /**
     * Zero means no minimum; init applies a positive value only on columns that also have a
     * renderer.
     */
    int minWidth = 0;

    public Column(String name, Class<T> type, Func<AlbumProject, T> getter) {
      this.name = name;
      this.type = type;
      this.getter = getter;
    }

    public Column renderer(TableCellRenderer renderer) {
      this.renderer = renderer;
      return this;
    }

    public boolean isEditable() {
      return setter != null;
    }

    public Column setter(BiConsumer<AlbumProject, T> setter) {
      this.setter = setter;
      return this;
    }

    public Column toolRip(String toolTip) {
      this.toolTip = toolTip;
      return this;
    }
    
    public Column minWidth(int minWidth) {
      this.minWidth = minWidth;
      return this;
    }

  }

  /**
   * Queues a make for each project in turn; a project whose task cannot be created is logged and
   * skipped while the rest are still queued. The Close button then becomes the default so Enter
   * does not start the same makes twice.
   */
  private void makeProjects(String title, List<AlbumProject> projects, Boolean forceRebuild, boolean uploadToo) {
    window.dismissNotifications();
    for (AlbumProject ap : projects) {
      try {
        makeProjectInBackground(ap, forceRebuild, uploadToo);
      } catch (IOException ex) {
        Logger.getLogger(JMultiMaker.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
    getRootPane().setDefaultButton(closeButton);
    window.progressManager.showTasksPanel();
  }

  @SuppressWarnings("Unchecked")
  String getAlbumURL(AlbumProject ap) {
    AlbumObjectProperties props = ap.getRootFolder().getProperties();
    return (String) props.get("albumURL");
  }

  /**
   * NORMAL shows the notification now, DISCRETE only files it among the old notifications, and any
   * other setting shows nothing.
   */
  void showNotification(JNotification n) {
    switch (Config.getConfig().getBgNotifications()) {
      case NORMAL:
        window.showNotification(n);
        break;
      case DISCRETE:
        window.notificationManager.addOldNotification(n);
    }
  }

  public void makeCurrentProjectInBackground(boolean uploadToo) {
    makeCurrentProjectInBackground(null, uploadToo);
  }

  /**
   * forceRebuild is passed unchanged to the task; the one-argument overload passes null.
   */
  public void makeCurrentProjectInBackground(Boolean forceRebuild, boolean uploadToo) {
    
    window.dismissNotifications();
    KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    Component fo = kfm.getFocusOwner();
    
    // If a text component has focus, move the focus away and retry later
    // so that its pending edits are registered before making the album.
    
    if (fo instanceof JTextComponent) {
      fo.transferFocus();
      fo.requestFocusInWindow();
      // Focus moves asynchronously, so this method runs again on a later event-thread pass, when
      // the text field has let go of focus and stored its value.
      SwingUtilities.invokeLater(() -> { 
        makeCurrentProjectInBackground(forceRebuild, uploadToo);
      });
      return;
    }
 
    // The focus has been handled, continue with making the current project.
    
    try {
      MakeAlbumTask makeTask = new MakeAlbumTask(context, window);
      makeTask.setForceRebuild(forceRebuild);
      makeInBackground(makeTask, uploadToo);
    } catch (IOException ex) {
      Debug.showErrorDialog(this, ex);
    }
  }

  public void makeProjectInBackground(AlbumProject ap, Boolean forceRebuild, boolean uploadToo) throws IOException {
    MakeAlbumTask makeTask = new MakeAlbumTask(ap, context, window);
    makeTask.setForceRebuild(forceRebuild);
    makeInBackground(makeTask, uploadToo);
  }

  /**
   * Refuses a project that already has a make task queued, beeping and telling the user in the
   * status bar. Otherwise the task's status joins the progress panel and completion callbacks are
   * attached before the task is submitted.
   */
  public void makeInBackground(MakeAlbumTask makeTask, boolean uploadToo) {

    if (maker.getQueuedTasks(makeTask.ap).count() > 0) {
      window.statusBar.setText(Msg.get("ui.projectAlreadyQueued", makeTask.ap.getName()));
      Toolkit.getDefaultToolkit().beep();
      return;
    }

    window.progressManager.addTask(makeTask.ts);

    // The upload task is built from the make task's engine, so it uploads the output that this
    // make produces; it is only used when uploadToo is set.
    UploadAlbumTask uploadTask = new UploadAlbumTask(makeTask.getEngine(), window, log);

    if (uploadToo) {

      // The upload shows in the progress panel straight away but only waits until the make
      // finishes, because it is submitted to the uploader from the make's completion callback.
      uploadTask.ts.setSubMessage(Msg.get("ui.waitingForMake") + "...");
      window.progressManager.addTask(uploadTask.ts);

      makeTask.setChainedTask(uploadTask);

      uploadTask.onDone(() -> {
        if (uploadTask.completedNormally()) {
          updateTable(uploadTask.ap);
        }
      });

      // The upload is submitted only if the make completed normally and the user has not cancelled
      // the waiting upload meanwhile. After a failed or aborted make, the upload is aborted and
      // its status removed.
      makeTask.onDone(() -> {
        if (makeTask.completedNormally()) {
          updateTable(makeTask.ap);
          uploadTask.ts.setSubMessage(" ");
          String msg = Msg.get("ui.makingAlbumDone", makeTask.ap.getName(), makeTask.getEngine().getStopwatch());
          window.statusBar.setText(msg);
          if (makeTask.ap == window.getCurrentProject()) {
            window.changeStatus.refresh();
          }
          if (!uploadTask.isCancelled()) {
            uploader.submit(uploadTask);
          }
        } else {
          uploadTask.abort();
          window.progressManager.removeTask(uploadTask.ts);
        }
      });
    } else {

      // Without an upload, the row is refreshed whether or not the make succeeded; only a
      // successful make gets the status text and a notification with a Preview link.
      makeTask.onDone(() -> {
        updateTable(makeTask.ap);
        if (makeTask.completedNormally()) {
          window.fixUIdisabling();
          String msg = Msg.get("ui.makingAlbumDone", makeTask.ap.getName(), makeTask.getEngine().getStopwatch());
          window.statusBar.setText(msg);
          if (makeTask.ap == window.getCurrentProject()) {
            window.changeStatus.refresh();
          }
          JNotification n = new JNotification(msg + ". <a href=\"about:blank\">" + Msg.get("ui.preview") + "</a>", JNotification.Type.INFO);
          n.onLinkClicked(he -> {
            try {
              n.setDismissed(true);
              File outputDir = makeTask.getEngine().getInterpretedOutputDirectory();
              // The preview link opens the index page, built as output directory plus index page
              // name plus page extension, through the main window's browser helper.
              File indexFile = new File(outputDir, makeTask.engine.getIndexPageName() + makeTask.getEngine().getPageExtension());
              window.openInBrowser(makeTask.ap, indexFile.toURI().toURL(), null);
            } catch (MalformedURLException ex) {
              Debug.showErrorDialog(window, ex);
            }
          });
          n.setExpiration(8);
          n.setDismissed(true);
          showNotification(n);
        }
      });
    }
    maker.submit(makeTask);
  }

  /**
   * Uploads the project as it is stored on disk. Unlike uploadInBackground, it does not check
   * whether the project is already queued.
   */
  public void uploadProjectInBackground(AlbumProject ap) {
    try {
      UploadAlbumTask uploadTask = new UploadAlbumTask(ap, context, window, log);
      uploadTask.onDone(() -> {
        if (uploadTask.completedNormally()) {
          updateTable(uploadTask.ap);
        }
      });
      window.progressManager.addTask(uploadTask.ts);
      uploader.submit(uploadTask);
    } catch (IOException ex) {
      Debug.showErrorDialog(this, ex);
    }
  }

  /**
   * Uploads the project currently held by the given engine unless the uploader already has it
   * queued, in which case it beeps and reports that instead.
   */
  public void uploadInBackground(AlbumBean engine) {

    if (uploader.getQueuedTasks(engine.getCurrentProject()).count() > 0) {
      window.statusBar.setText(Msg.get("ui.projectAlreadyQueued", engine.getCurrentProject().getName()));
      Toolkit.getDefaultToolkit().beep();
      return;
    }

    UploadAlbumTask uploadTask = new UploadAlbumTask(engine, window, log);
    uploadTask.onDone(() -> {
      if (uploadTask.completedNormally()) {
        updateTable(uploadTask.ap);
      }
    });
    window.progressManager.addTask(uploadTask.ts);
    uploader.submit(uploadTask);
  }

  /**
   * The actions are created before init because init puts them into the menus and popup. window is
   * assigned before init because init reads the album manager and progress manager from it.
   */
  public JMultiMaker(MileNixContext context) {
    
    super(Msg.get("ui.multiMaker"));
    
    // The same literal as CHOOSE_LOCATION and therefore the same interned String, so the == test
    // in setLoc finds this entry.
    location.addItem("...");
    location.addActionListener(locationListener);
    
    prompt = new JLabel(Msg.get("ui.multiMakerPrompt", CTRL_KEY));
    prompt2 = new JLabel("(" + Msg.get("ui.multiMakerProjectListToolTip") + ")");
    
    closeAction = new LambdaAction<>(ae -> {
      setVisible(false);
      handleClose();
    });

    closeButton = new JButton(closeAction);

    makeSelectedAction = new LambdaAction<>(ae -> {
      logArea.setText("");
      table.repaint();
      makeProjects(Msg.get("ui.makeSelected"), getSelectedProjects(), altDown(ae), false);
    });

    uploadSelectedAction = new LambdaAction<>(() -> {
      logArea.setText("");
      table.repaint();
      window.dismissNotifications();
      for (AlbumProject ap : getSelectedProjects()) {
        uploadProjectInBackground(ap);
      }
      getRootPane().setDefaultButton(closeButton);
      window.progressManager.showTasksPanel();
    });

    makeAndUploadAction = new LambdaAction<>(ae -> {
      logArea.setText("");
      table.repaint();
      makeProjects(Msg.get("ui.makeAndUploadSelected"), getSelectedProjects(), altDown(ae), true);
    });

    openProjectAction = new LambdaAction<>(ae -> {
      // Uses the row set by the double-click handler or by the popup, not the current selection.
      AlbumProject ap = projectAtPoint;
      window.loadProject(ap.getProjectFile());
      window.toFront();
    });

    viewLocalAlbumAction = new LambdaAction<>(ae -> {
      try {
        AlbumProject ap = projectAtPoint;
        // A temporary engine loaded with the project's properties is used only to work out the
        // output directory the project would write to.
        AlbumBean tempEngine = new AlbumBean();
        tempEngine.setProperties(ap.getProperties());
        File outputDir = tempEngine.getInterpretedOutputDirectory();
        window.openInBrowser(ap, outputDir.toURI().toURL(), null);
      } catch (IOException ex) {
        Logger.getLogger(JMultiMaker.class.getName()).log(Level.SEVERE, null, ex);
      }
    });

    viewPublishedAlbumAction = new LambdaAction<>(ae -> {
      AlbumProject ap = projectAtPoint;
      String url = getAlbumURL(ap);
      if (url != null) {
        window.openInBrowser(url);
      }
    });

    makeInBackgroundAction = new LambdaAction<>(ae -> {
      try {
        makeProjectInBackground(projectAtPoint, altDown(ae), false);
        window.progressManager.showTasksPanel();
      } catch (IOException ex) {
        ex.printStackTrace(System.err);
      }
    });

    makeAndUploadInBackgroundAction = new LambdaAction<>(ae -> {
      try {
        makeProjectInBackground(projectAtPoint, altDown(ae), true);
        window.progressManager.showTasksPanel();
      } catch (IOException ex) {
        ex.printStackTrace(System.err);
      }
    });

    uploadInBackgroundAction = new LambdaAction<>(() -> {
      uploadProjectInBackground(projectAtPoint);
      window.progressManager.showTasksPanel();
    });

    clearListAction = new LambdaAction<>(() -> {
      // Replaces the list with a new empty one; restoreListAction below brings back the album
      // manager's project list.
      model.setData(new ArrayList<>());
    });

    restoreListAction = new LambdaAction<>(() -> {
      model.setData(window.albumExplorer.albumManager.getProjects());
    });

    openProjectListFileAction = new LambdaAction<>(() -> {
      // The window is always-on-top, so that is turned off while the chooser is open and turned
      // back on in finally even if loading fails.
      final FileChooser chooser = ChooserFactory.createFileChooser(this);
      try {
        setAlwaysOnTop(false);
        int answer = chooser.showOpenDialog(this);
        if (answer == JFileChooser.APPROVE_OPTION) {
          File projectsFile = chooser.getSelectedFile();
          if (projectsFile != null) {
            try {
              openProjectListFile(projectsFile);
            } catch (IOException ex) {
              Debug.showErrorDialog(this, ex);
            }
          }
        }
      } finally {
        setAlwaysOnTop(true);
      }
    });

    // After confirmation, each selected project is rewritten with the main engine's current
    // settings. Each key in SPECIFIC_KEYS keeps the project's own value, or is removed when the
    // project has none, so only shared settings are copied. A project whose save fails shows an
    // error and the loop moves on.
    applyCurrentSettingsAction = new LambdaAction<>(() -> {
      int answer = JOptionPane.showConfirmDialog(this,
        Msg.get("ui.applyCurrentSettingsWarning"),
        Msg.get("ui.applyCurrentSettings"),
        JOptionPane.YES_NO_OPTION,
        JOptionPane.WARNING_MESSAGE);
      if (answer != JOptionPane.YES_OPTION) {
        return;
      }

      for (AlbumProject ap : getSelectedProjects()) {
        try {
          Properties props = ap.getProperties();
          ProjectSettings currentSettings = new ProjectSettings(window.engine);
          for (String key : ProjectSettings.SPECIFIC_KEYS) {
            String val = props.getProperty(key);
            if (val != null) {
              currentSettings.main.put(key, val);
            } else {
              currentSettings.main.remove(key);
            }
          }
          currentSettings.save(ap.getProjectFile());
          updateTable(ap);
        } catch (IOException ex) {
          Debug.showErrorDialog(this, ex);
        }
      }
    });

    makeButton = new JButton(makeSelectedAction);
    makeAndUploadButton = new JButton(makeAndUploadAction);
    uploadButton = new JButton(uploadSelectedAction);

    firstOpen = true;

    window = context.getFrame();

    init(context);
  }

  /**
   * Table rows are view indices after sorting, so each one is converted to a model index before
   * the project is looked up.
   */
  List<AlbumProject> getSelectedProjects() {

    ArrayList<AlbumProject> selectedProjects = new ArrayList<>();
    for (int index : table.getSelectedRows()) {
      selectedProjects.add(model.getProject(table.convertRowIndexToModel(index)));
    }
    return selectedProjects;
  }

  /**
   * Selects again the projects whose names are keys under "selectedProjects", as written by
   * handleClose. Model indices are converted to view indices because the sorter may have reordered
   * the rows.
   */
  private void loadSelection() {
    try {
      Set<String> selected = new HashSet<>(Arrays.asList(prefs.node("selectedProjects").keys()));
      ListSelectionModel selModel = table.getSelectionModel();
      selModel.clearSelection();
      for (int i = 0; i < model.projects.size(); i++) {
        AlbumProject ap = model.getProject(i);
        if (selected.contains(ap.getName())) {
          int viewIndex = table.convertRowIndexToView(i);
          table.getSelectionModel().addSelectionInterval(viewIndex, viewIndex);
        }
      }
    } catch (BackingStoreException ex) {
      Logger.getLogger(JMultiMaker.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  boolean firstOpen;

  @Override
  public void setVisible(boolean visible) {
    // Each time the window is shown, Make becomes the default button again and dialogOpenDate is
    // reset, so green highlighting marks only changes made since this opening.
    if (visible) {
      getRootPane().setDefaultButton(makeButton);
      dialogOpenDate = new Date();
    }
    super.setVisible(visible);
  }

  private void init(MileNixContext context) {

    Msg.maintainTranslated(this);

    setAlwaysOnTop(true);

    JMenuBar menuBar = new JMenuBar();
    menuBar.add(fileMenu);
    menuBar.add(viewMenu);
    fileMenu.add(openProjectListFileAction);
    viewMenu.add(clearListAction);
    viewMenu.add(restoreListAction);
    setJMenuBar(menuBar);

    dialogOpenDate = new Date();

    setIconImages(MileNixFrameIcons.getInstance().getWindowIcons());

    List<AlbumProject> projects = window.albumExplorer.albumManager.getProjects();

    model = new AlbumProjectModel(projects);
    // Keeps the table in step with the album manager as projects are added or removed elsewhere,
    // even when the table shows a folder or file list.
    window.albumExplorer.albumManager.addPropertyChangeListener("projectAdded",
      pce -> model.addProject((AlbumProject) pce.getNewValue()));
    window.albumExplorer.albumManager.addPropertyChangeListener("projectRemoved",
      pce -> model.removeProject((AlbumProject) pce.getNewValue()));

    table = new JTable(model) {

      @Override
      public Dimension getPreferredScrollableViewportSize() {
        // The viewport is as wide as the whole table so that pack sizes the window to show every
        // column, while the height keeps JTable's default.
        return new Dimension(super.getPreferredSize().width, super.getPreferredScrollableViewportSize().height);
      }
    };
    
    sorter = new TableRowSorter<>(model);
    // Column 0 holds AlbumProject objects rather than strings, so they are sorted by name with
    // case ignored.
    sorter.setComparator(0, (AlbumProject p1, AlbumProject p2) -> {
        return p1.getName().compareToIgnoreCase(p2.getName());
    });
    
    table.setRowSorter(sorter);

    table.setRowHeight(AlbumProject.iconSize.height + 2);

    table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

    table.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
          int rowAtPoint = table.rowAtPoint(e.getPoint());
          // The clicked view row is mapped to its model row before the project is opened.
          projectAtPoint = model.getProject(table.convertRowIndexToModel(rowAtPoint));
          openProjectAction.actionPerformed(null);
        }
      }

    });

    // Type-to-find support for the table: the navigator supplies the typed prefix, and these
    // overrides report the selected name and move the selection to the next match.
    typeNavigator = new TypeNavigator(table) {
      @Override
      public String getFocusedName() {
        int selectedRow = table.getSelectedRow();
        return selectedRow != -1
          ? model.getProject(table.convertRowIndexToModel(selectedRow)).getName()
          : null;
      }

      @Override
      public void focusNextMatching(String prefix) {

        // The search starts after the selected row and wraps around to the top, stopping before
        // the selected row. For example, with five rows and row 2 selected, rows 3, 4, 0 and 1 are
        // tried in that order. If nothing matches, it beeps.
        int selectedRow = table.getSelectedRow();
        if (selectedRow == -1) {
          selectedRow = 0;
        }

        for (int i = selectedRow + 1; i < model.getRowCount(); i++) {
          if (isMatch(model.getProject(table.convertRowIndexToModel(i)).getName())) {
            table.getSelectionModel().setSelectionInterval(i, i);
            table.scrollRectToVisible(table.getCellRect(i, 0, true));
            return;
          }
        }

        for (int i = 0; i < selectedRow; i++) {
          if (isMatch(model.getProject(table.convertRowIndexToModel(i)).getName())) {
            table.getSelectionModel().setSelectionInterval(i, i);
            table.scrollRectToVisible(table.getCellRect(i, 0, true));
            return;
          }
        }

        Toolkit.getDefaultToolkit().beep();
      }

    };

    popup.add(applyCurrentSettingsAction);
    popup.addSeparator();
    popup.add(makeInBackgroundAction);
    popup.add(makeAndUploadInBackgroundAction);
    popup.add(uploadInBackgroundAction);
    popup.addSeparator();
    popup.add(openProjectAction);
    popup.add(viewLocalAlbumAction);
    popup.add(viewPublishedAlbumAction);
    popup.addPopupMenuListener(new PopupMenuListener() {

      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        // Deferred so the popup has been placed. Its origin is converted to table coordinates to
        // find the row it was opened over. View Published Album is enabled only when that project
        // has an albumURL.
        SwingUtilities.invokeLater(() -> {
          int rowAtPoint = table.rowAtPoint(SwingUtilities.convertPoint(popup, new Point(0, 0), table));
          if (rowAtPoint > -1) {
            projectAtPoint = model.getProject(table.convertRowIndexToModel(rowAtPoint));
            String url = getAlbumURL(projectAtPoint);
            viewPublishedAlbumAction.setEnabled(url != null);
          }
        });
      }

      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      }

      @Override
      public void popupMenuCanceled(PopupMenuEvent e) {
      }
    });

    table.setComponentPopupMenu(popup);
    
    // Set the table column cell renderers and min width sizes (where needed)
    
    for (int colIndex = 0; colIndex < model.cols.length; colIndex++) {
      if (model.cols[colIndex].renderer != null) {
        TableColumn column = table.getColumnModel().getColumn(colIndex);
        column.setCellRenderer(model.cols[colIndex].renderer);      
        // Minimum widths are checked only inside the renderer branch, so a minWidth on a column
        // without a renderer would be ignored.
        if (model.cols[colIndex].minWidth > 0) {
          column.setMinWidth(model.cols[colIndex].minWidth);
        }
      }
    }
    
    TableColumnAdjuster tableColumnAdjuster = new TableColumnAdjuster(table, 16);
    tableColumnAdjuster.adjustColumns();

    JComponent content = (JComponent) getContentPane();
    content.setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));

    // The top section contains the table wrapped in a scroll pane and accepts dropped files
    JFileDropPanel topSection = new JFileDropPanel(new BorderLayout());

    JPanel bottomSection = new JPanel(new BorderLayout());
    JPanel bottomPanel = new JPanel(new BorderLayout());
    
    prompt.setBorder(BorderFactory.createEmptyBorder(0, 0, 12, 0));
    
    JPanel controls = new JPanel(new RiverLayout2());
    controls.add(locationLabel);
    controls.add(location);
    controls.add("br", prompt);
    controls.add("br", prompt2);
    controls.add("br", Box.createVerticalStrut(12));
    
    content.add(controls, BorderLayout.NORTH);
    
    // A dropped file is read as a project list; a dropped folder clears the table and loads each
    // subfolder as a project. Only the first dropped item is used.
    FileDropListener fileDropListener = e -> {
      try {
        final File droppedFile = e.getFirstFile();
        if (!droppedFile.isDirectory()) {
          openProjectListFile(droppedFile);
        }
        else {
          model.clear();
          loadFolder(droppedFile);
        }
      } catch (Exception ex) {
        Debug.showFriendlyErrorDialog(this, ex);
      }
    };

    topSection.addFileDropListener(fileDropListener);
    topSection.add(new JScrollPane(table));

    logArea.setEditable(false);
    // Autoflushing stream that writes into logArea; it is handed to every UploadAlbumTask as its
    // log.
    log = new PrintStream(new ConsoleStream(logArea), true);

    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
    getRootPane().setDefaultButton(makeButton);

    buttonPanel.add(makeButton);
    buttonPanel.add(makeAndUploadButton);
    buttonPanel.add(uploadButton);
    buttonPanel.add(closeButton);
    bottomPanel.add(buttonPanel, BorderLayout.SOUTH);

    getContentPane().add(bottomPanel, BorderLayout.SOUTH);
    add(topSection);

    pack();

    addWindowListener(new WindowAdapter() {

      @Override
      public void windowClosing(WindowEvent e) {
        setVisible(false);
        handleClose();
      }

    });

    ContextHelp help = ContextHelp.getInstance();
    help.installHelpButton(this, ContextHelp.Corner.TOP_RIGHT);
    help.add((JComponent) getContentPane(), "MultiMaker");

    // Make, Upload and Make & Upload start disabled. The listener below enables them whenever at
    // least one row is selected.
    uploadSelectedAction.setEnabled(false);
    makeSelectedAction.setEnabled(false);
    makeAndUploadAction.setEnabled(false);

    table.getSelectionModel().addListSelectionListener((ListSelectionEvent e) -> {
      int[] selRows = table.getSelectedRows();
      makeSelectedAction.setEnabled(selRows.length > 0);
      makeAndUploadAction.setEnabled(selRows.length > 0);
      uploadSelectedAction.setEnabled(selRows.length > 0);
    });

    // Run after the selection listener is added, so a restored selection also enables the buttons.
    loadSelection();

    // Progress entry for the change monitor, shown only if a check lasts more than three seconds.
    // Aborting it shuts down the folder-scanning pool, which interrupts the scan, and installs a
    // new pool for later checks.
    AbortableBackgroundTask abt = new AbortableBackgroundTask<>(window.progressManager, Msg.get("ui.monitorChanges"));
    abt.setMillisToPopup(3000);
    abt.onAbort(() -> {
      abt.removeTaskStatus();
      changeCheckingPool.shutdownNow();
      changeCheckingPool = new ForkJoinPool(4);
    });

    // Every ten seconds, starting after five, each known project is checked. Projects with a make
    // task already present are skipped, and so is the project currently open in the main window.
    // Only projects whose root properties set makeOnChange are scanned.
    changeChecker.scheduleAtFixedRate(() -> {
      try {
        for (AlbumProject ap : window.albumExplorer.albumManager.getProjects()) {
          if (maker.getTasks(ap).count() > 0 || ap.equals(window.albumExplorer.albumManager.getCurrentProject())) {
            continue;
          }
          Long lastMade = ap.getRootFolder().getProperties().get("lastMadeDate", 0L);
          if (lastMade != null)
          if (ap.getRootFolder().getProperties().get("makeOnChange", false)) {
            abt.call(() -> {
              try {
                abt.setSubMessage(ap.getName());
                long lastModified = MileNixUtilities.deepLastModified(ap.getRootFolder(), changeCheckingPool);
                // The deep modification time is later than the last make. The folder is then
                // polled every three seconds until two readings agree. For example, with lastMade
                // 1000 and a first reading of 1500, a second reading of 1500 ends the wait and the
                // make starts.
                if (lastModified > lastMade) {
                  // Project has changed, monitor it for a while and wait for changes to quiesce
                  long newLastModified = lastModified;
                  do {
                    lastModified = newLastModified;
                    Thread.sleep(3000);
                    newLastModified = MileNixUtilities.deepLastModified(ap.getRootFolder(), changeCheckingPool);
                  } while (newLastModified > lastModified);

                  boolean uploadToo = ap.getRootFolder().getProperties().get("uploadOnChange", false);

                  String msg = uploadToo
                    ? Msg.get("ui.changesDetectedMakingAndUploadingMessage", ap.getName())
                    : Msg.get("ui.changesDetectedMakingMessage", ap.getName());

                  JNotification n = new JNotification(msg, JNotification.Type.INFO);
                  n.setExpiration(4);

                  showNotification(n);

                  // Queued like a user request, so a project already in the maker queue is refused
                  // again by makeInBackground. A force-rebuild of false is passed, and an upload
                  // is added when uploadOnChange is set.
                  makeProjectInBackground(ap, false, uploadToo);
                }
              } catch (OperationAbortedException ex) {
                window.statusBar.setText(Msg.get("ui.taskAborted", Msg.get("ui.monitorChanges")));
              } catch (IOException ex) {
                // Scan or task-creation failures are only logged at fine level, so the project is
                // simply checked again on the next pass.
                MileNix.logger.fine(ex.getMessage());
              } return null;
            });
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace(System.err);
      }
    }, 5, 10, TimeUnit.SECONDS);

    context.getFrame().addPropertyChangeListener("skinLoaded", pce -> {
      sharedScriptEnvironment = null;
    });

    context.getFrame().addPropertyChangeListener("projectLoaded", pce -> {
      sharedScriptEnvironment = null;
    });

    getLayeredPane().registerKeyboardAction(context.getFrame().actions.showConsoleWindowAction,
      "showConsole",
      KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0),
      JComponent.WHEN_IN_FOCUSED_WINDOW);
  }

  /**
   * Writes the selected project names as boolean keys under "selectedProjects", after clearing old
   * entries, and saves the window bounds. Projects with the same name share one key.
   */
  @SuppressWarnings("PackagePrivate")
  private void handleClose() {
    try {
      Preferences node = prefs.node("selectedProjects");
      node.clear();
      for (AlbumProject ap : getSelectedProjects()) {
        node.putBoolean(ap.getName(), true);
      }
      WindowUtilities.saveBounds(this);
    } catch (BackingStoreException ex) {
      Logger.getLogger(JMultiMaker.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  /**
   * Repaints one row when a task finishes for a project still in the list; projects not in the
   * list are ignored.
   */
  private void updateTable(AlbumProject ap) {
    int row = model.getProjectIndex(ap);
    if (row != -1) {
      model.fireTableRowsUpdated(row, row);
    }
  }
  
  /**
   * Reads the file as one project path per line, trimming spaces and skipping blank lines. Paths
   * that do not exist are printed to standard output and skipped. The result replaces the table
   * contents and every row is selected.
   */
  private void openProjectListFile(File projectsFile) throws IOException {
    
    ArrayList<AlbumProject> listData = new ArrayList<>();
    
    try (BufferedReader in = new BufferedReader(new StringReader(IO.readTextFile(projectsFile)))) {
      String path;
      while ((path = in.readLine()) != null) {
        path = path.trim();
        if (path.length() > 0) {
          File f = new File(path);
          if (f.exists()) {
            listData.add(new AlbumProject(f, window.context.getAlbumObjectfactory()));
          } else {
            System.out.println("File not found: " + f.getAbsolutePath());
          }
        }
      }
    }

    model.setData(listData);      
    table.selectAll();
  }
  
  private void setLoc(Object location) {
    // Each choice starts from an empty table. Recent projects are copied in one at a time from the
    // album manager's list, so that list itself is not cleared.
    model.clear();
    if (location == JProjectsPanel.Location.RECENT_PROJECTS) {
      final List<AlbumProject> recent = window.albumExplorer.albumManager.getProjects();
      for (AlbumProject ap : recent) {
        model.addProject(ap);
      }
    }
    else if (location == JProjectsPanel.Location.MY_ALBUMS) {
      loadFolder(new File(Config.getConfig().getMyAlbumsLocation()));
    }     
    else if (location == CHOOSE_LOCATION) {
      final DirectoryChooser chooser = ChooserFactory.createDirectoryChooser(this);
      chooser.setDialogTitle(Msg.get("ui.chooseProjectsDirectory"));
      final int res = chooser.showOpenDialog(this);
      if (res == JFileChooser.APPROVE_OPTION) {
        loadFolder(chooser.getSelectedFile());
      }
    } 
    else if (location instanceof File) {
      loadFolder((File)location);
    }
  }

  private void loadFolder(File folder) {
    // The listener is detached while the combo is changed, so selecting the folder does not call
    // setLoc again and rescan the folder.
    location.removeActionListener(locationListener);
    final DefaultComboBoxModel cbModel = (DefaultComboBoxModel)location.getModel();
    // A new folder is inserted just before the final "..." entry, so that choice stays last. The
    // My Albums folder is not added because it already has its own enum entry.
    if (cbModel.getIndexOf(folder) == -1 && !folder.equals(new File(Config.getConfig().getMyAlbumsLocation()))) {
      cbModel.insertElementAt(folder, cbModel.getSize() - 1);
    }
    location.setSelectedItem(folder);
    location.addActionListener(locationListener);
    // Each direct subfolder counts as one project. The file milenix-settings.jap is preferred,
    // otherwise the first .jap file found. Folders without one, or whose project fails to load,
    // are silently skipped.
    for (final File projDir : folder.listFiles(f -> f.isDirectory())) {
      File projFile = new File(projDir, "milenix-settings.jap");
      if (!projFile.exists()) {
        Optional<CachedFile> firstFound = Stream.of(CachedFile.listFiles(projDir)).filter(f -> f.getName().endsWith(".jap")).findFirst();
        if (firstFound.isPresent()) {
          projFile = firstFound.get();
        }
      }
      if (projFile.exists()) {
        try {
          AlbumProject ap = new AlbumProject(projFile, context.getAlbumObjectfactory());
          model.addProject(ap);
        } catch (IOException e1) {
        }
      }
    }
  }
}
