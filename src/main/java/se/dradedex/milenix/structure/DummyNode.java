package se.dradedex.milenix.structure;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A folder of an example structure tree: it shows as a folder even without children.
 */
public class DummyNode extends DefaultMutableTreeNode {

	public DummyNode() {
		super("");
	}

	public DummyNode(String name) {
		super(name);
	}

	/**
	 * Never a leaf, so a JTree draws it as a folder even when it has no children.
	 */
	@Override
	public boolean isLeaf() {
		return false;
	}
}
