package se.dradedex.component;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

/**
 * Syntax highlighting text area (RSyntaxTextArea) with optional spell checking and HTML tag insertion.
 * The extras' menu is the area's popup menu.
 */
public class JSmartSyntaxTextArea extends RSyntaxTextArea implements SmartTextComponent {

	private final Support support;

	public JSmartSyntaxTextArea() {
		// Built after RSyntaxTextArea's constructor has run, so the area is complete when Support
		// is given it.
		support = createSupport();
	}

	public JSmartSyntaxTextArea(int rows, int columns) {
		super(rows, columns);
		support = createSupport();
	}

	/** The support's menu replaces RSyntaxTextArea's own popup menu (shown by its own mouse handling). */
	private Support createSupport() {
		Support s = new Support(this);
		// Clears any component popup menu, so the menu is shown only through RSyntaxTextArea's own
		// popup handling, once.
		setComponentPopupMenu(null);
		setPopupMenu(s.getPopupMenu());
		return s;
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
		// Only a plain-text area becomes HTML; a syntax style already chosen is kept.
		if (allow && SYNTAX_STYLE_NONE.equals(getSyntaxEditingStyle())) {
			setSyntaxEditingStyle(SYNTAX_STYLE_HTML);
		}
		return this;
	}

	public JSmartSyntaxTextArea setFullHTMLEditing(boolean full) {
		support.setFullHTMLEditing(full);
		if (full) {
			// Full HTML editing always switches to HTML, replacing any other style.
			setSyntaxEditingStyle(SYNTAX_STYLE_HTML);
		}
		return this;
	}

	/** Sets the text as the starting point: the caret goes to the start and nothing can be undone. */
	public void setInitialText(String text) {
		setText(text);
		setCaretPosition(0);
		// After setText, so loading the text is not itself an undoable edit.
		discardAllEdits();
	}
}
