/*
 * Makes a JTree both a drag source and a drop target through AWT drag and drop, while subclasses
 * decide what is allowed and carry out each drop. The constructor registers the handler as gesture
 * listener and drop listener. A gesture on a selected non-root node records it in draggedNode and
 * starts a transfer carrying it, with a translucent image of its row if asked for and supported.
 * While the pointer moves, dragOver autoscrolls and asks the subclass about the node, album
 * objects or files, judged by flavor in that order. drop repeats the checks, accepts, calls the
 * matching execute method and reports its result. dragDropEnd clears draggedNode.
 */
package se.dradedex.dnd;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import se.dradedex.milenix.AlbumObject;

/**
 * Drag and drop for a tree of DefaultMutableTreeNodes. Tree nodes can be dragged within the tree,
 * and album objects and files can be dropped on its nodes. Subclasses decide what may be dropped
 * where and carry out the drops.
 */
public abstract class AbstractTreeTransferHandler implements DragGestureListener, DragSourceListener, DropTargetListener {

    /**
     * Flavor of a tree node dragged inside this program.
     */
    protected static final DataFlavor NODE_FLAVOR = new DataFlavor(DefaultMutableTreeNode.class, "Tree node");

    /**
     * Distance in pixels from the top or bottom edge of the visible area within which a dragging
     * pointer scrolls the tree.
     */
    private static final int AUTOSCROLL_MARGIN = 16;

    protected final JTree tree;
    private final boolean drawImage;
    /**
     * Set when a drag starts here and cleared when it ends; the node flavor is accepted only while
     * it is set, and drop takes the node from this field rather than from the transferable.
     */
    private DefaultMutableTreeNode draggedNode;

    /**
     * Offers the node under NODE_FLAVOR only and refuses every other flavor.
     */
    private static class TransferableNode implements Transferable {
        private final DefaultMutableTreeNode node;

        TransferableNode(DefaultMutableTreeNode node) {
            this.node = node;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] {NODE_FLAVOR};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return NODE_FLAVOR.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            return node;
        }
    }

    /**
     * @param action the drag actions allowed, from DnDConstants
     * @param drawImage show an image of the dragged node under the pointer where the platform
     * supports it
     */
    protected AbstractTreeTransferHandler(JTree tree, int action, boolean drawImage) {
        this.tree = tree;
        this.drawImage = drawImage;
        // Makes a drag on the tree with one of the given actions reach dragGestureRecognized.
        DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(tree, action, this);
        // The new DropTarget attaches itself to the tree and sends its drop events to this
        // handler.
        new DropTarget(tree, action, this);
    }

    // Decisions and actions of the subclass

    public abstract boolean canDropNode(DropTargetContext dtc, DefaultMutableTreeNode draggedNode, int action, Point location);

    /**
     * Returns the drop action to accept for album objects dragged to the location, or 0 to refuse.
     */
    public abstract int albumObjectsDragged(DropTargetDragEvent dtde, int action, Point location);

    /**
     * Returns the drop action to accept for files dragged to the location, or 0 to refuse.
     */
    public abstract int filesDragged(DropTargetDragEvent dtde, int action, Point location);

    public abstract boolean executeDrop(DefaultMutableTreeNode draggedNode, DefaultMutableTreeNode newParentNode,
            DropTargetDropEvent dtde) throws IOException;

    public abstract boolean executeDrop(List<File> droppedFiles, DefaultMutableTreeNode newParentNode, DropTargetDropEvent dtde);

    public abstract boolean executeAlbumObjectDrop(DefaultMutableTreeNode newParentNode, DropTargetDropEvent dtde)
            throws IOException;

    /**
     * The action a drop will carry out; by default the one the user chose.
     */
    public int decideDropAction(DropTargetEvent dte) {
        if (dte instanceof DropTargetDragEvent) {
            return ((DropTargetDragEvent) dte).getDropAction();
        }
        if (dte instanceof DropTargetDropEvent) {
            return ((DropTargetDropEvent) dte).getDropAction();
        }
        // Events of any other type fall back to a move.
        return DnDConstants.ACTION_MOVE;
    }

    /**
     * The node a drop at the point (in the coordinates of the drop target's component) goes into,
     * or null for none.
     */
    protected DefaultMutableTreeNode resolveTargetNode(Point pt, DropTargetContext dtc) {
        // A path is found only when the point lies on a row's bounds, so a point below the last
        // row gives null, which makes drop reject.
        TreePath path = tree.getPathForLocation(pt.x, pt.y);
        if (path != null && path.getLastPathComponent() instanceof DefaultMutableTreeNode) {
            return (DefaultMutableTreeNode) path.getLastPathComponent();
        }
        return null;
    }

    // Drag source

    @Override
    public void dragGestureRecognized(DragGestureEvent dge) {
        // The drag starts from the current selection, not the row under the pointer; with nothing
        // selected no drag starts.
        TreePath path = tree.getSelectionPath();
        if (path == null || !(path.getLastPathComponent() instanceof DefaultMutableTreeNode)) {
            return;
        }
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        // The root cannot be dragged.
        if (node.isRoot()) {
            return;
        }
        draggedNode = node;
        Transferable t = new TransferableNode(node);
        // The image is built only when asked for and supported by the platform, and can still be
        // null when the row has no bounds.
        BufferedImage image = drawImage && DragSource.isDragImageSupported() ? createDragImage(path) : null;
        if (image != null) {
            Rectangle r = tree.getPathBounds(path);
            Point origin = dge.getDragOrigin();
            // The offset keeps the image where the row is drawn relative to the press, e.g. a row
            // at (20,40) pressed at (50,45) gives (-30,-5).
            dge.startDrag(null, image, new Point(r.x - origin.x, r.y - origin.y), t, this);
        } else {
            dge.startDrag(null, t, this);
        }
    }

    private BufferedImage createDragImage(TreePath path) {
        Rectangle r = tree.getPathBounds(path);
        if (r == null || r.width <= 0 || r.height <= 0) {
            return null;
        }
        Object value = path.getLastPathComponent();
        int row = tree.getRowForPath(path);
        // The row is rendered unselected and without focus, so the image shows the plain node.
        Component c = tree.getCellRenderer().getTreeCellRendererComponent(tree, value, false,
                tree.isExpanded(path), tree.getModel().isLeaf(value), row, false);
        c.setSize(r.width, r.height);
        BufferedImage image = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = image.createGraphics();
        // Painting at 0.6 alpha makes the image translucent.
        g.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 0.6f));
        c.paint(g);
        g.dispose();
        return image;
    }

    @Override
    public void dragEnter(DragSourceDragEvent dsde) {
    }

    @Override
    public void dragOver(DragSourceDragEvent dsde) {
    }

    @Override
    public void dropActionChanged(DragSourceDragEvent dsde) {
    }

    @Override
    public void dragExit(DragSourceEvent dse) {
    }

    @Override
    public void dragDropEnd(DragSourceDropEvent dsde) {
        // Cleared whether the drop succeeded or not, so a later drag of other data does not meet a
        // stale node.
        draggedNode = null;
    }

    // Drop target

    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
        // Entering uses the same check as moving.
        dragOver(dtde);
    }

    @Override
    public void dragOver(DropTargetDragEvent dtde) {
        Point pt = dtde.getLocation();
        // Autoscrolling applies only to events on this tree.
        if (dtde.getDropTargetContext().getComponent() == tree) {
            autoscroll(pt);
        }
        int action = dtde.getDropAction();
        int accepted;
        // A transferable offering several flavors is judged by the first that matches: node, then
        // album objects, then files.
        if (dtde.isDataFlavorSupported(NODE_FLAVOR)) {
            // When no drag was started by this handler, the node flavor is refused.
            accepted = draggedNode != null && canDropNode(dtde.getDropTargetContext(), draggedNode, action, pt) ? action : 0;
        } else if (dtde.isDataFlavorSupported(AlbumObject.albumObjectFlavor)) {
            accepted = albumObjectsDragged(dtde, action, pt);
        } else if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            accepted = filesDragged(dtde, action, pt);
        } else {
            accepted = 0;
        }
        // A zero from the subclass or from the checks above rejects the drag.
        if (accepted != DnDConstants.ACTION_NONE) {
            dtde.acceptDrag(accepted);
        } else {
            dtde.rejectDrag();
        }
    }

    private void autoscroll(Point pt) {
        Rectangle visible = tree.getVisibleRect();
        // At least 16 pixels per step, since getRowHeight can be zero or less when rows differ in
        // height.
        int rowHeight = Math.max(tree.getRowHeight(), 16);
        if (pt.y < visible.y + AUTOSCROLL_MARGIN) {
            // Clamped at 0 so the requested rectangle never lies above the tree.
            tree.scrollRectToVisible(new Rectangle(pt.x, Math.max(0, visible.y - rowHeight), 1, rowHeight));
        } else if (pt.y > visible.y + visible.height - AUTOSCROLL_MARGIN) {
            // Asks for the row just below the visible area, so each dragOver near the bottom
            // scrolls about one row.
            tree.scrollRectToVisible(new Rectangle(pt.x, visible.y + visible.height, 1, rowHeight));
        }
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent dtde) {
        // A change of action is checked again like a move.
        dragOver(dtde);
    }

    @Override
    public void dragExit(DropTargetEvent dte) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void drop(DropTargetDropEvent dtde) {
        Point pt = dtde.getLocation();
        DropTargetContext dtc = dtde.getDropTargetContext();
        // Resolved once for every flavor; a null target rejects each kind of drop.
        DefaultMutableTreeNode target = resolveTargetNode(pt, dtc);
        try {
            boolean done;
            if (dtde.isDataFlavorSupported(NODE_FLAVOR)) {
                int action = dtde.getDropAction();
                // Checked again because the drop can differ from the last accepted dragOver.
                if (draggedNode == null || target == null || !canDropNode(dtc, draggedNode, action, pt)) {
                    dtde.rejectDrop();
                    return;
                }
                // The drop is accepted before the subclass acts on it.
                dtde.acceptDrop(action);
                done = executeDrop(draggedNode, target, dtde);
            } else if (dtde.isDataFlavorSupported(AlbumObject.albumObjectFlavor)) {
                if (target == null) {
                    dtde.rejectDrop();
                    return;
                }
                // Album objects and files use decideDropAction, which subclasses can override;
                // nodes keep the user's action.
                dtde.acceptDrop(decideDropAction(dtde));
                done = executeAlbumObjectDrop(target, dtde);
            } else if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                if (target == null) {
                    dtde.rejectDrop();
                    return;
                }
                dtde.acceptDrop(decideDropAction(dtde));
                // Reading the file list can throw, which the catch reports as a failed drop.
                List<File> files = (List<File>) dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                done = executeDrop(files, target, dtde);
            } else {
                dtde.rejectDrop();
                return;
            }
            // Passes the subclass's result on to the drag source.
            dtde.dropComplete(done);
        } catch (IOException | UnsupportedFlavorException ex) {
            ex.printStackTrace(System.err);
            dtde.dropComplete(false);
        }
    }
}
