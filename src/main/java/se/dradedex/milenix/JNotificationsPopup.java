/*
 * Shows the notification manager's earlier notifications in a scrolling vertical list inside a
 * non-modal dialog owned by the main frame. The list is rebuilt from the manager by refresh, both
 * when the dialog is made visible and whenever the manager reports an "oldNotificationsSize"
 * change. Each rebuild moves the manager's notification components into this dialog and gives each
 * abort button one Remover, which asks the manager to drop that notification. The Clear all button
 * asks the manager to clear everything, and the resulting change event rebuilds the list.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import se.dradedex.component.JNotification;

/**
 * A small window listing the earlier notifications. Closing one removes it from the list.
 */
@SuppressWarnings("serial")
public class JNotificationsPopup extends JDialog {

    private final MileNixFrame window;
    private final JPanel list = new JPanel();
    /**
     * The change event is handed to runOnAWT because refresh rebuilds Swing components.
     */
    private final PropertyChangeListener refresher = evt -> MileNixUtilities.runOnAWT(this::refresh);

    public JNotificationsPopup(MileNixFrame window) {
        super(window, Msg.get("ui.notifications"), false);
        this.window = window;
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        JScrollPane scroll = new JScrollPane(list);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        JButton clear = new JButton(Msg.get("ui.clearAll"));
        clear.addActionListener(e -> window.getNotificationManager().clearOldNotifications());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(clear);
        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setPreferredSize(new Dimension(420, 360));
        // The property name must match the one the manager fires, or the open list will not follow
        // removals and clears.
        window.getNotificationManager().addPropertyChangeListener("oldNotificationsSize", refresher);
        refresh();
        // With the preferred size fixed above, pack gives the dialog a 420 by 360 size.
        pack();
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            refresh();
            // getLocationOnScreen throws when the window is not showing, so the dialog keeps its
            // old position in that case.
            if (window.isShowing()) {
                // Below the top right corner of the main window
                Point p = window.getLocationOnScreen();
                // The popup's right edge sits 20 pixels inside the window's right edge. For
                // example, a window at x 100 and 1000 wide with a 420-wide popup gives x = 100 +
                // 1000 - 420 - 20 = 660.
                setLocation(p.x + window.getWidth() - getWidth() - 20, p.y + 80);
            }
        }
        // refresh runs before super.setVisible, so the dialog never appears with a stale list.
        super.setVisible(visible);
    }

    private void refresh() {
        list.removeAll();
        NotificationManager mgr = window.getNotificationManager();
        for (JNotification n : mgr.getOldNotifications()) {
            // A Swing component has only one parent, so the notification is detached from whatever
            // panel held it before it is added here.
            if (n.getParent() != null) {
                n.getParent().remove(n);
            }
            // refresh runs many times on the same notification objects. Dropping earlier Removers
            // keeps exactly one, so a click removes the notification once, and listeners of other
            // types stay attached.
            for (java.awt.event.ActionListener l : n.abortButton.getActionListeners()) {
                if (l instanceof Remover) {
                    n.abortButton.removeActionListener(l);
                }
            }
            n.abortButton.addActionListener(new Remover(mgr, n));
            n.setExpiration(0);
            n.setVisible(true);
            n.setAlignmentX(0f);
            // Unbounded width with a height fixed at the preferred height lets BoxLayout stretch
            // each notification sideways but not vertically. The shared x alignment of 0 keeps all
            // rows left-aligned.
            n.setMaximumSize(new Dimension(Integer.MAX_VALUE, n.getPreferredSize().height));
            list.add(n);
            list.add(Box.createVerticalStrut(4));
        }
        // The count is zero only when the manager had no notifications, because each one adds two
        // components.
        if (list.getComponentCount() == 0) {
            list.add(new JLabel(Msg.get("ui.noNotifications"), SwingConstants.CENTER));
        }
        list.revalidate();
        list.repaint();
    }

    /**
     * A named class rather than a lambda, so refresh can find its own earlier listeners with
     * instanceof.
     */
    private static class Remover implements java.awt.event.ActionListener {
        private final NotificationManager mgr;
        private final JNotification n;

        Remover(NotificationManager mgr, JNotification n) {
            this.mgr = mgr;
            this.n = n;
        }

        @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
            mgr.removeOldNotification(n);
        }
    }
}
