/*
 * Swing text area whose spelling and HTML editing settings are passed on to its own Support
 * object; the setters return the area itself so calls can be chained.
 */
package se.dradedex.component;

import javax.swing.JTextArea;

/**
 * Text area with an edit popup menu, optional spell checking and optional HTML tag insertion.
 */
public class JSmartTextArea extends JTextArea implements SmartTextComponent {

	/**
	 * One Support per area, made when the field is initialised; getSupport hands out this same
	 * instance.
	 */
	private final Support support = Support.withUndo(this);

	public JSmartTextArea() {
	}

	public JSmartTextArea(String text) {
		super(text);
	}

	public JSmartTextArea(int rows, int columns) {
		super(rows, columns);
	}

	@Override
	public Support getSupport() {
		return support;
	}

	public JSmartTextArea spelling() {
		support.spelling();
		return this;
	}

	public JSmartTextArea setAllowHTMLEditing(boolean allow) {
		support.setAllowHTMLEditing(allow);
		return this;
	}

	public JSmartTextArea setFullHTMLEditing(boolean full) {
		support.setFullHTMLEditing(full);
		return this;
	}
}
