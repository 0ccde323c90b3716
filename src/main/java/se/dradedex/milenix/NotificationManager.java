package se.dradedex.milenix;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import se.dradedex.component.JNotification;
import se.dradedex.explorer.MileNixExplorer;

/**
 * Shows notifications one at a time above the explorer. Waiting notifications are queued by
 * priority; a notification that goes away (closed or expired) is kept among the old notifications (property
 * "oldNotificationsSize") so it can be looked at again from the notifications button.
 */
public class NotificationManager {

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private final LinkedList<JNotification> queue = new LinkedList<>();
    private final List<JNotification> oldNotifications = new ArrayList<>();
    /**
     * The notification on screen; while shown, it alone carries hideListener.
     */
    private JNotification active;

    private final ComponentAdapter hideListener = new ComponentAdapter() {
        @Override
        public void componentHidden(ComponentEvent e) {
            // Only the active notification counts. Hiding is handled on the AWT thread, where
            // activeGone checks it again.
            if (e.getComponent() == active) {
                MileNixUtilities.runOnAWT(() -> activeGone());
            }
        }
    };

    /**
     * Shows a notification now, or after the current one when that one has at least the same
     * priority. Notifications dismissed before (and remembered) or equal to a shown or waiting
     * one are dropped.
     */
    public synchronized void showNotification(JNotification n) {
        // Uses equals, so a notification equal to the shown one or a waiting one is dropped as a
        // duplicate.
        if (n == null || n.isDismissedBefore() || n.equals(active) || queue.contains(n)) {
            return;
        }
        // Ties go to the shown one: a notification of equal priority waits instead of replacing
        // it.
        if (active != null && active.getPriority().compareTo(n.getPriority()) >= 0) {
            queue.add(n);
            // Highest priority first; List.sort is stable, so equal priorities keep their arrival
            // order.
            queue.sort(Comparator.comparing(JNotification::getPriority).reversed());
            return;
        }
        if (active != null) {
            // The replaced one comes back when the new one goes away.
            JNotification replaced = active;
            // Removed because display() adds the listener again when this one comes back, which
            // would otherwise register it twice.
            replaced.removeComponentListener(hideListener);
            // Put at the front, so it is shown next, ahead of waiting notifications of any
            // priority.
            queue.addFirst(replaced);
        }
        display(n);
    }

    /** The notification on screen, or null */
    public synchronized JNotification getActiveNotification() {
        return active;
    }

    /** Dismisses the shown notification and drops the waiting ones. */
    public synchronized void dismissNotifications() {
        queue.clear();
        if (active != null) {
            JNotification n = active;
            n.removeComponentListener(hideListener);
            active = null;
            // The explorer shows nothing; the dismissed notification is kept among the old ones.
            setExplorerNotification(null);
            addOldNotification(n);
        }
    }

    /** Files a notification among the old ones without showing it. */
    public synchronized void addOldNotification(JNotification n) {
        if (n == null || oldNotifications.contains(n)) {
            return;
        }
        int oldSize = oldNotifications.size();
        // Index 0 keeps the list newest first.
        oldNotifications.add(0, n);
        pcs.firePropertyChange("oldNotificationsSize", oldSize, oldNotifications.size());
    }

    public synchronized void removeOldNotification(JNotification n) {
        int oldSize = oldNotifications.size();
        if (oldNotifications.remove(n)) {
            pcs.firePropertyChange("oldNotificationsSize", oldSize, oldNotifications.size());
        }
    }

    public synchronized void clearOldNotifications() {
        int oldSize = oldNotifications.size();
        oldNotifications.clear();
        // Fired even when already empty; PropertyChangeSupport drops events whose old and new
        // values are equal (0 and 0).
        pcs.firePropertyChange("oldNotificationsSize", oldSize, 0);
    }

    /** The old notifications, newest first */
    public synchronized List<JNotification> getOldNotifications() {
        // A copy, so callers can iterate it while the manager changes.
        return new ArrayList<>(oldNotifications);
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener l) {
        pcs.addPropertyChangeListener(property, l);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener l) {
        pcs.removePropertyChangeListener(property, l);
    }

    /**
     * Called only with the manager's lock held, from showNotification and activeGone.
     */
    private void display(JNotification n) {
        active = n;
        n.setVisible(true);
        n.addComponentListener(hideListener);
        setExplorerNotification(n);
    }

    private synchronized void activeGone() {
        JNotification gone = active;
        // Nothing to do when the notification was replaced or dismissed meanwhile, or is visible
        // again.
        if (gone == null || gone.isVisible()) {
            return;
        }
        gone.removeComponentListener(hideListener);
        active = null;
        setExplorerNotification(null);
        addOldNotification(gone);
        if (!queue.isEmpty()) {
            display(queue.removeFirst());
        }
    }

    private void setExplorerNotification(JNotification n) {
        // Before the main frame or its explorer exists, nothing is shown there.
        MileNixFrame frame = MileNix.mainFrame;
        if (frame == null || frame.albumExplorer == null) {
            return;
        }
        MileNixExplorer explorer = frame.albumExplorer;
        // The explorer is updated on the AWT thread.
        MileNixUtilities.runOnAWT(() -> explorer.setNotification(n));
    }
}
