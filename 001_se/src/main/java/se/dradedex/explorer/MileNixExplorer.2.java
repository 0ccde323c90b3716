package se.dradedex.explorer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.tree.TreeModel;

import net.milenix.browser.BrowserPanel;
import net.milenix.component.JCardPanel;
import net.milenix.jprint.JPrintDialog;
import net.milenix.undo.UndoHandler;
import net.milenix.undo.UndoableGroupEdit;
import net.milenix.util.MonitoredWorkQueue;
import net.milenix.util.Work;
import se.dradedex.component.ChooserFactory;
import se.dradedex.component.JCleanToolBar;
import se.dradedex.component.JFadingText;
import se.dradedex.component.JGlassButton;
import se.dradedex.component.JMenuButton;
import se.dradedex.component.JPlainButton;
import se.dradedex.component.JPlainSlider;
import se.dradedex.component.JRoundedToggleButtonGroup;
import se.dradedex.component.JTabButtonBar;
import se.dradedex.component.NonCollapsableJTree;
import se.dradedex.component.ToggleAction;
import se.dradedex.component.WordList;
import se.dradedex.component.tags.JTagPicker;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectImpl;
import se.dradedex.milenix.AlbumSynchronizer;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.MileNixManager;
import se.dradedex.milenix.JAudioClipPanel;
import se.dradedex.milenix.JProjectsPanel;
import se.dradedex.milenix.JWebLocationEditPanel;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.TextEditor;
import se.dradedex.milenix.ThumbnailFileView;
import se.dradedex.milenix.Tracer;
import se.dradedex.milenix.structure.JAlphabeticalGroupingDialog;
import se.dradedex.milenix.structure.JCalendarGroupingDialog;
import se.dradedex.milenix.structure.JCreatorGroupingDialog;
import se.dradedex.milenix.structure.JDateGroupingDialog;
import se.dradedex.milenix.structure.JFlattenDialog;
import se.dradedex.milenix.structure.JKeywordGroupingDialog;
import se.dradedex.milenix.structure.JOrganizeDialog;
import se.dradedex.milenix.structure.JPlaceGroupingDialog;
import se.dradedex.util.AliasAction;
import se.dradedex.util.Debug;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

public class MileNixExplorer extends JPanel implements PropertyChangeListener, ClipboardOwner {
  
  static final KeyStroke backspace = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0);
  static final KeyStroke delete = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
  /**
   * Despite the "ctrl" names, these use the platform menu shortcut mask, which is Command on macOS
   * and Control elsewhere.
   */
  static final KeyStroke ctrlAltW = KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | KeyEvent.ALT_DOWN_MASK);
  static final KeyStroke ctrlAltF = KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | KeyEvent.ALT_DOWN_MASK);
  static final KeyStroke ctrlAltA = KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | KeyEvent.ALT_DOWN_MASK);
  static final KeyStroke ctrlAltG = KeyStroke.getKeyStroke(KeyEvent.VK_G, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | KeyEvent.ALT_DOWN_MASK);
  static final KeyStroke ctrlAltP = KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | KeyEvent.ALT_DOWN_MASK);
  static final KeyStroke ctrlAltK = KeyStroke.getKeyStroke(KeyEvent.VK_K, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | KeyEvent.ALT_DOWN_MASK);
  static final KeyStroke ctrlAltC = KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | KeyEvent.ALT_DOWN_MASK);
  static final KeyStroke ctrlShiftN = KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | KeyEvent.SHIFT_DOWN_MASK);
  static final KeyStroke ctrlShiftA = KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | KeyEvent.SHIFT_DOWN_MASK);
  /**
   * Built from a character, this is a key-typed stroke for '-', not a key-pressed one.
   */
  static final KeyStroke minus = KeyStroke.getKeyStroke('-');
  static final KeyStroke ctrlPlus = KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
  static final KeyStroke ctrlMinus = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
  static final KeyStroke ctrlZero = KeyStroke.getKeyStroke(KeyEvent.VK_0, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());

  public final MileNixFrame parent;
  AlbumObject currentFolder;
  private Point startingPoint;
  private JPrintDialog printDialog;
  private HistoryNavigator historyNavigator;
  @ToolTipText("ui.zoom")
  JSlider thumbZoomSlider;
  private final PropertyChangeListener orderingListener;
  private final PropertyChangeListener modelChangedListener;
  private final ActionListener templateListener;

  @Text("add")
  @ToolTipText("ui.addImagesTooltip")
  @Icon("16x16/add_images.svg")
  public Action addAction;

  @Text(value = "ui.addFromDisk", postfix = "...")
  @Icon("16x16/disk.svg")
  Action addFromDiskAction;

  @Text(value = "ui.addFromPhone", postfix = "...")
  @Icon("16x16/smartphone.svg")
  Action addFromPhoneAction;

  @Text("ui.up")
  @Icon("16x16/folder-up.svg")
  public Action parentFolderAction;

  @Icon("16x16/filter.svg")
  @Text("edit.filterBar")
  public Action filterBarAction;

  @Text("ui.folderProperties")
  @Icon("16x16/properties-right.svg")
  public Action folderPropertiesAction;

  @Text("ui.explore")
  @Icon("16x16/view-explore.svg")
  public Action explorerAction;
  public Action previewAction;

  @Text("ui.edit")
  @Icon("16x16/view-edit.svg")
  public Action propertiesAction;

  @Text("edit.folderThumbnail")
  @Icon("16x16/folderthumb.svg")
  private Action useAsFolderThumbnailAction;
  private Action convertLinkToCopyAction;

  @Text("edit.emptyPage")
  public Action newEmptyPageAction;

  @Text("edit.webLocation")
  @Icon("16x16/view-earth.svg")
  public Action newWebLocationAction;

  @Icon("16x16/new-folder.svg")
  public Action newFolderAction;

  @Text("ui.zoomIn")
  public Action zoomInAction;

  @Text("ui.zoomOut")
  public Action zoomOutAction;

  @Text("ui.reset")
  public Action resetZoomAction;

  public ToggleAction includeOriginalAction;

  @Text("edit.useOriginal")
  @ToolTipText("edit.useOriginalToolTip")
  public ToggleAction useOriginalAction;

  @Text("edit.rotateLeftToolTip")
  @ToolTipText("edit.rotateLeftToolTip")
  @Icon("16x16/rotate-left.svg")
  public Action rotateLeftAction;

  @Text("ui.backward")
  public Action backAction;

  @Text("edit.paste")
  @Icon("16x16/paste.svg")
  public Action pasteAction;

  public JPanel notificationPanel;
  private JComponent notification;

  public JPanel rightPanel;
  public JExplorerPanel explorer;
  private Transferable clipboardContents;

  public MileNixExplorer(MileNixFrame parent) {
    // Registered first, so that lookups through the context during the rest of construction reach
    // this instance.
    MileNixContext.getInstance().setExplorer(this);
    startingPoint = new Point(0, 0);
    historyNavigator = new HistoryNavigator(this);
    thumbZoomSlider = new JPlainSlider(30, 170, 100);
    orderingListener = evt -> {
      // Each ordering change shows a fading hint naming the current folder's new ordering and
      // refreshes the ordering menus.
      JFadingText fadingText = new JFadingText(Msg.get("ui.orderingHint", currentFolder.getOrdering().toString()), MileNixExplorer.this);
      fadingText.install(MileNixContext.getInstance().getFrame());
      updateOrderingMenus();
    };
    modelChangedListener = evt -> redraw();
    templateListener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        File skinDir = Config.getConfig().chainedSkinsDir.getFile(MileNixExplorer.this.parent.engine.getSkin());
        File templatesDir = new File(skinDir, "templates");
        // The file is resolved from the menu item's name at click time, so it follows the skin
        // active at that moment.
        File templateFile = new File(templatesDir, ((JMenuItem) e.getSource()).getName());
        try {
          int insertIndex = explorer.findInsertIndex();
          // The page is created at the insert position, then scrolled into view and put straight
          // into rename mode.
          AlbumObject ao = currentFolder.createPage(insertIndex, templateFile.getName(), templateFile);
          MileNixObject jao = addJAO(insertIndex, ao);
          explorer.validate();
          explorer.repaint();
          explorer.scrollRectToVisible(jao.getBounds());
          jao.setRenaming();
        } catch (IOException ex) {
          Debug.showErrorDialog(MileNixExplorer.this, ex);
        }
      }
    };
    this.addAction = new AbstractAction() {
      {
        putValue(ACCELERATOR_KEY, ctrlShiftA);
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        // The chooser is built and shown on its own thread. The resulting add is posted back to
        // the event dispatch thread below.
        new Thread(() -> {

          Tracer.getInstance().trace("add button clicked");
          explorer.closestObject = null;
          addFileChooser = ChooserFactory.createFilesChooser(parent);
          Preferences prefs = Preferences.userNodeForPackage(MileNix.class);
          String initialPicturesPath = prefs.get("initialPicturesPath", null);
          if (initialPicturesPath != null) {
            addFileChooser.setCurrentDirectory(new File(initialPicturesPath));
          } else {
            // My Pictures
            String myPicturesPath = (String) System.getProperty("my.pictures.path");
            if (myPicturesPath != null) {
              File myPicturesDir = new File((String) myPicturesPath);
              addFileChooser.setCurrentDirectory(myPicturesDir);
            }
          }
          addFileChooser.setDialogTitle(Msg.get("ui.addImagesTooltip"));
          addFileChooser.setDialogType(JFileChooser.CUSTOM_DIALOG);
          addFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
          addFileChooser.addActionListener(e1 -> {
            if (e1.getActionCommand().equals(JFileChooser.APPROVE_SELECTION)) {
              // The approved directory is remembered in user preferences and is preferred over the
              // "my.pictures.path" property the next time.
              prefs.put("initialPicturesPath", addFileChooser.getCurrentDirectory().getAbsolutePath());
              File[] selectedFiles = addFileChooser.getSelectedFiles();
              // A null or empty selection adds nothing.
              if (selectedFiles != null && selectedFiles.length > 0) {
                List files = Arrays.asList(selectedFiles);
                explorer.closestObject = null;

                SwingUtilities.invokeLater(() -> explorer.handleFileAdd(files));
              }
            }
          });
          addFileChooser.setFileView(parent.preferencesWindow.thumbnailsInFileChooser.isSelected() ? new ThumbnailFileView() : null);
          addFileChooser.showDialog(parent, Msg.get("add"));
        }, "File chooser thread").start();
      }
    };

    addFromDiskAction = new AliasAction(addAction);
    addFromPhoneAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        FileReceivingServer.show(MileNixExplorer.this);
      }
    };
    this.parentFolderAction = new AbstractAction() {
      {
        setEnabled(false);
        putValue(ACCELERATOR_KEY, backspace);
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        // The root has no parent, so nothing happens there.
        if (currentFolder != null && currentFolder.getParent() != null) {
          try {
            tree.setSelectionPath(tree.getSelectionPath().getParentPath());
          } catch (Exception ex) {
            // If the tree has no selection path, stepping up it throws. In that case the parent
            // node is selected directly.
            selectNode(currentFolder.getParent());
          }
        }
      }
    };
    this.filterBarAction = new AbstractAction() {
      {
        putValue(SELECTED_KEY, false);
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

      }

      @Override
      public void actionPerformed(ActionEvent e) {
        // SELECTED_KEY is already toggled by the button when this runs. Focus moves to the
        // keywords field only when the bar is shown.
        filterBar.setVisible(((Boolean) getValue(SELECTED_KEY)).booleanValue());
        if (filterBar.isVisible()) {
          filterBar.keywordsField.requestFocusInWindow();
        }
        applyFilters();
        updateStatusBar();
      }
    };
    this.folderPropertiesAction = new AbstractAction() {
      {
        putValue(SELECTED_KEY, true);
      }

      @Override
      public void actionPerformed(ActionEvent e) {

        if (getValue(SELECTED_KEY) == Boolean.TRUE) {
          explorerSplitPane.resetToPreferredSizes();
        } else {
          // collapse the property panel through the divider's one-touch button
          BasicSplitPaneUI ui = (BasicSplitPaneUI) explorerSplitPane.getUI();
          // BasicSplitPaneDivider adds its left one-touch button before its right one, so index 1
          // is the arrow that pushes the divider right and hides the property panel. This works
          // only while the split pane is one-touch expandable; otherwise the divider has no such
          // child and the cast or lookup fails.
          JButton oneClick = (JButton) ui.getDivider().getComponent(1);
          oneClick.doClick();
        }
      }
    };
    this.explorerAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        setExplorerView();
      }
    };
    this.previewAction = new AbstractAction() {
      {
        Config.getConfig().addPropertyChangeListener("previewMode", evt -> {
          setEnabled(Config.PreviewMode.integrated == evt.getNewValue());
          setPreviewMode((Config.PreviewMode) evt.getNewValue());
        });
        setEnabled(true);
      }

      @Override
      public void setEnabled(boolean newValue) {
        // The argument is ignored. Every call recomputes the state from whether a project is
        // loaded and whether preview mode is integrated. That is why the listener above and the
        // initializer can simply call setEnabled.
        super.setEnabled(isProjectLoaded() && Config.getConfig().getPreviewMode() == Config.PreviewMode.integrated);
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        parent.actions.viewAlbumAction.actionPerformed(e);
      }
    };
    this.propertiesAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        MileNixObject jao = explorer.selectionModel.getSingleSelected();
        if (jao != null) {
          // Web pages open in the text editor only for a real event. A call with a null event
          // falls through to the edit view.
          if (jao.ao.getCategory() == Category.webPage && e != null) {
            // Dynamic link files get a warning first. Anything but OK cancels the edit.
            if (jao.ao.getFile() instanceof LinkFile && ((LinkFile) jao.ao.getFile()).isDynamic()) {
              int answer = JOptionPane.showConfirmDialog(parent, Msg.get("ui.editingSkinFilesWarning"), Msg.get("ui.edit"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
              if (answer != JOptionPane.OK_OPTION) {
                return;
              }
            }
            TextEditor.openDocument(LinkFile.getResolvedTarget(jao.ao));
          } else {
            setEditView(jao.ao);
          }
        } else {
          // Without a single selected object, the current folder is edited.
          setEditView(currentFolder);
        }
      }
    };
    this.useAsFolderThumbnailAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        MileNixObject jao = explorer.selectionModel.getFocusedObject();
        // This toggles the folder thumbnail. Choosing the object that already represents the
        // folder clears the representing object.
        if (jao.ao == currentFolder.getRepresentingAlbumObject()) {
          currentFolder.setRepresentingAlbumObject(null);
        } else {
          currentFolder.setRepresentingAlbumObject(jao.ao);
        }
      }
    };
    this.convertLinkToCopyAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        final MonitoredWorkQueue queue = new MonitoredWorkQueue(MileNixExplorer.this, Msg.get("edit.convertLinkToCopy"));
        convertLinkToCopyFolder(explorer.listSelectedAlbumObjects(), queue);
        // This blocks until every queued conversion has finished. Only then is the folder
        // invalidated and reloaded, so the view shows the copies.
        queue.awaitCompletion();
        currentFolder.invalidate();
        refreshCurrentNode();
        viewFolder(currentFolder);
      }
    };
    this.newEmptyPageAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        try {
          int insertIndex = explorer.findInsertIndex();
          AlbumObject ao = currentFolder.createPage(insertIndex, Msg.get("edit.newPage") + ".htt");
          MileNixObject jao = addJAO(insertIndex, ao);
          explorer.validate();
          explorer.repaint();
          explorer.scrollRectToVisible(jao.getBounds());
          jao.setRenaming();
        } catch (IOException ex) {
          Debug.showErrorDialog(MileNixExplorer.this, ex);
        }

      }
    };
    this.newWebLocationAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        JWebLocationEditPanel.openDialog(parent, currentFolder, explorer.findInsertIndex());
      }
    };

    this.newFolderAction = new AbstractAction() {
      {
        putValue(ACCELERATOR_KEY, ctrlShiftN);
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        try {
          int insertIndex = explorer.findInsertIndex();
          int ii;
          // createFolder is given -1 instead of the insert index only when Shift is held and the
          // folder is not custom ordered. The view still places the new component at insertIndex.
          if (!currentFolder.getOrdering().equals(AlbumObject.Ordering.custom) && (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0) {
            ii = -1;
          } else {
            ii = insertIndex;
          }
          AlbumObject ao = currentFolder.createFolder(ii, Msg.get("edit.newFolder"));
          MileNixObject jao = addJAO(insertIndex, ao);
          explorer.validate();
          explorer.repaint();
          refreshCurrentNode();
          jao.setRenaming();
          // Scrolling waits until events already queued have been handled, so it reads the
          // folder's bounds after the refresh above.
          SwingUtilities.invokeLater(() -> explorer.scrollRectToVisible(jao.getBounds()));
        } catch (IOException ex) {
          Debug.showErrorDialog(MileNixExplorer.this, ex);
        }
      }
    };
    this.zoomInAction = new AbstractAction() {
      {
        putValue(ACCELERATOR_KEY, ctrlPlus);
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        // JSlider keeps its value within its minimum and maximum, so repeated zooming stops at the
        // bound.
        thumbZoomSlider.setValue(thumbZoomSlider.getValue() + 10);
      }
    };
    this.zoomOutAction = new AbstractAction() {
      {
        putValue(ACCELERATOR_KEY, ctrlMinus);
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        thumbZoomSlider.setValue(thumbZoomSlider.getValue() - 10);
      }
    };
    this.resetZoomAction = new AbstractAction() {
      {
        putValue(ACCELERATOR_KEY, ctrlZero);
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        thumbZoomSlider.setValue(100);
      }
    };
    this.useOriginalAction = new ToggleAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Use-original and include-original are mutually exclusive. Turning this on clears the
        // other and runs its action so that change is applied too.
        if (isSelected()) {
          includeOriginalAction.setSelected(false);
          includeOriginalAction.actionPerformed(e);
        }
        List<MileNixObject> list = getSelectMileNixObjects();
        for (MileNixObject jao : list) {
          Category cat = jao.ao.getCategory();
          // Only images and videos take the flag. Other categories are skipped, and a failure on
          // one object is reported without stopping the loop.
          if (cat == Category.image || cat == Category.video) {
            try {
              jao.ao.setUseOriginal(isSelected());
            } catch (IOException ex) {
              Debug.showFriendlyErrorDialog(MileNixExplorer.this, ex);
            }
          }
        }
      }
    };
    this.rotateLeftAction = new LambdaAction<>((e) -> adjustOrientation(false)).track();
    this.rotateRightAction = new LambdaAction<>((e) -> adjustOrientation(true)).track();
    this.flipAction = new LambdaAction<>((e) -> flip()).track();

    this.cutAction = new AbstractAction() {
      {
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        setEnabled(false);
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        List<MileNixObject> selected = getSelectMileNixObjects();
        // The move is initiated before the clipboard is filled, so the next paste moves these
        // objects instead of copying them.
        explorer.initiateMove(selected);
        if (selected.size() > 0) {
          Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
          clipboard.setContents(new AlbumObjectTransferable(explorer.listSelectedAlbumObjects()), MileNixExplorer.this);
        }
      }
    };
    this.copyAction = new AbstractAction() {
      {
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        setEnabled(false);
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        // Copy cancels any earlier cut, so a later paste does not complete a stale move.
        explorer.resetMove();
        List<MileNixObject> selected = getSelectMileNixObjects();
        if (selected.size() > 0) {
          Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
          clipboard.setContents(new AlbumObjectTransferable(explorer.listSelectedAlbumObjects()), MileNixExplorer.this);
        }
      }
    };

    this.backAction = new AliasAction(historyNavigator.backAction) {
      {
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK));
      }
    };
    this.forwardAction = new AliasAction(historyNavigator.forwardAction) {
      {
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK));
      }
    };
    this.pasteAction = new AbstractAction() {
      {
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The first call runs inside this initializer, before the pasteAction and explorer fields
        // are assigned, which is why a NullPointerException is caught here. From then on the
        // flavor listener keeps the enabled state and the menu name current.
        clipboard.addFlavorListener(fl ->  flavorChange());        
        try {
          flavorChange();
        } catch (IllegalStateException | NullPointerException ex) {
        }
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable t = clipboard.getContents(explorer);
        try {
          // A pending cut takes precedence over whatever the system clipboard holds. Paste then
          // completes the move rather than adding files or pasting a field.
          if (explorer.isMoveInitiated()) {
            explorer.completeMove();
          } else if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            List files = (List) t.getTransferData(DataFlavor.javaFileListFlavor);
            explorer.handleFileAdd(files);
          }
          else if(clipboard.isDataFlavorAvailable(DetailsEditor.fieldFlavor)) {
            DetailsEditor.FieldClip clip = (DetailsEditor.FieldClip) t.getTransferData(DetailsEditor.fieldFlavor);
            DetailsEditor.ReadWriteField field = clip.field;
            int selectionCount = explorer.selectionModel.getSelectionCount();
            // Confirmation is asked only when the paste would overwrite more than one object.
            if(selectionCount > 1) {
              int answer = JOptionPane.showConfirmDialog(MileNixExplorer.this, 
                      Msg.get("ui.multipleOperationConfirmation", (String) getValue(NAME), selectionCount),
                      (String) getValue(NAME), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
              if(answer!=JOptionPane.YES_OPTION) {
                return;
              }
            }
            // The field's saver writes the clipped string into every selected object.
            explorer.forSelected(field.type.toString(), jao -> field.saver.accept(jao.ao, clip.stringValue));
          }
        } catch (IOException | UnsupportedFlavorException ex) {
          Debug.showStackTraceDialog(MileNixExplorer.this, ex);
          ex.printStackTrace();
        }
      }
    };

    this.attachAudioClipAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        MileNixObject selected = explorer.selectionModel.getSingleSelected();
        if (selected != null) {
          JAudioClipPanel panel = new JAudioClipPanel(selected.ao, parent);
          panel.attachAudioClip();
        }
      }
    };

    this.recordAudioClipAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        MileNixObject selected = explorer.selectionModel.getSingleSelected();
        if (selected != null) {
          JAudioClipPanel panel = new JAudioClipPanel(selected.ao, parent);
          panel.activate();
          panel.prepareForRecord();
        }
      }
    };
    this.playAudioClipAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        MileNixObject selected = explorer.selectionModel.getSingleSelected();
        if (selected != null) {
          JAudioClipPanel panel = new JAudioClipPanel(selected.ao, parent);
          panel.activate();
          panel.play();
        }
      }
    };
    this.deleteAudioClipAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Counts selected objects that have an audio clip. The confirmation appears only when
        // there is at least one, and the clips are then cleared on exactly those objects.
        long count = explorer.objects().filter(jao->jao.isSelected()).filter(jao -> jao.ao.getProperties().containsKey("audioClipPath")).count();
        explorer.listSelectedAlbumObjects();
        if (count > 0) {
          int answer = JOptionPane.showConfirmDialog(MileNixExplorer.this, Msg.get("edit.deletePermanentlyInfo", count), Msg.get("edit.deleteFilesTitle"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
          if (answer != JOptionPane.YES_OPTION) {
            return;
          }
        }
        explorer.objects().filter(jao->jao.isSelected()).map(jao -> jao.ao).filter(ao -> ao.getProperties().containsKey("audioClipPath")).forEach( ao -> ((AlbumObjectImpl) ao).setAudioClip(null));
      }
    };

    this.detailsLabelTypeAction = new ToggleAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        Config.getConfig().setLabelType(Config.LabelType.details);
      }
    };

    this.captionLabelTypeAction = new ToggleAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        Config.getConfig().setLabelType(Config.LabelType.caption);
      }
    };

    this.titleLabelTypeAction = new ToggleAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        Config.getConfig().setLabelType(Config.LabelType.title);
      }
    };

    this.fileNameLabelTypeAction = new ToggleAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        Config.getConfig().setLabelType(Config.LabelType.fileName);
      }
    };

    this.keywordsLabelTypeAction = new ToggleAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        Config.getConfig().setLabelType(Config.LabelType.keywords);
      }
    };

    flipProjectOrderingAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Cycles to the next ordering, stores it, reorders the project list and saves preferences
        // at once, so the choice survives a restart.
        projectOrdering.next();
        Config.ProjectOrdering ordering = projectOrdering.getSelectedItem();
        Config.getConfig().setProjectOrdering(ordering);
        albumManager.orderBy(ordering);
        parent.preferencesWindow.savePreferences();
      }
    };

    newProjectAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        parent.newProject();
      }
    };
    
    projectGalleryAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        JProjectsPanel.showDialog(parent);
      }
    };
    
    this.applyOrderingToSubFoldersAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        AlbumObject cf = getCurrentFolder();
        // Runs over all descendants in parallel, so the setters for different folders may run
        // concurrently. Only existing folders are touched, and each receives all five ordering
        // settings of the current folder.
        Work.on(currentFolder.getDescendants().parallelStream()).
        filter(ao -> ao.isFolder() && ao.getFile().exists()).
                titled(Msg.get("ui.applyToSubFolders")).
                forEach(ao -> {
                  ao.setOrdering(cf.getOrdering());
                  ao.setFolderOrdering(cf.getFolderOrdering());
                  ao.setFoldersFirst(cf.isFoldersFirst());
                  ao.setReverseOrdering(cf.isReverseOrdering());
                  ao.setReverseFolderOrdering(cf.isReverseFolderOrdering());
                  ao.invalidate();
                }).
                showResult();
      }
    };

    labelTypeButtonGroup = new JRoundedToggleButtonGroup(
            detailsLabelTypeAction,
            fileNameLabelTypeAction,
            titleLabelTypeAction,
            captionLabelTypeAction,
            keywordsLabelTypeAction);

    audioClipMenu = new JMenu();
    labelTypeSubMenu = new JMenu();
    ratingSubMenu = new JMenu();
    flagSubMenu = new JMenu();
    splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    treeScrollPane = new JScrollPane();
    explorerScrollPane = new JScrollPane();
    tree = new NonCollapsableJTree((TreeModel) null);

    projectOrdering = new JComboLabel<>(Config.ProjectOrdering.values());

    flipProjectOrderingButton = new JPlainButton(flipProjectOrderingAction);

    newProjectButton = new JPlainButton(newProjectAction);
    projectGalleryButton = new JPlainButton(projectGalleryAction);

    viewPanel = new JCardPanel();
    viewModeBar = new JTabButtonBar();
    previewButton = viewModeBar.createToggleButton(previewAction);

    notificationPanel = new JPanel(new BorderLayout());

    explorerCard = new JPanel(new BorderLayout());

    previewWindow = new JPreviewWindow();

    sharePanel = new JSharePanel(MileNixContext.getInstance());

    leftPanel = new JPanel(new BorderLayout());
    knownKeywords = new WordList();
    tagPicker = new JTagPicker(knownKeywords.getModel());

    toolBar = new JCleanToolBar();
    filterBar = new JFilterBar(this);

    folderPropertyPanel = new JFolderPropertyPanel(this);
    addressBar = new JAddressBar(this);

    explorerSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, explorerScrollPane, folderPropertyPanel);
    albumsPanel = new JPanel(new BorderLayout());

    rightPanel = new JPanel(new BorderLayout());

    topPanel = new JPanel(new BorderLayout());

    explorerPopup = new JPopupMenu();
    componentPopup = new JPopupMenu();
    brokenLinkPopup = new JPopupMenu();
    treeNodePopup = new JPopupMenu();
    templatesMenu = new JMenu();
    componentOrganizeMenu = new JMenu();
    orderSelectedByMenu = new JMenu();
    explorerOrganizeMenu = new JMenu();
    extensionsMenu = new JMenu();
    skinContextMenu = new JMenu();
    glassButton = new JGlassButton();

    // toggles inclusion of the selection, based on the state of the first selected object
    excludeSelectedAction = new LambdaAction<>(e -> {
      List<MileNixObject> list = getSelectMileNixObjects();
      // The first selected object decides the direction for the whole selection. If it is
      // included, everything is excluded; otherwise everything is included.
      MileNixObject first = list.get(0);
      boolean include = true;
      if (first != null && first.isIncluded()) {
        include = false;
      }
      AlbumSynchronizer sync = new AlbumSynchronizer(parent().engine);
      UndoableGroupEdit edit = new UndoableGroupEdit(Msg.get("edit.exclude"));
      // The group edit is registered before any change and ended in finally, so undo treats all
      // changes as one step. If an IOException stops the loop part way, the objects before it stay
      // changed and the rest are left as they were.
      UndoHandler.getInstance().undoableEditHappened(this, edit);
      try {
        for (MileNixObject jao : list) {
          if (!include) {
            // Excluded objects go through the synchronizer's delete before being marked as
            // excluded.
            sync.delete(jao.ao);
          }
          jao.setIncluded(include);
          applyFilter(jao);
        }
      } catch (IOException ex) {
        Debug.showFriendlyErrorDialog(this, ex);
      } finally {
        edit.end();
        UndoHandler.getInstance().update();
      }
      tree.repaint();
    }).track().accelerator(minus);

    wrapInFolderAction = new LambdaAction<>(e -> {
      Tracer.getInstance().trace("Wrap in folder");
      // The folder creation and every move form one undoable group. If a move fails, the moves
      // already made stay in place.
      UndoableGroupEdit wrapInFolderEdit = new UndoableGroupEdit(Msg.get("edit.wrapInFolder"));
      UndoHandler.getInstance().undoableEditHappened(this, wrapInFolderEdit);
      try {
        List<MileNixObject> selected = getSelectedOrAll();
        // The new folder is created at the position closest to the objects it will contain.
        int insertIndex = getClosestIndex(selected);
        AlbumObject ao = currentFolder.createFolder(insertIndex, Msg.get("edit.newFolder"));
        MileNixObject newFolder = addJAO(insertIndex, ao);
        newFolder.setRenaming();
        for (MileNixObject jao : selected) {
          // Each object is moved on disk into the new folder and its component is dropped from
          // this view.
          jao.ao.moveTo(newFolder.ao);
          explorer.remove(jao);
        }
        newFolder.ao.invalidate();
        explorer.validate();
        explorer.repaint();
        refreshCurrentNode();
        explorer.scrollRectToVisible(newFolder.getBounds());
      } catch (IOException ex) {
        Debug.showErrorDialog(this, ex);
      } finally {
        wrapInFolderEdit.end();
        UndoHandler.getInstance().update();
      }
    }).track().accelerator(ctrlAltW);

    flattenAction = new LambdaAction<>(e -> {
      List<MileNixObject> selectedJAO = getSelectedOrAll();
      List<AlbumObject> selected = selectedJAO.stream().map(jao -> jao.ao).collect(Collectors.toList());
      int insertIndex = getClosestIndex(selectedJAO);
      JOrganizeDialog dialog = new JFlattenDialog(parent(), selected, currentFolder, insertIndex);
      dialog.setVisible(true);
    }).track().accelerator(ctrlAltF);

    groupAlphabeticallyAction = new LambdaAction<>(e -> {
      List<MileNixObject> selectedJAO = getSelectedOrAll();
      List<AlbumObject> selected = selectedJAO.stream().map(jao -> jao.ao).collect(Collectors.toList());
      int insertIndex = getClosestIndex(selectedJAO);
      JOrganizeDialog dialog = new JAlphabeticalGroupingDialog(parent(), selected, currentFolder, insertIndex);
      dialog.setVisible(true);
    }).track().accelerator(ctrlAltA);

    groupByDateAction = new LambdaAction<>(e -> {
      List<MileNixObject> selectedJAO = getSelectedOrAll();
      List<AlbumObject> selected = selectedJAO.stream().map(jao -> jao.ao).collect(Collectors.toList());
      int insertIndex = getClosestIndex(selectedJAO);
      JOrganizeDialog dialog = new JDateGroupingDialog(parent(), selected, currentFolder, insertIndex);
      dialog.setVisible(true);
    }).track().accelerator(ctrlAltG);

    groupByPlaceAction = new LambdaAction<>(e -> {
      List<MileNixObject> selectedJAO = getSelectedOrAll();
      List<AlbumObject> selected = selectedJAO.stream().map(jao -> jao.ao).collect(Collectors.toList());
      int insertIndex = getClosestIndex(selectedJAO);
      JOrganizeDialog dialog = new JPlaceGroupingDialog(parent(), selected, currentFolder, insertIndex);
      dialog.setVisible(true);
    }).track().accelerator(ctrlAltP);

    groupByKeywordsAction = new LambdaAction<>(e -> {
      List<MileNixObject> selectedJAO = getSelectedOrAll();
      List<AlbumObject> selected = selectedJAO.stream().map(jao -> jao.ao).collect(Collectors.toList());
      int insertIndex = getClosestIndex(selectedJAO);
      JOrganizeDialog dialog = new JKeywordGroupingDialog(parent(), selected, currentFolder, insertIndex);
      dialog.setVisible(true);
    }).track().accelerator(ctrlAltK);

    groupByCreatorAction = new LambdaAction<>(e -> {
      List<MileNixObject> selectedJAO = getSelectedOrAll();
      List<AlbumObject> selected = selectedJAO.stream().map(jao -> jao.ao).collect(Collectors.toList());
      int insertIndex = getClosestIndex(selectedJAO);
      JOrganizeDialog dialog = new JCreatorGroupingDialog(parent(), selected, currentFolder, insertIndex);
      dialog.setVisible(true);
    }).track().accelerator(ctrlAltC);

    groupByCalendarAction = new LambdaAction<>(e -> {
      List<MileNixObject> selectedJAO = getSelectedOrAll();
      List<AlbumObject> selected = selectedJAO.stream().map(jao -> jao.ao).collect(Collectors.toList());
      int insertIndex = getClosestIndex(selectedJAO);
      JOrganizeDialog dialog = new JCalendarGroupingDialog(parent(), selected, currentFolder, insertIndex);
      dialog.setVisible(true);
    }).track();

    shuffleSelectedAction = new RearrangeSelectedAction() {
      @Override
      protected void rearrange(ActionEvent e, List<MileNixObject> selected) {
        Collections.shuffle(selected);
      }
    };

    printAction = new LambdaAction<>(e -> {
      // The print dialog is created on first use and then reused. Only its title changes with the
      // selection.
      if (printDialog == null) {
        printDialog = new JPrintDialog(parent().context);
        printDialog.setLocationRelativeTo(parent());
      }
      if (explorer.getSelectedAlbumObjects().length > 0) {
        printDialog.setTitle(Msg.get("print.printSelected"));
      } else {
        printDialog.setTitle(Msg.get("print.print"));
      }
      printDialog.setVisible(true);
    }).track().accelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

    addButton = new JMenuButton(addAction) {
      @Override
      protected void onShowMenu() {
        // The menu is rebuilt each time it opens, so the import actions from plugins reflect the
        // current plugin set.
        menu.removeAll();
        menu.add(MileNixExplorer.this.addFromDiskAction);
        menu.add(MileNixExplorer.this.addFromPhoneAction);
        menu.addSeparator();
        for (Action a : MileNixContext.getInstance().getPluginContext().getImportActions()) {
          menu.add(a);
        }
      }
    };

    newPageButton = new JMenuButton() {
      {
        menu.setName(Msg.get("edit.newPage"));
      }

      @Override
      protected void onShowMenu() {
        File skinDir = Config.getConfig().chainedSkinsDir.getFile(MileNixExplorer.this.parent.engine.getSkin());
        File templatesDir = new File(skinDir, "templates");
        menu.removeAll();
        menu.add(MileNixExplorer.this.newWebLocationAction);
        // Empty pages are offered only with full site support, and this is re-checked every time
        // the menu opens.
        MileNixExplorer.this.newEmptyPageAction.setEnabled(MileNixExplorer.this.isFullSiteSupport());
        menu.add(MileNixExplorer.this.newEmptyPageAction);
        if (templatesDir.exists()) {
          menu.addSeparator();
          for (File f : templatesDir.listFiles(new TemplateFilter())) {
            JMenuItem item = new JMenuItem(f.getName());
            // The item name is the template file name. The template listener resolves it against
            // the current skin's templates folder when the item is clicked.
            item.setName(f.getName());
            item.addActionListener(MileNixExplorer.this.templateListener);
            menu.add(item);
          }
        }
      }
    };

    draggingObjects = false;

    rootNameChangeListener = new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent pce) {
        // The root node's new name becomes the new name of the image directory. A failed rename is
        // reported in a dialog.
        String newName = pce.getNewValue().toString();
        try {
          MileNixExplorer.this.parent.renameImageDirectory(newName);
        } catch (IOException ex) {
          Debug.showErrorDialog(MileNixExplorer.this.parent, ex);
        }
      }
    };

    // The final parent field is assigned only here. The action bodies above read it only when they
    // are invoked, after construction. Everything created from here on is handed either this panel
    // or parent's context.
    this.parent = parent;
    browserPanel = new BrowserPanel(parent.context, previewWindow);
    albumManager = new MileNixManager(parent.context, tree);
    explorer = new JExplorerPanel(this);
    welcomePanel = new JWelcomePanel(this);
    editor = new JEditPanel(this);
    previewWindow.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        browserPanel.dispose();
      }
    });
    Rectangle bounds = parent.getGraphicsConfiguration().getBounds();
    // The preview window is two thirds of the screen width, capped at 1024 pixels, and the full
    // screen height. For example, 1920 gives 1280, capped to 1024, while 1366 gives 910.
    previewWindow.setSize(Math.min(bounds.width * 2 / 3, 1024), bounds.height);
    // Constructed for its effect on the tree; the instance is not kept here.
    new ExplorerTreeTransferHandler(tree, albumManager.getAlbumRootComponent(), this);
    try {
      // A failure in init is only printed, so construction still goes on to wire the glass button
      // and start the render thread.
      init();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);

    glassButton.addActionListener(e -> {
      // find the album object the glass button is placed on
      Container c;
      // Walks up the container chain until it reaches a MileNixObject. It stops with null if the
      // button is not inside one.
      for(c = (Container)glassButton.getParent(); c!=null && ! (c instanceof MileNixObject) ;c=c.getParent()){}
      if (c != null) {
        MileNixObject jao = (MileNixObject)c;
        // An already selected object keeps the existing multi-selection, so the popup acts on all
        // of it. Otherwise the selection is replaced by this object alone.
        if (!jao.isSelected()) {
          explorer.selectionModel.deselectAll();
          jao.setSelected(true);
          explorer.selectionModel.setFocusedObject(jao);
        }
        // Synthesizes a right-button press with the popup-trigger flag set, so maybeShowPopup
        // treats it like a context click on the object. The point is half the button's size in the
        // object's coordinates; for example, a 24 by 24 button gives (12, 12).
        maybeShowPopup(new MouseEvent(jao, 0,
            System.currentTimeMillis(), MouseEvent.BUTTON3,
            glassButton.getWidth() / 2, glassButton.getHeight() / 2,
            1, true), componentPopup);
      }
    });
    glassButton.setVisible(false);
    // The render thread is started last, once all components exist.
    renderThread = new RenderThread();
    renderThread.start();
  }

  private static <T extends AbstractButton> T beefUp(T b) {
    Font f = b.getFont();
    b.setFont(f.deriveFont(Font.BOLD));
    // The size is derived from the original font while keeping the bold style. A 12 pt font
    // becomes 14 pt bold.
    b.setFont(b.getFont().deriveFont(f.getSize2D() + 2.0F));
    return b;
  }

  /**
   * Replaces the current notification and returns the previous one. Passing null just removes it.
   */
  public JComponent setNotification(JComponent notification) {
    JComponent oldNotification = this.notification;
    if (this.notification != null) {
      notificationPanel.remove(this.notification);
    }
    this.notification = notification;
    if (notification != null) {
      notificationPanel.add(notification, BorderLayout.NORTH);
    }
    rightPanel.validate();
    return oldNotification;
  }

  public JComponent getNotification() {
    return notification;
  }

  void flavorChange() {
    try {
      // Short pause before reading the clipboard after a flavor change. getContents throws
      // IllegalStateException while the system clipboard is unavailable. That case is mapped to
      // null below, which disables paste.
      Thread.sleep(20);
    } catch (InterruptedException ex) {
    }
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    try {
      clipboardContents = clipboard.getContents(MileNixExplorer.this);
    } catch (IllegalStateException ex) {
      clipboardContents = null;
    }
    updatePasteAction();
  }

  private void updatePasteAction() {
    // Paste is enabled for file lists at any time. A copied details field enables it only while at
    // least one object is selected, because that paste writes into the selection.
    pasteAction.setEnabled(
            (clipboardContents != null && clipboardContents.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
            || 
            (clipboardContents != null && clipboardContents.isDataFlavorSupported(DetailsEditor.fieldFlavor) && explorer.selectionModel.getSelectionCount() > 0));
    if (clipboardContents != null && clipboardContents.isDataFlavorSupported(DetailsEditor.fieldFlavor)) {
      try {
        DetailsEditor.FieldClip clip = (DetailsEditor.FieldClip) clipboardContents.getTransferData(DetailsEditor.fieldFlavor);
        DetailsEditor.ReadWriteField field = clip.field;
        pasteAction.putValue(NAME, Msg.get("edit.pasteSpecified", field.type.toString()));
      } catch (UnsupportedFlavorException | IOException ex) {
        // On failure the paste item keeps its previous name.
        Logger.getLogger(MileNixExplorer.class.getName()).log(Level.SEVERE, null, ex);
      }
    } else {
      pasteAction.putValue(NAME, Msg.get("edit.paste"));
    }
  }
  private MileNixFrame parent() {
    return parent;
  }

}
