package se.dradedex.component;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Tool bar button that opens a popup menu. Given an action, the button takes its look (name, icon,
 * tooltip, enabled) from it, but a click opens the menu. onShowMenu runs just before the menu opens
 * (subclasses refill the menu there).
 */
public class JMenuButton extends JToolBarButton {

	protected final JPopupMenu menu = new JPopupMenu();

	public JMenuButton() {
		this(null);
	}

	public JMenuButton(Action action) {
		// If the action has its own icon it is kept; otherwise the drop-down icon is used.
		super(action, false);
		setIcon(getIcon() != null ? getIcon() : new DropDownIcon());
	}

	public JMenuItem add(Action action) {
		return menu.add(action);
	}

	public void addActions(Action... actions) {
		for (Action action : actions) {
			menu.add(action);
		}
	}

	public JPopupMenu getMenu() {
		return menu;
	}

	/** Called before the menu is shown. */
	protected void onShowMenu() {
	}

	/** A click shows the menu below the button instead of running the action. */
	@Override
	protected void fireActionPerformed(ActionEvent event) {
		// The action itself is never run. onShowMenu comes before the count check, so a menu
		// filled there can still open. An empty menu makes the click do nothing.
		onShowMenu();
		if (getToolTipText() == null && menu.getName() != null) {
			setToolTipText(menu.getName());
		}
		if (menu.getComponentCount() > 0) {
			menu.show(this, 0, getHeight());
		}
	}
}
