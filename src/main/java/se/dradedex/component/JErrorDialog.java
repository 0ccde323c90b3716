/*
 * Builds a modal error dialog from a message and an optional throwable. The message appears as
 * wrapped HTML beside the look and feel's error icon. The stack trace sits in a hidden scroll pane
 * that the Details action shows or hides, repacking the dialog each time. Close hides and disposes
 * the dialog.
 */
package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import se.dradedex.milenix.Msg;

/**
 * Modal error message. The technical details (the exception's stack trace) are hidden behind a
 * "Details" button.
 */
public class JErrorDialog extends JSmartDialog {

	public JErrorDialog(Component parent, String message, Throwable t) {
		// The owner is the window that contains parent, or parent itself when it is a window with
		// no ancestor; a null parent gives no owner.
		super(parent == null ? null : SwingUtilities.getWindowAncestor(parent) != null
				? SwingUtilities.getWindowAncestor(parent)
				: parent instanceof java.awt.Window ? (java.awt.Window) parent : null, Msg.get("error"), true);
		// The message is escaped so markup characters show literally and newlines become line
		// breaks, and the 360px body width makes long text wrap. With no message, the throwable's
		// toString is shown instead, or "null" if both are null.
		JLabel text = new JLabel("<html><body style='width: 360px'>" + escape(message != null ? message : String.valueOf(t)) + "</body></html>");
		text.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
		text.setIconTextGap(12);
		text.setVerticalTextPosition(JLabel.TOP);

		StringWriter sw = new StringWriter();
		if (t != null) {
			t.printStackTrace(new PrintWriter(sw));
		}
		JTextArea details = new JSmartTextArea(sw.toString());
		details.setEditable(false);
		details.setRows(12);
		details.setColumns(70);
		details.setFont(new Font(Font.MONOSPACED, Font.PLAIN, details.getFont().getSize()));
		JScrollPane detailsScroller = new JScrollPane(details);
		detailsScroller.setVisible(false);

		getContentPane().setLayout(new BorderLayout(0, 10));
		((javax.swing.JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(16, 16, 0, 16));
		getContentPane().add(text, BorderLayout.NORTH);
		getContentPane().add(detailsScroller, BorderLayout.CENTER);

		AbstractAction detailsAction = new AbstractAction(Msg.get("ui.details")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				detailsScroller.setVisible(!detailsScroller.isVisible());
				pack();
			}
		};
		// Without a throwable the trace area stays empty, so Details is disabled.
		detailsAction.setEnabled(t != null);
		addAction(detailsAction);
		registerActions(new AbstractAction(Msg.get("close")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				dispose();
			}
		});
		pack();
		setLocationRelativeTo(parent);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
	}
}
