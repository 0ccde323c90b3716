/*
 * Keeps a boolean selection on the action under SELECTED_KEY, which the check-box and radio menu
 * items built from this action follow and update.
 */
package se.dradedex.component;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JRadioButtonMenuItem;

/**
 * Action with "selected" property.
 */
public abstract class ToggleAction extends AbstractAction {

	public ToggleAction() {
		init();
	}

	public ToggleAction(String name) {
		super(name);
		init();
	}

	public boolean isSelected() {
		return Boolean.TRUE.equals(getValue(SELECTED_KEY));
	}

	public void setSelected(boolean selected) {
		putValue(SELECTED_KEY, selected);
	}

	public JCheckBoxMenuItem createJCheckBoxMenuItem() {
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(this);
		return item;
	}

	public JRadioButtonMenuItem createJRadioButtonMenuItem() {
		JRadioButtonMenuItem item = new JRadioButtonMenuItem(this);
		return item;
	}

	/**
	 * Sets false at construction so that items built from the action start unselected.
	 */
	private void init() {
		setSelected(false);
	}
}
