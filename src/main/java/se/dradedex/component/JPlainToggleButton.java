/*
 * Flat toggle button whose tooltip follows its selected state: it keeps a plain and a selected
 * tooltip, and an item listener reapplies the right one each time the button toggles.
 */
package se.dradedex.component;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * Flat toggle button showing only icons (plain, rollover, selected), with a tooltip per state.
 */
public class JPlainToggleButton extends JToggleButton {

	private String toolTip;
	private String selectedToolTip;

	public JPlainToggleButton(Icon icon, Icon rolloverIcon) {
		super(icon);
		setRolloverIcon(rolloverIcon);
		setRolloverEnabled(true);
		setContentAreaFilled(false);
		setBorderPainted(false);
		setFocusPainted(false);
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder());
		// Without this listener the tooltip would stay on the text of the previous state after a
		// click.
		addItemListener(e -> updateToolTip());
	}

	@Override
	public void setToolTipText(String text) {
		// Kept as the plain tooltip; updateToolTip decides which text is really shown.
		toolTip = text;
		updateToolTip();
	}

	/** Tooltip shown while selected. */
	public void setSelectedToolTipText(String text) {
		selectedToolTip = text;
		updateToolTip();
	}

	private void updateToolTip() {
		// While selected without a selected tooltip, the plain tooltip is used.
		super.setToolTipText(isSelected() && selectedToolTip != null ? selectedToolTip : toolTip);
	}
}
