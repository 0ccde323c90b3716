package se.dradedex.component;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

/**
 * Syntax highlighting text area (RSyntaxTextArea) with optional spell checking and HTML tag insertion.
 * The extras go into RSyntaxTextArea's own popup menu.
 */
public class JSmartSyntaxTextArea extends RSyntaxTextArea implements SmartTextComponent {

	private final Support support;

	public JSmartSyntaxTextArea() {
		support = new Support(this);
	}

	public JSmartSyntaxTextArea(int rows, int columns) {
		super(rows, columns);
		support = new Support(this);
	}

	@Override
	public Support getSupport() {
		return support;
	}

	public JSmartSyntaxTextArea spelling() {
		support.spelling();
		return this;
	}

	public JSmartSyntaxTextArea setAllowHTMLEditing(boolean allow) {
		support.setAllowHTMLEditing(allow);
		if (allow && SYNTAX_STYLE_NONE.equals(getSyntaxEditingStyle())) {
			setSyntaxEditingStyle(SYNTAX_STYLE_HTML);
		}
		return this;
	}

	public JSmartSyntaxTextArea setFullHTMLEditing(boolean full) {
		support.setFullHTMLEditing(full);
		if (full) {
			setSyntaxEditingStyle(SYNTAX_STYLE_HTML);
		}
		return this;
	}

	/** Sets the text as the starting point: the caret goes to the start and nothing can be undone. */
	public void setInitialText(String text) {
		setText(text);
		setCaretPosition(0);
		discardAllEdits();
	}
}
