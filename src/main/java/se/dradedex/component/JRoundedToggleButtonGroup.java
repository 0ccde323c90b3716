package se.dradedex.component;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * A row of joined toggle buttons, one per action, of which one is selected at a time. The buttons show
 * the actions' icons (their names as tooltips) and follow their selected state.
 */
public class JRoundedToggleButtonGroup extends JPanel {

	private final ButtonGroup group = new ButtonGroup();

	public JRoundedToggleButtonGroup(Action... actions) {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setOpaque(false);
		for (int i = 0; i < actions.length; i++) {
			Action action = actions[i];
			JToggleButton button = new JToggleButton(action);
			button.setFocusable(false);
			// With an icon the button shows only the icon. The name becomes the tooltip unless the
			// action already set one.
			if (action.getValue(Action.SMALL_ICON) != null) {
				button.setHideActionText(true);
				if (button.getToolTipText() == null && action.getValue(Action.NAME) != null) {
					button.setToolTipText(action.getValue(Action.NAME).toString());
				}
			}
			// Tells the painter how to join the segments. Example: three actions give first,
			// middle, last; a single one gives only.
			String position = actions.length == 1 ? "only" : i == 0 ? "first" : i == actions.length - 1 ? "last" : "middle";
			button.putClientProperty(JCleanToolBar.SEGMENT_POSITION, position);
			// The group keeps at most one button selected.
			group.add(button);
			add(button);
		}
	}
}
