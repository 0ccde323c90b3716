package se.dradedex.milenix;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * The icon in the system tray, shown while background work (such as sharing) goes on. Each
 * workStarted needs a workDone; the icon leaves the tray after the last one.
 *
 * @throws UnsupportedOperationException from getInstance when the system has no tray
 */
public class MileNixTrayIcon extends TrayIcon {

    private static MileNixTrayIcon instance;
    private int work = 0;
    private boolean visible = false;

    public static synchronized MileNixTrayIcon getInstance() {
        if (!SystemTray.isSupported()) {
            throw new UnsupportedOperationException("No system tray");
        }
        if (instance == null) {
            instance = new MileNixTrayIcon();
        }
        return instance;
    }

    private MileNixTrayIcon() {
        super(icon(), "MileNix", new PopupMenu());
        setImageAutoSize(true);
        MenuItem open = new MenuItem(Msg.get("trayIcon.open"));
        open.addActionListener(e -> SwingUtilities.invokeLater(MileNixTrayIcon::showMainWindow));
        getPopupMenu().add(open);
        addActionListener(e -> SwingUtilities.invokeLater(MileNixTrayIcon::showMainWindow));
    }

    private static Image icon() {
        try {
            List<? extends Image> icons = MileNixFrameIcons.getInstance().getWindowIcons();
            if (icons != null && !icons.isEmpty()) {
                return icons.get(0);
            }
        } catch (RuntimeException ex) {
            // Blank icon below
        }
        return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
    }

    private static void showMainWindow() {
        MileNixFrame frame = MileNix.mainFrame;
        if (frame != null) {
            frame.setVisible(true);
            frame.toFront();
        }
    }

    /** A tray menu item running the action */
    public static MenuItem createMenuItem(Action action) {
        MenuItem item = new MenuItem(String.valueOf(action.getValue(Action.NAME)));
        item.addActionListener(e -> SwingUtilities.invokeLater(() -> action.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, null))));
        return item;
    }

    public synchronized void workStarted() {
        work++;
        if (!visible) {
            try {
                SystemTray.getSystemTray().add(this);
                visible = true;
            } catch (AWTException ex) {
                throw new UnsupportedOperationException(ex);
            }
        }
    }

    public synchronized void workDone() {
        work = Math.max(0, work - 1);
        if (work == 0 && visible) {
            SystemTray.getSystemTray().remove(this);
            visible = false;
        }
    }

    /** Whether the icon is in the tray */
    public synchronized boolean isVisible() {
        return visible;
    }
}
