package se.dradedex.component;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * Button whose background and border appear only while the mouse is over it.
 */
public class JRolloverButton extends JButton {

	public JRolloverButton() {
		init();
	}

	public JRolloverButton(Action action) {
		super(action);
		init();
	}

	private void init() {
		setRolloverEnabled(true);
		setFocusPainted(false);
		setContentAreaFilled(false);
		setBorderPainted(false);
		getModel().addChangeListener(e -> {
			// Disabled buttons stay flat. The listener runs on every model change, so press and
			// arm states also pass through here.
			boolean over = getModel().isRollover() && isEnabled();
			setContentAreaFilled(over);
			setBorderPainted(over);
		});
	}
}
