/*
 * Captures an object's parent, name and index before it is moved or renamed, together with the
 * target given by the caller. Undo and redo both go through move, which calls moveTo and notifies
 * the folder left and the folder entered. Failures come out as UndoRedoException.
 */
package net.milenix.undo;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Msg;

/**
 * Move (or rename) of an album object. Made before the move, it remembers where the object was:
 * undo moves it back to its old folder, name and position, redo moves it again.
 */
public class UndoableMoveEdit extends AbstractUndoableEdit {

    private final AlbumObject ao;
    private final AlbumObject oldParent;
    private final String oldName;
    private final int oldPosition;
    private final AlbumObject newParent;
    private final String newName;
    private final int newPosition;

    public UndoableMoveEdit(AlbumObject ao, AlbumObject newParent, String newName, int position) {
        this.ao = ao;
        this.oldParent = ao.getParent();
        this.oldName = ao.getName();
        // The old index must be read before the move changes the children; it is -1 without a
        // parent, and canUndo is then false.
        this.oldPosition = oldParent != null ? oldParent.getChildren().indexOf(ao) : -1;
        this.newParent = newParent;
        this.newName = newName;
        this.newPosition = position;
    }

    @Override
    public boolean canUndo() {
        return super.canUndo() && oldParent != null;
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        move(oldParent, oldName, oldPosition);
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        move(newParent, newName, newPosition);
    }

    private void move(AlbumObject parent, String name, int position) {
        try {
            // The current parent is read before moveTo, so the folder the object leaves is
            // notified as well as the target. When both are the same folder, it is notified twice.
            AlbumObject from = ao.getParent();
            ao.moveTo(parent, name, position);
            if (from != null) {
                from.fireModelChanged();
            }
            parent.fireModelChanged();
        } catch (Exception ex) {
            throw new UndoRedoException(ex);
        }
    }

    @Override
    public String getPresentationName() {
        return Msg.get("edit.move");
    }
}
