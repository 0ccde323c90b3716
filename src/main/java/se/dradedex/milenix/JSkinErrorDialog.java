/*
 * Builds a modal dialog for a failed skin. The header names the skin and its version and shows the
 * exception message. Below it, a read-only text area holds the skin, the program version and the
 * stack trace, and Copy puts that same text on the system clipboard.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Tells that the selected skin failed (a script or template error) and shows the details, which
 * can be copied for the skin's developer.
 */
@SuppressWarnings("serial")
public class JSkinErrorDialog extends JDialog {

    public JSkinErrorDialog(MileNixContext context, Throwable ex) {
        this(context.getFrame(), context, ex);
    }

    public JSkinErrorDialog(Window owner, MileNixContext context, Throwable ex) {
        super(owner, Msg.get("ui.skinError"), ModalityType.APPLICATION_MODAL);
        AlbumBean engine = context.getEngine();
        // Without an engine the skin name is empty and no version is added.
        String skin = engine != null ? engine.getSkin() : "";
        String version = "";
        // The leading space is added only when there is a version, giving "skin 1.2" or just
        // "skin".
        if (engine != null && engine.getSkinProperties() != null && engine.getSkinProperties().getVersion() != null) {
            version = " " + engine.getSkinProperties().getVersion();
        }
        // The label renders HTML, so the message is escaped; String.valueOf shows a null message
        // as "null".
        JLabel header = new JLabel("<html><b>" + Msg.get("ui.skinErrorInfo", skin + version) + "</b><br>" + escape(String.valueOf(ex.getMessage())));
        header.setIcon(Icons.get("error", 32));
        StringWriter details = new StringWriter();
        details.append(Msg.get("ui.skin")).append(": ").append(skin).append(version).append('\n');
        details.append("MileNix: ").append(AlbumBean.getInternalVersion()).append('\n');
        // The stack trace is appended to the same writer after the two summary lines.
        ex.printStackTrace(new PrintWriter(details));
        JTextArea area = new JTextArea(details.toString());
        area.setEditable(false);
        // Puts the caret at the start so the view opens at the top of the text.
        area.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(area);
        scroll.setPreferredSize(new Dimension(600, 260));
        JButton copy = new JButton(Msg.get("ui.copy"));
        copy.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(details.toString()), null));
        JButton close = new JButton(Msg.get("ui.close"));
        close.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(copy);
        buttons.add(close);
        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(header, BorderLayout.NORTH);
        content.add(scroll, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        // Enter closes the dialog.
        getRootPane().setDefaultButton(close);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * "&" is replaced first so the entities added for "<" and ">" are not escaped again, e.g.
     * "a<b" becomes "a&lt;b".
     */
    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
