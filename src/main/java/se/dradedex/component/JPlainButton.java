package se.dradedex.component;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.border.Border;

/**
 * Flat button: no border, no filled background, only its icon (and text if asked). The look and feel
 * cannot put a border back (setBorder is ignored); setRealBorder sets the space around the content.
 */
public class JPlainButton extends JButton {

	/**
	 * False during the JButton constructor, so the border the look and feel installs there still
	 * applies until init replaces it.
	 */
	private boolean ready;

	public JPlainButton(Icon icon) {
		this(icon, 0);
	}

	public JPlainButton(Icon icon, int padding) {
		super(icon);
		init(padding);
	}

	/** A button showing icon, and rolloverIcon while the mouse is over it. */
	public JPlainButton(Icon icon, Icon rolloverIcon) {
		super(icon);
		setRolloverIcon(rolloverIcon);
		setRolloverEnabled(true);
		init(0);
	}

	public JPlainButton(Action action) {
		this(action, true, 0);
	}

	public JPlainButton(Action action, boolean showText) {
		this(action, showText, 0);
	}

	/**
	 * @param showText false shows only the icon (the action's name becomes the tooltip if it has none)
	 * @param padding empty space around the content, in pixels
	 */
	public JPlainButton(Action action, boolean showText, int padding) {
		super(action);
		if (!showText) {
			setHideActionText(true);
			JToolBarButton.nameAsToolTip(this, action);
		}
		init(padding);
	}

	@Override
	protected void configurePropertiesFromAction(Action a) {
		super.configurePropertiesFromAction(a);
		// Runs from super(action) and on every setAction, so the name tooltip is applied again
		// after the default configuration.
		JToolBarButton.nameAsToolTip(this, a);
	}

	@Override
	protected void actionPropertyChanged(Action action, String propertyName) {
		super.actionPropertyChanged(action, propertyName);
		if (Action.NAME.equals(propertyName)) {
			JToolBarButton.nameAsToolTip(this, action);
		}
	}

	private void init(int padding) {
		setContentAreaFilled(false);
		setBorderPainted(false);
		setFocusPainted(false);
		setOpaque(false);
		// Set before setRealBorder. From here on setBorder is ignored, including from updateUI
		// after a look and feel change.
		ready = true;
		setRealBorder(BorderFactory.createEmptyBorder(padding, padding, padding, padding));
	}

	/** Ignored once constructed, so look and feel updates cannot add a border; see setRealBorder. */
	@Override
	public void setBorder(Border border) {
		if (!ready) {
			super.setBorder(border);
		}
	}

	public void setRealBorder(Border border) {
		super.setBorder(border);
	}
}
