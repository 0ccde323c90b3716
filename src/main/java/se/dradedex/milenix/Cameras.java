package se.dradedex.milenix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * Focal length multipliers (crop factors) of cameras, from the program's
 * system/cameras.properties: keys are "make model" in lower case (or the model alone), values
 * the multiplier, e.g. "nikon corporation nikon d90=1.5".
 */
public class Cameras {

    private static Cameras instance;
    private final Properties multipliers = new Properties();

    private Cameras() {
        // Settings are read from the program directory, so Config must be set up first. A missing
        // file leaves the table empty, and every lookup then returns null.
        File f = new File(Config.getConfig().progDir, "system/cameras.properties");
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                multipliers.load(in);
            } catch (IOException ex) {
                // A read error is only reported, not thrown, so the instance is still created.
                System.err.println("Cannot read " + f + ": " + ex);
            }
        }
    }

    public static synchronized Cameras getInstance() {
        if (instance == null) {
            instance = new Cameras();
        }
        return instance;
    }

    /** The camera's multiplier to 35 mm equivalent focal length, null when unknown. */
    public Double getFocalLengthMultiplier(String make, String model) {
        String mk = make != null ? make.trim().toLowerCase(Locale.ROOT) : "";
        String md = model != null ? model.trim().toLowerCase(Locale.ROOT) : "";
        // The full key is tried first. trim() drops the joining space when make is missing, so a
        // null make with model "d90" looks up "d90".
        String value = multipliers.getProperty((mk + " " + md).trim());
        if (value == null && !md.isEmpty()) {
            value = multipliers.getProperty(md);
        }
        if (value == null) {
            return null;
        }
        try {
            return Double.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
