/*
 * Draws the border of a list cell: insets that reserve room on the right for a grip of six faint
 * dots, and optionally a rounded outline in the look and feel's separator colour. Only four
 * instances exist, one per combination of the two flags, shared by every cell that asks for them,
 * which is why their state is final.
 */
package net.milenix.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

/**
 * Border of a draggable list cell: a grip of dots at the right edge shows that the item can be
 * dragged; optionally a rounded outline frames the item.
 */
public class DraggableBorder extends AbstractBorder {

    /**
     * Indexed by outlined times 2 plus small, e.g. outlined but not small uses slot 2.
     */
    private static final DraggableBorder[] instances = new DraggableBorder[4];

    private final boolean outlined;
    private final boolean small;

    private DraggableBorder(boolean outlined, boolean small) {
        this.outlined = outlined;
        this.small = small;
    }

    /**
     * @param outlined draw a rounded outline around the item
     * @param small tighter insets, for small fonts
     */
    public static synchronized Border getInstance(boolean outlined, boolean small) {
        int i = (outlined ? 2 : 0) + (small ? 1 : 0);
        if (instances[i] == null) {
            instances[i] = new DraggableBorder(outlined, small);
        }
        return instances[i];
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        int v = small ? 1 : 3;
        int h = small ? 3 : 5;
        // The right inset holds margin, grip and margin: 5 + 7 + 5 = 17 normally, 3 + 5 + 3 = 11
        // when small.
        insets.set(v, h, v, h + gripWidth() + h);
        return insets;
    }

    private int gripWidth() {
        return small ? 5 : 7;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        // Drawn on a copy so the antialiasing hint and colours do not leak into the caller's
        // Graphics; the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color fg = c.getForeground();
        if (outlined) {
            Color line = UIManager.getColor("Separator.foreground");
            g2.setColor(line != null ? line : Color.gray);
            // Starting 1 pixel in and 3 smaller keeps the one-pixel stroke inside the cell.
            g2.drawRoundRect(x + 1, y + 1, width - 3, height - 3, 6, 6);
        }
        g2.setColor(new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 110));
        int dot = small ? 1 : 2;
        // gx is the grip's left edge, one margin in from the right, matching the space reserved in
        // the insets.
        int gx = x + width - (small ? 3 : 5) - gripWidth();
        int cy = y + height / 2;
        for (int row = -1; row <= 1; row++) {
            for (int col = 0; col < 2; col++) {
                // Two columns gripWidth minus dot apart, three rows dot + 2 apart around cy;
                // normal size gives 2-pixel dots at gx and gx + 5 with tops at cy - 5, cy - 1 and
                // cy + 3.
                g2.fillRect(gx + col * (gripWidth() - dot), cy + row * (dot + 2) - dot / 2, dot, dot);
            }
        }
        g2.dispose();
    }
}
