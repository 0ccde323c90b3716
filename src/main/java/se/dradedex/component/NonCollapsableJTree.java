/*
 * JTree that refuses every collapse by throwing ExpandVetoException from its will-expand listener,
 * while letting expansion through.
 */
package se.dradedex.component;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeModel;

/**
 * Tree whose expanded nodes cannot be collapsed: collapsing is vetoed.
 */
public class NonCollapsableJTree extends JTree {

	public NonCollapsableJTree(TreeModel model) {
		super(model);
		addTreeWillExpandListener(new TreeWillExpandListener() {
			@Override
			public void treeWillExpand(TreeExpansionEvent event) {
			}

			@Override
			public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
				// JTree cancels a vetoed collapse, so the node stays expanded, also when code
				// calls collapsePath.
				throw new ExpandVetoException(event);
			}
		});
	}
}
