package net.milenix.component;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Option dialogs that return the chosen option object itself.
 */
public class Dialogs {

    private Dialogs() {
    }

    /**
     * Shows a modal dialog with the given options as buttons and returns the option that was
     * clicked (the same object from options), or null when the dialog was closed without a choice.
     */
    public static Object showOptionDialog(Component parent, Object message, String title, int optionType,
            Object[] options, Object initialValue) {
        JOptionPane pane = new JOptionPane(message, JOptionPane.PLAIN_MESSAGE, optionType, null, options, initialValue);
        pane.setInitialValue(initialValue);
        JDialog dialog = pane.createDialog(parent, title);
        dialog.setResizable(true);
        // Asks for focus on the initial option before setVisible, which blocks until the modal
        // dialog closes.
        pane.selectInitialValue();
        dialog.setVisible(true);
        // The pane keeps its value after the dialog is disposed, so it can still be read below.
        dialog.dispose();
        Object value = pane.getValue();
        // An unset value also maps to null, so callers get one answer for no choice.
        return value == JOptionPane.UNINITIALIZED_VALUE ? null : value;
    }
}
