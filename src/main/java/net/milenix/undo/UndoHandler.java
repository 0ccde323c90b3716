package net.milenix.undo;

import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;

/**
 * The application's undo history, with its Undo and Redo actions. An open
 * {@link UndoableGroupEdit} takes in the edits reported after it until it is ended. Edits reported
 * by the thread that is undoing or redoing (the undone operations themselves) are not recorded.
 */
public class UndoHandler extends UndoManager implements UndoNotifier {

    private static final UndoHandler instance = new UndoHandler();
    private static final UndoNotifier dummyNotifier = (source, edit) -> { };

    /**
     * Set by undo and redo to the thread doing the work, so edits that thread reports meanwhile
     * are skipped. Volatile so other reporting threads see the current value.
     */
    private volatile Thread undoingThread;
    private Action undoAction;
    private Action redoAction;

    public static UndoHandler getInstance() {
        return instance;
    }

    /**
     * A notifier that forgets every edit, for objects whose changes cannot be undone.
     */
    public static UndoNotifier getDummyNotifier() {
        return dummyNotifier;
    }

    @Override
    public void undoableEditHappened(Object source, UndoableEdit edit) {
        // The undone or redone operation reports its own changes. Recording them would add new
        // edits, and UndoManager.addEdit drops every edit that could still be redone.
        if (Thread.currentThread() == undoingThread) {
            return;
        }
        // An open group edit is offered the edit first and absorbs it; otherwise it becomes a new
        // history entry.
        addEdit(edit);
        update();
    }

    @Override
    public void undo() {
        undoingThread = Thread.currentThread();
        try {
            super.undo();
        } finally {
            // In finally so that later edits from this thread are recorded again even when the
            // edit throws. The actions are refreshed in either case.
            undoingThread = null;
            update();
        }
    }

    @Override
    public void redo() {
        undoingThread = Thread.currentThread();
        try {
            super.redo();
        } finally {
            undoingThread = null;
            update();
        }
    }

    @Override
    public synchronized void discardAllEdits() {
        super.discardAllEdits();
        update();
    }

    /**
     * Updates the enabled state and descriptions of the Undo and Redo actions.
     */
    public void update() {
        // The actions are Swing state, so a call from another thread reposts itself to the event
        // thread. The history is read when that later call runs.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::update);
            return;
        }
        if (undoAction != null) {
            undoAction.setEnabled(canUndo());
            undoAction.putValue(Action.SHORT_DESCRIPTION, canUndo()
                    ? Msg.get("edit.undo") + " " + editToBeUndone().getPresentationName() : Msg.get("edit.undo"));
        }
        if (redoAction != null) {
            redoAction.setEnabled(canRedo());
            redoAction.putValue(Action.SHORT_DESCRIPTION, canRedo()
                    ? Msg.get("edit.redo") + " " + editToBeRedone().getPresentationName() : Msg.get("edit.redo"));
        }
    }

    /**
     * Synchronized so concurrent callers share one action. Its state is set at once, and again on
     * each later history change.
     */
    public synchronized Action getUndoAction() {
        if (undoAction == null) {
            undoAction = new AbstractAction(Msg.get("edit.undo"), Icons.small("undo")) {
                {
                    // Z with the platform's menu shortcut modifier.
                    putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Failures such as UndoRedoException or CannotUndoException are shown over the
                    // active window instead of escaping from the event handler.
                    try {
                        undo();
                    } catch (RuntimeException ex) {
                        Debug.showErrorDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), ex);
                    }
                }
            };
            update();
        }
        return undoAction;
    }

    public synchronized Action getRedoAction() {
        if (redoAction == null) {
            redoAction = new AbstractAction(Msg.get("edit.redo"), Icons.small("redo")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        redo();
                    } catch (RuntimeException ex) {
                        Debug.showErrorDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), ex);
                    }
                }
            };
            update();
        }
        return redoAction;
    }
}
