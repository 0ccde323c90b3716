package se.dradedex.util;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;

/**
 * Another view of an action: it performs and enables as the action, but some of its values are
 * replaced (for example a menu item without the toolbar icon).
 */
public class MappedAction implements Action {
	private final Action action;
	private final Map<String, Object> mapped = new HashMap<>();

	public MappedAction(Action action) {
		this.action = action;
	}

	/** The action shown without icon. */
	public static MappedAction noIcon(Action action) {
		MappedAction ma = new MappedAction(action);
		ma.mapped.put(SMALL_ICON, null);
		ma.mapped.put(LARGE_ICON_KEY, null);
		return ma;
	}

	@Override
	public Object getValue(String key) {
		// containsKey rather than get, so a key mapped to null hides the action's own value.
		return mapped.containsKey(key) ? mapped.get(key) : action.getValue(key);
	}

	@Override
	public void putValue(String key, Object value) {
		// Only overridden keys stay local; other writes change the wrapped action and every view
		// of it.
		if (mapped.containsKey(key))
			mapped.put(key, value);
		else
			action.putValue(key, value);
	}

	@Override
	public void setEnabled(boolean b) {
		action.setEnabled(b);
	}

	@Override
	public boolean isEnabled() {
		return action.isEnabled();
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		// Listeners hear only the wrapped action; putValue on an overridden key fires no event.
		action.addPropertyChangeListener(listener);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		action.removePropertyChangeListener(listener);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		action.actionPerformed(e);
	}
}
