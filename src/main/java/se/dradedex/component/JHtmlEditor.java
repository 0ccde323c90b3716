/*
 * Shows a modal dialog with an HTML syntax editor beside a read-only rendered preview, and returns
 * the edited text. showEditor resolves the owner window, builds the dialog, and blocks in
 * setVisible until OK or Cancel hides it. It then disposes the dialog and reads the result field
 * the actions set. Edits refresh the preview through a 400 ms one-shot timer that each insert or
 * removal restarts, so a burst of typing renders once after a pause.
 */
package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;

import se.dradedex.milenix.Msg;

/**
 * Modal editor for HTML text: source on the left, live preview on the right.
 */
public class JHtmlEditor extends JSmartDialog {

	private final JSmartSyntaxTextArea source = new JSmartSyntaxTextArea(20, 60);
	private final JEditorPane preview = new JEditorPane("text/html", "");
	/**
	 * Set only by the two actions; it stays null until OK stores the source text.
	 */
	private String result;

	private JHtmlEditor(Window owner, String text, boolean fullHTML) {
		super(owner, Msg.get("ui.openHTMLEditor"), true);
		source.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_HTML);
		source.setLineWrap(true);
		source.setWrapStyleWord(true);
		source.setAllowHTMLEditing(true);
		source.setFullHTMLEditing(fullHTML);
		source.spelling();
		source.setInitialText(text == null ? "" : text);
		preview.setEditable(false);
		// Renders the initial text at once, before the timer and listener exist.
		updatePreview();
		Timer delay = new Timer(400, e -> updatePreview());
		delay.setRepeats(false);
		source.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
			@Override
			public void insertUpdate(javax.swing.event.DocumentEvent e) {
				delay.restart();
			}

			@Override
			public void removeUpdate(javax.swing.event.DocumentEvent e) {
				delay.restart();
			}

			@Override
			public void changedUpdate(javax.swing.event.DocumentEvent e) {
			}
		});
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new RTextScrollPane(source), new JScrollPane(preview));
		split.setResizeWeight(0.5);
		split.setPreferredSize(new Dimension(900, 500));
		getContentPane().add(split, BorderLayout.CENTER);
		((javax.swing.JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
		registerActions(new AbstractAction(Msg.get("ok")) {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				result = source.getText();
				setVisible(false);
			}
		}, new AbstractAction(Msg.get("cancel")) {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				result = null;
				setVisible(false);
			}
		});
		pack();
		setLocationRelativeTo(owner);
	}

	private void updatePreview() {
		String text = source.getText();
		// Text containing "<html" anywhere, ignoring case, is shown as is; anything else is
		// wrapped in html and body tags so the pane parses it as a page. Resetting the caret keeps
		// the preview scrolled to the top.
		preview.setText(text.toLowerCase().contains("<html") ? text : "<html><body>" + text + "</body></html>");
		preview.setCaretPosition(0);
	}

	/**
	 * Shows the editor and waits. Returns the edited text, or null if cancelled.
	 *
	 * @param fullHTML whether the text is a whole page rather than a fragment
	 */
	public static String showEditor(Component parent, String text, boolean fullHTML) {
		// A window parent is used directly; any other component gives its enclosing window, which
		// may be null.
		Window owner = parent == null ? null : parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
		JHtmlEditor editor = new JHtmlEditor(owner, text, fullHTML);
		editor.setVisible(true);
		editor.dispose();
		return editor.result;
	}
}
