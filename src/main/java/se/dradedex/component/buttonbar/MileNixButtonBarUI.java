/*
 * Supplies the look for the button bar in JButtonBarPane. It leaves the bar transparent when its
 * background is a look-and-feel default, and gives each bar button a shared button UI, centered
 * text under the icon and a smaller font on Mac.
 */
package se.dradedex.component.buttonbar;

import java.awt.Color;
import java.awt.Font;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.ComponentUI;

import se.dradedex.util.Platform;

class MileNixButtonBarUI extends BasicButtonBarUI {

    public static ComponentUI createUI(JComponent c) {
        return new MileNixButtonBarUI();
    }

    @Override
    protected void installDefaults() {
        bar.getBorder();
        Color c = bar.getBackground();
        // Only go transparent when the background comes from the look and feel
        if (c == null || c instanceof ColorUIResource) {
            bar.setOpaque(false);
        }
    }

    @Override
    public void installButtonBarUI(AbstractButton button) {
        button.setUI(new MilenixButtonBarButtonUI());
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        button.setIconTextGap(2);
        if(Platform.isMac()) {
            Font f = button.getFont();
            // The font is derived two points smaller rather than replaced, so it keeps its family
            // and style.
            button.setFont(f.deriveFont(f.getSize2D()-2f));
        }
        button.setOpaque(false);
    }

    static class MilenixButtonBarButtonUI extends MileNixButtonUI implements ButtonBarButtonUI {
    }
}
