package se.dradedex.component;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

/**
 * A ToggleAction standing for another action: it shows the target's name, icon, tooltip and enabled
 * state, runs the target when performed, and keeps its own selected state.
 */
public class ToggleAliasAction extends ToggleAction {

	/**
	 * Only these keys are copied and followed; everything else, including the selected state,
	 * belongs to the alias.
	 */
	private static final String[] KEYS = { NAME, SMALL_ICON, LARGE_ICON_KEY, SHORT_DESCRIPTION, ACCELERATOR_KEY };

	private final Action target;

	public ToggleAliasAction(Action target) {
		this.target = target;
		for (String key : KEYS) {
			putValue(key, target.getValue(key));
		}
		setEnabled(target.isEnabled());
		// The target holds the alias through this listener. Enabled is read back from the target;
		// other keys take the event's new value.
		PropertyChangeListener follow = pce -> {
			if ("enabled".equals(pce.getPropertyName())) {
				setEnabled(target.isEnabled());
			}
			else {
				for (String key : KEYS) {
					if (key.equals(pce.getPropertyName())) {
						putValue(key, pce.getNewValue());
					}
				}
			}
		};
		target.addPropertyChangeListener(follow);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		target.actionPerformed(e);
	}
}
