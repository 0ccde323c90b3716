/*
 * A Swing tree node that wraps an AlbumObject and builds its child nodes lazily. The children are
 * built only from the object's folder children, and only the first time the tree asks for the
 * child count or the children. isLeaf is always false, so every node shows an expand handle before
 * anything is loaded. invalidate drops the children so that the next query builds them again.
 */
package se.dradedex.explorer;

import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import se.dradedex.milenix.AlbumObject;

public class FolderTreeNode extends DefaultMutableTreeNode {
	boolean initialized;
	private final AlbumObject ao;

	public FolderTreeNode(AlbumObject ao) {
		super(ao.getName());
		this.ao = ao;
	}

	@Override
	public boolean isLeaf() {
		return false;
	}

	public AlbumObject getAlbumObject() {
		return ao;
	}
	
	/**
	 * The flag is set before initialize() runs because DefaultMutableTreeNode.add calls
	 * getChildCount(), which would otherwise start the initialisation again from inside itself. A
	 * null child list also leaves the flag set, so the load is not retried until invalidate.
	 */
	private void ensureInitialized() {
		if (!initialized) {
			initialized = true;
			initialize();
		}
	}
	
	@Override
	public int getChildCount() {
		ensureInitialized();
		return super.getChildCount();
	}
	
	@Override
	public Enumeration<TreeNode> children() {
		ensureInitialized();
		return super.children();
	}

	/**
	 * After this, the next getChildCount or children call rebuilds the nodes from the
	 * AlbumObject's current children.
	 */
	public void invalidate() {
		removeAllChildren();
		initialized = false;
	}

	void initialize() {
		List<AlbumObject> albumObjectChildren = ao.getChildren();
		if (albumObjectChildren == null)
			return;
		for (AlbumObject albumObject : albumObjectChildren) {
			if (albumObject.isFolder())
				add(new FolderTreeNode(albumObject));
		}
		initialized = true;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final FolderTreeNode other = (FolderTreeNode) obj;
		if (!Objects.equals(this.ao, other.ao))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return ao.getName();
	}
}
