/*
 * Wraps checked exceptions from doUndo and doRedo in UndoRedoException, while runtime exceptions,
 * including UndoRedoException itself, pass through unchanged.
 */
package net.milenix.undo;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * An edit with a presentation name whose undo and redo may throw; failures come out as
 * {@link UndoRedoException}.
 */
public abstract class UndoableNamedEdit extends AbstractUndoableEdit {

    private final String name;

    public UndoableNamedEdit(String name) {
        this.name = name;
    }

    public abstract void doUndo() throws Exception;

    public abstract void doRedo() throws Exception;

    @Override
    public void undo() throws CannotUndoException {
        // super.undo throws CannotUndoException when undo is not allowed; otherwise it marks the
        // edit undone before doUndo runs, so a failing doUndo still leaves it marked undone.
        super.undo();
        try {
            doUndo();
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UndoRedoException(ex);
        }
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        try {
            doRedo();
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UndoRedoException(ex);
        }
    }

    @Override
    public String getPresentationName() {
        return name;
    }
}
