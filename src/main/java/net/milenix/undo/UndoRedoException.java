package net.milenix.undo;

/**
 * Failure while undoing or redoing an edit.
 */
public class UndoRedoException extends RuntimeException {

    public UndoRedoException(Throwable cause) {
        // Takes the cause's message so an error dialog shows it directly. The cause must not be
        // null.
        super(cause.getMessage(), cause);
    }
}
