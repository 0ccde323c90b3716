package se.dradedex.component;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;

/**
 * Tool bar button: not focusable, border only on rollover, and the action's text shown only if asked
 * or if the action has no icon (otherwise the name is the tooltip).
 */
public class JToolBarButton extends JButton {

	private boolean iconOnly;

	public JToolBarButton(Action action) {
		this(action, false);
	}

	public JToolBarButton(Action action, boolean showText) {
		super(action);
		setFocusable(false);
		setRolloverEnabled(true);
		putClientProperty("JButton.buttonType", "toolBarButton");
		// super(action) already configured the button while iconOnly was still false, so hiding is
		// applied again below.
		iconOnly = !showText;
		hideTextBesideIcon(action);
	}

	@Override
	protected void configurePropertiesFromAction(Action a) {
		super.configurePropertiesFromAction(a);
		hideTextBesideIcon(a);
	}

	/** An action without an icon, such as Sign out, keeps its name in view */
	private void hideTextBesideIcon(Action a) {
		if (iconOnly) {
			// The text is hidden only when the action has an icon, so an icon-less action never
			// turns into an empty button.
			setHideActionText(a != null && a.getValue(Action.SMALL_ICON) != null);
			nameAsToolTip(this, a);
		}
	}

	@Override
	protected void actionPropertyChanged(Action action, String propertyName) {
		super.actionPropertyChanged(action, propertyName);
		// Only an icon change can change whether the text is hidden; a name change only refreshes
		// the tooltip.
		if (Action.SMALL_ICON.equals(propertyName)) {
			hideTextBesideIcon(action);
		} else if (Action.NAME.equals(propertyName)) {
			nameAsToolTip(this, action);
		}
	}

	/**
	 * With the text hidden, the action's name is the tooltip unless the action has a tooltip of its
	 * own; it follows the name when the action is named later or replaced.
	 */
	static void nameAsToolTip(AbstractButton button, Action action) {
		Object name = action != null ? action.getValue(Action.NAME) : null;
		// A tooltip of the action's own always wins; with the text shown, no tooltip is set here.
		if (button.getHideActionText() && name != null && action.getValue(Action.SHORT_DESCRIPTION) == null) {
			button.setToolTipText(name.toString());
		}
	}
}
