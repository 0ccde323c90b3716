package se.dradedex.component;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * Label that falls back to the logical "Dialog" font (same style and size) when its font cannot show
 * all characters of its text, e.g. a decorative header font with a translated text.
 */
public class JFallbackLabel extends JLabel {

	private Font chosenFont;

	public JFallbackLabel() {
	}

	public JFallbackLabel(String text) {
		super(text);
	}

	@Override
	public void setFont(Font font) {
		chosenFont = font;
		// The requested font is kept, so a later setText can check it again and go back to it.
		super.setFont(fontFor(getText()));
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		if (chosenFont != null) {
			super.setFont(fontFor(text));
		}
	}

	private Font fontFor(String text) {
		// canDisplayUpTo returns -1 when every character is displayable. A null font or null text
		// keeps the chosen font as it is.
		if (chosenFont == null || text == null || chosenFont.canDisplayUpTo(text) == -1) {
			return chosenFont;
		}
		// deriveFont restores a fractional size that the int constructor would round.
		return new Font(Font.DIALOG, chosenFont.getStyle(), chosenFont.getSize()).deriveFont(chosenFont.getSize2D());
	}
}
