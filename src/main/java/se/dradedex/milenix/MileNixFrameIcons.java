package se.dradedex.milenix;

import java.awt.Image;
import java.awt.SystemTray;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import se.dradedex.component.DeferredSVGIcon;
import se.dradedex.component.MarginIcon;
import se.dradedex.util.Platform;

/**
 * Holds MileNix frame icons.
 */
public class MileNixFrameIcons {
    /** Platform specific window icon */
    public final ImageIcon windowIcon;

    /**
     * Get MileNix's window icons.
     * @return icons for decorating a window
     */
    public List<Image> getWindowIcons() {
        List<Image> images = new ArrayList<>();
        Class cl = MileNixFrameIcons.class;
        // Ordered from largest to smallest; a missing resource would make the ImageIcon
        // constructor fail.
        for (String name : new String[] {"256x256", "48x48", "32x32", "24x24", "16x16"}) {
            images.add(new ImageIcon(cl.getResource("images/windowIcons/" +
                                        name + ".png")).getImage());
        }
        return images;
    }

    /**
     * Get MileNix's system tray icon
     * @return a new icon suited to the platform's system tray
     */
    public ImageIcon getSystemTrayIcon() {
        ImageIcon trayIcon = null;
        // Always true since the variable was just set to null, so a new icon is built on every
        // call.
        if (trayIcon == null) {
            Class cl = MileNixFrameIcons.class;
            if (Platform.isMac()) {
                // Size tracks the tray icon size doubled, minus a margin allowance, to stay sharp
                // on high-density displays.
                DeferredSVGIcon icon = (DeferredSVGIcon) Icons.get("dor-2", 2 * (SystemTray.getSystemTray().getTrayIconSize().width - 2));
                // A clone is changed so the shared cached icon keeps its own color settings.
                icon = icon.cloneMe();
                icon.setAdaptColors(false); // Don't recolorize
                if (MacUtilities.isMacOsDarkMode()) {
                    // Adjust for dark mode
                    icon.setInvertColors(true);
                }
                trayIcon = new MarginIcon(4, icon); // 4-pixel margin
            } else if (Platform.isLinux()) {
                trayIcon = new MarginIcon(2, Icons.get("dor-2", 16)); // Smaller icon with 2-pixel margin
            } else {
                trayIcon = new ImageIcon(cl.getResource("images/windowIcons/16x16.png"));
            }
        }
        return trayIcon;
    }

    private MileNixFrameIcons() {
        Class cl = MileNixFrameIcons.class;

        if (Platform.isMac()) {
            // Uses the same tray-size-based scaling as the Mac tray icon.
            windowIcon = new MarginIcon(4, Icons.get("dor-2", 2 * (SystemTray.getSystemTray().getTrayIconSize().width - 2)));
        } else if (Platform.isLinux()) {
            // On linux doorway icon, 16x16 with a 2 pixel margin
            windowIcon = new MarginIcon(2, Icons.get("dor-2", 16));
        } else {
            // Elsewhere bitmap icon, 16x16
            windowIcon = new ImageIcon(cl.getResource("images/windowIcons/16x16.png"));
        }
    }

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized MileNixFrameIcons getInstance() {
        if (theInstance == null) {
            theInstance = new MileNixFrameIcons();
        }
        return theInstance;
    }

    private static MileNixFrameIcons theInstance = null;


}
