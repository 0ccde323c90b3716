package se.dradedex.util;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.IntelliJTheme;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

import se.dradedex.milenix.Config;
import se.dradedex.milenix.MiniConfig;

/**
 * LaF Helper class
 */
public class LaF {

    /**
     * Keyed by theme name. Loading order is bundled, then program dir, then user config dir, so a
     * later theme with the same name replaces an earlier one.
     */
    private static final Map<String, IntelliJTheme> themes = new HashMap<>();

    static {
        // One try covers all loading, so an IOException on any file stops the themes after it from
        // loading.
        try {
            IntelliJTheme theme = new IntelliJTheme(LaF.class.getResourceAsStream("/themes/one_dark.theme.json"));
            themes.put(theme.name, theme);
            
            File themesDir = new File(Config.getConfig().progDir, "system/themes");
            if (themesDir.exists()) {
                // Only files ending in ".json" are read.
                for (File f: themesDir.listFiles((dir, name) -> name.endsWith(".json"))) {
                    theme = new IntelliJTheme(new FileInputStream(f));
                    themes.put(theme.name, theme);
                }
            }
            
            themesDir = new File(MiniConfig.getMiniConfig().configDir, "themes");
            if (themesDir.exists()) {
                for (File f: themesDir.listFiles((dir, name) -> name.endsWith(".json"))) {
                    theme = new IntelliJTheme(new FileInputStream(f));
                    themes.put(theme.name, theme);
                }
            }
            
        } catch (IOException ex) {
            Logger.getLogger(LaF.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    public static Map<String, IntelliJTheme> getThemes() {
        return themes;
    }

    public static boolean isAnyOf(String... ids) {
        String currentID = UIManager.getLookAndFeel().getID();
        for (String id: ids) {
            // Case-sensitive substring match against the current L&F ID.
            if (currentID.contains(id)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDark() {
        LookAndFeel current = UIManager.getLookAndFeel();
        // FlatLaf-based L&Fs report darkness themselves. Others are judged by their ID.
        if (current instanceof FlatLaf) {
            // Covers FlatLaf and all FlatLaf-derived Look and Feels
            return ((FlatLaf) current).isDark();
        }
        return isAnyOf("Darcula", "Dark");
    }

    /**
     * Given a Look and Feel class, find the name of that L&F. The returned
     * name is suitable for showing in menus and similar.
     * @param lafClassName Class name of L&F
     * @return Name of L&F or null if not found
     */
    public static String getNameFromClassName(String lafClassName) {
        // Exact, case-sensitive match. The first installed L&F that matches wins.
        for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
            if (info.getClassName().equals(lafClassName)) {
                return info.getName();
            }
        }
        return null;
    }

    /**
     * Given a Look and Feel name, find the class name of that L&F. The given
     * name should be a translated name as found in
     * {@link javax.swing.UIManager.LookAndFeelInfo#getName()}
     * @param lafName Name of L&F
     * @return Class name of L&F or null if not found
     */
    public static String getClassNameFromName(String lafName) {
        for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
            if (info.getName().equals(lafName)) {
                return info.getClassName();
            }
        }
        return null;
    }
}
