/*
 * Static helpers for error dialogs and debug output. showErrorDialog sends a throwable to a full
 * stack-trace dialog in debug mode, or to a JErrorDialog otherwise, and traces it as a crash on
 * both paths. The friendly variant changes only which text is passed. The stack-trace and
 * copyable-error dialogs build their text in a StringWriter and show it through the nested
 * JCopyableOptionPane, which adds a clipboard button. The log methods print only in debug mode.
 */
package se.dradedex.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.JErrorDialog;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.Tracer;

public class Debug {
        /**
     * Show an error dialog with a description of an exception.
     * Retrieves the error detail from t.toString()
     * @param parent The parent component.
     * @param t The exception.
     */
    public static void showErrorDialog(Component parent, Throwable t) {
        // toString includes the exception class name in the text shown to the user.
        showErrorDialog(parent,t.toString(),t);
    }

    /**
     * Show a user friendly error dialog with a description of an exception.
     * Retrieves the error detail from t.getMessage(), or t.toString() if the
     * message is empty.
     * @param parent The parent component.
     * @param t The exception.
     */
    public static void showFriendlyErrorDialog(Component parent, Throwable t) {
        // An IOException with message "disk full" shows "disk full" here, while showErrorDialog
        // would show "java.io.IOException: disk full"; a null or empty message falls back to
        // toString.
        showErrorDialog(parent,t.getMessage()!=null && t.getMessage().length()>0?t.getMessage():t.toString(),t);
    }


    /**
     * Show an error dialog with a description of an exception.
     * @param parent The parent component.
     * @param message The message to the user.
     * @param t The exception related to the error.
     */
    public static void showErrorDialog(Component parent, String message, Throwable t) {
        // A null parent falls back to the application's main frame so the dialog still has an
        // owner.
        if ( parent==null )
            parent = MileNixContext.getInstance().getFrame();
        // In debug mode the message argument is not displayed; the stack-trace dialog prints the
        // throwable itself.
        if ( Config.getConfig().isDebugMode() )
            showStackTraceDialog(parent, t);
        else {
            Tracer.getInstance().trace("crash",t);
            JErrorDialog ed = new JErrorDialog(parent,message,t);
            ed.setVisible(true);
        }
    }
    
    /**
     * Shows the message in a modal error box with the detail text inside a collapsible panel.
     */
    public static void showExpandableErrorDialog(Component parent, String message, String detailMessage, String title) {
        
        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(14, 10, 0, 10));
        
        JLabel label = new JLabel(message);
        label.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        content.add(label, BorderLayout.NORTH);

        JCollapsiblePanel cp = new JCollapsiblePanel(Msg.get("ui.moreInfo"), new BorderLayout());
        // Re-packs the enclosing window whenever the panel expands or collapses, so the dialog
        // grows to show the detail and shrinks again.
        cp.addPropertyChangeListener("expanded", pce -> {
            SwingUtilities.getWindowAncestor(cp).pack();
        });
        
        JLabel detailMessageLabel = new JLabel(detailMessage);
        detailMessageLabel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        cp.add(detailMessageLabel);
        content.add(cp, BorderLayout.CENTER);
        JOptionPane.showMessageDialog(null, content, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Show an advanced error dialog with a description of an exception
     * and the stack trace to se.dradedex.milenix.Tracer.
     * @param parent
     * @param t
     */
    public static void showStackTraceDialog(Component parent, Throwable t) {
        // Written to standard output and to the tracer before the blocking dialog opens.
        t.printStackTrace(System.out);
        Tracer.getInstance().trace("crash",t);
	    JScrollPane sp = new JScrollPane();
        
        // Get stacktrace as String
	StringWriter sw = new StringWriter();
        // Closing the writer at the end of this block flushes everything into sw before
        // sw.toString() is read below.
        try ( PrintWriter err = new PrintWriter(sw)) {
            err.println("An unexpected error occurred. Please see detailed description below:");
            err.println("");
            t.printStackTrace(err);
        }
        
  	JTextArea ta = new JSmartTextArea(sw.toString());
        ta.setEditable(false);
	sp.getViewport().add(ta, null);

	// The scroll pane is what the user sees; the same text goes in as a plain string for the copy
	// button.
	JCopyableOptionPane.showCopyableMessageDialog(parent,sp,sw.toString(),Msg.get("ui.unexpectedErrorOccured"),JOptionPane.ERROR_MESSAGE);
    }
    
    public static void showCopyableError(Component parent, Throwable t, String title) {
	JScrollPane sp = new JScrollPane();
        
        // Get the message as String
	StringWriter sw = new StringWriter();
        try ( PrintWriter err = new PrintWriter(sw)) {
            // Only the message is shown, without a stack trace; a null message prints as "null".
            err.println(t.getMessage());
        }
        
  	JTextArea ta = new JSmartTextArea(sw.toString());
        ta.setEditable(false);
        ta.setLineWrap(true);
        // Together with line wrapping, 80 columns and 15 rows give the area a fixed preferred
        // size, so long text wraps and scrolls instead of widening the dialog.
        ta.setColumns(80);
        ta.setRows(15);
	sp.getViewport().add(ta, null);
	JCopyableOptionPane.showCopyableMessageDialog(parent,sp,sw.toString(),Msg.get("ui.unexpectedErrorOccured"),JOptionPane.ERROR_MESSAGE);
    }
        
    /**
     * Prints the class and each superclass up to Object with its class loader; classes from the
     * bootstrap loader show null.
     */
    public static void printClassInfo(Class c) {
        System.out.println("Class info:");
        do {
            System.out.println(c.getName() + " Loader: " + c.getClassLoader());
        } while ( (c = c.getSuperclass())!=null );
        
    }
    
    /**
     * JOptionPane-based dialog with custom Copy and OK buttons. JOptionPane does not close its
     * dialog when custom option components are clicked, so each button has its own listener.
     */
    private static class JCopyableOptionPane {
        
        private String stringMessage;
        
        public static void showCopyableMessageDialog(Component parentComponent,
		  Object message,
		  String stringMessage,
		  String title,
		  int messageType)
	    throws HeadlessException {
	    JCopyableOptionPane pane = new JCopyableOptionPane(parentComponent,
                                        message,
                                        stringMessage,
                                        title,messageType);
	    // A dialog from createDialog is modal, so this blocks until OK or the window's close
	    // control hides it; dispose then frees the window.
	    pane.dialog.setVisible(true);
	    pane.dialog.dispose();
	}
        
        private JButton copyButton = new JButton(Msg.get("ui.copyToClipboard"));
        private JButton okButton = new JButton(Msg.get("ok"));
	private JDialog dialog;
        
        private JCopyableOptionPane(Component parentComponent,
		  Object message,
		  String stringMessage,
		  String title,
		  int messageType) {
            
            this.stringMessage = stringMessage;
		
                // Copy button
                copyButton.addActionListener(e -> {
                    // Copying leaves the dialog open and puts the plain-text version, not the
                    // scroll pane, on the system clipboard.
                    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                    StringSelection stringSelection = new StringSelection(this.stringMessage);
                    clipboard.setContents(stringSelection, null);
                });
                
                // Ok button
                okButton.addActionListener(e -> {
                    // Hiding ends the blocking setVisible call in showCopyableMessageDialog, which
                    // then disposes the dialog.
                    dialog.setVisible(false);
                });
                
                // okButton, passed as the initial value, receives the initial focus.
                JOptionPane pane = new JOptionPane(message,
                                    messageType,
                                    messageType,
                                    null,
                                    new Object[]{copyButton, okButton},
                                    okButton);
	        dialog = pane.createDialog(parentComponent,title);
                        
                // Resizable so the user can enlarge the window to read long traces.
                dialog.setResizable(true);
        }
        
        
    }
    
    
    /**
     * Prints only when debug mode is on; otherwise the text is dropped.
     */
    public static void log(String s) {
	if ( Config.getConfig().isDebugMode() )
	System.out.println(s);
    }

    public static void logErr(String s) {
	if ( Config.getConfig().isDebugMode() )
	System.err.println(s);
    }

    /**
     * println on an Object prints its toString, or "null" for a null argument.
     */
    public static void logErr(Object o) {
	if ( Config.getConfig().isDebugMode() )
        System.err.println(o);
    }    

   
}
