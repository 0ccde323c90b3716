/*
 * Styles bar buttons. installUI turns on the rollover tracking that paint relies on, and paint
 * draws an outline and a fill under the label before BasicButtonUI draws the text and icon.
 */
package se.dradedex.component.buttonbar;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

import se.dradedex.milenix.MileNixColor;

/**
 * A button ui that paints a highlighted background on rollover, press and selection
 */
class MileNixButtonUI extends BasicButtonUI {

    /**
     * Creates a new instance of MileNixButtonUI
     */
    public MileNixButtonUI() {
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        AbstractButton b = (AbstractButton) c;
        b.setRolloverEnabled(true);
        // An empty border of 4 pixels on top and 2 on the other sides sets the button's padding.
        b.setBorder(BorderFactory.createEmptyBorder(4,2,2,2));
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        Dimension d = super.getPreferredSize(c);
        // Enforce a minimum width of 59 pixels
        return new Dimension(d.width < 59 ? 59 : d.width, d.height);
    }

    /**
     * Computed once, when the class loads, from the highlight and control colors.
     */
    private static Color hoverColor = MileNixColor.blend(MileNixColor.textHighlight, MileNixColor.control);

    @Override
    public void paint(Graphics g, JComponent c) {
        AbstractButton b = (AbstractButton) c;
        ButtonModel m = b.getModel();
        if (m.isRollover() || m.isArmed() || m.isSelected()) {
            Color oldColor = g.getColor();
            if (m.isSelected()) {
                g.setColor(MileNixColor.textHighlight);
            } else {
                g.setColor(MileNixColor.control);
            }
            // The outline uses the highlight color when the button is selected and the control
            // color otherwise.
            g.drawRect(0, 0, c.getWidth() - 1, c.getHeight() - 1);

            // The fill color is chosen in steps: it starts as the outline color, switches to the
            // hover blend on rollover, is overridden by selection, and is darkened when armed. A
            // hovered, pressed, unselected button is therefore filled with the hover color
            // darkened.
            if (m.isRollover()) {
                g.setColor(hoverColor);
            }

            if (m.isSelected()) {
                g.setColor(MileNixColor.textHighlight);
            }

            if (m.isArmed()) {
                g.setColor(g.getColor().darker());
            }
            // Starting at x 1 leaves the left and right outline columns visible, while the fill
            // covers the full height.
            g.fillRect(1, 0, c.getWidth() - 2, c.getHeight());
            g.setColor(oldColor);
        }
        super.paint(g, c);
    }
}
