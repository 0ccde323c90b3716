package se.dradedex.milenix.structure;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A named node of a sample folder tree.
 */
public class TreeNodeImpl extends DefaultMutableTreeNode {

	public TreeNodeImpl(String name) {
		super(name);
	}

	/**
	 * The child node of that name, or null.
	 */
	public TreeNodeImpl getChild(String name) {
		for (int i = 0; i < getChildCount(); i++) {
			// Every child must be a TreeNodeImpl; any other node type makes this cast throw
			// ClassCastException.
			TreeNodeImpl child = (TreeNodeImpl) getChildAt(i);
			// name must not be null. The first child whose user object equals it is returned.
			if (name.equals(child.getUserObject())) {
				return child;
			}
		}
		return null;
	}

	public void addChild(TreeNodeImpl child) {
		add(child);
	}
}
