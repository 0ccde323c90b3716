/*
 * An OutputStream that shows written bytes as text at the end of a Swing text component and keeps
 * the end in view. The array write does the work, and each call decodes its bytes with the
 * platform default charset.
 */
package se.dradedex.io;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import se.dradedex.milenix.MileNixUtilities;

public class ConsoleStream extends OutputStream {

    private final JTextComponent console;
    private boolean debug = false;

    public ConsoleStream(JTextComponent console) {
        this.console = console;
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        String aString = new String(b, off, len);
        Document doc = console.getDocument();
        if (doc != null) {
            MileNixUtilities.runOnAWT(() -> {
                try {
                    doc.insertString(doc.getLength(), aString, null);
                } catch (BadLocationException e) {
                }
            });
        }
        // Scrolling is queued on the event thread, since it needs the component's current layout.
        SwingUtilities.invokeLater(() -> {
            try {
                Rectangle r = console.modelToView( doc.getEndPosition().getOffset() );
                //Returns the location where the caret can be placed. This will
                //return null if the component is not visible or not valid
                if (r != null) {
                    // Shifts the rectangle up by one line height before scrolling it into view.
                    r.y -= r.height;
                    console.scrollRectToVisible( r );
                }
            } catch (BadLocationException ex) { }
        });
    }

    @Override
    public void write(int b) {
    }

    @Override 
    public void flush() {
    }

    @Override
    public void close() {
        int x = 10; // Breakpoint
    }
}
