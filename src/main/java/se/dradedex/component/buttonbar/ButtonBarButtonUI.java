package se.dradedex.component.buttonbar;

/**
 * Marks a button UI made for buttons in a JButtonBar, so the bar leaves such a UI in place.
 */
public interface ButtonBarButtonUI {
}
