package se.dradedex.component;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * Button with the action's icon before its text (used for wizard navigation).
 */
public class JIconButton extends JButton {

	public JIconButton(Action action) {
		super(action);
		// TRAILING puts the text after the icon.
		setHorizontalTextPosition(SwingConstants.TRAILING);
		setIconTextGap(6);
	}
}
