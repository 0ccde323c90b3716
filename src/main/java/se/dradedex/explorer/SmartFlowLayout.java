package se.dradedex.explorer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * FlowLayout whose preferred size follows the wrapping: it is as wide as the space the container
 * has (the viewport, inside a scroll pane) and as tall as the wrapped rows, so a panel of
 * thumbnails scrolls vertically instead of growing sideways.
 */
public class SmartFlowLayout extends FlowLayout {

	public SmartFlowLayout() {
		super(LEFT);
	}

	public SmartFlowLayout(int align, int hgap, int vgap) {
		super(align, hgap, vgap);
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		return layoutSize(target, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container target) {
		Dimension d = layoutSize(target, false);
		d.width -= getHgap() + 1;
		return d;
	}

	private Dimension layoutSize(Container target, boolean preferred) {
		// The tree lock keeps the component list and sizes stable while measuring.
		synchronized (target.getTreeLock()) {
			int targetWidth = availableWidth(target);
			Insets insets = target.getInsets();
			// One gap on each side is excluded. For example, width 400, no insets and hgap 5 give
			// 390.
			int maxWidth = targetWidth - insets.left - insets.right - getHgap() * 2;
			int hgap = getHgap();
			int vgap = getVgap();

			Dimension size = new Dimension(0, 0);
			int rowWidth = 0;
			int rowHeight = 0;
			for (Component c : target.getComponents()) {
				if (!c.isVisible()) {
					continue;
				}
				Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
				// The rowWidth check means a component wider than maxWidth still gets a row of its
				// own, never an empty row before it.
				if (rowWidth > 0 && rowWidth + hgap + d.width > maxWidth) {
					addRow(size, rowWidth, rowHeight);
					rowWidth = 0;
					rowHeight = 0;
				}
				if (rowWidth > 0) {
					rowWidth += hgap;
				}
				rowWidth += d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}
			// The last row always counts. With no visible components, the size is just insets and
			// gaps.
			addRow(size, rowWidth, rowHeight);
			size.width += insets.left + insets.right + hgap * 2;
			size.height += insets.top + insets.bottom + vgap * 2;
			return size;
		}
	}

	/**
	 * The width to wrap at: that of the scroll pane's viewport when the container scrolls, else
	 * the container's own width, else that of its parent, else unlimited (one row).
	 */
	private static int availableWidth(Container target) {
		JScrollPane scrollPane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, target);
		// The viewport is used only when the target is its view and it already has a width.
		if (scrollPane != null && scrollPane.getViewport().getView() == target && scrollPane.getViewport().getWidth() > 0) {
			return scrollPane.getViewport().getWidth();
		}
		if (target.getWidth() > 0) {
			return target.getWidth();
		}
		Container parent = target.getParent();
		if (parent != null && parent.getWidth() > 0) {
			Insets in = parent.getInsets();
			return parent.getWidth() - in.left - in.right;
		}
		return Integer.MAX_VALUE;
	}

	private void addRow(Dimension size, int rowWidth, int rowHeight) {
		size.width = Math.max(size.width, rowWidth);
		// The vertical gap goes only between rows.
		if (size.height > 0) {
			size.height += getVgap();
		}
		size.height += rowHeight;
	}
}
