package se.dradedex.component;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * Tool bar button: not focusable, border only on rollover, and the action's text shown only if asked
 * (otherwise the name is the tooltip).
 */
public class JToolBarButton extends JButton {

	public JToolBarButton(Action action) {
		this(action, false);
	}

	public JToolBarButton(Action action, boolean showText) {
		super(action);
		setFocusable(false);
		setRolloverEnabled(true);
		putClientProperty("JButton.buttonType", "toolBarButton");
		if (!showText) {
			setHideActionText(true);
			Object name = action != null ? action.getValue(Action.NAME) : null;
			if (getToolTipText() == null && name != null) {
				setToolTipText(name.toString());
			}
		}
	}
}
