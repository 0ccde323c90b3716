package se.dradedex.component;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;

/**
 * Tool bar without border or drag handle whose action buttons are JToolBarButtons. Buttons can be
 * grouped into a segmented row (addFirst, addMiddle, addLast, addGroup).
 */
public class JCleanToolBar extends JToolBar {

	/** Client property telling the look and feel the button's place in a segmented group. */
	public static final String SEGMENT_POSITION = "JButton.segmentPosition";

	public JCleanToolBar() {
		// Not floatable, so there is no drag handle. The empty border and no opacity let the
		// parent's background show around the buttons.
		setFloatable(false);
		setRollover(true);
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder());
	}

	/** Adds a tool bar button for the action, showing only its icon. */
	@Override
	public JButton add(Action action) {
		return add(action, false);
	}

	/** Adds a tool bar button for the action; showText also shows the action's name. */
	public JButton add(Action action, boolean showText) {
		JButton button = new JToolBarButton(action, showText);
		add(button);
		return button;
	}

	/** Adds a button, with its text shown or hidden. */
	public AbstractButton add(AbstractButton button, boolean showText) {
		// setHideActionText only hides text taken from an Action. A button without one has its
		// text cleared by hand, and that text becomes the tooltip when none is set.
		button.setHideActionText(!showText);
		if (!showText && button.getAction() == null) {
			if (button.getToolTipText() == null && button.getText() != null && !button.getText().isEmpty()) {
				button.setToolTipText(button.getText());
			}
			button.setText(null);
		}
		add(button);
		return button;
	}

	/** Adds the actions as one segmented group of icon buttons. */
	public void addGroup(Action... actions) {
		for (int i = 0; i < actions.length; i++) {
			JButton button = new JToolBarButton(actions[i], false);
			// A lone action gets no segment position. Two actions become first and last.
			if (actions.length == 1) {
				add(button);
			}
			else if (i == 0) {
				addFirst(button);
			}
			else if (i == actions.length - 1) {
				addLast(button);
			}
			else {
				addMiddle(button);
			}
		}
	}

	public Component addFirst(JComponent comp) {
		return addSegment(comp, "first");
	}

	public Component addMiddle(JComponent comp) {
		return addSegment(comp, "middle");
	}

	public Component addLast(JComponent comp) {
		return addSegment(comp, "last");
	}

	private Component addSegment(JComponent comp, String position) {
		comp.putClientProperty(SEGMENT_POSITION, position);
		return add(comp);
	}
}
