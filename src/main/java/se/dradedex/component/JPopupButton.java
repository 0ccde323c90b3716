package se.dradedex.component;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.border.CompoundBorder;

/**
 * Split button: the main part runs the button's action, the arrow at its right edge opens a popup menu
 * of further choices (add actions or components to it). Without an action any click opens the menu.
 */
public class JPopupButton extends JButton {

	private static final int ARROW_WIDTH = 16;

	private final JPopupMenu popup = new JPopupMenu();
	private final Icon arrow = new DropDownIcon();

	public JPopupButton() {
		init();
	}

	public JPopupButton(Action action) {
		super(action);
		init();
	}

	private void init() {
		// Widens the right inset by ARROW_WIDTH to make room for the arrow. inArrow and
		// paintComponent both measure from this inset.
		setBorder(new CompoundBorder(getBorder(), BorderFactory.createEmptyBorder(0, 0, 0, ARROW_WIDTH)));
	}

	public JPopupMenu getPopup() {
		return popup;
	}

	public JMenuItem add(Action action) {
		return popup.add(action);
	}

	/** Components (separators, menu items) go to the popup menu. */
	@Override
	public Component add(Component comp) {
		// Added components go to the popup and never become children of the button.
		return popup.add(comp);
	}

	private boolean inArrow(MouseEvent e) {
		// The whole right inset counts as the arrow, including the original border's part. Without
		// an action, any point does.
		return getAction() == null || e.getX() >= getWidth() - getInsets().right;
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		// With an empty popup, or when disabled, the button behaves as a plain button.
		if (isEnabled() && popup.getComponentCount() > 0 && inArrow(e)) {
			if (e.getID() == MouseEvent.MOUSE_PRESSED) {
				popup.show(this, 0, getHeight());
			}
			// The arrow part never presses the button itself.
			if (e.getID() == MouseEvent.MOUSE_PRESSED || e.getID() == MouseEvent.MOUSE_RELEASED || e.getID() == MouseEvent.MOUSE_CLICKED) {
				e.consume();
				return;
			}
		}
		super.processMouseEvent(e);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Insets in = getInsets();
		// Centers the arrow in a 16 px strip starting where the right inset begins.
		int x = getWidth() - in.right + (ARROW_WIDTH - arrow.getIconWidth()) / 2;
		arrow.paintIcon(this, g, x, (getHeight() - arrow.getIconHeight()) / 2);
	}
}
