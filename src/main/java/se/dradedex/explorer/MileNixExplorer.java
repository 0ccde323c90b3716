/*
 * Builds and runs the main project panel. On the left are a folder tree and project controls; on
 * the right are a tool bar, a tab bar and a card panel that switches between a welcome card, the
 * folder explorer, an editor, a share panel and an optional integrated preview. Selecting a tree
 * node leads to viewFolder, which moves its listeners onto the new current folder and has fillView
 * rebuild one MileNixObject component per child, while redraw batches model changes into one
 * rebuild on the event thread. Nearly every user command is an Action field created in the
 * constructor or initActions and shared by menus, popups, the tool bar and the key bindings, so
 * those actions must exist before init, bindKeys and setTexts run. The current folder is the state
 * most of them share, and a daemon RenderThread polls it to follow changes made on disk outside
 * the program.
 */
package se.dradedex.explorer;
import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.KeyStroke;

import net.milenix.browser.BrowserPanel;
import net.milenix.component.JCardPanel;
import net.milenix.filterManager.FilterList;
import net.milenix.jprint.JPrintDialog;
import net.milenix.util.MonitoredWorkQueue;
import se.dradedex.component.FileChooser;
import se.dradedex.component.JCleanToolBar;
import se.dradedex.component.JMenuButton;
import se.dradedex.component.JPlainButton;
import se.dradedex.component.JRoundedToggleButtonGroup;
import se.dradedex.component.JTabButtonBar;
import se.dradedex.component.JWorkFlow;
import se.dradedex.component.JWorkFlowStep;
import se.dradedex.component.SmartAction;
import se.dradedex.component.ToggleAction;
import se.dradedex.component.WordList;
import se.dradedex.component.tags.JTagPicker;
import se.dradedex.explorer.event.StructureEvent;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.MileNixManager;
import se.dradedex.milenix.JNotificationsPopup;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import edu.stanford.ejalbert.BrowserLauncher;
import net.milenix.review.ReviewMode;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.Flag;
import se.dradedex.milenix.JRenameDialog;
import se.dradedex.milenix.PermissionException;
import se.dradedex.util.Orientation;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.util.Arrays;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.tree.TreeModel;
import net.milenix.undo.UndoHandler;
import net.milenix.undo.UndoableGroupEdit;
import net.milenix.util.Work;
import se.dradedex.component.ChooserFactory;
import se.dradedex.component.JFadingText;
import se.dradedex.component.JGlassButton;
import se.dradedex.component.JPlainSlider;
import se.dradedex.component.NonCollapsableJTree;
import se.dradedex.milenix.AlbumObjectImpl;
import se.dradedex.milenix.AlbumSynchronizer;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.JAudioClipPanel;
import se.dradedex.milenix.JProjectsPanel;
import se.dradedex.milenix.JWebLocationEditPanel;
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
import se.dradedex.util.LambdaAction;
import java.awt.Frame;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.io.FileFilter;
import java.lang.reflect.InvocationTargetException;
import javax.swing.Box;
import se.dradedex.io.CachedFile;

/**
 * Listens as a PropertyChangeListener to the "name" property of each object added by prepareJAO,
 * and owns what the cut and copy actions put on the system clipboard.
 */
public class MileNixExplorer extends JPanel
        implements PropertyChangeListener, ClipboardOwner {

    /**
     * Plain Backspace goes up one folder: it is the accelerator of parentFolderAction and is bound
     * again in bindKeys.
     */
    static final KeyStroke backspace = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0);
    /**
     * Menu shortcut plus Backspace is bound in bindKeys to the same "delete" action key as Delete,
     * so either stroke runs deleteAction.
     */
    static final KeyStroke cmdBackspace
            = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE,
                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    /**
     * Space is put in each object's own input map by prepareJAO and starts reviewModeAction.
     */
    static final KeyStroke space = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0);
    /**
     * Escape closes the filter bar through closeFilterBarAction, bound in bindKeys.
     */
    static final KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

    /**
     * F2 renames (one object in place, several through a dialog), F5 refreshes the current folder,
     * and Delete asks before deleting the selection.
     */
    static final KeyStroke f2 = KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
    static final KeyStroke f5 = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
    static final KeyStroke delete = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
    /**
     * The menu shortcut modifier is Command on macOS and Ctrl elsewhere, so each of these strokes
     * follows the platform.
     */
    static final KeyStroke ctrlA = KeyStroke.getKeyStroke(KeyEvent.VK_A,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    static final KeyStroke ctrlL = KeyStroke.getKeyStroke(KeyEvent.VK_L,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    /**
     * Enter opens the focused object and Alt+Enter opens the edit view, both bound in bindKeys.
     */
    static final KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
    static final KeyStroke altEnter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
            KeyEvent.ALT_DOWN_MASK);
    static final KeyStroke shiftEnter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
            KeyEvent.SHIFT_DOWN_MASK);
    static final KeyStroke altGrEnter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
            KeyEvent.CTRL_DOWN_MASK);
    /**
     * The menu shortcut plus Alt strokes are the accelerators of the organize actions: W wraps in
     * a folder, F flattens, and A, G, P, K and C group alphabetically, by date, place, keywords
     * and creator; grouping by calendar has none.
     */
    static final KeyStroke ctrlAltW = KeyStroke.getKeyStroke(KeyEvent.VK_W,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()
            | InputEvent.ALT_DOWN_MASK);
    static final KeyStroke ctrlAltF = KeyStroke.getKeyStroke(KeyEvent.VK_F,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()
            | InputEvent.ALT_DOWN_MASK);
    static final KeyStroke ctrlAltA = KeyStroke.getKeyStroke(KeyEvent.VK_A,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()
            | InputEvent.ALT_DOWN_MASK);
    static final KeyStroke ctrlAltG = KeyStroke.getKeyStroke(KeyEvent.VK_G,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()
            | InputEvent.ALT_DOWN_MASK);
    static final KeyStroke ctrlAltP = KeyStroke.getKeyStroke(KeyEvent.VK_P,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()
            | InputEvent.ALT_DOWN_MASK);
    static final KeyStroke ctrlAltK = KeyStroke.getKeyStroke(KeyEvent.VK_K,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()
            | InputEvent.ALT_DOWN_MASK);
    static final KeyStroke ctrlAltC = KeyStroke.getKeyStroke(KeyEvent.VK_C,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()
            | InputEvent.ALT_DOWN_MASK);
    /**
     * Menu shortcut plus Shift plus N makes a new folder; menu shortcut plus Shift plus A is the
     * accelerator of addAction.
     */
    static final KeyStroke ctrlShiftN = KeyStroke.getKeyStroke(KeyEvent.VK_N,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()
            | InputEvent.SHIFT_DOWN_MASK);
    static final KeyStroke ctrlShiftA = KeyStroke.getKeyStroke(KeyEvent.VK_A,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()
            | InputEvent.SHIFT_DOWN_MASK);
    /**
     * Built from characters, so these are key-typed strokes that match the typed + or - whatever
     * physical key produced it. Minus excludes the selection and plus zooms in.
     */
    static final KeyStroke plus = KeyStroke.getKeyStroke('+');
    static final KeyStroke minus = KeyStroke.getKeyStroke('-');
    /**
     * The main-keyboard and keypad variants of plus, minus and zero are bound to the same zoom
     * actions in bindKeys, so either key row works.
     */
    static final KeyStroke ctrlPlus = KeyStroke.getKeyStroke(KeyEvent.VK_PLUS,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    static final KeyStroke ctrlMinus = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    static final KeyStroke ctrlNumPlus = KeyStroke.getKeyStroke(KeyEvent.VK_ADD,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    static final KeyStroke ctrlNumMinus = KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    static final KeyStroke ctrlZero = KeyStroke.getKeyStroke(KeyEvent.VK_0,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    static final KeyStroke ctrlNumZero = KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());

    static final int zoomStep = 10;

    /**
     * Number of images the ImageCache holds; init creates it with this size and a 640 by 480 image
     * size, which viewFolder replaces with the engine's image size.
     */
    public static final int IMAGE_CACHE_SIZE = 10;
    /**
     * Assigned late in the constructor, after most actions are built; the action bodies read it
     * only when they run, and isProjectLoaded checks it for null because previewAction asks before
     * the assignment.
     */
    public final MileNixFrame parent;
    /**
     * Top folder of the tree, set by setRootFolder; its properties also hold the last visited
     * location.
     */
    AlbumObject rootFolder;
    /**
     * Folder whose children fill the explorer; viewFolder sets it and setRootFolder clears it.
     * RenderThread reads it from its own thread and copies it to a local before use.
     */
    AlbumObject currentFolder;
    /**
     * Children list taken by the latest fillView.
     */
    private List<AlbumObject> children;
    MouseAdapter mouseOnComponentAdapter;
    private FocusListener componentFocusListener;
    private MouseMotionListener mouseMotionOnComponentListener;
    private MouseAdapter mouseOnTreeAdapter;
    /**
     * Point of the last mouse press on an object; the drag listener measures distance from it to
     * tell a drag from a click.
     */
    private Point startingPoint;
    private final PropertyChangeListener modelChangedListener;
    /**
     * The pending rebuild scheduled by redraw; the next call cancels it, so a burst of calls
     * collapses into one rebuild.
     */
    private ScheduledFuture delayedRedraw;
    /**
     * Created on the first print request and reused afterwards.
     */
    private JPrintDialog printDialog;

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
    @Text("edit.update")
    public Action refreshAction;
    @Text("edit.addressBar")
    public Action addressBarAction;
    @Text("edit.filterBar")
    @Icon("16x16/filter.svg")
    public Action filterBarAction;
    @Text("ui.folderProperties")
    @Icon("16x16/properties-right.svg")
    public Action folderPropertiesAction;
    public Action closeFilterBarAction;
    public Action hideExcludedAction;
    private Action renameAction;
    public Action repairLinkAction;

    public Action openAction;
    public Action showInFilesystemAction;
    @Text("ui.explore")
    @Icon("16x16/view-explore.svg")
    public Action explorerAction;
    @Icon("16x16/view-edit.svg")
    public Action editModeAction;
    public Action previewAction;
    public Action shareModeAction;
    public Action reviewModeAction;

    @Text("ui.notifications")
    @ToolTipText("ui.notifications")
    public Action notificationButtonAction;
    /**
     * Created on the first press of the notification button; later presses toggle its visibility.
     */
    JNotificationsPopup notificationsPopup;
    /**
     * Set by onContextMenu; maybeShowPopup runs it on an emptied skinContextMenu each time the
     * object popup opens.
     */
    Consumer<JMenu> contextMenuListener;
    /**
     * Its back and forward actions are wrapped by backAction and forwardAction, which add the
     * Alt+arrow accelerators.
     */
    private HistoryNavigator historyNavigator;

    /**
     * Ranges from 30 to 170 and starts at 100; its value divided by 100 is the icon scale, so 130
     * shows thumbnails at 1.3 times their size.
     */
    @ToolTipText("ui.zoom")
    JSlider thumbZoomSlider;

    /**
     * Installed on the current folder's "ordering" property by viewFolder; it shows a fading hint
     * naming the new ordering and ticks the ordering menus.
     */
    private final PropertyChangeListener orderingListener;

    /**
     * Shared by every template menu item. Each item's component name is a template file name,
     * which this listener resolves under the skin's templates directory.
     */
    private final ActionListener templateListener;

    @Text("ui.edit")
    @Icon("16x16/view-edit.svg")
    public Action propertiesAction;
    @Text("edit.folderThumbnail")
    @Icon("16x16/folderthumb.svg")
    private Action useAsFolderThumbnailAction;
    private Action convertLinkToCopyAction;
    public Action deleteAction;
    public Action saveCopyAsAction;
    // For explorer
    @Text("edit.emptyPage")
    public Action newEmptyPageAction;
    @Text("edit.webLocation")
    @Icon("16x16/view-earth.svg")
    public Action newWebLocationAction;
    @Icon("16x16/new-folder.svg")
    public Action newFolderAction;
    public Action includeSelectedAction;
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
    public ToggleAction hideAction;
    @Text("edit.rotateLeftToolTip")
    @ToolTipText("edit.rotateLeftToolTip")
    @Icon("16x16/rotate-left.svg")
    public Action rotateLeftAction;
    @Text("edit.rotateRightToolTip")
    @ToolTipText("edit.rotateRightToolTip")
    @Icon("16x16/rotate-right.svg")
    public Action rotateRightAction;
    @Text("edit.flipCameraToolTip")
    @ToolTipText("edit.flipCameraToolTip")
    @Icon("16x16/camera-flip.svg")
    public Action flipAction;
    @Text("edit.cut")
    @Icon("16x16/cut.svg")
    public Action cutAction;
    @Text("ui.copy")
    @Icon("16x16/copy.svg")
    public Action copyAction;
    @Text("ui.backward")
    public Action backAction;
    @Text("ui.forward")
    public Action forwardAction;
    @Text("edit.paste")
    @Icon("16x16/paste.svg")
    public Action pasteAction;
    @Text(value = "ui.attachFile", postfix = "...")
    Action attachAudioClipAction;
    @Text(value = "ui.record", postfix = "...")
    Action recordAudioClipAction;
    @Text("ui.play")
    Action playAudioClipAction;
    @Text(value = "edit.delete", postfix = "...")
    Action deleteAudioClipAction;
    public Action selectAllAction;
    public Action copyFiltersAction;
    public Action pasteFiltersAction;
    public Action removeFiltersAction;
    public Action invertSelectionAction;
    @Text("ui.details")
    @ToolTipText("ui.doubleClickToEdit")
    public ToggleAction detailsLabelTypeAction;
    @Text("ui.caption")
    public ToggleAction captionLabelTypeAction;
    @Text("edit.titleLabel")
    public ToggleAction titleLabelTypeAction;
    @Text("ui.fileName")
    public ToggleAction fileNameLabelTypeAction;
    @Text("edit.keywords")
    public ToggleAction keywordsLabelTypeAction;
    @Icon("16x16/ordering.svg")
    public Action flipProjectOrderingAction;
    @ToolTipText("ui.newProjectMenu")
    @Icon("16x16/plain-plus.svg")
    public Action newProjectAction;
    @ToolTipText("ui.projectGallery")
    @Icon("16x16/view-gallery.svg")
    public Action projectGalleryAction;
    @Text("ui.applyToSubFolders")
    @ToolTipText("ui.applyToSubFoldersToolTip")
    public Action applyOrderingToSubFoldersAction;
    /**
     * Groups the five label type toggles as rounded buttons; updateLabelTypeActions keeps their
     * selection in step with the config.
     */
    JRoundedToggleButtonGroup labelTypeButtonGroup;

    public ToggleAction orderByNameAction;
    public ToggleAction orderByLastModifiedDateAction;
    public ToggleAction orderByAddedDateAction;
    public ToggleAction orderByCameraDateAction;
    public ToggleAction orderByRatingAction;
    public ToggleAction orderByTitleAction;
    public ToggleAction orderByCommentAction;
    public ToggleAction orderByCategoryAction;
    public ToggleAction orderByExtensionAction;
    public ToggleAction customOrderingAction;
    public ToggleAction useMileNixOrderingAction;
    public ToggleAction reverseOrderingAction;
    public ToggleAction foldersFirstAction;
    public ToggleAction orderFoldersByNameAction;
    public ToggleAction orderFoldersByLastModifiedDateAction;
    public ToggleAction orderFoldersByAddedDateAction;
    public ToggleAction reverseFolderOrderingAction;

    public Action shuffleAction;

    @Icon("16x16/music-note.svg")
    @Text("ui.audioClip")
    private JMenu audioClipMenu;
    private JMenu imageFiltersMenu;

    private Action includeNodeAction;
    private Action excludeNodeAction;
    private Action deleteNodeAction;
    private Action renameNodeAction;
    @Text("ui.labelType")
    private JMenu labelTypeSubMenu;
    @Text("edit.rating")
    private JMenu ratingSubMenu;
    @Text("edit.flag")
    private JMenu flagSubMenu;
    private JMenu orderingSubMenu;
    private JMenu folderOrderingSubMenu;
    /**
     * Outer split, laid out in init: project bar and folder tree on the left; tool bar, tabs and
     * view cards on the right.
     */
    public final JSplitPane splitPane;
    private final JScrollPane treeScrollPane;
    private final JScrollPane explorerScrollPane;
    private FileChooser addFileChooser;
    /**
     * Holds no model until setRootFolder installs one built from FolderTreeNode nodes; its
     * selection listener is what views a folder.
     */
    final JTree tree;
    @ToolTipText("ui.projectOrderingToolTip")
    public JComboLabel<Config.ProjectOrdering> projectOrdering;
    private JPlainButton flipProjectOrderingButton;
    private JPlainButton newProjectButton;
    private JPlainButton projectGalleryButton;
    public final MileNixManager albumManager;
    public JCardPanel viewPanel;
    private JTabButtonBar viewModeBar;
    private final JToggleButton previewButton;
    public JPanel notificationPanel;
    public JPanel explorerCard;
    private JFrame previewWindow;
    public BrowserPanel browserPanel;
    public JSharePanel sharePanel;
    public JPanel leftPanel;
    public final WordList knownKeywords;
    public final JTagPicker tagPicker;
    public final JCleanToolBar toolBar;
    JFilterBar filterBar;
    public JFolderPropertyPanel folderPropertyPanel;
    JAddressBar addressBar;
    public JSplitPane explorerSplitPane;
    public JPanel albumsPanel;
    private JComponent notification;
    public JPanel rightPanel;
    public JPanel topPanel;
    private final JWelcomePanel welcomePanel;
    public JExplorerPanel explorer;
    public JEditPanel editor;
    /**
     * componentPopup is shown for an object, brokenLinkPopup instead when the object's file no
     * longer resolves, explorerPopup for the empty area of the explorer and treeNodePopup for tree
     * nodes.
     */
    JPopupMenu explorerPopup;
    JPopupMenu componentPopup;
    JPopupMenu brokenLinkPopup;
    JPopupMenu treeNodePopup;
    JMenu templatesMenu;
    public JCheckBoxMenuItem hideExcludedMenuItem;
    public JCheckBoxMenuItem addressBarMenuItem;
    JCheckBoxMenuItem filterBarMenuItem;
    JCheckBoxMenuItem useAsFolderThumbnailMenuItem;
    /**
     * Private copy of an object's filter list, filled by copyFiltersAction and pasted by
     * pasteFiltersAction; it does not touch the system clipboard.
     */
    private FilterList imageFilterClipboard;
    @Text("ui.effectsPanel")
    private JEffectsMenu effectsMenu;
    @Text("edit.organize")
    private JMenu componentOrganizeMenu;
    @Text("edit.orderSelectedBy")
    private JMenu orderSelectedByMenu;
    @Text("edit.organize")
    private JMenu explorerOrganizeMenu;
    @Text("ui.extensions")
    public final JMenu extensionsMenu;
    /**
     * Hidden until a skin registers a builder through onContextMenu.
     */
    public final JMenu skinContextMenu;
    /**
     * Created hidden. Its click handler looks up the enclosing object and opens that object's
     * popup.
     */
    @Text(value = "ui.more", postfix = "...")
    @Icon("16x16/menu-white.svg")
    JButton glassButton;
    /**
     * Background thread that watches the current folder and refreshes the
     * view after external file system changes.
     */
    final RenderThread renderThread;

    /**
     * The image thumbnail cache.
     */
    ImageCache imageCache;

    @Text("edit.exclude")
    @ToolTipText("edit.excludeToolTip")
    @Icon("16x16/exclude.svg")
    public Action excludeSelectedAction;
    @Text("edit.wrapInFolder")
    public SmartAction wrapInFolderAction;
    @Text(value = "edit.flatten", postfix = "...")
    public SmartAction flattenAction;
    @Text(value = "edit.groupAlpha", postfix = "...")
    public SmartAction groupAlphabeticallyAction;
    @Text(value = "edit.groupByDate", postfix = "...")
    public SmartAction groupByDateAction;
    @Text(value = "edit.groupByPlace", postfix = "...")
    public SmartAction groupByPlaceAction;
    @Text(value = "edit.groupByKeywords", postfix = "...")
    public SmartAction groupByKeywordsAction;
    @Text(value = "edit.groupByCreator", postfix = "...")
    public SmartAction groupByCreatorAction;
    @Text(value = "edit.groupByCalendar", postfix = "...")
    public SmartAction groupByCalendarAction;
    @Text("edit.shuffleOrdering")
    public SmartAction shuffleSelectedAction;

    @Text(value = "print.print", postfix = "...")
    @Icon("16x16/printer.svg")
    public SmartAction printAction;

    JMenuButton addButton;
    // For page
    @ToolTipText("edit.newPage")
    @Icon("16x16/new-page.svg")
    JMenuButton newPageButton;

    /**
     * True once the pointer has moved more than 4 pixels since the last press on an object;
     * mouseReleased reads it so a drag keeps the whole selection.
     */
    private boolean draggingObjects;
    /**
     * Last contents read from the system clipboard by flavorChange, or null when they could not be
     * read; updatePasteAction decides from it.
     */
    private Transferable clipboardContents;
    /**
     * Moved from the old root to the new one by setRootFolder, so only the current root's renames
     * reach the frame.
     */
    private PropertyChangeListener rootNameChangeListener;
    /**
     * Repaints the explorer when the current folder's representing object changes.
     */
    private PropertyChangeListener representingAlbumObjectListener;

    /**
     * Walks the list depth first. Plain folders are descended into, each link gets a copy job on
     * the queue, and other objects are skipped. A link to a folder is submitted as one job and is
     * not walked. The caller waits for the jobs with awaitCompletion.
     */
    private void convertLinkToCopyFolder(List<AlbumObject> list, MonitoredWorkQueue queue) {
        for (AlbumObject ao : list) {
            if (!ao.isLink()) {
                if (ao.isFolder()) {
                    convertLinkToCopyFolder(ao.getChildren(), queue);
                }
                continue;
            }
            queue.submit(() -> {
                // The link's resolved target is the source, and the link's name is shown as the
                // queue's progress message.
                File src = LinkFile.getResolvedTarget(ao);
                queue.setMessage(ao.getName());
                // The destination sits in the link's parent folder under the link file's own name.
                File target = new File(ao.getParent().getFile(),
                        ao.getFile().getName());
                // A directory target is created first; the copy call then runs for directories and
                // files alike.
                if (src.isDirectory()) {
                    target.mkdir();
                }
                IO.copyFile(src, target);
            });
        }
    }

    /**
     * Returns the child index of the list's first element in the explorer. If that element is not
     * among the children, it returns the child count, so insertion falls back to the end. For
     * example, children A, B, C, D with head C give 2, and a head not among them gives 4. An empty
     * list also gives the child count.
     */
    private int getClosestIndex(List<MileNixObject> list) {
        int insertIndex = -1;
        MileNixObject head = list.isEmpty() ? null : list.get(0);
        Component[] comps = explorer.getComponents();
        for (int i = 0; i < comps.length; i++) {
            // Compared by identity, so only the very component in the list matches.
            if (comps[i] == head) {
                insertIndex = i;
                break;
            }
        }
        if (insertIndex == -1) {
            insertIndex = comps.length;
        }
        return insertIndex;
    }

    /**
     * When the selection is empty, this falls back to every child of the explorer, added to the
     * list returned by the selection model. Each child is cast to MileNixObject, so the explorer
     * must hold only such components. An empty view gives an empty list.
     */
    private List<MileNixObject> getSelectedOrAll() {
        List<MileNixObject> selected = explorer.selectionModel.getSelectedObjects();
        if (selected.isEmpty()) {
            for (Component comp : explorer.getComponents()) {
                selected.add((MileNixObject) comp);
            }
        }
        return selected;
    }

    /**
     * Shared logic for commands that reorder the chosen objects in place. It takes the selection
     * (or all objects), notes where the first one sits, lets rearrange reorder the list, then
     * moves the components to that index in the new order. It also switches the folder to custom
     * ordering so the arrangement is kept.
     */
    private abstract class RearrangeSelectedAction extends SmartAction {

        public RearrangeSelectedAction() {
        }

        protected abstract void rearrange(ActionEvent e, List<MileNixObject> selected);

        @Override
        public void actionPerformed(ActionEvent e) {
            // With nothing in the view even the fallback is empty, and the command does nothing.
            List<MileNixObject> selectedJAO = getSelectedOrAll();
            if (selectedJAO.isEmpty()) {
                return;
            }
            // Taken before rearrange, because sorting or shuffling changes which object is first
            // in the list.
            int insertIndex = getClosestIndex(selectedJAO);
            rearrange(e, selectedJAO);
            // Component order changes under the AWT tree lock, so layout does not see a half-moved
            // list.
            synchronized (explorer.getTreeLock()) {
                int i = 0;
                for (MileNixObject jao : selectedJAO) {
                    // Each object goes to the next slot counting up from insertIndex. Example:
                    // with children A, B, C, D, where B and D are chosen and sorted to D, B,
                    // insertIndex is 1. D moves to slot 1, giving A, D, B, C; then B moves to slot
                    // 2, leaving A, D, B, C.
                    explorer.setComponentZOrder(jao, insertIndex + i++);
                }
            }
            explorer.validate();
            explorer.repaint();
            // Scrolls to the union of the bounds of the first and last objects in the new order.
            explorer.scrollRectToVisible(selectedJAO.get(0).getBounds().
                    union(selectedJAO.get(selectedJAO.size() - 1).getBounds()));
            try {
                // Records this command, with an "order selected by" label, as the frame's last
                // tool.
                MileNixContext.getInstance().getFrame().actions.setLastTool(
                        this, Msg.get("edit.orderSelectedBy") + " " 
                        + getValue(Action.NAME));
                // Announces the reorder to the explorer's structure listeners, with a message
                // holding the count and the command name.
                explorer.fireStructureChanged(new StructureEvent(this, selectedJAO,
                        Msg.get("edit.reorderedNItems", selectedJAO.size(), ((String) getValue(Action.NAME)))));
                // Switching to custom ordering keeps the hand-made order. This call and the menu
                // updates stay inside the try because setOrdering can throw IOException, which is
                // then shown in an error dialog.
                currentFolder.setOrdering(AlbumObject.Ordering.custom);
                customOrderingAction.setSelected(true);
                handleDisablingOfOrderingMenus();
                // Same message as the structure event, for the status bar.
                parent.statusBar.setText(Msg.get("edit.reorderedNItems", selectedJAO.size(), ((String) getValue(Action.NAME))));
            } catch (IOException ex) {
                Debug.showErrorDialog(MileNixExplorer.this, ex);
                Logger.getLogger(MileNixExplorer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

    /**
     * Sorts the chosen objects by one AlbumObject.Ordering. Its menu text is the ordering's name
     * and is set again whenever the "language" config property changes.
     */
    private class OrderSelectedAction extends RearrangeSelectedAction {

        private AlbumObject.Ordering ordering;

        public OrderSelectedAction(AlbumObject.Ordering ordering) {
            super();
            this.ordering = ordering;
            updateTexts();
            Config.getConfig().addPropertyChangeListener("language",
                    evt -> updateTexts()
            );
        }

        private void updateTexts() {
            putValue(NAME, ordering.toString());
            putValue(SHORT_DESCRIPTION, Msg.get("edit.orderSelectedByToolTip"));
        }

        @Override
        protected void rearrange(ActionEvent e, List<MileNixObject> selected) {
            // Holding Shift or Alt passes true to getComparator; what that flag changes is up to
            // the ordering.
            final Comparator<AlbumObject> aoCmp = ordering.getComparator((e.getModifiers() & (ActionEvent.SHIFT_MASK | ActionEvent.ALT_MASK)) != 0);
            // Compares the components through their ao values with the ordering's comparator;
            // Collections.sort is stable, so equal ones keep their current order.
            Collections.sort(selected, (MileNixObject jao1, MileNixObject jao2) -> aoCmp.compare(jao1.ao, jao2.ao));
        }
    }

    /**
     * Root folder property holding the path of the folder last viewed; rememberLastLocation writes
     * it and selectRootFolderInTreeView reads it.
     */
    private static final String LAST_LOCATION_KEY = "lastLocation";

    /**
     * Builds a three-step guided flow (the welcome prompt, then the settings panel's make-album
     * button, then its publish button), installs it on the frame and animates it.
     */
    public void animateWorkflow() {
        JWorkFlow workFlow
                = new JWorkFlow(welcomePanel.promptPanel);
        workFlow.addStep(new JWorkFlowStep(1, welcomePanel.promptPanel));
        workFlow.addStep(new JWorkFlowStep(2, parent.mainSettingsPanel, "makeAlbumButton"));
        workFlow.addStep(new JWorkFlowStep(3, parent.mainSettingsPanel, "publishButton"));
        workFlow.install(parent);
        workFlow.setAnimate(true);
    }

  /**
   * Builds every action, the components and the listeners in a fixed order. The actions are
   * anonymous classes and lambdas that read fields such as parent and explorer only when they run,
   * which is why they can be created before those fields are assigned. After parent is set, the
   * dependent panels are made and init lays everything out and binds keys; the render thread
   * starts last, once the panels it reads exist.
   */
  public MileNixExplorer(MileNixFrame parent) {
    // Registers with the shared context before any of the parts below are built.
    MileNixContext.getInstance().setExplorer(this);
    startingPoint = new Point(0, 0);
    historyNavigator = new HistoryNavigator(this);
    // Minimum 30, maximum 170, starting value 100.
    thumbZoomSlider = new JPlainSlider(30, 170, 100);
    // Reads currentFolder when it fires, which happens only after viewFolder has installed it on a
    // folder.
    orderingListener = evt -> {
      JFadingText fadingText = new JFadingText(Msg.get("ui.orderingHint", currentFolder.getOrdering().toString()), MileNixExplorer.this);
      fadingText.install(MileNixContext.getInstance().getFrame());
      updateOrderingMenus();
    };
    // Goes through redraw, so a burst of model changes rebuilds the view once.
    modelChangedListener = evt -> redraw();
    templateListener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The clicked item's component name, set when the menus are built, is the template file
        // name; the new page takes that name and uses the template file as its source.
        File skinDir = Config.getConfig().chainedSkinsDir.getFile(MileNixExplorer.this.parent.engine.getSkin());
        File templatesDir = new File(skinDir, "templates");
        File templateFile = new File(templatesDir, ((JMenuItem) e.getSource()).getName());
        try {
          // The page is created in the model and its component added at the same index, so model
          // and view order agree; renaming starts right away.
          int insertIndex = explorer.findInsertIndex();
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
    // Shows a file chooser for files and folders on its own thread, then passes the chosen files
    // to the explorer to be added.
    this.addAction = new AbstractAction() {
      {
        putValue(ACCELERATOR_KEY, ctrlShiftA);
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        new Thread(() -> {

          Tracer.getInstance().trace("add button clicked");
          explorer.closestObject = null;
          addFileChooser = ChooserFactory.createFilesChooser(parent);
          Preferences prefs = Preferences.userNodeForPackage(MileNix.class);
          // The directory used last is stored under "initialPicturesPath" in the user preferences
          // node of the MileNix package.
          String initialPicturesPath = prefs.get("initialPicturesPath", null);
          if (initialPicturesPath != null) {
            addFileChooser.setCurrentDirectory(new File(initialPicturesPath));
          } else {
            // My Pictures
            String myPicturesPath = System.getProperty("my.pictures.path");
            // Without a remembered directory the "my.pictures.path" system property is tried; when
            // that is unset too, the chooser keeps its default directory.
            if (myPicturesPath != null) {
              File myPicturesDir = new File(myPicturesPath);
              addFileChooser.setCurrentDirectory(myPicturesDir);
            }
          }
          addFileChooser.setDialogTitle(Msg.get("ui.addImagesTooltip"));
          addFileChooser.setDialogType(JFileChooser.CUSTOM_DIALOG);
          addFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
          addFileChooser.addActionListener(e1 -> {
            if (e1.getActionCommand().equals(JFileChooser.APPROVE_SELECTION)) {
              // The directory is remembered only when the user approves, so a cancelled dialog
              // leaves the stored one unchanged.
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
          // Thumbnails in the chooser follow the preferences check box; null keeps the default
          // file view.
          addFileChooser.setFileView(parent.preferencesWindow.thumbnailsInFileChooser.isSelected() ? new ThumbnailFileView() : null);
          addFileChooser.showDialog(parent, Msg.get("add"));
        }, "File chooser thread").start();
      }
    };

    // Same behaviour as addAction under another text and icon, for the add button's menu.
    addFromDiskAction = new AliasAction(addAction);
    addFromPhoneAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        FileReceivingServer.show(MileNixExplorer.this);
      }
    };
    // Starts disabled; viewFolder enables it whenever the folder viewed has a parent.
    this.parentFolderAction = new AbstractAction() {
      {
        setEnabled(false);
        putValue(ACCELERATOR_KEY, backspace);
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        if (currentFolder != null && currentFolder.getParent() != null) {
          try {
            // Selecting the parent path makes the tree selection listener view it. When the tree
            // has no selection path this call throws, and the fallback reaches the parent through
            // selectNode instead.
            tree.setSelectionPath(tree.getSelectionPath().getParentPath());
          } catch (Exception ex) {
            selectNode(currentFolder.getParent());
          }
        }
      }
    };
    // Its SELECTED_KEY is toggled by the check box menu item and by closeFilterBarAction; the
    // bar's visibility follows it.
    this.filterBarAction = new AbstractAction() {
      {
        putValue(SELECTED_KEY, false);
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

      }

      @Override
      public void actionPerformed(ActionEvent e) {
        filterBar.setVisible(((Boolean) getValue(SELECTED_KEY)).booleanValue());
        // An opened bar gets keyboard focus in its keywords field. The filters are then applied
        // again, since applyFilter uses the bar only while it is visible.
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

        // Selected restores the split to its preferred sizes, showing the property panel again.
        if (getValue(SELECTED_KEY) == Boolean.TRUE) {
          explorerSplitPane.resetToPreferredSizes();
        } else {
          // collapse the property panel through the divider's one-touch button
          BasicSplitPaneUI ui = (BasicSplitPaneUI) explorerSplitPane.getUI();
          // Child 1 of the divider is the second one-touch button, which exists because init makes
          // the split pane one-touch expandable.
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
    // Enabled only while a project is loaded and the preview is integrated; setEnabled ignores its
    // argument and works this out again on each call.
    this.previewAction = new AbstractAction() {
      {
        // A change of preview mode re-evaluates enabling and moves the browser panel between the
        // card panel and the preview window.
        Config.getConfig().addPropertyChangeListener("previewMode", evt -> {
          setEnabled(Config.PreviewMode.integrated == evt.getNewValue());
          setPreviewMode((Config.PreviewMode) evt.getNewValue());
        });
        setEnabled(true);
      }

      @Override
      public void setEnabled(boolean newValue) {
        // Also runs from the initializer while parent is still unset, which isProjectLoaded
        // allows.
        super.setEnabled(isProjectLoaded() && Config.getConfig().getPreviewMode() == Config.PreviewMode.integrated);
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        parent.actions.viewAlbumAction.actionPerformed(e);
      }
    };
    // Opens the single selected object: a web page goes to the text editor when an event is given,
    // anything else to the edit view. When getSingleSelected gives null, the current folder is
    // edited.
    this.propertiesAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        MileNixObject jao = explorer.selectionModel.getSingleSelected();
        if (jao != null) {
          // A null event skips the text editor, so a call made with null opens web pages in the
          // edit view too.
          if (jao.ao.getCategory() == Category.webPage && e != null) {
            // A dynamic link file gets a warning first, and cancelling stops the edit.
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
          setEditView(currentFolder);
        }
      }
    };
    // Toggles the focused object as the folder's representing object: choosing the current one
    // again clears it. It expects a focused object.
    this.useAsFolderThumbnailAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        MileNixObject jao = explorer.selectionModel.getFocusedObject();
        if (jao.ao == currentFolder.getRepresentingAlbumObject()) {
          currentFolder.setRepresentingAlbumObject(null);
        } else {
          currentFolder.setRepresentingAlbumObject(jao.ao);
        }
      }
    };
    // Copies the targets of the selected links into the album and waits until the queue is done.
    // It then drops the cached children, reloads the tree node and rebuilds the view so the copies
    // show.
    this.convertLinkToCopyAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        final MonitoredWorkQueue queue = new MonitoredWorkQueue(MileNixExplorer.this, Msg.get("edit.convertLinkToCopy"));
        convertLinkToCopyFolder(explorer.listSelectedAlbumObjects(), queue);
        queue.awaitCompletion();
        currentFolder.invalidate();
        refreshCurrentNode();
        viewFolder(currentFolder);
      }
    };
    // Creates an empty page named from the localized "new page" text plus ".htt" at the insert
    // position, then starts renaming it.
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
        // The dialog gets the insert position, so the new location lands where a new page would.
        JWebLocationEditPanel.openDialog(parent, currentFolder, explorer.findInsertIndex());
      }
    };

    // Creates a folder at the insert position and starts renaming it. With Shift held and an
    // ordering other than custom, createFolder gets -1 instead of the index while the component
    // still goes to insertIndex; under custom ordering Shift changes nothing.
    this.newFolderAction = new AbstractAction() {
      {
        putValue(ACCELERATOR_KEY, ctrlShiftN);
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        try {
          int insertIndex = explorer.findInsertIndex();
          int ii;
          if (!currentFolder.getOrdering().equals(AlbumObject.Ordering.custom) && (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0) {
            ii = -1;
          } else {
            ii = insertIndex;
          }
          AlbumObject ao = currentFolder.createFolder(ii, Msg.get("edit.newFolder"));
          MileNixObject jao = addJAO(insertIndex, ao);
          explorer.validate();
          explorer.repaint();
          // The tree node is reloaded so the new folder shows in the tree too.
          refreshCurrentNode();
          jao.setRenaming();
          // Scrolling is posted to run after the events already queued by the steps above.
          SwingUtilities.invokeLater(() -> explorer.scrollRectToVisible(jao.getBounds()));
        } catch (IOException ex) {
          Debug.showErrorDialog(MileNixExplorer.this, ex);
        }
      }
    };
    // The slider clamps its value to 30..170, so zooming in from 165 gives 170, and further
    // presses keep it there.
    this.zoomInAction = new AbstractAction() {
      {
        putValue(ACCELERATOR_KEY, ctrlPlus);
      }

      @Override
      public void actionPerformed(ActionEvent e) {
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
        // 100 is the slider's starting value, a scale of 1.0.
        thumbZoomSlider.setValue(100);
      }
    };
    // Sets use-original on the selected images and videos and skips other categories. Turning it
    // on first turns include-original off and applies that, since the two flags exclude each
    // other.
    this.useOriginalAction = new ToggleAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (isSelected()) {
          includeOriginalAction.setSelected(false);
          includeOriginalAction.actionPerformed(e);
        }
        List<MileNixObject> list = getSelectMileNixObjects();
        for (MileNixObject jao : list) {
          Category cat = jao.ao.getCategory();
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
    // Each orientation action works through changeOrientation on the selection, or on the image
    // open in the editor.
    this.rotateLeftAction = new LambdaAction<>((e) -> adjustOrientation(false)).track();
    this.rotateRightAction = new LambdaAction<>((e) -> adjustOrientation(true)).track();
    this.flipAction = new LambdaAction<>((e) -> flip()).track();

    // Starts a move of the selection and puts the selected objects on the system clipboard;
    // pasteAction checks for a pending move first. The selection listener enables it while
    // anything is selected.
    this.cutAction = new AbstractAction() {
      {
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        setEnabled(false);
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        List<MileNixObject> selected = getSelectMileNixObjects();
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
        // Resets the explorer's move state before copying, because pasteAction checks that state
        // before anything else.
        explorer.resetMove();
        List<MileNixObject> selected = getSelectMileNixObjects();
        if (selected.size() > 0) {
          Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
          clipboard.setContents(new AlbumObjectTransferable(explorer.listSelectedAlbumObjects()), MileNixExplorer.this);
        }
      }
    };

    // Alt+Left and Alt+Right; bindKeys reads these accelerators back from the actions.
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
    // Enabled from the cached clipboard contents. A paste completes a pending move first;
    // otherwise it adds a file list; otherwise it writes a copied details field into every
    // selected object.
    this.pasteAction = new AbstractAction() {
      {
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // Each clipboard flavor change refreshes the cache and the action's state.
        clipboard.addFlavorListener(fl ->  flavorChange());        
        try {
          // A first read at construction. explorer is still unset here, so the update can throw;
          // the flavor listener sets the state later.
          flavorChange();
        } catch (IllegalStateException | NullPointerException ex) {
        }
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // Read again at paste time instead of taken from the cache.
        Transferable t = clipboard.getContents(explorer);
        try {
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
            // Pasting a field into more than one object asks first, naming the action and the
            // count.
            if(selectionCount > 1) {
              int answer = JOptionPane.showConfirmDialog(MileNixExplorer.this, 
                      Msg.get("ui.multipleOperationConfirmation", (String) getValue(NAME), selectionCount),
                      (String) getValue(NAME), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
              if(answer!=JOptionPane.YES_OPTION) {
                return;
              }
            }
            // forSelected gets the field's type name as the edit name, and the field's saver
            // writes the copied string into each selected object.
            explorer.forSelected(field.type.toString(), jao -> field.saver.accept(jao.ao, clip.stringValue));
          }
        } catch (IOException | UnsupportedFlavorException ex) {
          Debug.showStackTraceDialog(MileNixExplorer.this, ex);
          ex.printStackTrace();
        }
      }
    };

    // Each audio clip action builds a fresh JAudioClipPanel for the single selected object and
    // does nothing when getSingleSelected gives null.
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
    // Counts the selected objects whose properties hold "audioClipPath" and asks once when there
    // is at least one. It then sets the clip of each such object to null; with none, no question
    // is asked and nothing changes.
    this.deleteAudioClipAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        long count = explorer.objects().filter(jao->jao.isSelected()).filter(jao -> jao.ao.getProperties().containsKey("audioClipPath")).count();
        explorer.listSelectedAlbumObjects();
        if (count > 0) {
          int answer = JOptionPane.showConfirmDialog(MileNixExplorer.this, Msg.get("edit.deletePermanentlyInfo", count), Msg.get("edit.deleteFilesTitle"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
          if (answer != JOptionPane.YES_OPTION) {
            return;
          }
        }
        // Casts to AlbumObjectImpl, the class that has setAudioClip.
        explorer.objects().filter(jao->jao.isSelected()).map(jao -> jao.ao).filter(ao -> ao.getProperties().containsKey("audioClipPath")).forEach( ao -> ((AlbumObjectImpl) ao).setAudioClip(null));
      }
    };

    // The label type toggles only write the config; the "labelType" listener from initListeners
    // then ticks the toggles and sets up each object's view mode again.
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

    // Steps the label to the next project ordering, stores it in the config, reorders the project
    // list and saves the preferences.
    flipProjectOrderingAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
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
    
    // Copies the current folder's ordering, folder ordering, folders-first setting and both
    // reverse flags to every descendant folder that still exists on disk, then invalidates each so
    // it lists in the new order. Work runs this from a parallel stream and shows the result.
    this.applyOrderingToSubFoldersAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The source of the settings is taken once, so every folder gets the same values.
        AlbumObject cf = getCurrentFolder();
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

    // The order of the actions here is the order of the rounded buttons.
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
    // No model until setRootFolder installs one.
    tree = new NonCollapsableJTree((TreeModel) null);

    // Offers every Config.ProjectOrdering; init selects the configured one.
    projectOrdering = new JComboLabel<>(Config.ProjectOrdering.values());

    flipProjectOrderingButton = new JPlainButton(flipProjectOrderingAction);

    newProjectButton = new JPlainButton(newProjectAction);
    projectGalleryButton = new JPlainButton(projectGalleryAction);

    viewPanel = new JCardPanel();
    viewModeBar = new JTabButtonBar();
    // Created in the bar here; init removes it again, and setPreviewMode adds it back only for the
    // integrated preview.
    previewButton = viewModeBar.createToggleButton(previewAction);

    notificationPanel = new JPanel(new BorderLayout());

    explorerCard = new JPanel(new BorderLayout());

    // Built up front so it exists in either preview mode; setPreviewMode decides whether the
    // browser panel sits in it.
    previewWindow = new JPreviewWindow();

    sharePanel = new JSharePanel(MileNixContext.getInstance());

    leftPanel = new JPanel(new BorderLayout());
    knownKeywords = new WordList();
    tagPicker = new JTagPicker(knownKeywords.getModel());

    toolBar = new JCleanToolBar();
    // These panels receive this while parent is still unassigned.
    filterBar = new JFilterBar(this);

    folderPropertyPanel = new JFolderPropertyPanel(this);
    addressBar = new JAddressBar(this);

    // The explorer scroll pane goes on the left and folder properties on the right;
    // folderPropertiesAction collapses and restores the right side.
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
      // Toggles inclusion from the first selected object's state: if it is included, every
      // selected object is excluded, else every one is included. Example: with A included and B
      // excluded, both end up excluded.
      List<MileNixObject> list = getSelectMileNixObjects();
      if (list.isEmpty()) {
        return;
      }
      MileNixObject first = list.get(0);
      boolean include = true;
      if (first != null && first.isIncluded()) {
        include = false;
      }
      // When excluding, the synchronizer's delete is called for each object before its flag
      // changes.
      AlbumSynchronizer sync = new AlbumSynchronizer(parent().engine);
      // All changes form one undo group; the finally block ends the group even when an IOException
      // stops the loop partway.
      UndoableGroupEdit edit = new UndoableGroupEdit(Msg.get("edit.exclude"));
      UndoHandler.getInstance().undoableEditHappened(this, edit);
      try {
        for (MileNixObject jao : list) {
          if (!include) {
            sync.delete(jao.ao);
          }
          jao.setIncluded(include);
          // Reapplied so an excluded object disappears while excluded objects are hidden.
          applyFilter(jao);
        }
      } catch (IOException ex) {
        Debug.showFriendlyErrorDialog(this, ex);
      } finally {
        edit.end();
        UndoHandler.getInstance().update();
      }
      // Repainted so the tree nodes can show the new inclusion state.
      tree.repaint();
    }).track().accelerator(minus);

    // Makes a new folder at the position of the first chosen object (the first object when nothing
    // is selected). It moves every chosen object into the folder and removes their components, all
    // in one undo group; renaming the folder starts at once.
    wrapInFolderAction = new LambdaAction<>(e -> {
      Tracer.getInstance().trace("Wrap in folder");
      UndoableGroupEdit wrapInFolderEdit = new UndoableGroupEdit(Msg.get("edit.wrapInFolder"));
      UndoHandler.getInstance().undoableEditHappened(this, wrapInFolderEdit);
      try {
        List<MileNixObject> selected = getSelectedOrAll();
        int insertIndex = getClosestIndex(selected);
        // Inserting at insertIndex pushes the first chosen object one place right, which does no
        // harm since its component is removed below.
        AlbumObject ao = currentFolder.createFolder(insertIndex, Msg.get("edit.newFolder"));
        MileNixObject newFolder = addJAO(insertIndex, ao);
        newFolder.setRenaming();
        for (MileNixObject jao : selected) {
          jao.ao.moveTo(newFolder.ao);
          explorer.remove(jao);
        }
        // The new folder drops its cached children so it lists what was moved in.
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

    // The organize commands below share one pattern. Each takes the selection (or every object),
    // maps it to album objects, finds the first one's position and opens a dialog for the current
    // folder with that insert index; only the dialog class differs.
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

    // Grouping by calendar is the only organize command without an accelerator.
    groupByCalendarAction = new LambdaAction<>(e -> {
      List<MileNixObject> selectedJAO = getSelectedOrAll();
      List<AlbumObject> selected = selectedJAO.stream().map(jao -> jao.ao).collect(Collectors.toList());
      int insertIndex = getClosestIndex(selectedJAO);
      JOrganizeDialog dialog = new JCalendarGroupingDialog(parent(), selected, currentFolder, insertIndex);
      dialog.setVisible(true);
    }).track();

    // Shuffles the chosen objects, which RearrangeSelectedAction then places from the first one's
    // position and keeps as custom ordering.
    shuffleSelectedAction = new RearrangeSelectedAction() {
      @Override
      protected void rearrange(ActionEvent e, List<MileNixObject> selected) {
        Collections.shuffle(selected);
      }
    };

    // The dialog is built once with the frame's context; its title changes when objects are
    // selected.
    printAction = new LambdaAction<>(e -> {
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

    // The menu is rebuilt each time it opens: add from disk, add from phone, then the import
    // actions of the plugin context.
    addButton = new JMenuButton(addAction) {
      @Override
      protected void onShowMenu() {
        menu.removeAll();
        menu.add(MileNixExplorer.this.addFromDiskAction);
        menu.add(MileNixExplorer.this.addFromPhoneAction);
        menu.addSeparator();
        for (Action a : MileNixContext.getInstance().getPluginContext().getImportActions()) {
          menu.add(a);
        }
      }
    };

    // Rebuilt on each opening like the explorer popup's templates menu. It holds the web location
    // item and the empty page item (enabled only with full site support), plus, if the skin has a
    // templates directory, one item per file that TemplateFilter accepts.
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
        MileNixExplorer.this.newEmptyPageAction.setEnabled(MileNixExplorer.this.isFullSiteSupport());
        menu.add(MileNixExplorer.this.newEmptyPageAction);
        if (templatesDir.exists()) {
          menu.addSeparator();
          for (File f : templatesDir.listFiles(new TemplateFilter())) {
            JMenuItem item = new JMenuItem(f.getName());
            item.setName(f.getName());
            item.addActionListener(MileNixExplorer.this.templateListener);
            menu.add(item);
          }
        }
      }
    };

    draggingObjects = false;

    // Renaming the root folder renames the image directory through the frame; failures are shown
    // in an error dialog.
    rootNameChangeListener = new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent pce) {
        String newName = pce.getNewValue().toString();
        try {
          MileNixExplorer.this.parent.renameImageDirectory(newName);
        } catch (IOException ex) {
          Debug.showErrorDialog(MileNixExplorer.this.parent, ex);
        }
      }
    };

    // The final parent field is assigned only here, just before the panels that take it or its
    // context are created.
    this.parent = parent;
    browserPanel = new BrowserPanel(parent.context, previewWindow);
    // The project manager works with the same folder tree.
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
    // The preview window is two thirds of the screen width, at most 1024, and full screen height.
    // Example: a 1920 by 1080 screen gives 1024 by 1080, and a 1366 wide screen gives a width of
    // 910.
    Rectangle bounds = parent.getGraphicsConfiguration().getBounds();
    previewWindow.setSize(Math.min(bounds.width * 2 / 3, 1024), bounds.height);
    // The transfer handler is given the tree and the project root component; the instance itself
    // is not stored.
    new ExplorerTreeTransferHandler(tree, albumManager.getAlbumRootComponent(), this);
    try {
      // A failing init is printed, and the constructor carries on.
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
      for(c = glassButton.getParent(); c!=null && ! (c instanceof MileNixObject) ;c=c.getParent()){}
      // Outside any object the click is ignored.
      if (c != null) {
        MileNixObject jao = (MileNixObject)c;
        // An unselected object first becomes the only selection, so the popup acts on it; a
        // selected object keeps the whole selection.
        if (!jao.isSelected()) {
          explorer.selectionModel.deselectAll();
          jao.setSelected(true);
          explorer.selectionModel.setFocusedObject(jao);
        }
        // A synthetic right-button event with the popup-trigger flag set lets maybeShowPopup
        // prepare and show componentPopup. Its source is the object and its point is half the
        // button's size, so the popup opens that far from the object's top-left corner.
        maybeShowPopup(new MouseEvent(jao, 0,
            System.currentTimeMillis(), MouseEvent.BUTTON3,
            glassButton.getWidth() / 2, glassButton.getHeight() / 2,
            1, true), componentPopup);
      }
    });
    glassButton.setVisible(false);
    // Started last, after every panel its checks read has been created.
    renderThread = new RenderThread();
    renderThread.start();
  }

  /**
   * Makes a button's font bold and two points larger. Example: a 12 point font becomes 14 point
   * bold.
   */
  private static <T extends AbstractButton> T beefUp(T b) {
    Font f = b.getFont();
    b.setFont(f.deriveFont(Font.BOLD));
    b.setFont(b.getFont().deriveFont(f.getSize2D() + 2.0F));
    return b;
  }

  /**
   * Swaps the notification shown above the view cards and returns the previous one; null only
   * removes the current one.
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

  /**
   * Called by the clipboard flavor listener and once at construction. After a 20 ms pause it reads
   * the system clipboard, keeps null when the clipboard cannot be read (IllegalStateException),
   * and updates pasteAction; an interrupted pause is ignored.
   */
  void flavorChange() {
    try {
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

  /**
   * Paste is enabled for a file list, or for a copied details field while something is selected. A
   * field clip also renames the action after the field's type; anything else restores the plain
   * "paste" name.
   */
  private void updatePasteAction() {
    pasteAction.setEnabled(
            (clipboardContents != null && clipboardContents.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
            || 
            (clipboardContents != null && clipboardContents.isDataFlavorSupported(DetailsEditor.fieldFlavor) && explorer.selectionModel.getSelectionCount() > 0));
    if (clipboardContents != null && clipboardContents.isDataFlavorSupported(DetailsEditor.fieldFlavor)) {
      try {
        DetailsEditor.FieldClip clip = (DetailsEditor.FieldClip) clipboardContents.getTransferData(DetailsEditor.fieldFlavor);
        DetailsEditor.ReadWriteField field = clip.field;
        pasteAction.putValue(Action.NAME, Msg.get("edit.pasteSpecified", field.type.toString()));
      } catch (UnsupportedFlavorException | IOException ex) {
        Logger.getLogger(MileNixExplorer.class.getName()).log(Level.SEVERE, null, ex);
      }
    } else {
      pasteAction.putValue(Action.NAME, Msg.get("edit.paste"));
    }
  }
  private MileNixFrame parent() {
    return parent;
  }

    /**
     * Integrated mode puts the preview button back as a tab and moves the browser panel from the
     * window into a card. Windowed mode removes both and places the browser panel in the window's
     * content pane when that pane is empty. A preview that was showing is shown again in its new
     * place afterwards.
     */
    private void setPreviewMode(Config.PreviewMode mode) {
        boolean previewWasShowing = browserPanel.isShowing();
        if (mode == Config.PreviewMode.integrated) {
            // The contains checks make a repeated call with the same mode do nothing.
            if (!viewModeBar.contains(previewButton)) {
                viewModeBar.add(previewButton, 2);
                if (previewWindow.isVisible()) {
                    previewWindow.setVisible(false);
                }
                previewWindow.remove(browserPanel);
                viewPanel.add(browserPanel, "browserPanel");
                validate();
            }
        } else {
            if (viewModeBar.contains(previewButton)) {
                viewModeBar.remove(previewButton);
                previewButton.setSelected(false);
                viewPanel.remove(browserPanel);
                browserPanel.setVisible(true);
                validate();
                // Leaving integrated mode returns to the explorer, since the preview card is gone.
                setExplorerView();
            }
            if (previewWindow.getContentPane().getComponentCount() == 0) {
                previewWindow.getContentPane().add(browserPanel, BorderLayout.CENTER);
                previewWindow.validate();
            }
        }
        if (previewWasShowing) {
            // Posted to run after the layout changes above.
            SwingUtilities.invokeLater(this::showPreview);
        }
    }

    /**
     * Integrated mode selects the browser card and ticks its tab. Windowed mode shows the preview
     * window, de-iconifies it and brings it to the front in a later event.
     */
    public void showPreview() {
        Tracer.getInstance().trace("preview album", "previewMode:" + Config.getConfig().getPreviewMode().name());
        switch (Config.getConfig().getPreviewMode()) {
            case integrated:
                previewButton.setSelected(true);
                viewPanel.setSelectedCard(browserPanel);
                break;
            case windowed:
                if (!previewWindow.isVisible()) {
                    previewWindow.setVisible(true);
                }
                if (previewWindow.getState() == Frame.ICONIFIED) {
                    previewWindow.setState(Frame.NORMAL);
                }
                SwingUtilities.invokeLater(previewWindow::toFront);
                break;
        }
    }

    /**
     * Appends at the end of the explorer.
     */
    private MileNixObject addJAO(AlbumObject ao) {
        return addJAO(explorer.getComponentCount(), ao);
    }

    /**
     * Wraps ao in a new component and filters and wires it before adding it, so a filtered-out
     * object never appears even briefly.
     */
    private MileNixObject addJAO(int index, AlbumObject ao) {
        MileNixObject jao = new MileNixObject(ao, explorer);
        applyFilter(jao);
        prepareJAO(jao);
        explorer.add(jao, index);
        return jao;
    }

    /**
     * Wires a new object component: focus repaint, Space for the slide show, type-ahead keys, a
     * drag gesture recognizer, the mouse listeners and a "name" listener on its ao. fillView
     * removes that name listener again before discarding components.
     */
    void prepareJAO(MileNixObject jao) {
        jao.addFocusListener(componentFocusListener);
        jao.getInputMap().put(space, "slideShowAction");
        jao.getActionMap().put("slideShowAction", reviewModeAction);
        jao.addKeyListener(explorer.typeNavigator);
        DragSource ds = DragSource.getDefaultDragSource();
        // The drag may link, copy or move.
        final int SELECTED_FILES = DnDConstants.ACTION_LINK | DnDConstants.ACTION_COPY | DnDConstants.ACTION_MOVE;
        ds.createDefaultDragGestureRecognizer(jao,
                SELECTED_FILES, // specifies valid actions!
                new DragGestureButtonFilter(explorer));
        jao.addMouseListener(mouseOnComponentAdapter);
        jao.addMouseMotionListener(mouseMotionOnComponentListener);
        jao.ao.addPropertyChangeListener("name", this);
    }

    /**
     * Rotating and flipping need a non-folder with a displayable image.
     */
    void updateRotateActions(AlbumObject ao) {
        rotateLeftAction.setEnabled(!ao.isFolder() && ao.hasDisplayableImage());
        rotateRightAction.setEnabled(!ao.isFolder() && ao.hasDisplayableImage());
        flipAction.setEnabled(!ao.isFolder() && ao.hasDisplayableImage());
    }

    /**
     * True when the platform's menu shortcut modifier is held during the mouse event: Command on
     * macOS, Ctrl elsewhere. This is the modifier that adds to or removes from a selection.
     */
    public static boolean isPortableControlDown(MouseEvent e) {
        return (e.getModifiersEx() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()) != 0;
    }

    /**
     * Fills r with the rectangle spanned by two corner points given in any order. Example: (10,
     * 40) and (4, 50) give x 4, y 40, width 6, height 10. Null arguments throw.
     */
    private static void points2rect(Point p1, Point p2, Rectangle r) {
        if (p1 == null) {
            throw new NullPointerException("p1 is null");
        }
        if (p2 == null) {
            throw new NullPointerException("p2 is null");
        }
        if (r == null) {
            throw new NullPointerException("r is null");
        }

        r.x = Math.min(p1.x, p2.x);
        r.y = Math.min(p1.y, p2.y);

        r.width = p2.x - p1.x;
        if (r.width < 0) {
            r.width = -r.width;
        }

        r.height = p2.y - p1.y;
        if (r.height < 0) {
            r.height = -r.height;
        }
    }

    /**
     * Shows the popup at the event's point when the event is a popup trigger, and returns whether
     * it did. Callers try it on both press and release, since platforms differ on which one is the
     * trigger. Before the object popup shows, its items are set from the clicked object; the
     * explorer popup gets a fresh templates menu.
     */
    private boolean maybeShowPopup(MouseEvent e, JPopupMenu popup) {
        if (e.isPopupTrigger()) {
            if (popup == componentPopup) {
                MileNixObject jao = (MileNixObject) e.getComponent();
                // A file that no longer resolves switches to the broken link popup; the items
                // below are still prepared.
                if (!LinkFile.exists(jao.ao.getFile(), jao.ao.getEngine())) {
                    popup = brokenLinkPopup;
                }
                Category cat = jao.ao.getCategory();
                includeOriginalAction.setEnabled(cat == Category.image || cat == Category.video);
                includeOriginalAction.setSelected(jao.ao.isIncludeOriginal());
                // Item i of the rating menu stands for rating i, so a negative rating selects the
                // "-" item.
                ratingSubMenu.getItem(Math.max(jao.ao.getRating(), 0)).setSelected(true);
                // The flag items follow the order of the Flag constants.
                flagSubMenu.getItem(jao.ao.getFlag().ordinal()).setSelected(true);
                useOriginalAction.setSelected(jao.ao.isUseOriginal());
                if (cat == Category.video) {
                    includeOriginalAction.putValue(Action.NAME, Msg.get("edit.doNotReEncode"));
                } else {
                    includeOriginalAction.putValue(Action.NAME, Msg.get("edit.includeOriginal"));
                }
                // Only folders and web pages can be hidden.
                hideAction.setEnabled(
                        jao.ao.getCategory() == Category.folder
                        || jao.ao.getCategory() == Category.webPage);
                hideAction.setSelected(jao.ao.isHidden());
                useAsFolderThumbnailMenuItem.setSelected(false);
                // Ticks the thumbnail item when this object represents the current folder.
                if (jao.ao == currentFolder.getRepresentingAlbumObject()) {
                    useAsFolderThumbnailMenuItem.setSelected(true);
                }
                effectsMenu.updateMenuState(jao.ao);
                // Ordering the selection needs at least two selected objects.
                orderSelectedByMenu.setEnabled(explorer.selectionModel.getSelectionCount() > 1);
                int nSelected = explorer.selectionModel.getSelectedObjects().size();
                // Example: three selected objects label the rename item with the "rename N items"
                // text for 3, plus an ellipsis.
                renameAction.putValue(Action.NAME,
                        nSelected > 1
                        ? Msg.get("rename.renameNItems", nSelected) + "..."
                        : Msg.get("edit.renameFile"));
                // The skin's builder fills an emptied menu each time; any Throwable it throws is
                // printed so the popup still opens.
                if (contextMenuListener != null) {
                    skinContextMenu.removeAll();
                    try {
                        contextMenuListener.accept(skinContextMenu);
                    } catch (Throwable t) {
                        t.printStackTrace(System.err);
                    }
                }
            } else if (popup == explorerPopup) {
                // The same template items as the new page button, rebuilt on each opening.
                File skinDir = Config.getConfig().chainedSkinsDir.getFile(parent.engine.getSkin());
                File templatesDir = new File(skinDir, "templates");
                templatesMenu.removeAll();
                templatesMenu.add(newWebLocationAction);
                newEmptyPageAction.setEnabled(isFullSiteSupport());
                templatesMenu.add(newEmptyPageAction);
                if (templatesDir.exists()) {
                    templatesMenu.addSeparator();
                    for (File f : templatesDir.listFiles(new TemplateFilter())) {
                        JMenuItem item2 = new JMenuItem(f.getName());
                        item2.setName(f.getName());
                        item2.addActionListener(templateListener);
                        templatesMenu.add(item2);
                    }
                }
            }

            popup.show(e.getComponent(), e.getX(), e.getY());
            return true;
        }
        return false;
    }

    /**
     * True when the skin has a templates directory or its properties declare full site support.
     */
    private boolean isFullSiteSupport() {
        File skinDir = Config.getConfig().chainedSkinsDir.getFile(parent.engine.getSkin());
        File templatesDir = new File(skinDir, "templates");
        return templatesDir.exists() || parent.engine.getSkinProperties().isFullSiteSupport();
    }

    /**
     * Only folder renames matter, because the tree shows only folders; the tree reload is posted
     * to the event thread.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("name".equals(evt.getPropertyName())) {
            AlbumObject source = (AlbumObject) evt.getSource();
            if (source.isFolder())
            {
                SwingUtilities.invokeLater(this::refreshCurrentNode);
            }
        }
    }

    /**
     * Lays out add with its menu, new folder, new page, exclude, the rotation group, then undo and
     * redo; init appends the zoom slider after glue.
     */
    private void initToolBar() {
        toolBar.add(addButton);
        toolBar.add(newFolderAction, true);
        toolBar.add(newPageButton, true);
        toolBar.add(excludeSelectedAction);
        toolBar.addGroup(rotateLeftAction, rotateRightAction, flipAction);
        toolBar.add(Box.createHorizontalStrut(4));

        toolBar.addSeparator();

        toolBar.addGroup(UndoHandler.getInstance().getUndoAction(), UndoHandler.getInstance().getRedoAction());

        toolBar.add(Box.createHorizontalStrut(4));
    }

    /**
     * Fills a menu with the organize actions. It is called for both the object popup and the
     * explorer popup, so each menu gets its own items sharing the same actions.
     */
    public void populateOrganizeMenu(JMenu menu) {
        menu.add(wrapInFolderAction);
        menu.add(flattenAction);
        menu.add(groupAlphabeticallyAction);
        menu.add(groupByDateAction);
        menu.add(groupByCalendarAction);
        menu.add(groupByPlaceAction);
        menu.add(groupByKeywordsAction);
        menu.add(groupByCreatorAction);
    }

    /**
     * Nothing to release; clipboardContents is refreshed through the flavor listener instead.
     */
    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }

    /**
     * True while the browser card is the selected card.
     */
    public boolean isPreviewTabShowing() {
        return viewPanel.getSelectedCard() == browserPanel;
    }

    /**
     * Switches the render thread's checks for outside changes on or off.
     */
    public void setEnableRefresh(boolean enable) {
        renderThread.setEnableRefresh(enable);
    }

    /** Runs the delayed redraws, so bursts of model changes rebuild the view once. */
    private static final ScheduledExecutorService redrawTimer = Executors.newSingleThreadScheduledExecutor(r -> {
        // A daemon thread, so pending redraws do not keep the JVM running.
        Thread t = new Thread(r, "MileNixExplorer.redraw");
        t.setDaemon(true);
        return t;
    });
    /**
     * Tab buttons created in init; the view methods tick them when they switch cards.
     */
    private JToggleButton explorerButton;
    private JToggleButton editButton;
    private JToggleButton shareButton;

    /**
     * Creates the actions, menus and listeners the constructor leaves out, lays out the panel and
     * binds the keys. Called once from the constructor, after parent is set.
     */
    private void init() {
        // Ten images at 640 by 480 until viewFolder reads the engine's image size.
        imageCache = new ImageCache(IMAGE_CACHE_SIZE, new Dimension(640, 480));
        // Order matters: the menus use the actions, the listeners use menus and actions, and the
        // layout and texts below use all of them.
        initActions();
        initMenus();
        initListeners();

        // Layout: project list and folder tree on the left, tool bar and view cards on the right
        explorer.setIconScale(thumbZoomSlider.getValue() / 100.0);
        explorer.configureKeys(explorerScrollPane);
        explorerScrollPane.setViewportView(explorer);
        // 16 pixels per scroll arrow step instead of the scroll bar's default of one.
        explorerScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        treeScrollPane.setViewportView(tree);
        tree.setRootVisible(true);
        // Empty until a project's root folder is set.
        tree.setModel(null);
        // Resizing gives all extra width to the explorer, so the property panel keeps its width.
        explorerSplitPane.setResizeWeight(1.0);
        // The one-touch buttons are needed by folderPropertiesAction, which clicks one.
        explorerSplitPane.setOneTouchExpandable(true);

        JPanel projectBar = new JPanel(new BorderLayout());
        projectBar.add(projectOrdering, BorderLayout.CENTER);
        JPanel projectButtons = new JPanel();
        projectButtons.add(flipProjectOrderingButton);
        projectButtons.add(newProjectButton);
        projectButtons.add(projectGalleryButton);
        projectBar.add(projectButtons, BorderLayout.EAST);
        // Shows the project ordering stored in the config.
        projectOrdering.setSelectedItem(Config.getConfig().getProjectOrdering());
        albumsPanel.add(albumManager.getAlbumRootComponent(), BorderLayout.NORTH);
        albumsPanel.add(treeScrollPane, BorderLayout.CENTER);
        leftPanel.add(projectBar, BorderLayout.NORTH);
        leftPanel.add(albumsPanel, BorderLayout.CENTER);

        JPanel bars = new JPanel(new BorderLayout());
        bars.add(addressBar, BorderLayout.NORTH);
        bars.add(filterBar, BorderLayout.SOUTH);
        // Both bars start hidden; their actions show them.
        addressBar.setVisible(false);
        filterBar.setVisible(false);
        explorerCard.add(bars, BorderLayout.NORTH);
        explorerCard.add(explorerSplitPane, BorderLayout.CENTER);

        viewPanel.add(welcomePanel, "welcomePanel");
        viewPanel.add(explorerCard, "explorerCard");
        viewPanel.add(editor, "editor");
        viewPanel.add(sharePanel, "sharePanel");
        // setPreviewMode puts the preview button back as the third tab when the preview is
        // integrated, and only then adds the browser card
        viewModeBar.remove(previewButton);
        // The three fixed tabs are explorer, edit and share; setPreviewMode inserts the preview
        // tab at index 2, between edit and share, when the preview is integrated.
        explorerButton = viewModeBar.createToggleButton(explorerAction);
        editButton = viewModeBar.createToggleButton(editModeAction);
        shareButton = viewModeBar.createToggleButton(shareModeAction);
        // Places the browser panel and the preview tab for the configured mode.
        setPreviewMode(Config.getConfig().getPreviewMode());

        initToolBar();
        toolBar.add(Box.createHorizontalGlue());
        toolBar.add(thumbZoomSlider);
        topPanel.add(toolBar, BorderLayout.WEST);
        topPanel.add(viewModeBar, BorderLayout.CENTER);
        notificationPanel.add(viewPanel, BorderLayout.CENTER);
        rightPanel.add(topPanel, BorderLayout.NORTH);
        rightPanel.add(notificationPanel, BorderLayout.CENTER);
        splitPane.setLeftComponent(leftPanel);
        splitPane.setRightComponent(rightPanel);
        setLayout(new BorderLayout());
        add(splitPane, BorderLayout.CENTER);

        // Bound only now, since the bindings read the actions created above.
        bindKeys();
        updateLabelTypeActions();
        Msg.setIcons(this);
        // Texts come last because setTexts names actions and menus built in the steps above.
        setTexts();
    }

    private void initActions() {
        // Drops cached children and images, reloads the tree node and rebuilds the view; before
        // any folder is viewed it does nothing.
        refreshAction = new LambdaAction<>(e -> {
            if (currentFolder != null) {
                currentFolder.invalidate();
                imageCache.clear();
                refreshCurrentNode();
                viewFolder(currentFolder);
            }
        }).accelerator(f5);
        // Follows the menu item's check state.
        addressBarAction = new LambdaAction<>(e -> addressBar.setVisible(addressBarMenuItem.isSelected()));
        // Clears the filter bar toggle and runs it, which hides the bar and applies the filters
        // again.
        closeFilterBarAction = new LambdaAction<>(e -> {
            filterBarAction.putValue(Action.SELECTED_KEY, false);
            filterBarAction.actionPerformed(e);
        });
        hideExcludedAction = new LambdaAction<>(e -> {
            applyFilters();
            updateStatusBar();
        });
        // One selected object is renamed in place after scrolling to it; several open the rename
        // dialog; none does nothing.
        renameAction = new LambdaAction<>(e -> {
            List<MileNixObject> selected = getSelectMileNixObjects();
            if (selected.size() == 1) {
                explorer.scrollRectToVisible(selected.get(0).getBounds());
                selected.get(0).setRenaming();
            } else if (selected.size() > 1) {
                JRenameDialog.show(parent, explorer.listSelectedAlbumObjects());
            }
        }).accelerator(f2);
        // Only a single selected link can be repaired. The chooser accepts folders for folder
        // links and files otherwise, and the chosen file is passed to repairLink.
        repairLinkAction = new LambdaAction<>(e -> {
            MileNixObject jao = explorer.selectionModel.getSingleSelected();
            if (jao == null || !jao.ao.isLink()) {
                return;
            }
            // The chooser starts where the missing target used to be
            JFileChooser chooser = new JFileChooser(LinkFile.getResolvedTarget(jao.ao).getParentFile());
            chooser.setDialogTitle(Msg.get("edit.repairLink"));
            chooser.setFileSelectionMode(jao.ao.isFolder() ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                try {
                    jao.ao.repairLink(chooser.getSelectedFile());
                } catch (IOException ex) {
                    Debug.showErrorDialog(this, ex);
                }
            }
        });
        // Works on the focused object only if it belongs to the folder shown. Folders are selected
        // in the tree, which views them; other objects have their resolved target handed to
        // BrowserLauncher.openLocal.
        openAction = new LambdaAction<>(e -> {
            MileNixObject jao = focusedInView();
            if (jao == null) {
                return;
            }
            if (jao.ao.isFolder()) {
                selectNode(jao.ao);
            } else {
                try {
                    BrowserLauncher.openLocal(LinkFile.getResolvedTarget(jao.ao));
                } catch (IOException ex) {
                    Debug.showErrorDialog(this, ex);
                }
            }
        }).accelerator(enter);
        // Opens the directory holding the focused object's resolved target, or the current
        // folder's directory when no object of this folder is focused, as when called from the
        // tree popup.
        showInFilesystemAction = new LambdaAction<>(e -> {
            MileNixObject jao = focusedInView();
            File f = jao != null ? LinkFile.getResolvedTarget(jao.ao).getParentFile() : currentFolder.getFile();
            try {
                BrowserLauncher.openLocal(f);
            } catch (IOException ex) {
                Debug.showErrorDialog(this, ex);
            }
        });
        // Edits the focused object of this folder, or the current folder itself.
        editModeAction = new LambdaAction<>(e -> {
            MileNixObject jao = focusedInView();
            setEditView(jao != null ? jao.ao : currentFolder);
        });
        // The editor's state is saved before leaving the edit card.
        shareModeAction = new LambdaAction<>(e -> {
            if (isEditMode()) {
                editor.saveState();
            }
            viewPanel.setSelectedCard(sharePanel);
            shareButton.setSelected(true);
        });
        // Needs a viewed folder with at least one object.
        reviewModeAction = new LambdaAction<>(e -> {
            if (currentFolder != null && explorer.getComponentCount() > 0) {
                new ReviewMode(this).setVisible(true);
            }
        });
        // Built on first use, then toggled.
        notificationButtonAction = new LambdaAction<>(e -> {
            if (notificationsPopup == null) {
                notificationsPopup = new JNotificationsPopup(parent);
            }
            notificationsPopup.setVisible(!notificationsPopup.isVisible());
        });
        // Confirmation, deletion and the view update all happen in deleteObjects.
        deleteAction = new LambdaAction<>(e -> deleteObjects(explorer.listSelectedAlbumObjects())).accelerator(delete);
        // Copies the resolved target of the single selected non-folder to a file the user picks,
        // offering the source's name.
        saveCopyAsAction = new LambdaAction<>(e -> {
            MileNixObject jao = explorer.selectionModel.getSingleSelected();
            if (jao == null || jao.ao.isFolder()) {
                return;
            }
            File src = LinkFile.getResolvedTarget(jao.ao);
            JFileChooser chooser = new JFileChooser();
            chooser.setSelectedFile(new File(src.getName()));
            if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                try {
                    IO.copyFile(src, chooser.getSelectedFile());
                } catch (IOException ex) {
                    Debug.showErrorDialog(this, ex);
                }
            }
        });
        // Includes every selected object in one undo group and reapplies the filter to each.
        includeSelectedAction = new LambdaAction<>(e -> {
            UndoableGroupEdit edit = new UndoableGroupEdit(Msg.get("edit.include"));
            UndoHandler.getInstance().undoableEditHappened(this, edit);
            try {
                for (MileNixObject jao : getSelectMileNixObjects()) {
                    jao.setIncluded(true);
                    applyFilter(jao);
                }
            } catch (IOException ex) {
                Debug.showFriendlyErrorDialog(this, ex);
            } finally {
                edit.end();
                UndoHandler.getInstance().update();
            }
            tree.repaint();
        });
        includeOriginalAction = new ToggleAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Mirror of useOriginalAction: the two flags exclude each other
                if (isSelected()) {
                    // Turning one of the two flags on turns the other off and applies that first.
                    useOriginalAction.setSelected(false);
                    useOriginalAction.actionPerformed(e);
                }
                // Only images and videos are changed.
                for (MileNixObject jao : getSelectMileNixObjects()) {
                    Category cat = jao.ao.getCategory();
                    if (cat == Category.image || cat == Category.video) {
                        try {
                            jao.ao.setIncludeOriginal(isSelected());
                        } catch (IOException ex) {
                            Debug.showFriendlyErrorDialog(MileNixExplorer.this, ex);
                        }
                    }
                }
            }
        };
        hideAction = new ToggleAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only folders and web pages can be hidden (kept in the album but left out of the
                // index pages)
                for (MileNixObject jao : getSelectMileNixObjects()) {
                    // Other categories are skipped without a message.
                    Category cat = jao.ao.getCategory();
                    if (cat == Category.folder || cat == Category.webPage) {
                        try {
                            jao.ao.setHidden(isSelected());
                        } catch (IOException ex) {
                            Debug.showFriendlyErrorDialog(MileNixExplorer.this, ex);
                        }
                    }
                }
            }
        };
        // Selects indexes 0 to the count minus 1; with no objects nothing happens.
        selectAllAction = new LambdaAction<>(e -> {
            if (explorer.getComponentCount() > 0) {
                explorer.selectionModel.selectRange(0, explorer.getComponentCount() - 1);
            }
        }).accelerator(ctrlA);
        invertSelectionAction = new LambdaAction<>(e -> explorer.selectionModel.invertSelection());
        copyFiltersAction = new LambdaAction<>(e -> {
            // Copies the focused object's filter list. No focused object or no filters leaves the
            // clipboard null and disables paste.
            MileNixObject jao = explorer.selectionModel.getFocusedObject();
            FilterList fl = jao != null ? (FilterList) jao.ao.getProperties().get(AlbumObjectProperties.FILTER_LIST) : null;
            imageFilterClipboard = fl != null ? FilterList.clone(fl) : null;
            pasteFiltersAction.setEnabled(imageFilterClipboard != null);
        });
        pasteFiltersAction = new LambdaAction<>(e -> {
            // Each selected object gets the change through forSelected, which is given this
            // action's name.
            if (imageFilterClipboard != null) {
                // Each object gets its own copy, so later edits of one list leave the others alone
                explorer.forSelected((String) pasteFiltersAction.getValue(Action.NAME), jao -> setFilters(jao.ao, FilterList.clone(imageFilterClipboard)));
            }
        });
        pasteFiltersAction.setEnabled(false);
        // Removes the filter list of each selected object and saves its properties.
        removeFiltersAction = new LambdaAction<>(e -> explorer.forSelected((String) removeFiltersAction.getValue(Action.NAME), jao -> setFilters(jao.ao, null)));
        // Shuffles the whole folder in the model, unlike shuffleSelectedAction, which moves
        // components; it then keeps the result as custom ordering and rebuilds the view through
        // redraw.
        shuffleAction = new LambdaAction<>(e -> {
            if (currentFolder == null) {
                return;
            }
            try {
                // A copy is shuffled, so the list returned by getChildren is not changed in place.
                List<AlbumObject> shuffled = new ArrayList<>(currentFolder.getChildren());
                Collections.shuffle(shuffled);
                currentFolder.setChildren(shuffled);
                currentFolder.setOrdering(AlbumObject.Ordering.custom);
                customOrderingAction.setSelected(true);
                redraw();
            } catch (IOException ex) {
                Debug.showErrorDialog(this, ex);
            }
        });

        // File orderings first; the three folder orderings reuse name, date and added date with
        // folders set to true.
        orderByNameAction = orderingAction(AlbumObject.Ordering.name, false);
        orderByLastModifiedDateAction = orderingAction(AlbumObject.Ordering.date, false);
        orderByAddedDateAction = orderingAction(AlbumObject.Ordering.addedDate, false);
        orderByCameraDateAction = orderingAction(AlbumObject.Ordering.cameraDate, false);
        orderByRatingAction = orderingAction(AlbumObject.Ordering.rating, false);
        orderByTitleAction = orderingAction(AlbumObject.Ordering.title, false);
        orderByCommentAction = orderingAction(AlbumObject.Ordering.comment, false);
        orderByCategoryAction = orderingAction(AlbumObject.Ordering.category, false);
        orderByExtensionAction = orderingAction(AlbumObject.Ordering.extension, false);
        customOrderingAction = orderingAction(AlbumObject.Ordering.custom, false);
        useMileNixOrderingAction = orderingAction(AlbumObject.Ordering.milenix, false);
        orderFoldersByNameAction = orderingAction(AlbumObject.Ordering.name, true);
        orderFoldersByLastModifiedDateAction = orderingAction(AlbumObject.Ordering.date, true);
        orderFoldersByAddedDateAction = orderingAction(AlbumObject.Ordering.addedDate, true);
        // The check box toggles pass their state to the setter given here.
        reverseOrderingAction = orderingFlagAction((ao, on) -> ao.setReverseOrdering(on));
        foldersFirstAction = orderingFlagAction((ao, on) -> ao.setFoldersFirst(on));
        reverseFolderOrderingAction = orderingFlagAction((ao, on) -> ao.setReverseFolderOrdering(on));

        // The node actions work on the folder selected in the tree, which is the current folder
        includeNodeAction = new LambdaAction<>(e -> setFolderIncluded(true));
        // Excluding also calls the synchronizer's delete; the root folder cannot be included or
        // excluded.
        excludeNodeAction = new LambdaAction<>(e -> setFolderIncluded(false));
        // Selecting the parent first moves the view out of the folder; if the user then declines
        // the confirmation, the view stays on the parent.
        deleteNodeAction = new LambdaAction<>(e -> {
            AlbumObject folder = currentFolder;
            if (folder != null && folder.getParent() != null) {
                selectNode(folder.getParent());
                deleteObjects(List.of(folder));
            }
        });
        // A cancel, a blank name or the same name changes nothing. The name is trimmed, and a
        // failed rename shows an error message.
        renameNodeAction = new LambdaAction<>(e -> {
            AlbumObject folder = currentFolder;
            if (folder == null) {
                return;
            }
            String name = (String) JOptionPane.showInputDialog(this, Msg.get("edit.renameFile"), Msg.get("edit.renameFile"),
                    JOptionPane.PLAIN_MESSAGE, null, null, folder.getName());
            if (name == null || name.isBlank() || name.equals(folder.getName())) {
                return;
            }
            if (folder.setName(name.trim())) {
                redraw();
            } else {
                JOptionPane.showMessageDialog(this, Msg.get("edit.renameFile"), Msg.get("edit.renameFile"), JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    /** A sort toggle for the current folder's files (or, with folders true, its sub folders). */
    private ToggleAction orderingAction(AlbumObject.Ordering ordering, boolean folders) {
        // Named from the ordering at creation; setTexts renames it later.
        return new ToggleAction(ordering.toString()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (currentFolder == null) {
                    return;
                }
                try {
                    // Folder toggles set the ordering of sub folders; file toggles set the
                    // ordering of the files.
                    if (folders) {
                        currentFolder.setFolderOrdering(ordering);
                    } else {
                        currentFolder.setOrdering(ordering);
                    }
                    // Dropping the cached children makes the next listing come out in the new order
                    currentFolder.invalidate();
                } catch (IOException ex) {
                    // A failure is shown, and the menus and the view are still updated below.
                    Debug.showErrorDialog(MileNixExplorer.this, ex);
                }
                updateOrderingMenus();
                redraw();
            }
        };
    }

    /**
     * Setter of one boolean ordering setting, allowed to throw IOException.
     */
    private interface OrderingFlag {
        void set(AlbumObject folder, boolean on) throws IOException;
    }

    /** A check box toggle (reverse, folders first) of the current folder's ordering. */
    private ToggleAction orderingFlagAction(OrderingFlag flag) {
        // Applies the toggle state to the current folder, drops its cached children and redraws;
        // with no folder viewed it does nothing.
        return new ToggleAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (currentFolder == null) {
                    return;
                }
                try {
                    flag.set(currentFolder, isSelected());
                    currentFolder.invalidate();
                } catch (IOException ex) {
                    Debug.showErrorDialog(MileNixExplorer.this, ex);
                }
                updateOrderingMenus();
                redraw();
            }
        };
    }

    /**
     * Null removes the filter list, otherwise it is stored; the properties are saved either way.
     */
    private static void setFilters(AlbumObject ao, FilterList fl) {
        if (fl == null) {
            ao.getProperties().remove(AlbumObjectProperties.FILTER_LIST);
        } else {
            ao.getProperties().put(AlbumObjectProperties.FILTER_LIST, fl);
        }
        ao.getProperties().save();
        // Makes the thumbnail render again with the new filters
        ao.updateRepresentingIcon();
    }

    /**
     * The root folder and the state with no folder viewed are ignored. Excluding calls the
     * synchronizer's delete before the flag is cleared; an IOException is shown and the tree is
     * repainted anyway.
     */
    private void setFolderIncluded(boolean include) {
        if (currentFolder == null || currentFolder.getParent() == null) {
            return;
        }
        try {
            if (!include) {
                new AlbumSynchronizer(parent.engine).delete(currentFolder);
            }
            currentFolder.setIncluded(include);
        } catch (IOException ex) {
            Debug.showFriendlyErrorDialog(this, ex);
        }
        tree.repaint();
    }

    /**
     * Asks once, then moves the objects to the trash (links lose only the link) and removes them
     * from the view. Their made album files go too.
     */
    private void deleteObjects(List<AlbumObject> list) {
        // An empty list does nothing and asks nothing.
        if (list.isEmpty()) {
            return;
        }
        // The question names the object when there is only one, otherwise it gives the count:
        // three objects give "3".
        String what = list.size() == 1 ? list.get(0).getName() : String.valueOf(list.size());
        int answer = JOptionPane.showConfirmDialog(this, Msg.get("edit.deleteFilesInfo", what), Msg.get("edit.deleteFilesTitle"),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (answer != JOptionPane.YES_OPTION) {
            return;
        }
        AlbumSynchronizer sync = new AlbumSynchronizer(parent.engine);
        boolean folders = false;
        // Stops at the first failure: objects before it stay deleted, and those after it are
        // untouched.
        for (AlbumObject ao : list) {
            try {
                sync.delete(ao);
                // The synchronizer's delete runs before the object itself is deleted.
                ao.delete();
                // A deleted folder means the tree node has to be reloaded afterwards.
                folders |= ao.isFolder();
                // Objects with no component in the explorer have nothing to remove from the view.
                MileNixObject jao = explorer.getMileNixObject(ao);
                if (jao != null) {
                    explorer.remove(jao);
                }
            } catch (IOException | PermissionException ex) {
                Debug.showErrorDialog(this, ex);
                break;
            }
        }
        explorer.selectionModel.deselectAll();
        explorer.validate();
        explorer.repaint();
        if (folders) {
            refreshCurrentNode();
        }
        updateStatusBar();
    }

    /**
     * Builds the check box items, the filter, rating, flag and label type menus, the three
     * ordering menus and the four popups, all from actions made by initActions.
     */
    private void initMenus() {
        hideExcludedMenuItem = new JCheckBoxMenuItem(hideExcludedAction);
        addressBarMenuItem = new JCheckBoxMenuItem(addressBarAction);
        filterBarMenuItem = new JCheckBoxMenuItem(filterBarAction);
        useAsFolderThumbnailMenuItem = new JCheckBoxMenuItem(useAsFolderThumbnailAction);
        effectsMenu = new JEffectsMenu(this);
        imageFiltersMenu = new JMenu();
        imageFiltersMenu.add(copyFiltersAction);
        imageFiltersMenu.add(pasteFiltersAction);
        imageFiltersMenu.add(removeFiltersAction);

        // Item i of the rating menu is rating i and the flag items follow the Flag constants, as
        // maybeShowPopup expects
        ButtonGroup ratings = new ButtonGroup();
        // Ratings 0 to 5: 0 shows "-" and the others show that many stars, so item 3 reads three
        // stars and sets rating 3.
        for (int i = 0; i <= 5; i++) {
            final int rating = i;
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(new LambdaAction<>(e -> explorer.setRating(rating)));
            item.setText(i == 0 ? "-" : "\u2605".repeat(i));
            ratings.add(item);
            ratingSubMenu.add(item);
        }
        ButtonGroup flags = new ButtonGroup();
        // One radio item per Flag constant in declaration order, with its text and icon.
        for (Flag flag : Flag.values()) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(new LambdaAction<>(e -> explorer.setFlag(flag)));
            item.setText(flag.toString());
            item.setIcon(flag.getIcon());
            flags.add(item);
            flagSubMenu.add(item);
        }
        for (Action a : createLabelTypeItemActions()) {
            labelTypeSubMenu.add(new JRadioButtonMenuItem(a));
        }
        orderingSubMenu = new JMenu();
        populateOrderingSubMenu(orderingSubMenu);
        folderOrderingSubMenu = new JMenu();
        populateFolderOrderingSubMenu(folderOrderingSubMenu);
        // The nine orderings offered for the selection; custom and milenix are left out.
        for (AlbumObject.Ordering o : new AlbumObject.Ordering[]{AlbumObject.Ordering.name, AlbumObject.Ordering.date,
            AlbumObject.Ordering.cameraDate, AlbumObject.Ordering.addedDate, AlbumObject.Ordering.rating,
            AlbumObject.Ordering.title, AlbumObject.Ordering.comment, AlbumObject.Ordering.category,
            AlbumObject.Ordering.extension}) {
            orderSelectedByMenu.add(new OrderSelectedAction(o));
        }
        orderSelectedByMenu.addSeparator();
        orderSelectedByMenu.add(shuffleSelectedAction);
        populateOrganizeMenu(componentOrganizeMenu);
        populateOrganizeMenu(explorerOrganizeMenu);
        audioClipMenu.add(attachAudioClipAction);
        audioClipMenu.add(recordAudioClipAction);
        audioClipMenu.add(playAudioClipAction);
        audioClipMenu.add(deleteAudioClipAction);
        // Hidden until onContextMenu gets a builder.
        skinContextMenu.setVisible(false);

        // Object popup items; maybeShowPopup adjusts several of them from the clicked object
        // before showing the popup.
        componentPopup.add(openAction);
        componentPopup.add(propertiesAction);
        componentPopup.add(showInFilesystemAction);
        componentPopup.addSeparator();
        componentPopup.add(cutAction);
        componentPopup.add(copyAction);
        componentPopup.add(pasteAction);
        componentPopup.addSeparator();
        componentPopup.add(renameAction);
        componentPopup.add(deleteAction);
        componentPopup.add(excludeSelectedAction);
        componentPopup.add(hideAction.createJCheckBoxMenuItem());
        componentPopup.add(useAsFolderThumbnailMenuItem);
        componentPopup.addSeparator();
        componentPopup.add(ratingSubMenu);
        componentPopup.add(flagSubMenu);
        componentPopup.add(orderSelectedByMenu);
        componentPopup.add(componentOrganizeMenu);
        componentPopup.addSeparator();
        componentPopup.add(rotateLeftAction);
        componentPopup.add(rotateRightAction);
        componentPopup.add(flipAction);
        componentPopup.add(includeOriginalAction.createJCheckBoxMenuItem());
        componentPopup.add(useOriginalAction.createJCheckBoxMenuItem());
        componentPopup.add(effectsMenu);
        componentPopup.add(imageFiltersMenu);
        componentPopup.add(audioClipMenu);
        componentPopup.addSeparator();
        componentPopup.add(convertLinkToCopyAction);
        componentPopup.add(saveCopyAsAction);
        componentPopup.add(printAction);
        componentPopup.add(extensionsMenu);
        componentPopup.add(skinContextMenu);

        // A broken link offers only repair and delete.
        brokenLinkPopup.add(repairLinkAction);
        brokenLinkPopup.add(deleteAction);

        // Popup for the empty area of the explorer; its templates menu is refilled on each
        // opening.
        explorerPopup.add(pasteAction);
        explorerPopup.add(newFolderAction);
        explorerPopup.add(templatesMenu);
        explorerPopup.addSeparator();
        explorerPopup.add(selectAllAction);
        explorerPopup.add(labelTypeSubMenu);
        explorerPopup.add(orderingSubMenu);
        explorerPopup.add(folderOrderingSubMenu);
        explorerPopup.add(explorerOrganizeMenu);
        explorerPopup.add(shuffleAction);
        explorerPopup.addSeparator();
        explorerPopup.add(refreshAction);

        // Tree node items act on the current folder, which showTreePopup first sets to the clicked
        // node.
        treeNodePopup.add(includeNodeAction);
        treeNodePopup.add(excludeNodeAction);
        treeNodePopup.add(renameNodeAction);
        treeNodePopup.add(deleteNodeAction);
        treeNodePopup.addSeparator();
        treeNodePopup.add(showInFilesystemAction);
    }

    /**
     * Creates the shared listeners that prepareJAO gives to each object, and wires the tree, the
     * explorer background, the selection model, the zoom slider, the config and the frame's
     * project-loaded property.
     */
    private void initListeners() {
        mouseOnComponentAdapter = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Added only to MileNixObject components, so the cast holds.
                MileNixObject jao = (MileNixObject) e.getComponent();
                ExplorerSelectionModel sm = explorer.selectionModel;
                int index = explorer.indexOf(jao);
                // Every press takes focus and records the press point, and the drag flag is reset.
                jao.requestFocusInWindow();
                startingPoint = e.getPoint();
                draggingObjects = false;
                // Whether the object was already selected decides on release whether the selection
                // narrows.
                sm.wasAlreadySelected = jao.isSelected();
                if (e.isShiftDown()) {
                    // Shift extends the selection from the last clicked index without moving that
                    // anchor, so further Shift clicks extend from the same point.
                    sm.selectRange(sm.lastClickedIndex, index);
                } else if ((e.getModifiersEx() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()) != 0) {
                    // The menu shortcut modifier toggles this object and makes it the anchor.
                    jao.setSelected(!jao.isSelected());
                    sm.lastClickedIndex = index;
                } else {
                    // A press on an already selected object keeps the selection, so it can be
                    // dragged; the release narrows it to this object when no drag happened
                    if (!jao.isSelected()) {
                        sm.selectSingle(jao);
                    }
                    sm.lastClickedIndex = index;
                }
                sm.setFocusedObject(jao);
                updateRotateActions(jao.ao);
                // A press that is a popup trigger opens the object popup after the selection
                // update.
                maybeShowPopup(e, componentPopup);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                MileNixObject jao = (MileNixObject) e.getComponent();
                // Narrows to this object on a plain left release without a drag when it was
                // already selected before the press. Example: with three objects selected,
                // clicking one of them and releasing without moving leaves only that one selected.
                if (!maybeShowPopup(e, componentPopup) && !draggingObjects && explorer.selectionModel.wasAlreadySelected
                        && SwingUtilities.isLeftMouseButton(e) && (e.getModifiersEx() & (InputEvent.SHIFT_DOWN_MASK
                        | Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx())) == 0) {
                    explorer.selectionModel.selectSingle(jao);
                }
                draggingObjects = false;
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // A left double click opens a folder by selecting it in the tree; other objects go
                // through propertiesAction with a non-null event.
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    MileNixObject jao = (MileNixObject) e.getComponent();
                    // Folders open in the explorer, other objects in the edit view
                    if (jao.ao.isFolder()) {
                        selectNode(jao.ao);
                    } else {
                        propertiesAction.actionPerformed(new ActionEvent(jao, ActionEvent.ACTION_PERFORMED, "edit"));
                    }
                }
            }
        };
        mouseMotionOnComponentListener = new MouseAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                // A few pixels of movement count as a drag, not a click
                if (e.getPoint().distance(startingPoint) > 4) {
                    // Example: after a press at (10, 10), a drag to (13, 13) is 4.24 pixels away
                    // and counts; a drag to (12, 12), at 2.83, does not.
                    draggingObjects = true;
                }
            }
        };
        componentFocusListener = new FocusListener() {
            @Override
            public void focusGained(java.awt.event.FocusEvent e) {
                // Repaints on focus gain so the focus shows.
                e.getComponent().repaint();
            }

            @Override
            public void focusLost(java.awt.event.FocusEvent e) {
                ((MileNixObject) e.getComponent()).focusLost();
            }
        };
        // Tries the tree popup on both press and release to catch the trigger on every platform.
        mouseOnTreeAdapter = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showTreePopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showTreePopup(e);
            }
        };
        tree.addMouseListener(mouseOnTreeAdapter);
        // Tree selections view folders here. A new lead path ending in a FolderTreeNode views that
        // folder if it differs from the current one, and switches to the explorer card unless the
        // explorer or preview card is already showing.
        tree.addTreeSelectionListener(e -> {
            TreePath path = e.getNewLeadSelectionPath();
            if (path != null && path.getLastPathComponent() instanceof FolderTreeNode) {
                AlbumObject folder = ((FolderTreeNode) path.getLastPathComponent()).getAlbumObject();
                if (folder != currentFolder) {
                    viewFolder(folder);
                }
                if (!isExplorerMode() && !isPreviewTabShowing()) {
                    setExplorerView();
                }
            }
        });
        // Presses and releases on the explorer background open the explorer popup; presses on
        // objects go to the object listeners.
        explorer.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                maybeShowPopup(e, explorerPopup);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e, explorerPopup);
            }
        });
        // Cut, copy and exclude need a selection; paste and the status bar are updated on every
        // selection change.
        explorer.selectionModel.addSelectionListener(e -> {
            int n = explorer.selectionModel.getSelectionCount();
            cutAction.setEnabled(n > 0);
            copyAction.setEnabled(n > 0);
            excludeSelectedAction.setEnabled(n > 0);
            updatePasteAction();
            updateStatusBar();
        });
        representingAlbumObjectListener = evt -> explorer.repaint();
        // Example: a slider value of 130 sets an icon scale of 1.3.
        thumbZoomSlider.addChangeListener(e -> explorer.setIconScale(thumbZoomSlider.getValue() / 100.0));
        // A new label type ticks the toggles, sets up each object's view mode again and lays out
        // the explorer.
        Config.getConfig().addPropertyChangeListener("labelType", evt -> {
            updateLabelTypeActions();
            explorer.objects().forEach(MileNixObject::setupViewMode);
            explorer.revalidate();
            explorer.repaint();
        });
        // When the frame's project-loaded property changes, the preview action is re-evaluated,
        // and the explorer card is shown if the explorer or welcome card was up; the work is
        // posted to the event thread.
        parent.projectLoadedProperty().addListener((obs, was, loaded) -> SwingUtilities.invokeLater(() -> {
            previewAction.setEnabled(true);
            if (isExplorerMode() || viewPanel.getSelectedCard() == welcomePanel) {
                setExplorerView();
            }
        }));
    }

    /**
     * On a popup trigger over a node it first selects that node, which views the folder, so the
     * node actions act on currentFolder. Include, exclude and delete are disabled for the root;
     * include is offered only for an excluded folder and exclude only for an included one.
     */
    private void showTreePopup(MouseEvent e) {
        if (e.isPopupTrigger()) {
            TreePath path = tree.getPathForLocation(e.getX(), e.getY());
            if (path != null) {
                tree.setSelectionPath(path);
                // Every node of the tree model is a FolderTreeNode, so the cast holds.
                AlbumObject folder = ((FolderTreeNode) path.getLastPathComponent()).getAlbumObject();
                boolean notRoot = folder.getParent() != null;
                includeNodeAction.setEnabled(notRoot && !folder.isIncluded());
                excludeNodeAction.setEnabled(notRoot && folder.isIncluded());
                deleteNodeAction.setEnabled(notRoot);
                treeNodePopup.show(tree, e.getX(), e.getY());
            }
        }
    }

    /**
     * Bound with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT so the keys work while any part of this panel
     * has focus. Strokes that share an action name share one action map entry; for example Delete
     * and menu shortcut plus Backspace both map to "delete".
     */
    private void bindKeys() {
        javax.swing.InputMap im = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        javax.swing.ActionMap am = getActionMap();
        Object[][] bindings = {
            {delete, "delete", deleteAction}, {cmdBackspace, "delete", deleteAction},
            {backspace, "parentFolder", parentFolderAction}, {f2, "rename", renameAction},
            {enter, "open", openAction}, {altEnter, "properties", propertiesAction},
            {ctrlA, "selectAll", selectAllAction}, {f5, "refresh", refreshAction},
            {escape, "closeFilterBar", closeFilterBarAction}, {minus, "exclude", excludeSelectedAction},
            {ctrlPlus, "zoomIn", zoomInAction}, {ctrlNumPlus, "zoomIn", zoomInAction},
            {plus, "zoomIn", zoomInAction}, {ctrlMinus, "zoomOut", zoomOutAction},
            {ctrlNumMinus, "zoomOut", zoomOutAction}, {ctrlZero, "resetZoom", resetZoomAction},
            {ctrlNumZero, "resetZoom", resetZoomAction}, {ctrlShiftN, "newFolder", newFolderAction},
            {backAction.getValue(Action.ACCELERATOR_KEY), "back", backAction},
            {forwardAction.getValue(Action.ACCELERATOR_KEY), "forward", forwardAction}};
        for (Object[] b : bindings) {
            im.put((KeyStroke) b[0], b[1]);
            am.put(b[1], (Action) b[2]);
        }
    }

    /**
     * One fixed order of the label type actions, used by the submenu and by createLabelTypeItems.
     */
    private List<Action> createLabelTypeItemActions() {
        return List.of(detailsLabelTypeAction, fileNameLabelTypeAction, titleLabelTypeAction,
                captionLabelTypeAction, keywordsLabelTypeAction);
    }

    /** Radio items for the label types, for the frame's view menu. */
    public List<JMenuItem> createLabelTypeItems() {
        // Each call makes new items in a group of their own, so another menu can hold them too.
        List<JMenuItem> items = new ArrayList<>();
        ButtonGroup group = new ButtonGroup();
        for (Action a : createLabelTypeItemActions()) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(a);
            group.add(item);
            items.add(item);
        }
        return items;
    }

    /**
     * Selects the toggle matching the configured label type and clears the others.
     */
    private void updateLabelTypeActions() {
        Config.LabelType type = Config.getConfig().getLabelType();
        detailsLabelTypeAction.setSelected(type == Config.LabelType.details);
        captionLabelTypeAction.setSelected(type == Config.LabelType.caption);
        titleLabelTypeAction.setSelected(type == Config.LabelType.title);
        fileNameLabelTypeAction.setSelected(type == Config.LabelType.fileName);
        keywordsLabelTypeAction.setSelected(type == Config.LabelType.keywords);
    }

    /** The fields the details label type shows, in the order chosen in the preferences. */
    public List<Config.FieldType> getFieldTypes() {
        // Read from the preferences list on each call, so the order is the user's.
        javax.swing.ListModel<Config.FieldType> model = parent.preferencesWindow.detailsViewFields.getModel();
        List<Config.FieldType> types = new ArrayList<>();
        for (int i = 0; i < model.getSize(); i++) {
            types.add(model.getElementAt(i));
        }
        return types;
    }

    /**
     * Each call builds new radio items in a group of their own, so several menus can show the same
     * toggles; the check boxes and the two commands follow after separators.
     */
    public void populateOrderingSubMenu(JMenu menu) {
        ButtonGroup group = new ButtonGroup();
        for (ToggleAction a : new ToggleAction[]{useMileNixOrderingAction, customOrderingAction, orderByNameAction,
            orderByLastModifiedDateAction, orderByCameraDateAction, orderByAddedDateAction, orderByRatingAction,
            orderByTitleAction, orderByCommentAction, orderByCategoryAction, orderByExtensionAction}) {
            JRadioButtonMenuItem item = a.createJRadioButtonMenuItem();
            group.add(item);
            menu.add(item);
        }
        menu.addSeparator();
        menu.add(reverseOrderingAction.createJCheckBoxMenuItem());
        menu.add(foldersFirstAction.createJCheckBoxMenuItem());
        menu.addSeparator();
        menu.add(shuffleAction);
        menu.add(applyOrderingToSubFoldersAction);
    }

    /**
     * Only the three folder orderings, followed by the reverse toggle for folders.
     */
    public void populateFolderOrderingSubMenu(JMenu menu) {
        ButtonGroup group = new ButtonGroup();
        for (ToggleAction a : new ToggleAction[]{orderFoldersByNameAction, orderFoldersByLastModifiedDateAction,
            orderFoldersByAddedDateAction}) {
            JRadioButtonMenuItem item = a.createJRadioButtonMenuItem();
            group.add(item);
            menu.add(item);
        }
        menu.addSeparator();
        menu.add(reverseFolderOrderingAction.createJCheckBoxMenuItem());
    }

    /** Ticks the ordering toggles from the current folder's settings. */
    public void updateOrderingMenus() {
        // Returns early with no folder or a non-folder; otherwise ticks each toggle from the
        // folder's settings, then enables or disables them.
        if (currentFolder == null || !currentFolder.isFolder()) {
            return;
        }
        AlbumObject.Ordering o = currentFolder.getOrdering();
        AlbumObject.Ordering fo = currentFolder.getFolderOrdering();
        useMileNixOrderingAction.setSelected(o == AlbumObject.Ordering.milenix);
        customOrderingAction.setSelected(o == AlbumObject.Ordering.custom);
        orderByNameAction.setSelected(o == AlbumObject.Ordering.name);
        orderByLastModifiedDateAction.setSelected(o == AlbumObject.Ordering.date);
        orderByCameraDateAction.setSelected(o == AlbumObject.Ordering.cameraDate);
        orderByAddedDateAction.setSelected(o == AlbumObject.Ordering.addedDate);
        orderByRatingAction.setSelected(o == AlbumObject.Ordering.rating);
        orderByTitleAction.setSelected(o == AlbumObject.Ordering.title);
        orderByCommentAction.setSelected(o == AlbumObject.Ordering.comment);
        orderByCategoryAction.setSelected(o == AlbumObject.Ordering.category);
        orderByExtensionAction.setSelected(o == AlbumObject.Ordering.extension);
        reverseOrderingAction.setSelected(currentFolder.isReverseOrdering());
        foldersFirstAction.setSelected(currentFolder.isFoldersFirst());
        orderFoldersByNameAction.setSelected(fo == AlbumObject.Ordering.name);
        orderFoldersByLastModifiedDateAction.setSelected(fo == AlbumObject.Ordering.date);
        orderFoldersByAddedDateAction.setSelected(fo == AlbumObject.Ordering.addedDate);
        reverseFolderOrderingAction.setSelected(currentFolder.isReverseFolderOrdering());
        handleDisablingOfOrderingMenus();
    }

    /**
     * Reversing means nothing for the hand-made orders, and the folder order applies only while
     * folders are listed first.
     */
    void handleDisablingOfOrderingMenus() {
        if (currentFolder == null) {
            return;
        }
        AlbumObject.Ordering o = currentFolder.getOrdering();
        // Reversing is offered for every ordering except custom and milenix.
        reverseOrderingAction.setEnabled(o != AlbumObject.Ordering.custom && o != AlbumObject.Ordering.milenix);
        // Example: folders first with name ordering enables the folder ordering items, while
        // custom ordering disables them even with folders first.
        boolean folderOrdering = currentFolder.isFoldersFirst() && o != AlbumObject.Ordering.custom;
        orderFoldersByNameAction.setEnabled(folderOrdering);
        orderFoldersByLastModifiedDateAction.setEnabled(folderOrdering);
        orderFoldersByAddedDateAction.setEnabled(folderOrdering);
        reverseFolderOrderingAction.setEnabled(folderOrdering);
        folderOrderingSubMenu.setEnabled(folderOrdering);
    }

    /** The focused object if it is in the folder shown: focus outlives a change of folder */
    private MileNixObject focusedInView() {
        // Example: after moving into a sub folder the focus may still point at an object of the
        // parent folder; its component is no longer in the explorer, so null is returned.
        MileNixObject jao = explorer.selectionModel.getFocusedObject();
        return jao != null && jao.getParent() == explorer ? jao : null;
    }

    /**
     * Names the actions and menus in the current language; updatePasteAction then reapplies a
     * field-specific paste name if one is on the clipboard.
     */
    public void setTexts() {
        Msg.setTexts(this);
        renameAction.putValue(Action.NAME, Msg.get("edit.renameFile"));
        newFolderAction.putValue(Action.NAME, Msg.get("edit.newFolder"));
        deleteAction.putValue(Action.NAME, Msg.get("edit.delete"));
        includeSelectedAction.putValue(Action.NAME, Msg.get("edit.include"));
        includeOriginalAction.putValue(Action.NAME, Msg.get("edit.includeOriginal"));
        hideAction.putValue(Action.NAME, Msg.get("edit.hide"));
        refreshAction.putValue(Action.NAME, Msg.get("edit.update"));
        addressBarAction.putValue(Action.NAME, Msg.get("edit.addressBar"));
        hideExcludedAction.putValue(Action.NAME, Msg.get("edit.hideExcluded"));
        closeFilterBarAction.putValue(Action.NAME, Msg.get("close"));
        repairLinkAction.putValue(Action.NAME, Msg.get("edit.repairLink") + "...");
        openAction.putValue(Action.NAME, Msg.get("edit.open"));
        showInFilesystemAction.putValue(Action.NAME, Msg.get("edit.showInFilesystem"));
        editModeAction.putValue(Action.NAME, Msg.get("ui.edit"));
        shareModeAction.putValue(Action.NAME, Msg.get("ui.share"));
        previewAction.putValue(Action.NAME, Msg.get("ui.preview"));
        reviewModeAction.putValue(Action.NAME, Msg.get("prefs.slideShow"));
        saveCopyAsAction.putValue(Action.NAME, Msg.get("edit.saveCopyAs") + "...");
        selectAllAction.putValue(Action.NAME, Msg.get("edit.selectAll"));
        invertSelectionAction.putValue(Action.NAME, Msg.get("edit.invertSelection"));
        copyFiltersAction.putValue(Action.NAME, Msg.get("edit.copyFilters"));
        pasteFiltersAction.putValue(Action.NAME, Msg.get("edit.pasteFilters"));
        removeFiltersAction.putValue(Action.NAME, Msg.get("edit.removeFilters"));
        useAsFolderThumbnailMenuItem.setText(Msg.get("edit.folderThumbnail"));
        convertLinkToCopyAction.putValue(Action.NAME, Msg.get("edit.convertLinkToCopy"));
        shuffleAction.putValue(Action.NAME, Msg.get("edit.shuffleOrdering"));
        reverseOrderingAction.putValue(Action.NAME, Msg.get("ui.reverseOrder"));
        reverseFolderOrderingAction.putValue(Action.NAME, Msg.get("ui.reverseOrder"));
        foldersFirstAction.putValue(Action.NAME, Msg.get("edit.foldersFirst"));
        includeNodeAction.putValue(Action.NAME, Msg.get("edit.include"));
        excludeNodeAction.putValue(Action.NAME, Msg.get("edit.exclude"));
        deleteNodeAction.putValue(Action.NAME, Msg.get("edit.delete"));
        renameNodeAction.putValue(Action.NAME, Msg.get("edit.renameFile") + "...");
        // Both the file and the folder ordering toggles take their names from orderingOf.
        for (ToggleAction a : new ToggleAction[]{useMileNixOrderingAction, customOrderingAction, orderByNameAction,
            orderByLastModifiedDateAction, orderByCameraDateAction, orderByAddedDateAction, orderByRatingAction,
            orderByTitleAction, orderByCommentAction, orderByCategoryAction, orderByExtensionAction,
            orderFoldersByNameAction, orderFoldersByLastModifiedDateAction, orderFoldersByAddedDateAction}) {
            // The ordering toggles were named from AlbumObject.Ordering, whose text follows the language
            a.putValue(Action.NAME, orderingOf(a).toString());
        }
        orderingSubMenu.setText(Msg.get("edit.orderBy"));
        folderOrderingSubMenu.setText(Msg.get("edit.folderOrdering"));
        templatesMenu.setText(Msg.get("edit.newPage"));
        imageFiltersMenu.setText(Msg.get("edit.imageFilters"));
        updatePasteAction();
        updateStatusBar();
    }

    /**
     * Maps a toggle back to its ordering; the file and folder toggles for name, date and added
     * date share one. Anything not listed falls through to extension, which among the toggles
     * setTexts passes only orderByExtensionAction reaches.
     */
    private AlbumObject.Ordering orderingOf(ToggleAction a) {
        if (a == useMileNixOrderingAction) return AlbumObject.Ordering.milenix;
        if (a == customOrderingAction) return AlbumObject.Ordering.custom;
        if (a == orderByNameAction || a == orderFoldersByNameAction) return AlbumObject.Ordering.name;
        if (a == orderByLastModifiedDateAction || a == orderFoldersByLastModifiedDateAction) return AlbumObject.Ordering.date;
        if (a == orderByCameraDateAction) return AlbumObject.Ordering.cameraDate;
        if (a == orderByAddedDateAction || a == orderFoldersByAddedDateAction) return AlbumObject.Ordering.addedDate;
        if (a == orderByRatingAction) return AlbumObject.Ordering.rating;
        if (a == orderByTitleAction) return AlbumObject.Ordering.title;
        if (a == orderByCommentAction) return AlbumObject.Ordering.comment;
        if (a == orderByCategoryAction) return AlbumObject.Ordering.category;
        return AlbumObject.Ordering.extension;
    }

    public AlbumObject getRootFolder() {
        return rootFolder;
    }

    public AlbumObject getCurrentFolder() {
        return currentFolder;
    }

    /** Makes root the top of the folder tree. The view shows it after viewFolder. */
    public void setRootFolder(AlbumObject root) {
        // The rename listener leaves the old root first, so the old root can no longer rename the
        // image directory.
        if (rootFolder != null) {
            rootFolder.removePropertyChangeListener(rootNameChangeListener);
        }
        rootFolder = root;
        // No folder is current until viewFolder runs, so the explorer and its selection are
        // cleared too.
        currentFolder = null;
        // The settings window's General and Effects tabs show and edit the root folder
        parent.settingsWindow.setAlbumObject(root);
        explorer.removeAll();
        explorer.selectionModel.deselectAll();
        // A null root leaves an empty tree.
        if (root == null) {
            tree.setModel(null);
            return;
        }
        // Renaming the root node renames the image directory
        root.addPropertyChangeListener("name", rootNameChangeListener);
        // A fresh model rooted at the new folder replaces the old tree.
        tree.setModel(new DefaultTreeModel(new FolderTreeNode(root)));
    }

    /**
     * True only with a root folder, a frame, and the frame's project-loaded flag set.
     */
    public boolean isProjectLoaded() {
        // Also asked while the constructor runs (previewAction), when parent is still unset
        return rootFolder != null && parent != null && parent.projectLoadedProperty().get();
    }

    /**
     * True while the explorer card is selected; the status bar and the render thread check it.
     */
    public boolean isExplorerMode() {
        return viewPanel.getSelectedCard() == explorerCard;
    }

    public boolean isEditMode() {
        return viewPanel.getSelectedCard() == editor;
    }

    /** Shows the folder view, or the welcome panel while no project is loaded. */
    public void setExplorerView() {
        // Coming from the editor, its state is saved before the card changes.
        if (isEditMode()) {
            editor.saveState();
        }
        // Without a loaded project the welcome card is shown and no tab is ticked.
        if (isProjectLoaded()) {
            viewPanel.setSelectedCard(explorerCard);
            explorerButton.setSelected(true);
            explorer.requestFocusInWindow();
        } else {
            viewPanel.setSelectedCard(welcomePanel);
        }
        updateStatusBar();
        parent.setTitle();
    }

    /** Opens ao (an image, page or the current folder) in the edit view. */
    public void setEditView(AlbumObject ao) {
        // Null does nothing. Otherwise the edit tab is ticked and the rotate actions follow ao.
        if (ao == null) {
            return;
        }
        if (isEditMode()) {
            editor.saveState();
        }
        editor.setAO(ao);
        updateRotateActions(ao);
        viewPanel.setSelectedCard(editor);
        editButton.setSelected(true);
        parent.setTitle();
    }

    /** Shows the children of folder in the explorer and makes it the current folder. */
    public void viewFolder(AlbumObject folder) {
        // Null does nothing.
        if (folder == null) {
            return;
        }
        AlbumObject old = currentFolder;
        // The three listeners move from the old folder to the new one, so only the current
        // folder's changes reach this view.
        if (old != null) {
            old.removePropertyChangeListener(orderingListener);
            old.removePropertyChangeListener(modelChangedListener);
            old.removePropertyChangeListener(representingAlbumObjectListener);
        }
        currentFolder = folder;
        folder.addPropertyChangeListener("ordering", orderingListener);
        folder.addPropertyChangeListener("modelChanged", modelChangedListener);
        folder.addPropertyChangeListener("representingAlbumObject", representingAlbumObjectListener);
        // The cache takes the engine's image size when there is an engine, and is emptied in every
        // case.
        if (parent.engine != null) {
            imageCache.setImageDimension(parent.engine.getImageDim());
        }
        imageCache.clear();
        // Rebuilds the components, then scrolls to the top left, enables going up only when there
        // is a parent, and updates the address bar, ordering menus and status bar.
        fillView();
        explorer.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
        parentFolderAction.setEnabled(folder.getParent() != null);
        addressBar.setFolder(folder);
        updateOrderingMenus();
        updateStatusBar();
        // The history, the folder property panel and others follow this property
        firePropertyChange("currentFolder", old, folder);
    }

    /** Rebuilds the object components of the current folder, keeping the selection. */
    private void fillView() {
        // The selected album objects are remembered first, so the same objects are selected again
        // after the rebuild.
        List<AlbumObject> selected = explorer.listSelectedAlbumObjects();
        // Removes the name listener that prepareJAO added to each old component's ao, so discarded
        // components no longer reach propertyChange.
        for (Component c : explorer.getComponents()) {
            ((MileNixObject) c).ao.removePropertyChangeListener(this);
        }
        explorer.removeAll();
        explorer.selectionModel.deselectAll();
        // A null children list leaves an empty view.
        children = currentFolder.getChildren();
        if (children != null) {
            for (AlbumObject ao : children) {
                addJAO(ao);
            }
        }
        explorer.selectionModel.selectMatching(selected);
        explorer.validate();
        explorer.repaint();
    }

    /** Rebuilds the view of the current folder shortly, once for a burst of calls. */
    public void redraw() {
        // Example: calls at 0, 40 and 80 ms cancel the first two schedules, and one rebuild is
        // posted to the event thread about 100 ms after the last call, at 180 ms. cancel(false)
        // does not interrupt a task already running, and such a task only posts work.
        if (delayedRedraw != null) {
            delayedRedraw.cancel(false);
        }
        // The timer thread only waits; the rebuild itself runs on the event thread.
        delayedRedraw = redrawTimer.schedule(() -> SwingUtilities.invokeLater(() -> {
            if (currentFolder != null) {
                fillView();
                // Folders made, moved or undone show in the tree too
                refreshCurrentNode();
                updateStatusBar();
            }
        }), 100, TimeUnit.MILLISECONDS);
    }

    /**
     * Walks up from the folder to the root, then back down through the tree nodes, matching each
     * folder by identity. Returns null without a model, or when a folder is not among its parent
     * node's children. Example: for a/b, the root's child a is found, then a's child b.
     */
    private FolderTreeNode findNode(AlbumObject folder) {
        if (folder == null || tree.getModel() == null) {
            return null;
        }
        // A folder with no parent is taken as the root too.
        if (folder.getParent() == null || folder == rootFolder) {
            return (FolderTreeNode) tree.getModel().getRoot();
        }
        FolderTreeNode parentNode = findNode(folder.getParent());
        if (parentNode == null) {
            return null;
        }
        int n = parentNode.getChildCount(); // loads the children
        for (int i = 0; i < n; i++) {
            FolderTreeNode child = (FolderTreeNode) parentNode.getChildAt(i);
            if (child.getAlbumObject() == folder) {
                return child;
            }
        }
        return null;
    }

    /** Selects folder in the tree, which views it. Non-folders select their folder. */
    public void selectNode(AlbumObject ao) {
        // Null gives no node. A non-folder is replaced by its parent, and selecting the path makes
        // the tree listener view that folder.
        AlbumObject folder = ao != null && !ao.isFolder() ? ao.getParent() : ao;
        FolderTreeNode node = findNode(folder);
        if (node == null) {
            return;
        }
        TreePath path = new TreePath(node.getPath());
        tree.setSelectionPath(path);
        tree.scrollPathToVisible(path);
    }

    public void selectRootFolderInTreeView() {
        // Selecting row 0, the root, views it through the tree listener.
        if (rootFolder == null || tree.getModel() == null) {
            return;
        }
        tree.setSelectionRow(0);
        // Back to where the user was when the project was last closed
        String last = rootFolder.getProperties().get(LAST_LOCATION_KEY, "");
        // The empty default means no location was saved.
        if (!last.isEmpty()) {
            gotoPath(last);
        }
    }

    /** Saves the current folder in the project so the next load returns to it. */
    public void rememberLastLocation() {
        // Stores the current folder's path from the root in the root's properties and saves them.
        if (rootFolder == null || currentFolder == null) {
            return;
        }
        rootFolder.getProperties().put(LAST_LOCATION_KEY, currentFolder.getPathFromRoot());
        rootFolder.getProperties().save();
    }

    /**
     * Shows the object at path (as from getPathFromRoot, "a/b/c.jpg"): its folder is viewed and
     * the object selected. Path parts that no longer exist stop the walk.
     */
    public void gotoPath(String path) {
        if (rootFolder == null || path == null) {
            return;
        }
        AlbumObject ao = rootFolder;
        // Empty parts are skipped, so "/a//b" reads as "a/b". Example: "a/x/c.jpg" with no x
        // inside a stops at a, and a is viewed.
        for (String name : path.split("/")) {
            if (name.isEmpty()) {
                continue;
            }
            // A non-folder has no children, so a path running past a file stops at that file.
            AlbumObject child = ao.isFolder() ? ao.getChild(name) : null;
            if (child == null) {
                break;
            }
            ao = child;
        }
        // selectNode views the object's folder; for a file, the folder is viewed directly only if
        // that did not already make it current.
        selectNode(ao);
        if (!ao.isFolder()) {
            if (currentFolder != ao.getParent()) {
                viewFolder(ao.getParent());
            }
            // The object's component is selected and focused, and scrolled into view after layout.
            MileNixObject jao = explorer.getMileNixObject(ao);
            if (jao != null) {
                explorer.selectionModel.selectSingle(jao);
                explorer.selectionModel.setFocusedObject(jao);
                SwingUtilities.invokeLater(() -> explorer.scrollRectToVisible(jao.getBounds()));
            }
        }
        // Navigation always ends in the explorer card.
        if (!isExplorerMode()) {
            setExplorerView();
        }
    }

    /** Reloads the tree node of the current folder, so added, renamed or removed sub folders show. */
    public void refreshCurrentNode() {
        // Without a node, for instance when there is no tree model, the tree is left alone.
        FolderTreeNode node = findNode(currentFolder);
        if (node == null) {
            return;
        }
        TreePath path = new TreePath(node.getPath());
        // The expanded state is read before the structure change and restored after it.
        boolean expanded = tree.isExpanded(path);
        // The node forgets its children so the model lists them anew.
        node.invalidate();
        ((DefaultTreeModel) tree.getModel()).nodeStructureChanged(node);
        if (expanded) {
            tree.expandPath(path);
        }
    }

    public List<MileNixObject> getSelectMileNixObjects() {
        return explorer.selectionModel.getSelectedObjects();
    }

    /** Hides jao when it is excluded while excluded objects are hidden, or when the filter bar rules it out. */
    void applyFilter(MileNixObject jao) {
        // Hiding excluded objects wins: while that item is ticked an excluded object is hidden
        // whatever the filter text. Otherwise a visible filter bar decides, and while the bar is
        // hidden everything is shown.
        boolean visible = true;
        if (hideExcludedMenuItem != null && hideExcludedMenuItem.isSelected() && !jao.isIncluded()) {
            visible = false;
        } else if (filterBar != null && filterBar.isVisible()) {
            visible = matchesFilter(jao.ao, filterBar.keywordsField.getText());
        }
        jao.setVisible(visible);
    }

    /** Every word of the filter must be in the object's keywords, name, title or caption. */
    private static boolean matchesFilter(AlbumObject ao, String filter) {
        // A null, empty or blank filter matches everything.
        if (filter == null || filter.isBlank()) {
            return true;
        }
        Set<String> keywords = new HashSet<>();
        for (String k : ao.getKeywordSet()) {
            keywords.add(k.toLowerCase());
        }
        // Keywords may hold spaces ("New York"), so they are searched as text too
        String text = (ao.getName() + " " + ao.getTitle() + " " + ao.getComment() + " " + String.join(" ", keywords)).toLowerCase();
        // Words are split on commas and whitespace, and each must equal a keyword or appear in the
        // combined text. Example: filter "new york, beach" against keyword "New York" and title
        // "Beach day": "new" and "york" are found in the text and "beach" in the title, so it
        // matches.
        for (String word : filter.toLowerCase().split("[,\\s]+")) {
            if (!word.isEmpty() && !keywords.contains(word) && !text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Filters every object, then lays out the explorer and repaints it for the shown ones.
     */
    public void applyFilters() {
        explorer.objects().forEach(this::applyFilter);
        explorer.revalidate();
        explorer.repaint();
    }

    /** Shows folder, object and selection counts of the current folder in the status bar. */
    public void updateStatusBar() {
        // Does nothing before the frame is set, with no folder, or outside the explorer card.
        if (parent == null || parent.statusBar == null || currentFolder == null || !isExplorerMode()) {
            return;
        }
        long folders = explorer.objects().filter(jao -> jao.ao.isFolder()).count();
        long shown = explorer.objects().filter(jao -> jao.isVisible()).count();
        // Example: 12 objects of which 3 are folders, 10 shown and 2 selected give the counts 3,
        // 9, 10 and 2.
        parent.statusBar.setText(Msg.get("ui.explorerStatus", currentFolder.getName(), folders,
                explorer.getComponentCount() - folders, shown, explorer.selectionModel.getSelectionCount()));
    }

    /** Skins set the builder of their own context menu items here; null removes it. */
    public void onContextMenu(Consumer<JMenu> listener) {
        // The menu is emptied and shown or hidden at once; its title is the skin's name when an
        // engine is present.
        contextMenuListener = listener;
        skinContextMenu.removeAll();
        skinContextMenu.setVisible(listener != null);
        if (listener != null && parent.engine != null) {
            skinContextMenu.setText(parent.engine.getSkin());
        }
    }

    /** Turns the selected images (or the one in the edit view) a quarter, clockwise when right. */
    void adjustOrientation(boolean right) {
        // Each call turns by a single quarter step in the chosen direction.
        changeOrientation(Msg.get("edit.rotate"), ao -> {
            if (right) {
                ao.rotateRight();
            } else {
                ao.rotateLeft();
            }
        });
    }

    /** Turns the selected images half a turn, for pictures taken with the camera upside down. */
    void flip() {
        // A missing orientation counts as normal. Normal and upside down swap, left becomes right,
        // and any other value becomes left.
        changeOrientation(Msg.get("edit.flipCameraToolTip"), ao -> {
            Orientation o = ao.getOrientation();
            if (o == null) {
                o = Orientation.normal;
            }
            switch (o) {
                case normal: ao.setOrientation(Orientation.upsideDown); break;
                case upsideDown: ao.setOrientation(Orientation.normal); break;
                case left: ao.setOrientation(Orientation.right); break;
                default: ao.setOrientation(Orientation.left); break;
            }
        });
    }

    /**
     * A change to one object, allowed to throw IOException.
     */
    private interface OrientationChange {
        void apply(AlbumObject ao) throws IOException;
    }

    /**
     * Changes the editor's object while the edit card shows one, otherwise the selected objects;
     * folders and objects without a displayable image are skipped. All changes form one undo
     * group, which the finally block closes, and the editor's image is reloaded after an edit made
     * there. An IOException stops the loop and is shown.
     */
    private void changeOrientation(String editName, OrientationChange change) {
        boolean inEditor = isEditMode() && editor.getAO() != null;
        List<AlbumObject> list = inEditor ? List.of(editor.getAO()) : explorer.listSelectedAlbumObjects();
        UndoableGroupEdit edit = new UndoableGroupEdit(editName);
        UndoHandler.getInstance().undoableEditHappened(this, edit);
        try {
            for (AlbumObject ao : list) {
                if (!ao.isFolder() && ao.hasDisplayableImage()) {
                    change.apply(ao);
                }
            }
            if (inEditor) {
                editor.updateImage(true);
            }
        } catch (IOException ex) {
            Debug.showErrorDialog(this, ex);
        } finally {
            edit.end();
            UndoHandler.getInstance().update();
        }
    }

    /**
     * Daemon poller that follows changes made outside the program to the current folder. It sleeps
     * 200 ms per tick and checks on every fifth tick, about once a second, while the explorer or
     * edit card shows and refreshing is enabled.
     */
    class RenderThread extends Thread {

        /**
         * Counts errors so that only the first one opens a dialog.
         */
        private int nErrors = 0;
        /**
         * Tick counter; it grows on every pass, whether or not a check ran.
         */
        private int counter = 0;
        /**
         * Turned off through setEnableRefresh to pause the checks without stopping the thread.
         */
        private boolean enableRefresh = true;

        public boolean isEnableRefresh() {
            return enableRefresh;
        }

        public void setEnableRefresh(boolean enableRefresh) {
            this.enableRefresh = enableRefresh;
        }

        public RenderThread() {
            super("MileNixExplorer.RenderThread");
            setDaemon(true);
        }

        @Override
        public void run() {
            while (true) {
                try {
                    while (true) {
                        try {
                            Thread.sleep(200);
                            AlbumObject cf;
                            // Copied once per pass, since the event thread may change
                            // currentFolder meanwhile.
                            cf = currentFolder;
                            // only refresh the explorer view when needed
                            if ((isExplorerMode() || isEditMode()) && enableRefresh && counter % 5 == 0 && cf != null) {
                                // java.io.File gives 0 for a file that does not exist, which the
                                // next test uses to detect a removed folder.
                                long lastModified = cf.getFile().lastModified();
                                long lastRefreshed = ((AlbumObjectImpl) cf).getLastRefreshed();
                                // The folder has vanished: the nearest ancestor with a non-zero
                                // modification time is selected in the tree, which views it.
                                if (lastModified == 0 && !cf.getFile().exists()) {
                                    cf = cf.getParent();
                                    while (cf != null) {
                                        if (cf.getLastModified() != 0) {
                                            final AlbumObject ancestor = cf;
                                            SwingUtilities.invokeAndWait(() -> selectNode(ancestor));
                                            break;
                                        }
                                        cf = cf.getParent();
                                    }
                                } else if (lastModified > lastRefreshed && System.currentTimeMillis() - lastModified > 1000) {
                                    Debug.log("Refreshing current folder due to external file system changes");
                                    // invokeAndWait blocks this thread until the refresh is done,
                                    // so checks never overlap a refresh; currentFolder is read
                                    // again on the event thread.
                                    SwingUtilities.invokeAndWait(() -> {
                                        AlbumObject cf1 = currentFolder;
                                        if (cf1 != null) {
                                            cf1.invalidate();
                                            imageCache.clear();
                                            refreshCurrentNode();
                                            // The explorer card rebuilds the folder; the edit card
                                            // reloads only the open object's image, and only when
                                            // the editor shows no custom UI.
                                            if (isExplorerMode()) {
                                                viewFolder(cf1);
                                            } else if (isEditMode()) {
                                                // update current page
                                                if (editor.customUI == null) {
                                                    try {
                                                        File f = editor.ao.getFile();
                                                        // A cached file is cleared so its changed contents
                                                        // are read again.
                                                        if (f instanceof CachedFile) {
                                                            ((CachedFile) f).clear();
                                                        }
                                                        editor.ao.updateRepresentingIcon();
                                                        editor.updateImage(true);
                                                    } catch (IOException ex) {
                                                        Logger.getLogger(MileNixExplorer.class.getName()).log(Level.SEVERE, null, ex);
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (InterruptedException e) {
                        }
                        counter++;
                    }
                } catch (InvocationTargetException t) {
                    if (++nErrors == 1) {
                        Debug.showErrorDialog(MileNixExplorer.this, t.getCause());
                    }
                    System.err.println("Render thread reported error: " + t.getCause());
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    /**
     * Accepts template pages ending in .htt, .htm or .html in any letter case, except
     * empty-page.htt.
     */
    private static class TemplateFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            String name = pathname.getName().toLowerCase();
            if (name.equals("empty-page.htt")) {
                return false;
            }
            return name.endsWith(".htt") || name.endsWith(".htm") || name.endsWith(".html");
        }
    }

}
