package se.dradedex.util;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

/**
 * Common utilities for windows regardless of dialog or frame
 * 
 */
public class WindowUtilities {
	
	/**
	 * Set which Component that will get focus initially.
	 */
	public static void setDefaultFocus(final Component c) {
		c.addHierarchyListener((HierarchyEvent e) -> {
			Component c1 = e.getComponent();
			// The window ancestor exists only once the component is showing; focus is then
			// requested when the window itself is shown.
			if (c1.isShowing()						// component is showing and
				&& (e.getChangeFlags() 
					& HierarchyEvent.SHOWING_CHANGED) != 0) {	// changed value of showing
				Window toplevel = SwingUtilities.getWindowAncestor(c1);
				toplevel.addComponentListener(new ComponentAdapter() {
					@Override
					public void componentShown(ComponentEvent e) {
						c1.requestFocusInWindow();
					}
				});
			}
		});
	}

	/**
	 * Load window position and size
	 * 
	 * @param win window
	 *
	 * @return true if bounds could be loaded successfully
	 */
	public static boolean loadBounds(Window win) {
		Preferences prefs = Preferences.userNodeForPackage(win.getClass());
		// One node per class simple name, so each window class keeps its own bounds.
		Preferences bn = prefs.node(win.getClass().getSimpleName() + ".bounds");

		Rectangle screenBounds = win.getGraphicsConfiguration().getBounds();
		Rectangle bounds = new Rectangle(
				bn.getInt("x", 0),
				bn.getInt("y", 0),
				bn.getInt("width", 0),
				bn.getInt("height", 0));
		// Clipping to the current screen keeps the window reachable; with nothing saved, or saved
		// bounds off this screen, the area is empty and false is returned.
		bounds = bounds.intersection(screenBounds);
		
		if (bounds.width > 0 && bounds.height > 0) {
			win.setBounds(bounds);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Save window position and size
	 */
	public static void saveBounds(Window win) {
		Preferences prefs = Preferences.userNodeForPackage(win.getClass());
		Preferences boundsNode = prefs.node(win.getClass().getSimpleName() + ".bounds");

		Rectangle bounds = win.getBounds();
		boundsNode.putInt("x", bounds.x);
		boundsNode.putInt("y", bounds.y);
		boundsNode.putInt("width", bounds.width);
		boundsNode.putInt("height", bounds.height);
	}
}
