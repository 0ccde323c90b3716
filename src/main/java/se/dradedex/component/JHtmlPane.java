package se.dradedex.component;

import javax.swing.JEditorPane;
import javax.swing.UIManager;

/**
 * Read only HTML text in the label font, transparent; listeners get its hyperlink events.
 */
public class JHtmlPane extends JEditorPane {

	public JHtmlPane() {
		super("text/html", "");
		setEditable(false);
		setOpaque(false);
		// Without this property, setFont would not affect how the HTML is rendered.
		putClientProperty(HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		setFont(UIManager.getFont("Label.font"));
	}

	/** Sets the HTML body text; an &lt;html&gt; wrapper is added if missing. */
	public void setHtmlText(String html) {
		String text = html == null ? "" : html;
		// Trimming and lower-casing are used only for the check. The text is set as given.
		setText(text.trim().toLowerCase().startsWith("<html") ? text : "<html><body>" + text + "</body></html>");
		setCaretPosition(0);
	}
}
