/*
 * Fills a combo box with Actions shown by name and greyed out when disabled. Choosing any entry
 * after the first runs that action if it is enabled, then selects entry 0 again, so the box always
 * reads as its prompt.
 */
package net.milenix.component;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * A combo box of actions: picking an entry runs its action once and the box returns to the first
 * entry, which serves as a prompt.
 */
public class JActionComboBox extends JComboBox<Action> {

    /**
     * True only while the listener itself selects entry 0 again, so the action event that
     * selection fires is ignored rather than taken as a new pick.
     */
    private boolean resetting;

    public JActionComboBox(Action... actions) {
        super(actions);
        setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                Object name = value instanceof Action ? ((Action) value).getValue(Action.NAME) : value;
                Component c = super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
                if (value instanceof Action) {
                    // This is the renderer's own setEnabled, greying the row, not the combo box.
                    setEnabled(((Action) value).isEnabled());
                }
                return c;
            }
        });
        addActionListener(e -> {
            if (resetting) {
                return;
            }
            int index = getSelectedIndex();
            // Entry 0 is the prompt and runs nothing; -1, no selection, is skipped as well.
            if (index > 0) {
                Action a = getItemAt(index);
                if (a.isEnabled()) {
                    // The action command is the action's name as text, "null" when it has none.
                    a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, String.valueOf(a.getValue(Action.NAME))));
                }
                resetting = true;
                try {
                    setSelectedIndex(0);
                } finally {
                    resetting = false;
                }
            }
        });
    }
}
