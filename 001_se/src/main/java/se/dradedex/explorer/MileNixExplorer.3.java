package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import net.milenix.browser.BrowserPanel;
import net.milenix.component.JCardPanel;
import net.milenix.undo.UndoHandler;
import se.dradedex.component.JCleanToolBar;
import se.dradedex.component.JMenuButton;
import se.dradedex.component.JTabButtonBar;
import se.dradedex.component.SmartAction;
import se.dradedex.component.ToggleAction;
import se.dradedex.io.CachedFile;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectImpl;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.Tracer;
import se.dradedex.util.Debug;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

public class MileNixExplorer extends JPanel implements PropertyChangeListener,
        ClipboardOwner {

    static final KeyStroke space = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0);
    public final MileNixFrame parent;
    AlbumObject currentFolder;
    ImageCache imageCache;
    MouseAdapter mouseOnComponentAdapter;
    private FocusListener componentFocusListener;
    private MouseMotionListener mouseMotionOnComponentListener;
    Consumer<JMenu> contextMenuListener;
    private final ActionListener templateListener;
    private Action renameAction;
    public Action reviewModeAction;
    // For explorer
    @Text("edit.emptyPage")
    public Action newEmptyPageAction;
    @Text("edit.webLocation")
    @Icon("16x16/view-earth.svg")
    public Action newWebLocationAction;
    @Icon("16x16/new-folder.svg")
    public Action newFolderAction;
    public ToggleAction includeOriginalAction;

    /**
     * Moves browserPanel between the card panel (integrated mode) and the separate preview window
     * (other modes). Calling it again with the same mode changes nothing, because each move is
     * guarded by whether the button is in the bar or the window is empty.
     */
    private void setPreviewMode(Config.PreviewMode mode) {
        // Taken before the panel moves, so the preview can be shown again in its new place.
        boolean previewWasShowing = browserPanel.isShowing();
        if (mode == Config.PreviewMode.integrated) {
            if (!viewModeBar.contains(previewButton)) {
                // Inserted as the third button of the mode bar.
                viewModeBar.add(previewButton, 2);
                if (previewWindow.isVisible()) {
                    previewWindow.setVisible(false);
                }
                // JFrame.remove forwards to the content pane and leaves it empty. The emptiness
                // check in the other branch relies on that to put the panel back.
                previewWindow.remove(browserPanel);
                viewPanel.add(browserPanel, "browserPanel");
                validate();
            }
        } else {
            if (viewModeBar.contains(previewButton)) {
                viewModeBar.remove(previewButton);
                previewButton.setSelected(false);
                viewPanel.remove(browserPanel);
                // Made visible explicitly, so it shows in the window whatever visibility it had as
                // a card.
                browserPanel.setVisible(true);
                validate();
                setExplorerView();
            }
            // Fill the window only when it is empty, so the panel is never added twice.
            if (previewWindow.getContentPane().getComponentCount() == 0) {
                previewWindow.getContentPane().add(browserPanel, BorderLayout.CENTER);
                previewWindow.validate();
            }
        }
        if (previewWasShowing) {
            // Deferred so the new layout is in place before the preview is brought up.
            SwingUtilities.invokeLater(this::showPreview);
        }
    }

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
                // A minimized window stays out of sight even while visible, so restore it.
                if (previewWindow.getState() == Frame.ICONIFIED) {
                    previewWindow.setState(Frame.NORMAL);
                }
                // Deferred so the window is raised after it has been shown and restored.
                SwingUtilities.invokeLater(previewWindow::toFront);
                break;
        }
    }

    private MileNixObject addJAO(AlbumObject ao) {
        // Appends at the end.
        return addJAO(explorer.getComponentCount(), ao);
    }

    private MileNixObject addJAO(int index, AlbumObject ao) {
        MileNixObject jao = new MileNixObject(ao, explorer);
        applyFilter(jao);
        prepareJAO(jao);
        explorer.add(jao, index);
        return jao;
    }

    /**
     * Wires a new item: focus, mouse and key handling, Space bound to reviewModeAction, dragging
     * with link, copy or move, and a listener that sees renames of its object.
     */
    void prepareJAO(MileNixObject jao) {
        jao.addFocusListener(componentFocusListener);
        jao.getInputMap().put(space, "slideShowAction");
        jao.getActionMap().put("slideShowAction", reviewModeAction);
        jao.addKeyListener(explorer.typeNavigator);
        DragSource ds = DragSource.getDefaultDragSource();
        final int SELECTED_FILES = DnDConstants.ACTION_LINK | DnDConstants.ACTION_COPY | DnDConstants.ACTION_MOVE;
        ds.createDefaultDragGestureRecognizer(jao,
                SELECTED_FILES, // specifies valid actions!
                new DragGestureButtonFilter(explorer));
        jao.addMouseListener(mouseOnComponentAdapter);
        jao.addMouseMotionListener(mouseMotionOnComponentListener);
        jao.ao.addPropertyChangeListener("name", this);
    }

    void updateRotateActions(AlbumObject ao) {
        // Rotate and flip are enabled only for non-folder objects with a displayable image.
        rotateLeftAction.setEnabled(!ao.isFolder() && ao.hasDisplayableImage());
        rotateRightAction.setEnabled(!ao.isFolder() && ao.hasDisplayableImage());
        flipAction.setEnabled(!ao.isFolder() && ao.hasDisplayableImage());
    }

    /**
     * Normalizes two corners given in any order into a rectangle with non-negative size, written
     * into r. For example, (10, 20) and (4, 30) give x 4, y 20, width 6, height 10.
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
     * Shows the menu and returns true only for the platform's popup trigger. Before showing, the
     * item menu is set from the clicked object, or the background menu's templates submenu is
     * rebuilt.
     */
    private boolean maybeShowPopup(MouseEvent e, JPopupMenu popup) {
        if (e.isPopupTrigger()) {
            if (popup == componentPopup) {
                MileNixObject jao = (MileNixObject) e.getComponent();
                // When the link's target is missing, the broken-link menu is shown instead.
                if (!LinkFile.exists(jao.ao.getFile(), jao.ao.getEngine())) {
                    popup = brokenLinkPopup;
                }
                Category cat = jao.ao.getCategory();
                includeOriginalAction.setEnabled(cat == Category.image || cat == Category.video);
                includeOriginalAction.setSelected(jao.ao.isIncludeOriginal());
                // The menu index equals the rating, with negative ratings mapped to item 0. The
                // submenu must therefore hold one item per rating from 0 up.
                ratingSubMenu.getItem(Math.max(jao.ao.getRating(), 0)).setSelected(true);
                // Items must be in the same order as the flag enum constants.
                flagSubMenu.getItem(jao.ao.getFlag().ordinal()).setSelected(true);
                useOriginalAction.setSelected(jao.ao.isUseOriginal());
                if (cat == Category.video) {
                    // For video, the same action is labelled as keeping the file without
                    // re-encoding.
                    includeOriginalAction.putValue(Action.NAME, Msg.get("edit.doNotReEncode"));
                } else {
                    includeOriginalAction.putValue(Action.NAME, Msg.get("edit.includeOriginal"));
                }
                hideAction.setEnabled(
                        jao.ao.getCategory() == Category.folder
                        || jao.ao.getCategory() == Category.webPage);
                hideAction.setSelected(jao.ao.isHidden());
                useAsFolderThumbnailMenuItem.setSelected(false);
                // Ticked only when this object is the one representing the current folder.
                if (jao.ao == currentFolder.getRepresentingAlbumObject()) {
                    useAsFolderThumbnailMenuItem.setSelected(true);
                }
                effectsMenu.updateMenuState(jao.ao);
                orderSelectedByMenu.setEnabled(explorer.selectionModel.getSelectionCount() > 1);
                int nSelected = explorer.selectionModel.getSelectedObjects().size();
                // With several items selected, the label shows the count.
                renameAction.putValue(Action.NAME,
                        nSelected > 1
                        ? Msg.get("rename.renameNItems", nSelected) + "..."
                        : Msg.get("edit.renameFile"));
                if (contextMenuListener != null) {
                    // Rebuilt from scratch on every popup, then filled by the listener.
                    skinContextMenu.removeAll();
                    try {
                        contextMenuListener.accept(skinContextMenu);
                    } catch (Throwable t) {
                        t.printStackTrace(System.err);
                    }
                }
            } else if (popup == explorerPopup) {
                File skinDir = Config.getConfig().chainedSkinsDir.getFile(parent.engine.getSkin());
                File templatesDir = new File(skinDir, "templates");
                // Rebuilt on every popup from the current skin's templates folder. The web
                // location and empty page entries come first, then one item per template file.
                templatesMenu.removeAll();
                templatesMenu.add(newWebLocationAction);
                // Empty pages are offered only when the skin supports full sites.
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

    private boolean isFullSiteSupport() {
        File skinDir = Config.getConfig().chainedSkinsDir.getFile(parent.engine.getSkin());
        File templatesDir = new File(skinDir, "templates");
        // True when the skin ships a templates folder or its properties declare full site support.
        return templatesDir.exists() || parent.engine.getSkinProperties().isFullSiteSupport();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only renames of folders refresh the node, and the refresh is deferred to the event
        // thread.
        if ("name".equals(evt.getPropertyName())) {
            AlbumObject source = (AlbumObject) evt.getSource();
            if (source.isFolder())
            {
                SwingUtilities.invokeLater(this::refreshCurrentNode);
            }
        }
    }

    public JCardPanel viewPanel;
    private JTabButtonBar viewModeBar;
    private final JToggleButton previewButton;
    private JFrame previewWindow;
    public BrowserPanel browserPanel;
    public final JCleanToolBar toolBar;
    public JExplorerPanel explorer;
    public JEditPanel editor;
    JPopupMenu explorerPopup, componentPopup, brokenLinkPopup;
    JMenu templatesMenu;
    JCheckBoxMenuItem useAsFolderThumbnailMenuItem;
    @Text("ui.effectsPanel")
    private JEffectsMenu effectsMenu;
    @Text("edit.orderSelectedBy")
    private JMenu orderSelectedByMenu;
    public final JMenu skinContextMenu;
    /**
     * Background thread that watches the current folder and refreshes the
     * view after external file system changes.
     */
    final RenderThread renderThread;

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
    JMenuButton addButton;
    // For page

    @ToolTipText("edit.newPage")
    @Icon("16x16/new-page.svg")
    JMenuButton newPageButton;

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

    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }

    public boolean isPreviewTabShowing() {
        // True only in integrated mode with the preview card on top. In other modes the panel is
        // not a card here.
        return viewPanel.getSelectedCard() == browserPanel;
    }

    /**
     * Turns the background watcher's folder checks on or off.
     */
    public void setEnableRefresh(boolean enable) {
        renderThread.setEnableRefresh(enable);
    }

    class RenderThread extends Thread {

        private int nErrors = 0;
        private int counter = 0;
        private boolean enableRefresh = true;

        public boolean isEnableRefresh() {
            return enableRefresh;
        }

        public void setEnableRefresh(boolean enableRefresh) {
            this.enableRefresh = enableRefresh;
        }

        public RenderThread() {
            super("MileNixExplorer.RenderThread");
            // A daemon thread, so this endless loop does not keep the JVM running.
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
                            // The field is read once, so every check in this pass uses the same
                            // folder even if the selection changes meanwhile.
                            cf = currentFolder;
                            // only refresh the explorer view when needed
                            if ((isExplorerMode() || isEditMode()) && enableRefresh && counter % 5 == 0 && cf != null) {
                                long lastModified = cf.getFile().lastModified();
                                long lastRefreshed = ((AlbumObjectImpl) cf).getLastRefreshed();
                                // A zero timestamp together with a missing file means the folder
                                // is gone. Select the nearest ancestor that still reports a
                                // modification time. If no ancestor does, the view is left as it
                                // is.
                                if (lastModified == 0 && !cf.getFile().exists()) {
                                    cf = cf.getParent();
                                    while (cf != null) {
                                        if (cf.getLastModified() != 0) {
                                            selectNode(cf);
                                            break;
                                        }
                                        cf = cf.getParent();
                                    }
                                } else if (lastModified > lastRefreshed && System.currentTimeMillis() - lastModified > 1000) {
                                    Debug.log("Refreshing current folder due to external file system changes");
                                    // Runs on the event thread and blocks this thread until it is
                                    // done. An exception thrown inside arrives as
                                    // InvocationTargetException, ends the inner loop and is
                                    // handled below.
                                    SwingUtilities.invokeAndWait(() -> {
                                        // Read again on the event thread, since the current folder
                                        // may have changed after the check above.
                                        AlbumObject cf1 = currentFolder;
                                        if (cf1 != null) {
                                            cf1.invalidate();
                                            imageCache.clear();
                                            refreshCurrentNode();
                                            if (isExplorerMode()) {
                                                viewFolder(cf1);
                                            } else if (isEditMode()) {
                                                // update current page
                                                if (editor.customUI == null) {
                                                    try {
                                                        File f = editor.ao.getFile();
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
                        // Advances on every pass, interrupted or not, to drive the once-in-five
                        // check.
                        counter++;
                    }
                } catch (InvocationTargetException t) {
                    // Only the first failure opens a dialog; later ones go to standard error. The
                    // outer loop then pauses 500 ms and resumes watching, so the thread never
                    // ends.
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
    @Text("edit.useOriginal")
    @ToolTipText("edit.useOriginalToolTip")
    public ToggleAction useOriginalAction;
    @Text("edit.rating")
    private JMenu ratingSubMenu;
    @Text("edit.flag")
    private JMenu flagSubMenu;
    public ToggleAction hideAction;

    /**
     * Accepts .htt, .htm and .html files, ignoring case. empty-page.htt is left out; the menu
     * offers newEmptyPageAction as its own entry.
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
