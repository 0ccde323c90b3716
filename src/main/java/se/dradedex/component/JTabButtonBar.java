package se.dradedex.component;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Bar of toggle buttons working like tabs: one selected at a time.
 */
public class JTabButtonBar extends JPanel {

	private final ButtonGroup group = new ButtonGroup();

	public JTabButtonBar() {
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		setOpaque(false);
	}

	/** Makes a tab button for the action and appends it to the bar. */
	public JToggleButton createToggleButton(Action action) {
		JToggleButton button = new JToggleButton(action);
		// Not focusable, so clicking a tab leaves keyboard focus where it was.
		button.setFocusable(false);
		button.putClientProperty("JButton.buttonType", "tab");
		// The group keeps at most one tab selected; none is selected until the first click or
		// setSelected.
		group.add(button);
		add(button);
		return button;
	}

	/** Whether comp is one of the bar's buttons. */
	public boolean contains(Component comp) {
		// Only direct children count; null is never contained.
		return comp != null && comp.getParent() == this;
	}

	/** Inserts at index, or at the end if the bar has fewer buttons. */
	@Override
	public Component add(Component comp, int index) {
		// Example: index 5 in a bar of 3 appends at 3 instead of throwing; -1 still means the end.
		return super.add(comp, Math.min(index, getComponentCount()));
	}
}
