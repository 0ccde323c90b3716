package se.dradedex.explorer;

import javax.swing.Action;
import javax.swing.JMenu;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;

/**
 * The Effects submenu of an object's context menu: the image tools and effects of the edit panel.
 * Choosing one opens the object in edit mode with that filter.
 */
@SuppressWarnings("serial")
public class JEffectsMenu extends JMenu {

	private final MileNixExplorer context;
	private boolean filled = false;

	public JEffectsMenu(MileNixExplorer context) {
		super(Msg.get("ui.effectsPanel"));
		this.context = context;
		setIcon(Icons.small("filter-settings-1"));
	}

	/** Fills the menu on first use (the edit panel is made after the menus) */
	private void fill() {
		// The menu stays unfilled, and filling is tried again on each update, until the edit panel
		// exists. After that it is filled once, so items are never added twice.
		if (filled || context.editor == null) {
			return;
		}
		filled = true;
		ImageToolActions actions = context.editor.imageToolActions;
		if (actions.toolActions != null) {
			for (Action a : actions.toolActions) {
				add(a);
			}
		}
		if (actions.effectActions.length > 0) {
			if (getItemCount() > 0) {
				addSeparator();
			}
			for (Action a : actions.effectActions) {
				add(a);
			}
		}
	}

	/** Enabled for objects with an image only; its items too, which edit mode disables for other objects */
	public void updateMenuState(AlbumObject ao) {
		fill();
		boolean image = ao != null && !ao.isFolder() && ao.hasDisplayableImage();
		// This only enables items. For other objects the menu itself is disabled and its items are
		// left as they are.
		for (int i = 0; image && i < getItemCount(); i++) {
			if (getItem(i) != null) {
				getItem(i).getAction().setEnabled(true);
			}
		}
		// A menu with no items stays disabled even for an image.
		setEnabled(image && getItemCount() > 0);
	}
}
