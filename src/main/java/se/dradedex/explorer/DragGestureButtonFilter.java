package se.dradedex.explorer;

import java.awt.Component;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.SwingUtilities;

import se.dradedex.milenix.AlbumObject;

/**
 * Starts dragging the selected objects of the explorer when an object is dragged with the left
 * mouse button. Drags with other buttons, or that begin as a popup trigger, are ignored, so they
 * cannot start a drag-and-drop by mistake. The dragged object becomes part of the selection.
 */
public class DragGestureButtonFilter implements DragGestureListener {

    private final JExplorerPanel explorer;

    public DragGestureButtonFilter(JExplorerPanel explorer) {
        this.explorer = explorer;
    }

    @Override
    public void dragGestureRecognized(DragGestureEvent dge) {
        InputEvent trigger = dge.getTriggerEvent();
        // Triggers other than mouse events pass the filter.
        if (trigger instanceof MouseEvent) {
            MouseEvent me = (MouseEvent) trigger;
            if (!SwingUtilities.isLeftMouseButton(me) || me.isPopupTrigger()) {
                return;
            }
        }
        Component c = dge.getComponent();
        // Dragging an unselected object makes it the only selection, so that object is the one
        // dragged.
        if (c instanceof MileNixObject && !((MileNixObject) c).isSelected()) {
            explorer.selectionModel.selectSingle((MileNixObject) c);
        }
        List<AlbumObject> selected = explorer.listSelectedAlbumObjects();
        if (selected.isEmpty()) {
            return;
        }
        try {
            // No DragSourceListener is given, so nothing here follows how the drop ends.
            dge.startDrag(null, new AlbumObjectTransferable(selected));
        } catch (InvalidDnDOperationException ex) {
            // Another drag is already in progress
        }
    }
}
