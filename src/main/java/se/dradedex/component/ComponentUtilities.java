/*
 * Ties the enabled state of components to a button's selection or to a combo box's selected item.
 * Each public method forwards to a private worker with an invert flag: "Enable" passes false and
 * "Disable" passes true. The worker registers a listener and then calls it once, so the components
 * match the current state immediately.
 */
package se.dradedex.component;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Various utility methods to communicate state between components.
 *
 * TODO: Replace with JavaFX components and then use JavaBeans Properties and bindings.
 *
 */
public class ComponentUtilities {
    public static void whenSelectedEnable(AbstractButton button, JComponent... comps) {
        whenSelectedEnable(button, false, comps);
    }

    public static void whenSelectedDisable(AbstractButton button, JComponent... comps) {
        whenSelectedEnable(button, true, comps);
    }

    /**
     * The one-component overloads reach the varargs worker, which wraps comp in a one-element
     * array.
     */
    public static void whenSelectedEnable(AbstractButton button, JComponent comp) {
        whenSelectedEnable(button, false, comp);
    }

    public static void whenSelectedDisable(AbstractButton button, JComponent comp) {
        whenSelectedEnable(button, true, comp);
    }

    public static void whenEqualsEnable(JComboBox cbox, Object value, JComponent... comps) {
        whenEqualsEnable(cbox, value, false, comps);
    }

    public static void whenEqualsDisable(JComboBox cbox, Object value, JComponent... comps) {
        whenEqualsEnable(cbox, value, true, comps);
    }

    public static void whenEqualsEnable(JComboBox cbox, Object value, JComponent comp) {
        whenEqualsEnable(cbox, value, false, comp);
    }

    public static void whenEqualsDisable(JComboBox cbox, Object value, JComponent comp) {
        whenEqualsEnable(cbox, value, true, comp);
    }

    private static void whenEqualsEnable(JComboBox cbox, Object value, boolean invert, JComponent... comps) {
        // value must be non-null, since equals is called on it. An empty or null selection never
        // equals value, so with invert false the components are disabled.
        ItemListener il = (ItemEvent e) -> {
            for (JComponent comp : comps) {
                // XOR flips the result when invert is true: if the selection equals value (true)
                // and invert is true, the components end up disabled.
                comp.setEnabled(value.equals(cbox.getSelectedItem()) ^ invert);
            }
        };
        cbox.addItemListener(il);
        // Called with a null event to set the initial state; the listener never reads its event.
        il.itemStateChanged(null);
    }

    private static void whenSelectedEnable(AbstractButton button, boolean invert,
                                           JComponent... comps) {
        ChangeListener cl = (ChangeEvent e) -> {
            for (JComponent comp : comps) {
                // A ChangeListener also fires on press and rollover changes, so this runs often;
                // each run sets the same state again.
                comp.setEnabled(button.isSelected() ^ invert);
            }
        };
        button.addChangeListener(cl);
        cl.stateChanged(null);
    }
}
