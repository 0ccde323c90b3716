package net.milenix.undo;

import javax.swing.undo.UndoableEdit;

/**
 * Receives the undoable edits made to album objects.
 */
@FunctionalInterface
public interface UndoNotifier {

    /** One direction of a simple edit. */
    @FunctionalInterface
    interface Step {
        /**
         * May throw checked exceptions. UndoableNamedEdit wraps them in UndoRedoException.
         */
        void run() throws Exception;
    }

    void undoableEditHappened(Object source, UndoableEdit edit);

    /**
     * Reports an edit that is undone and redone by the given steps.
     */
    default void undoableEditHappened(Object source, String name, Step undo, Step redo) {
        // Reporting does not run either step. The change must already be made, and the steps run
        // only on later undo and redo.
        undoableEditHappened(source, new UndoableNamedEdit(name) {
            @Override
            public void doUndo() throws Exception {
                undo.run();
            }

            @Override
            public void doRedo() throws Exception {
                redo.run();
            }
        });
    }
}
