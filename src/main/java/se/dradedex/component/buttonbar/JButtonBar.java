package se.dradedex.component.buttonbar;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * A bar of buttons laid out in a row or a column. Its look, and the look of the buttons added to
 * it, come from a BasicButtonBarUI.
 */
public class JButtonBar extends JComponent {

    public static final int HORIZONTAL = SwingConstants.HORIZONTAL;
    public static final int VERTICAL = SwingConstants.VERTICAL;

    private final int orientation;

    public JButtonBar(int orientation) {
        this.orientation = orientation;
        // Runs after orientation is assigned, because installUI reads getOrientation.
        updateUI();
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Accepting only BasicButtonBarUI keeps the cast in getUI valid.
     */
    public void setUI(BasicButtonBarUI ui) {
        super.setUI(ui);
    }

    public BasicButtonBarUI getUI() {
        return (BasicButtonBarUI) ui;
    }

    @Override
    public void updateUI() {
        // Keeps an installed look (such as MileNixButtonBarUI) across look and feel changes.
        setUI(ui instanceof BasicButtonBarUI ? (BasicButtonBarUI) ui : new BasicButtonBarUI());
    }
}
