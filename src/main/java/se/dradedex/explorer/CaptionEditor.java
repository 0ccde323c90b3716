/*
 * Label editor that shows and edits an album object's comment as its caption. A right-click popup
 * offers a full HTML editor. That editor starts from readText and writes its result back through
 * writeText, which also records a trace event. Other mouse events are passed on to the parent
 * component, so the caption does not take over clicks meant for the object view. The edit area
 * allows HTML, and full HTML when the object is a web page.
 */
package se.dradedex.explorer;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import se.dradedex.component.JHtmlEditor;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.Tracer;
import se.dradedex.util.Debug;

class CaptionEditor extends AbstractEditor {

    private final Action openHtmlEditorAction = new AbstractAction(Msg.get("ui.openHTMLEditor"
            , Icons.small("edit-html"))) {

        @Override
        public void actionPerformed(ActionEvent e) {
            // The HTML editor opens on the current comment, in full-document mode for web pages. A
            // null result leaves the comment unchanged.
            String result = JHtmlEditor.showEditor(CaptionEditor.this, readText()
                    , jao.ao.getCategory() == Category.webPage);
            if (result != null)
                try {
                    writeText(result);
                } catch (IOException ex) {
                    Debug.showErrorDialog(label, ex);
                }
        }
    };

    public CaptionEditor(MileNixObject jao) {
        super(jao);
        addMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                handle(e);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                handle(e);
            }

            private void doPopup(MouseEvent e) {
                JPopupMenu popup = new JPopupMenu();
                // The shared action's name and icon are set again before each popup is built.
                openHtmlEditorAction.putValue(Action.NAME, Msg.get("ui.openHTMLEditor"));
                openHtmlEditorAction.putValue(Action.SMALL_ICON, Icons.small("edit-html"));
                popup.add(new JMenuItem(openHtmlEditorAction));
                final Point p = e.getPoint();
                popup.show(CaptionEditor.this, p.x, p.y);
            }

            private void handle(MouseEvent e) {
                // Popup triggers are checked on both press and release because platforms fire them
                // on different events. The object is selected alone and focused first, so the menu
                // acts on it.
                if (e.isPopupTrigger()) {
                    jao.context.selectionModel.selectSingle(jao);
                    jao.context.selectionModel.setFocusedObject(jao);
                    doPopup(e);
                } else {
                    // Non-popup events are converted into the parent's coordinates and
                    // re-dispatched, so clicks on the caption reach the parent's own mouse
                    // handling.
                    Component source = (Component) e.getSource();
                    source.getParent().dispatchEvent(SwingUtilities.convertMouseEvent(source, e, source.getParent()));
                }
            }
        });
    }

    @Override
    protected JTextArea getEditArea() {
        // The HTML flags are applied only once, right after the superclass first creates the edit
        // area.
        if (editArea == null) {
            super.getEditArea();
            editArea.setAllowHTMLEditing(true);
            if (jao.ao.getCategory() == Category.webPage)
                editArea.setFullHTMLEditing(true);
        }
        return editArea;
    }

    @Override
    public String readText() {
        return ao.getComment();
    }

    @Override
    public void writeText(String text) throws IOException {
        ao.setComment(text);
        // The trace is recorded only after setComment returns without throwing.
        Tracer.getInstance().trace("caption edited", "location:explorer");
    }

    @Override
    public String getPromptText() {
        return Msg.get("ui.addCaption");
    }
}
