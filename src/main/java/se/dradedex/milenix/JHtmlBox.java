package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Cursor;
import java.awt.SystemColor;
import java.io.IOException;
import java.util.function.Consumer;

import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkEvent.EventType;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * HTML Box component.
 */
public class JHtmlBox extends JTextPane implements HyperlinkListener {
    /**
     * The HTML box contents.
     */
    private String text = "";

    private Consumer<HyperlinkEvent> onLinkClicked;

    /**
     * Creates a new "empty" HTML box.
     */
    public JHtmlBox() {
        init();
        super.hashCode();
    }

    /**
     * Creates a new HTML box with the given text contents.
     *
     * @param text the HTML box contents.
     */
    public JHtmlBox(String text) {
        init();
        setHtmlText(text);
    }

    /**
     * Creates a new HTML box with the given text contents and given font size change from default size.
     *
     * @param text        the HTML box contents.
     * @param relFontSize font size changed relative to the default HTML pane font.
     */
    public JHtmlBox(String text, int relFontSize) {
        init();
        setHtmlText(text, relFontSize);
    }

    /**
     * Sets text to HTML box.
     *
     * @param text the text to set.
     */
    public void setHtmlText(String text) {
        setHtmlText(text, 0);
    }

    @Override
    public void setText(String t) {
        // The raw string is kept so equals, hashCode and toString reflect the last text set,
        // including the wrapping markup added by setHtmlText.
        super.setText(t);
        text = t;
    }

    /**
     * Sets text within box.
     *
     * @param text        the text to add
     * @param relFontSize font size changed relative to the default HTML pane font
     */
    public void setHtmlText(String text, int relFontSize) {
        // HTML font sizes run from 1 to 7 with 3 as default, so relFontSize -1 gives size=2 and +2
        // gives size=5.
        String in = "<html><body><font face=\"sansserif\" size=" + (3 + relFontSize) + ">" + text + "</font></body></html>";
        setText(in);
    }

    /**
     * Sets a handler to call on link clicks instead of opening the link in the browser.
     */
    public void onLinkClicked(Consumer<HyperlinkEvent> consumer) {
        this.onLinkClicked = consumer;
    }

    private void init() {
        // Lets the HTML content use the component's font and foreground colour instead of the HTML
        // defaults.
        putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
        setForeground(SystemColor.black);
        setFocusable(false);

        setContentType("text/html");
        setEditable(false);
        addHyperlinkListener(this);

        HTMLEditorKit kit = new HTMLEditorKit();
        StyleSheet defaultSheet = kit.getStyleSheet();
        // The kit's default sheet is added into a new sheet rather than edited, so the blue link
        // rule applies only to this box.
        StyleSheet modSheet = new StyleSheet(); //Default style sheet to be modified
        modSheet.addStyleSheet(defaultSheet);

        //Define the link color:
        modSheet.addRule("A {color:blue}");

        kit.setStyleSheet(modSheet);
        setEditorKit(kit);
        setOpaque(false);
    }

    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType().equals(EventType.ACTIVATED)) {
            linkActivated(e);
        } else if (e.getEventType().equals(EventType.ENTERED)) {
            linkEntered(e);
        } else if (e.getEventType().equals(EventType.EXITED)) {
            linkExited(e);
        }
    }

    /**
     * A handler set with onLinkClicked replaces opening the link; without one the URL goes to the
     * system browser and failures are shown in a dialog.
     */
    protected void linkActivated(HyperlinkEvent e) {
        if (onLinkClicked != null) {
            onLinkClicked.accept(e);
        } else {
            try {
                BrowserLauncher.openURL(e.getURL().toExternalForm());
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this), ex.getMessage(), Msg.get("wiz.openFailed"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    protected void linkEntered(HyperlinkEvent e) {
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    protected void linkExited(HyperlinkEvent e) {
        setCursor(Cursor.getDefaultCursor());
    }

    @Override
    public int hashCode() {
        // Equality and hashing depend on the text only, so two boxes with the same content are
        // equal; changing the text changes the hash of a box held in a hash collection.
        return text != null ? text.hashCode() : 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final JHtmlBox other = (JHtmlBox) obj;
        return text.equals(other.text);
    }

    @Override
    public String toString() {
        return text;
    }
}
