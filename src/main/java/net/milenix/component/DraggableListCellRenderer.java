/*
 * Draws each list item through the default label renderer, showing a JLabel item by its text and
 * icon and any other component by its name, then adds the shared grip border picked from the
 * list's outline and size settings.
 */
package net.milenix.component;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Renders the items of a JDraggableList with a drag grip, showing a component item by its text or
 * name.
 */
public class DraggableListCellRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Object shown = value;
        if (value instanceof JLabel) {
            shown = ((JLabel) value).getText();
        } else if (value instanceof Component) {
            shown = ((Component) value).getName();
        }
        super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
        if (value instanceof JLabel) {
            // Set after super, which clears the icon for any value that is not itself an Icon.
            setIcon(((JLabel) value).getIcon());
        }
        boolean outlined = false;
        boolean small = false;
        // Any other JList gets the plain, full-size grip.
        if (list instanceof JDraggableList) {
            outlined = ((JDraggableList<?>) list).isUseBorders();
            small = ((JDraggableList<?>) list).isSmall();
        }
        setBorder(DraggableBorder.getInstance(outlined, small));
        return this;
    }
}
