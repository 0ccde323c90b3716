/*
 * Accepts files dragged from the desktop onto the panel and onto any registered child components
 * through one shared DropTargetAdapter. Drags offering a file list are accepted as copies. On drop
 * the list is copied into a FileDropEvent whose source is the panel, even when the drop landed on
 * a child, and the event goes to every listener in the order they were added. An empty list or an
 * error while reading or dispatching ends the drop as failed.
 */
package se.dradedex.dnd;

import java.awt.LayoutManager;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Panel that accepts files dragged from the desktop and hands them to its FileDropListeners.
 * Components added with addComponent accept drops for the panel too.
 */
public class JFileDropPanel extends JPanel {

    private final List<FileDropListener> listeners = new ArrayList<>();

    /**
     * One handler serves every drop target, so drops on child components behave exactly like drops
     * on the panel.
     */
    private final DropTargetAdapter dropHandler = new DropTargetAdapter() {
        @Override
        public void dragEnter(DropTargetDragEvent e) {
            check(e);
        }

        @Override
        public void dragOver(DropTargetDragEvent e) {
            check(e);
        }

        private void check(DropTargetDragEvent e) {
            if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                e.acceptDrag(DnDConstants.ACTION_COPY);
            } else {
                e.rejectDrag();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void drop(DropTargetDropEvent e) {
            if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                e.rejectDrop();
                return;
            }
            e.acceptDrop(DnDConstants.ACTION_COPY);
            try {
                List<File> files = (List<File>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                // An empty list fails the drop, so every fired event has a first file.
                if (files.isEmpty()) {
                    e.dropComplete(false);
                    return;
                }
                // The list is copied before listeners see it.
                fireFilesDropped(new FileDropEvent(JFileDropPanel.this, new ArrayList<>(files)));
                e.dropComplete(true);
            } catch (Exception ex) {
                // Any exception, from reading the data or from a listener, fails the drop and
                // skips the successful completion.
                e.dropComplete(false);
                ex.printStackTrace(System.err);
            }
        }
    };

    public JFileDropPanel() {
        init();
    }

    public JFileDropPanel(LayoutManager layout) {
        super(layout);
        init();
    }

    private void init() {
        // The last argument makes the target active at once.
        new DropTarget(this, DnDConstants.ACTION_COPY, dropHandler, true);
    }

    /**
     * Lets files dropped on the component (e.g. a text field inside the panel) count as dropped
     * on the panel.
     */
    public void addComponent(JComponent component) {
        // The panel gets its own target in init, so it is skipped here.
        if (component != this) {
            new DropTarget(component, DnDConstants.ACTION_COPY, dropHandler, true);
        }
    }

    public void addFileDropListener(FileDropListener listener) {
        listeners.add(listener);
    }

    private void fireFilesDropped(FileDropEvent e) {
        // Iterates a copy, so a listener can add listeners while being called.
        for (FileDropListener l : new ArrayList<>(listeners)) {
            l.filesDropped(e);
        }
    }
}
