package se.dradedex.component;

import javax.swing.JSlider;

/**
 * Horizontal slider without ticks, labels or background, not taking focus.
 */
public class JPlainSlider extends JSlider {

	public JPlainSlider(int min, int max, int value) {
		super(HORIZONTAL, min, max, value);
		setPaintTicks(false);
		setPaintLabels(false);
		setOpaque(false);
		// Not focusable: clicking it leaves focus where it was, and keys do not move it.
		setFocusable(false);
	}
}
