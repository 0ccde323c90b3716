/*
 * Handles drag and drop onto a folder tree for three kinds of drag: tree nodes moved inside the
 * tree, album objects dragged from the explorer, and files dropped from outside. Each kind
 * resolves a target tree node and uses the album object of that node when it is a FolderTreeNode.
 * While dragging, the target node is selected in the tree as feedback. On drop, tree nodes and
 * non-copy album-object drags are moved with AlbumObject.moveTo and the context is redrawn, while
 * copies and outside files go to the explorer's handleFileAdd. Drop-action decisions come from the
 * explorer.
 */
package se.dradedex.explorer;

import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import se.dradedex.dnd.AbstractTreeTransferHandler;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNix;

public class ExplorerTreeTransferHandler extends AbstractTreeTransferHandler {

	private MileNixExplorer context;
	private JComponent albumRootComponent;

	public ExplorerTreeTransferHandler(JTree tree, MileNixExplorer context) {
		this(tree, null, context);
	}

	public ExplorerTreeTransferHandler(JTree tree, JComponent albumRootComponent, MileNixExplorer context) {
		super(tree, DnDConstants.ACTION_COPY_OR_MOVE, true);
		this.context = context;
		if (albumRootComponent != null) {
			this.albumRootComponent = albumRootComponent;
			// The extra component gets its own DropTarget with this handler as listener, so drops
			// on it go through the same callbacks as drops on the tree.
			new DropTarget(albumRootComponent, this);
		}
	}

	@Override
	protected DefaultMutableTreeNode resolveTargetNode(Point pt, DropTargetContext dtc) {
		// Any drop on the extra component targets the tree root, whatever the point; every other
		// component uses the superclass resolution.
		if (dtc != null && dtc.getComponent() == albumRootComponent)
			return (DefaultMutableTreeNode) tree.getModel().getRoot();
		return super.resolveTargetNode(pt, dtc);
	}

	//
	// Code for drop target logic
	//

	public boolean canDropNode(
		DropTargetContext dtc,
		DefaultMutableTreeNode draggedNode,
		int action,
		Point location) {

		DefaultMutableTreeNode parentNode = resolveTargetNode(location, dtc);
		if (parentNode == null)
			return false;

		// Refuses dragging the root, dropping onto the node's current parent (a move that changes
		// nothing), and dropping onto the node itself or below it, since isNodeDescendant counts a
		// node as its own descendant and such a move would make a cycle.
		if (draggedNode != null && (draggedNode.isRoot() || parentNode == draggedNode.getParent() || draggedNode.isNodeDescendant(parentNode)))
			return false;

		// Each accepted check selects the target node as drop feedback, so this method changes the
		// tree selection as a side effect.
		tree.setSelectionPath(new TreePath(parentNode.getPath()));

		return true;
	}

	public int albumObjectsDragged(DropTargetDragEvent dtde, int action, Point location) {
		DropTargetContext dtc = dtde.getDropTargetContext();
		DefaultMutableTreeNode targetNode = resolveTargetNode(location, dtc);

		if (targetNode == null) {
			tree.setSelectionPath(null);
			// Returning 0 means no drop action, and clearing the selection removes stale feedback.
			return 0;
		}

		tree.setSelectionPath(new TreePath(targetNode.getPath()));
		return action;
	}
	
    /**
     * Builds a readable list of the set flags; for example 3 (COPY 1 plus MOVE 2) gives
     * "ACTION_COPY ACTION_MOVE ".
     */
    private static String dndActionsToString(int actions) {
    	return
				((actions & DnDConstants.ACTION_COPY) != 0 ? "ACTION_COPY " : "")
    			+ ((actions & DnDConstants.ACTION_MOVE) != 0 ? "ACTION_MOVE " : "")
    			+ ((actions & DnDConstants.ACTION_LINK) != 0 ? "ACTION_LINK " : "");
    }

	public int filesDragged(DropTargetDragEvent dtde, int action, Point location) {
		DropTargetContext dtc = dtde.getDropTargetContext();
		DefaultMutableTreeNode targetNode = resolveTargetNode(location, dtc);

		if (targetNode == null) {
			tree.setSelectionPath(null);
			return 0;
		}

		tree.setSelectionPath(new TreePath(targetNode.getPath()));

		context.explorer.updateSourceActions(dtde);
		
		// This debug output goes to standard output, not to the logger, and only when the logger
		// allows FINER.
		if (MileNix.logger.isLoggable(Level.FINER)) {
			System.out.println("Dragged: Sourceactions: "+dndActionsToString(dtde.getSourceActions()));
			System.out.println("Dragged: Dropaction: "+dndActionsToString(dtde.getDropAction()));
			System.out.println("Dragged: Decision: "+dndActionsToString(decideDropAction(dtde)));
			System.out.println("");
		}

		// The result is the explorer's decision, not the action argument.
		return context.explorer.decideDropAction(dtde);
	}

	@Override
	public int decideDropAction(DropTargetEvent dte) {
		return context.explorer.decideDropAction(dte);
	}

	public boolean executeDrop(DefaultMutableTreeNode draggedNode,
			DefaultMutableTreeNode newParentNode, DropTargetDropEvent dtde)
					throws IOException {

		// A move happens only when both nodes are FolderTreeNodes; otherwise nothing moves and
		// false is returned.
		AlbumObject moved = getAlbumObject(draggedNode);
		AlbumObject target = getAlbumObject(newParentNode);

		if (moved != null && target != null)
			return move(moved, target);

		return false;
	}

	public boolean executeDrop(List<File> droppedFiles, DefaultMutableTreeNode newParentNode, DropTargetDropEvent dtde) {
		AlbumObject target = getAlbumObject(newParentNode);

		if (target != null) {
			// clear the closestObject (only want folders to be targets)
			context.explorer.closestObject = null;
			// handleFileAdd's result is negated, so a true from it is reported as a failed drop.
			return !context.explorer.handleFileAdd(droppedFiles, context.explorer.decideDropAction(dtde, false), false);
		}

		return false;
	}

	@Override
	public boolean executeAlbumObjectDrop(DefaultMutableTreeNode newParentNode, DropTargetDropEvent dtde)
			throws IOException {

		List<MileNixObject> draggedObjects = context.explorer.getDraggedObjects();
		AlbumObject[] moved;
		int action = dtde.getDropAction();
		// Copy drags hand the dragged objects' files to handleFileAdd; every other action moves
		// the album objects into the target folder.
		if (action == DnDConstants.ACTION_COPY) {
			return !context.explorer.handleFileAdd(draggedObjects.stream().map(jao -> jao.ao.getFile()).collect(Collectors.toList()), action, true);
		}
		else {
			moved = new AlbumObject[draggedObjects.size()];
			for (int i = 0; i < draggedObjects.size(); i++)
				moved[i] = draggedObjects.get(i).ao;
		}
		AlbumObject target = getAlbumObject(newParentNode);

		if (moved != null && target != null)
			return move(moved, target);

		return false;
	}   

	/**
	 * Returns null for any node that is not a FolderTreeNode.
	 */
	private AlbumObject getAlbumObject(DefaultMutableTreeNode node) {
		AlbumObject ao = null;
		if (node instanceof FolderTreeNode) {
			FolderTreeNode ftn = (FolderTreeNode) node;
			ao = ftn.getAlbumObject();
		}
		return ao;
	}

	private boolean move(AlbumObject moved, AlbumObject target) throws IOException {
		return move(new AlbumObject[] {moved}, target);
	}

	private boolean move(AlbumObject[] moved, AlbumObject target) throws IOException {
		// Objects move in array order; an IOException from moveTo stops the loop, leaves the
		// earlier objects moved and skips the redraw.
		for (AlbumObject ao : moved)
			ao.moveTo(target);

		context.redraw();
		return true;
	}    
}
