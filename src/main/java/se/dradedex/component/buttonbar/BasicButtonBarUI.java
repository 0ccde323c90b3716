/*
 * Gives a JButtonBar its border, opacity and layout, and gives its buttons the bar look. installUI
 * sets a PercentLayout along the bar's orientation with a 2 pixel gap. It then styles the buttons
 * already in the bar and registers a container listener, so buttons added later are styled the
 * same way. uninstallUI only detaches that listener, so the layout, border and button settings
 * stay in place.
 */
package se.dradedex.component.buttonbar;

import java.awt.Component;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.ComponentUI;

/**
 * Base look of a JButtonBar: lays the buttons out along the bar and gives every button added to
 * the bar the bar look through installButtonBarUI.
 */
public class BasicButtonBarUI extends ComponentUI {

    protected JButtonBar bar;

    /**
     * Only AbstractButton children are styled. Removal does nothing, so a removed button keeps its
     * centred text position.
     */
    private final ContainerListener buttonListener = new ContainerListener() {
        @Override
        public void componentAdded(ContainerEvent e) {
            Component c = e.getChild();
            if (c instanceof AbstractButton) {
                installButtonBarUI((AbstractButton) c);
            }
        }

        @Override
        public void componentRemoved(ContainerEvent e) {
        }
    };

    public static ComponentUI createUI(JComponent c) {
        return new BasicButtonBarUI();
    }

    @Override
    public void installUI(JComponent c) {
        bar = (JButtonBar) c;
        installDefaults();
        bar.setLayout(new PercentLayout(bar.getOrientation() == JButtonBar.VERTICAL
                ? PercentLayout.VERTICAL : PercentLayout.HORIZONTAL, 2));
        // The listener only sees children added after it is registered, so the buttons already in
        // the bar are styled here first.
        for (Component child : bar.getComponents()) {
            if (child instanceof AbstractButton) {
                installButtonBarUI((AbstractButton) child);
            }
        }
        bar.addContainerListener(buttonListener);
    }

    @Override
    public void uninstallUI(JComponent c) {
        // Relies on the bar stored by installUI, so it must follow a matching installUI call.
        bar.removeContainerListener(buttonListener);
        bar = null;
    }

    protected void installDefaults() {
        bar.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        bar.setOpaque(true);
    }

    /**
     * Shows the button's text under its icon, as bar buttons do.
     */
    public void installButtonBarUI(AbstractButton button) {
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
    }
}
