/*
 * Builds a tabbed pane whose tabs are chosen through a bar of toggle buttons, with each tab's
 * content held as a card in a CardLayout panel. addTab creates a button and a card that share one
 * generated name, and show, indexOfTab and remove use that name to match a button to its content.
 * show is the one path that switches cards, updates every button's selected state, records the
 * selection and notifies change listeners. Button clicks and the arrow-key actions both go through
 * show.
 */
package se.dradedex.component.buttonbar;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.dradedex.milenix.MileNixColor;

public class JButtonBarPane extends JPanel {

    /**
     * Orientation values for the constructor: HORIZONTAL puts the bar on top and VERTICAL puts it
     * on the left.
     */
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    private JButtonBar buttonBar;
    private JPanel slackPanel = new JPanel(new BorderLayout());
    private ButtonGroup buttongroup;
    private JPanel tabholder;
    CardLayout holderLayout;
    /**
     * Change listeners are notified in the order they were added, once per show call; null is
     * never stored, but duplicates are.
     */
    private ArrayList listeners;
    private Component selectedComponent = null;
    /**
     * Feeds the card names, so tabs added as A, B and C get names ending in 0, 1 and 2.
     */
    private int tabCounter = 0;

    public JButtonBarPane() {
        this(HORIZONTAL);
    }

    public JButtonBarPane(int constraint) {
        this.listeners = new ArrayList();
        this.buttongroup = new ButtonGroup();
        holderLayout = new CardLayout();
        tabholder = new JPanel(holderLayout);

        buttonBar = new JButtonBar(constraint);
        buttonBar.setUI(new MileNixButtonBarUI());
        this.setLayout(new BorderLayout());
        JPanel northSouth = new JPanel(new BorderLayout());
        northSouth.add(buttonBar);
        // With HORIZONTAL the slack panel sits after the bar on the same row and the separator
        // panel below it; with VERTICAL the slack panel sits below the bar and the separator to
        // its right.
        northSouth.add(slackPanel, constraint == HORIZONTAL ? BorderLayout.AFTER_LINE_ENDS : BorderLayout.SOUTH);
        JPanel b = new JPanel();

        // The matte border draws a one-pixel separator line, on top of the panel below a
        // horizontal bar or on the left of the panel beside a vertical bar.
        b.setBorder(BorderFactory.createMatteBorder(constraint == HORIZONTAL ? 1 : 0, constraint == HORIZONTAL ? 0 : 1, 0, 0, UIManager.getColor("Separator.foreground")));
        northSouth.add(b, constraint == HORIZONTAL ? BorderLayout.SOUTH : BorderLayout.AFTER_LINE_ENDS);
        this.add(northSouth, constraint == HORIZONTAL ? BorderLayout.NORTH : BorderLayout.WEST);

        this.add(tabholder, BorderLayout.CENTER);
        registerArrowAccelerators();
    }

    public JComponent getButtonBar() {
        return buttonBar;
    }

    public JPanel getTabHolder() {
        return tabholder;
    }

    public JPanel getSlackPanel() {
        return slackPanel;
    }

    private void registerArrowAccelerators() {
        buttonBar.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "nextTab");
        buttonBar.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "previousTab");
        buttonBar.getActionMap().put("nextTab", new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                // With no selection indexOfTab returns -1, so Right selects index 0; with tab 1 of
                // 3 selected it moves to tab 2, and on the last tab nothing happens.
                int nextIndex = indexOfTab(getSelectedComponent()) + 1;
                if (nextIndex < buttonBar.getComponentCount()) {
                    Component nextComponent = tabholder.getComponent(nextIndex);
                    // Tabs and buttons are kept in the same order, so the index picks the tab.
                    show(nextComponent);
                }
            }
        });
        buttonBar.getActionMap().put("previousTab", new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                // With no selection the index is -2, so the guard ignores the key; at index 0 Left
                // also does nothing.
                int previousIndex = indexOfTab(getSelectedComponent()) - 1;
                if (previousIndex >= 0) {
                    Component previousComponent = tabholder.getComponent(previousIndex);
                    show(previousComponent);
                }
            }
        });
    }

    public void addTab(String title, Icon icon, Component tab) {
        createTab(title, icon, tab);
    }

    private void createTab(String title, Icon icon, final Component c) {
        AbstractAction a = new AbstractAction(title, icon) {

            public void actionPerformed(ActionEvent e) {
                show(c);
            }
        };
        JToggleButton t = new JToggleButton(a) {

            // The text color follows the selection here because show sets each button's state
            // through this method.
            public void setSelected(boolean b) {
                setForeground(b ? MileNixColor.textHighlightText : MileNixColor.textText);
                super.setSelected(b);
            }
        };
        t.setFocusable(false);
        // The key uses a counter that only grows, so every tab gets its own card.
        String key = "tab nr " + tabCounter++;
        c.setName(key);
        t.setName(key);
        tabholder.add(c, key);
        buttongroup.add(t);
        buttonBar.add(t);
        // The first tab added becomes selected and visible because the group has no selection yet;
        // later tabs stay hidden until shown.
        if (buttongroup.getSelection() == null) {
            t.setSelected(true);
            show(c);
        }
        buttonBar.repaint();
    }

    public void show(Component c) {
        String key = c.getName();
        holderLayout.show(tabholder, key);
        // Every child of the bar is cast to JToggleButton, so any other component added to the bar
        // makes this throw ClassCastException; c must carry a name set by addTab.
        Component[] buttons = buttonBar.getComponents();
        for (int i = 0; i < buttons.length; i++) {
            JToggleButton t = (JToggleButton) buttons[i];
            t.setSelected(key.equals(t.getName()));
        }
        selectedComponent = c;
        fireChangeEvent();
    }

    /**
     * Returns the bar position of the button named like c, or -1 for a null, unnamed or unknown
     * component.
     */
    public int indexOfTab(Component c) {
        if (c == null || c.getName() == null) {
            return -1;
        }
        String key = c.getName();
        Component[] buttons = buttonBar.getComponents();
        for (int i = 0; i < buttons.length; i++) {
            JToggleButton t = (JToggleButton) buttons[i];
            if (key.equals(t.getName())) {
                return i;
            }
        }
        return -1;
    }

    public Component getSelectedComponent() {
        return selectedComponent;
    }

    /**
     * The index counts bar buttons in the order the tabs were added; an index out of range throws
     * from getComponent.
     */
    public void setTitleAt(int index, String title) {
        JToggleButton b = (JToggleButton) buttonBar.getComponent(index);
        b.setText(title);
    }

    public synchronized void addChangeListener(ChangeListener l) {
        if (l != null) {
            listeners.add(l);
        }
    }

    private synchronized void fireChangeEvent() {
        ChangeEvent ce = new ChangeEvent(this);
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            ChangeListener l = (ChangeListener) iter.next();
            l.stateChanged(ce);
        }
    }

    @Override
    public void remove(Component c) {
        if (c == null || c.getName() == null) {
            return;
        }
        tabholder.remove(c);
        // When the shown tab is removed, the first remaining card becomes visible and selected, or
        // the selection becomes null when no cards remain.
        if (c.equals(selectedComponent)) {
            holderLayout.first(tabholder);
            selectedComponent = tabholder.getComponentCount() > 0 ? tabholder.getComponent(0) : null;
        }
        Component[] buttons = buttonBar.getComponents();
        for (int i = 0; i < buttons.length; i++) {
            Component b = buttons[i];
            // Buttons are matched to the tab by the shared generated name, and only the first
            // match is removed.
            if (c.getName().equals(b.getName())) {
                buttonBar.remove(b);
                break;
            }
        }
        buttonBar.repaint();
    }
}
