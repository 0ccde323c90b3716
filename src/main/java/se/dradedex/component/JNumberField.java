package se.dradedex.component;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Text field accepting only a number: digits, a leading minus sign and, if decimals are allowed, one
 * decimal point. Any edit that would make the text something else is refused.
 */
public class JNumberField extends JSmartTextField {

	private boolean allowDecimals;

	public JNumberField() {
		this(0);
	}

	public JNumberField(int columns) {
		super(columns);
		setHorizontalAlignment(TRAILING);
		((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
			@Override
			public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
				// Inserts and removals are routed through replace, so every edit is checked on the
				// whole resulting text.
				replace(fb, offset, 0, string, attr);
			}

			@Override
			public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
				String old = fb.getDocument().getText(0, fb.getDocument().getLength());
				// Example: old "12", insert "-" at 1, giving "1-2", which is refused.
				String result = old.substring(0, offset) + (text == null ? "" : text) + old.substring(offset + length);
				if (isAcceptable(result)) {
					fb.replace(offset, length, text, attrs);
				}
				else {
					getToolkit().beep();
				}
			}

			@Override
			public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
				replace(fb, offset, length, "", null);
			}
		});
	}

	/**
	 * Applies to later edits only; the current text is not checked again.
	 */
	public void setAllowDecimals(boolean allowDecimals) {
		this.allowDecimals = allowDecimals;
	}

	public boolean isAllowDecimals() {
		return allowDecimals;
	}

	/** Whether text may be the field's content (partial numbers such as "-" or "1." included). */
	public boolean isAcceptable(String text) {
		// Empty text, "-", "1." and ".5" all pass, so a number can be typed one character at a
		// time. A second point or an inner minus sign fails.
		return text.matches(allowDecimals ? "-?\\d*(\\.\\d*)?" : "-?\\d*");
	}
}
