package se.dradedex.component;

import java.awt.LayoutManager;
import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * Collapsible panel that resizes (packs) its window when expanded or collapsed.
 */
public class JPackingCollapsiblePanel extends JCollapsiblePanel {

	public JPackingCollapsiblePanel(String title, LayoutManager layout) {
		super(title, layout);
	}

	@Override
	public void setExpanded(boolean expanded) {
		super.setExpanded(expanded);
		Window window = SwingUtilities.getWindowAncestor(this);
		// A panel not yet in a window only changes its own state.
		if (window != null) {
			window.pack();
		}
	}
}
