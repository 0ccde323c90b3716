/*
 * Static factory for borders and separators used across the UI. Titled borders go through one
 * helper that, on a Mac, shrinks the title font and places the title above the line; the image
 * border is built once and cached; createCompoundBorder nests any number of borders.
 */
package se.dradedex.milenix;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.UIManager;

import se.dradedex.component.CurvedLineBorder;
import se.dradedex.component.JSmartSeparator;
import se.dradedex.component.NorthLineBorder;
import se.dradedex.component.StatusbarBorder;
import se.dradedex.util.Platform;

public class MileNixBorders {

    /**
     * Disallow instance creation.
     */
    private MileNixBorders() {
    }

    public static JSmartSeparator createSeparator() {
        return createSeparator("");
    }

    public static JSmartSeparator createSeparator(String text) {
        return new JSmartSeparator(text);
    }

    public static javax.swing.border.Border createTitledCurveBorder(String title) {
        return createTitledCurveBorder(title, true);
    }

    /**
     * With extraSpace, an empty 6 pixel top margin wraps the curved titled border; without it the
     * margin is zero.
     */
    public static javax.swing.border.Border createTitledCurveBorder(String title, boolean extraSpace) {
        javax.swing.border.Border outer = emptyBorder(extraSpace ? 6 : 0, 0, 0, 0);
        javax.swing.border.Border inner = curvedTitledBorder(title);
        return compound(outer, inner);
    }

    public static javax.swing.border.Border createNorthLineBorder() {
        return new NorthLineBorder();
    }
    
    public static javax.swing.border.Border createStatusbarBorder() {
        return new StatusbarBorder();
    }

    public static javax.swing.border.Border createTitledHeaderBorder(String title) {
        return titledBorder(title, createNorthLineBorder());
    }

    private static javax.swing.border.Border curvedTitledBorder(String title) {
        return titledBorder(title, new CurvedLineBorder());
    }

    private static javax.swing.border.Border compound(javax.swing.border.Border outer, javax.swing.border.Border inner) {
        return BorderFactory.createCompoundBorder(outer, inner);
    }

    private static javax.swing.border.Border emptyBorder(int top, int left, int bottom, int right) {
        return BorderFactory.createEmptyBorder(top, left, bottom, right);
    }

    /**
     * On a Mac, a title font the border reports is reduced by 2 points, for example 13 to 11, and
     * the title is placed above the top edge.
     */
    private static javax.swing.border.Border titledBorder(String title, javax.swing.border.Border b) {
        javax.swing.border.TitledBorder titledBorder = BorderFactory.createTitledBorder(b, title);
        
        if (Platform.isMac()) {
            Font f = titledBorder.getTitleFont();
            if (f == null) {
                f = UIManager.getFont("TitledBorder.font");
            }
            else {
                titledBorder.setTitleFont(f.deriveFont(f.getSize2D() - 2));
            }
            // Save vertical space
            titledBorder.setTitlePosition(javax.swing.border.TitledBorder.ABOVE_TOP);
        }
        return titledBorder;
    }
    
    /**
     * Cache filled by the first createImageBorder call.
     */
    private static javax.swing.border.Border imageBorder;
    
    /**
     * Reads the imageBorder color only on the first call, so later changes to that default are not
     * reflected. Given createCompoundBorder's nesting, the 2 pixel transparent line ends up
     * outside the 1 pixel colored line, 3 pixels per side in all.
     */
    public static javax.swing.border.Border createImageBorder() {
        if (imageBorder == null) {
            final Color veryLightGray = UIManager.getColor("imageBorder");
    
            // A 1 pixel wide line in the image border color around a 2 pixels wide transparent line
            imageBorder = createCompoundBorder(new javax.swing.border.Border[] {
                                               new javax.swing.border.LineBorder(veryLightGray, 1),
                                               BorderFactory.createLineBorder(new Color(0xffffff, true), 2)
            });
        }
        return imageBorder;
    }

    public static javax.swing.border.Border createSelectedImageBorder() {
        // Three pixels wide, the same total as the image border per side.
        return new javax.swing.border.LineBorder(MileNixColor.textHighlight, 3);
    }

    /**
     * The first element is innermost: for {a, b, c} the result is compound(c, compound(b, a)),
     * with c outermost. A one-element array returns that border; an empty one returns null.
     */
    public static javax.swing.border.Border createCompoundBorder(javax.swing.border.Border[] borders) {
        javax.swing.border.Border border = null;        
        for (javax.swing.border.Border next : borders) {
            if (border == null) {
                border = next;
            }
            else {
                // Each following border is placed outside the ones before it
                border = BorderFactory.createCompoundBorder(next, border);
            }
        }
        return border;
    }
    
}
