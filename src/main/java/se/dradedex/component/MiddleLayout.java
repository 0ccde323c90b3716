/*
 * Layout for a single child: it takes the first visible component and ignores the rest, giving it
 * the full inner width and its preferred height, capped to the inner height, centered in the space
 * left over. Reported sizes are that child's preferred or minimum size plus the insets; with no
 * visible child only the insets count.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Lays out the first visible component at its preferred height, centered vertically, stretched to the
 * full width. wrap puts a component in a transparent panel with this layout.
 */
public class MiddleLayout implements LayoutManager {

	public static JPanel wrap(Component comp) {
		JPanel panel = new JPanel(new MiddleLayout());
		panel.setOpaque(false);
		panel.add(comp);
		return panel;
	}

	private static Component child(Container parent) {
		for (Component c : parent.getComponents()) {
			if (c.isVisible()) {
				return c;
			}
		}
		return null;
	}

	/**
	 * No per-component state is kept; the child is looked up again on every call.
	 */
	@Override
	public void addLayoutComponent(String name, Component comp) {
	}

	@Override
	public void removeLayoutComponent(Component comp) {
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		return size(parent, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return size(parent, false);
	}

	private Dimension size(Container parent, boolean preferred) {
		Insets in = parent.getInsets();
		Component c = child(parent);
		Dimension d = c == null ? new Dimension() : preferred ? c.getPreferredSize() : c.getMinimumSize();
		return new Dimension(d.width + in.left + in.right, d.height + in.top + in.bottom);
	}

	@Override
	public void layoutContainer(Container parent) {
		Component c = child(parent);
		if (c == null) {
			return;
		}
		Insets in = parent.getInsets();
		int w = parent.getWidth() - in.left - in.right;
		int avail = parent.getHeight() - in.top - in.bottom;
		int h = Math.min(c.getPreferredSize().height, avail);
		// Example: inner height 100 and preferred height 30 give a y offset of (100 - 30) / 2 =
		// 35; a preferred height of 140 is cut to 100 at offset 0.
		c.setBounds(in.left, in.top + (avail - h) / 2, w, h);
	}
}
