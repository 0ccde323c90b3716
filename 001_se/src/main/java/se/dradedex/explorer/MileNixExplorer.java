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

/**
 * Explorer panel of the album frame. It holds the folder tree, the thumbnail view and the actions
 * that work on them.
 */
public class MileNixExplorer extends JPanel
        implements PropertyChangeListener, ClipboardOwner {

    static final KeyStroke backspace = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0);
    /**
     * The menu shortcut mask is Command on macOS and Control on other platforms, so the strokes
     * built with it follow the platform convention.
     */
    static final KeyStroke cmdBackspace
            = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE,
                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    static final KeyStroke space = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0);
    static final KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

    static final KeyStroke f2 = KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
    static final KeyStroke f5 = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
    static final KeyStroke delete = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
    static final KeyStroke ctrlA = KeyStroke.getKeyStroke(KeyEvent.VK_A,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    static final KeyStroke ctrlL = KeyStroke.getKeyStroke(KeyEvent.VK_L,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    static final KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
    static final KeyStroke altEnter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
            KeyEvent.ALT_DOWN_MASK);
    static final KeyStroke shiftEnter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
            KeyEvent.SHIFT_DOWN_MASK);
    static final KeyStroke altGrEnter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
            KeyEvent.CTRL_DOWN_MASK);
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
    static final KeyStroke ctrlShiftN = KeyStroke.getKeyStroke(KeyEvent.VK_N,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()
            | InputEvent.SHIFT_DOWN_MASK);
    static final KeyStroke ctrlShiftA = KeyStroke.getKeyStroke(KeyEvent.VK_A,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()
            | InputEvent.SHIFT_DOWN_MASK);
    /**
     * Built from a character, these are typed-key strokes. They match the + or - character
     * whatever key combination produced it.
     */
    static final KeyStroke plus = KeyStroke.getKeyStroke('+');
    static final KeyStroke minus = KeyStroke.getKeyStroke('-');
    static final KeyStroke ctrlPlus = KeyStroke.getKeyStroke(KeyEvent.VK_PLUS,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    static final KeyStroke ctrlMinus = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    /**
     * Keypad variants, so zooming works from the numeric keypad as well as from the main key row.
     */
    static final KeyStroke ctrlNumPlus = KeyStroke.getKeyStroke(KeyEvent.VK_ADD,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    static final KeyStroke ctrlNumMinus = KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    static final KeyStroke ctrlZero = KeyStroke.getKeyStroke(KeyEvent.VK_0,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    static final KeyStroke ctrlNumZero = KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());

    static final int zoomStep = 10;

    public static final int IMAGE_CACHE_SIZE = 10;
    public final MileNixFrame parent;
    AlbumObject rootFolder;
    AlbumObject currentFolder;
    private List<AlbumObject> children;
    MouseAdapter mouseOnComponentAdapter;
    private FocusListener componentFocusListener;
    private MouseMotionListener mouseMotionOnComponentListener;
    private MouseAdapter mouseOnTreeAdapter;
    private Point startingPoint;
    private final PropertyChangeListener modelChangedListener;
    private ScheduledFuture delayedRedraw;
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
    JNotificationsPopup notificationsPopup;
    Consumer<JMenu> contextMenuListener;
    private HistoryNavigator historyNavigator;

    @ToolTipText("ui.zoom")
    JSlider thumbZoomSlider;

    private final PropertyChangeListener orderingListener;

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
    public final JSplitPane splitPane;
    private final JScrollPane treeScrollPane;
    private final JScrollPane explorerScrollPane;
    private FileChooser addFileChooser;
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
    JPopupMenu explorerPopup;
    JPopupMenu componentPopup;
    JPopupMenu brokenLinkPopup;
    JPopupMenu treeNodePopup;
    JMenu templatesMenu;
    public JCheckBoxMenuItem hideExcludedMenuItem;
    public JCheckBoxMenuItem addressBarMenuItem;
    JCheckBoxMenuItem filterBarMenuItem;
    JCheckBoxMenuItem useAsFolderThumbnailMenuItem;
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
    public final JMenu skinContextMenu;
    @Text(value = "ui.more", postfix = "...")
    @Icon("16x16/menu-white.svg")
    JButton glassButton;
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
    @ToolTipText("edit.newPage")
    @Icon("16x16/new-page.svg")
    JMenuButton newPageButton;

    private boolean draggingObjects;
    private Transferable clipboardContents;
    private PropertyChangeListener rootNameChangeListener;
    private PropertyChangeListener representingAlbumObjectListener;

    /**
     * Walks the list depth first. Non-link folders are descended into and non-link files are
     * skipped. Each link becomes one queued task. A linked folder is not descended into; its
     * resolved target goes to a single copy.
     */
    private void convertLinkToCopyFolder(List<AlbumObject> list, MonitoredWorkQueue queue) {
        for (AlbumObject ao : list) {
            if (!ao.isLink()) {
                if (ao.isFolder()) {
                    convertLinkToCopyFolder(ao.getChildren(), queue);
                }
                continue;
            }
            // The task runs later on the queue, so the link is resolved and the file system read
            // when the task runs, not when it is submitted.
            queue.submit(() -> {
                File src = LinkFile.getResolvedTarget(ao);
                queue.setMessage(ao.getName());
                // The copy is placed in the link's parent folder under the name of the link's own
                // file, not the name of the resolved target.
                File target = new File(ao.getParent().getFile(),
                        ao.getFile().getName());
                // For a directory target the folder is created first, and copyFile is then called
                // for it as well.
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
     * example, children A, B, C, D with head C give 2, and a head not among them gives 4. The list
     * must hold at least one element, because element 0 is read unguarded.
     */
    private int getClosestIndex(List<MileNixObject> list) {
        int insertIndex = -1;
        MileNixObject head = list.get(0);
        Component[] comps = explorer.getComponents();
        for (int i = 0; i < comps.length; i++) {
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
     * must hold only such components. The callers read element 0, so they need at least one
     * object.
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
     * Base for actions that reorder the selected objects, or all objects when none are selected,
     * in place in the current folder view. The change is then recorded as the last tool and as a
     * structure event, and the folder is switched to custom ordering.
     */
    private abstract class RearrangeSelectedAction extends SmartAction {

        public RearrangeSelectedAction() {
        }

        protected abstract void rearrange(ActionEvent e, List<MileNixObject> selected);

        @Override
        public void actionPerformed(ActionEvent e) {
            // With nothing selected, every object in the view is rearranged.
            List<MileNixObject> selectedJAO = getSelectedOrAll();
            // insertIndex must be read before rearrange sorts the list. It is the position of the
            // list's first object as the list stood before sorting, and the reordered objects are
            // placed from there on.
            int insertIndex = getClosestIndex(selectedJAO);
            rearrange(e, selectedJAO);
            // Holding the tree lock across the whole loop means other code that takes the same
            // lock never sees the objects only partly moved.
            synchronized (explorer.getTreeLock()) {
                int i = 0;
                for (MileNixObject jao : selectedJAO) {
                    explorer.setComponentZOrder(jao, insertIndex + i++);
                }
            }
            // validate runs before scrollRectToVisible so the bounds read below come from the new
            // layout.
            explorer.validate();
            explorer.repaint();
            // Scrolling to the union of the first and last object's bounds brings the whole
            // reordered run into view when it fits.
            explorer.scrollRectToVisible(selectedJAO.get(0).getBounds().
                    union(selectedJAO.get(selectedJAO.size() - 1).getBounds()));
            // If a step in this block throws IOException, the error is shown and logged, but the
            // on-screen reorder done above stays in place.
            try {
                MileNixContext.getInstance().getFrame().actions.setLastTool(
                        this, Msg.get("edit.orderSelectedBy") + " " 
                        + getValue(Action.NAME));
                explorer.fireStructureChanged(new StructureEvent(this, selectedJAO,
                        Msg.get("edit.reorderedNItems", selectedJAO.size(), ((String) getValue(Action.NAME)))));
                // A hand-made order matches no sort criterion, so the folder switches to custom
                // ordering. The menu toggle and the enabled state of the ordering menus follow it.
                currentFolder.setOrdering(AlbumObject.Ordering.custom);
                customOrderingAction.setSelected(true);
                handleDisablingOfOrderingMenus();
                parent.statusBar.setText(Msg.get("edit.reorderedNItems", selectedJAO.size(), ((String) getValue(Action.NAME))));
            } catch (IOException ex) {
                Debug.showErrorDialog(MileNixExplorer.this, ex);
                Logger.getLogger(MileNixExplorer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

    /**
     * Reorders the selection by the comparator of one ordering.
     */
    private class OrderSelectedAction extends RearrangeSelectedAction {

        private AlbumObject.Ordering ordering;

        public OrderSelectedAction(AlbumObject.Ordering ordering) {
            super();
            this.ordering = ordering;
            updateTexts();
            // The action's name comes from the ordering's toString. Name and tooltip are rebuilt
            // on every language change so the menu follows the chosen language.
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
            // The comparator flag is true when Shift or Alt was held as the action fired.
            final Comparator<AlbumObject> aoCmp = ordering.getComparator((e.getModifiers() & (ActionEvent.SHIFT_MASK | ActionEvent.ALT_MASK)) != 0);
            // Collections.sort is stable, so objects that compare equal keep their previous
            // relative order.
            Collections.sort(selected, (MileNixObject jao1, MileNixObject jao2) -> aoCmp.compare(jao1.ao, jao2.ao));
        }
    }

    private static final String LAST_LOCATION_KEY = "lastLocation";

    /**
     * Builds a three-step workflow. It starts at the welcome prompt, then points at the components
     * named "makeAlbumButton" and "publishButton" in the main settings panel. Steps are added
     * before install, and animation is switched on after it.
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

}
