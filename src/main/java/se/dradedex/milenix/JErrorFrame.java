/*
 * Shows a window that reports a startup failure. The throwable's stack trace is captured into a
 * string and placed under a fixed apology text in a read-only text area. A button copies the whole
 * text to the system clipboard, and closing the window ends the application.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

public class JErrorFrame extends JFrame{
    private JTextArea textArea = new JTextArea(30, 60);

    /**
     * Reads the text area when clicked, so the copy holds the apology text as well as the trace;
     * the null owner means nothing is notified when the clipboard contents are later replaced.
     */
    Action copyToClipboardAction = new AbstractAction(Msg.get("ui.copyToClipboard")) { //$NON-NLS-1$
        public void actionPerformed(ActionEvent e) {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(new StringSelection(textArea.getText()), null);
        }
    };

    public JErrorFrame(Throwable t) {
        super("Error initializing mileNix");
        textArea.setEditable(false);
        JScrollPane scroller = new JScrollPane(textArea);
        setLayout(new BorderLayout());
        add(scroller);
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.add(new JButton(copyToClipboardAction));
        add(buttonPanel, BorderLayout.SOUTH);

        // Collects everything written into memory so the stack trace can be turned into a string.
        OutputStream output = new OutputStream() {
            private StringBuilder string = new StringBuilder();
            @Override
            public void write(int b) throws IOException {
                // Each byte becomes one char, so a character the PrintWriter encodes as several
                // bytes shows up as several chars.
                this.string.append((char) b + "");
            }

            @Override
            public String toString() {
                return this.string.toString();
            }
        };
        // Closing the writer at the end of the try block flushes it, so the full trace is in the
        // buffer before output.toString() is read below.
        try (PrintWriter out = new PrintWriter(output)) {
            t.printStackTrace(out);
        }
        textArea.append("We're sorry. mileNix is unable to start. Please pass this error report to support@vendor.example\nThank you for your patience.\n\n");
        textArea.append(output.toString());

        pack();
        setLocationRelativeTo(null);
        // Closing this window exits the whole JVM, not just the frame.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setVisible(true);
    }

}
