package se.dradedex.milenix;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Type-to-find for a list-like component: typed characters build a lower-case prefix (reset
 * after a pause) and the next item whose name starts with it gets the focus.
 */
public abstract class TypeNavigator {

    /** Typing pause after which a new prefix starts. */
    static final long RESET_MILLIS = 1000;

    private final StringBuilder prefix = new StringBuilder();
    private long lastTyped;

    public TypeNavigator(Component component) {
        component.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                char c = e.getKeyChar();
                // Control characters and keys typed with Ctrl, Meta or Alt are ignored, so
                // shortcuts do not feed the prefix.
                if (c == KeyEvent.CHAR_UNDEFINED || Character.isISOControl(c)
                        || e.isControlDown() || e.isMetaDown() || e.isAltDown()) {
                    return;
                }
                typed(c, e.getWhen());
            }
        });
    }

    void typed(char c, long when) {
        // Only a gap longer than RESET_MILLIS resets. For example, keys at t, t+900 and t+2000 ms
        // build a two-letter prefix, and then the third key starts a new one.
        if (when - lastTyped > RESET_MILLIS) {
            prefix.setLength(0);
        }
        lastTyped = when;
        prefix.append(Character.toLowerCase(c));
        // While the focused item still matches the longer prefix it keeps the focus.
        if (!isMatch(getFocusedName())) {
            focusNextMatching(prefix.toString());
        }
    }

    /** True when name starts with the typed prefix, ignoring case. */
    public boolean isMatch(String name) {
        // Only the name is lower-cased here, because the prefix is already stored lower-case.
        return name != null && name.toLowerCase().startsWith(prefix.toString());
    }

    /** Name of the item that has the focus, null or "" when none. */
    public abstract String getFocusedName();

    /** Focuses the next item (after the focused one, wrapping) whose name starts with prefix. */
    public abstract void focusNextMatching(String prefix);
}
