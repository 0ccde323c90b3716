// Stands in for edu.stanford.ejalbert.BrowserLauncher (the old single-class BrowserLauncher with an added openLocal): own code over java.awt.Desktop.
package edu.stanford.ejalbert;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens web pages in the default browser and local files or folders in the system's file
 * manager or default program. Uses java.awt.Desktop where supported, else open (macOS),
 * rundll32 (Windows) or xdg-open.
 */
public class BrowserLauncher {

    private BrowserLauncher() {
    }

    public static void openURL(String url) throws IOException {
        URI uri;
        try {
            uri = new URI(url.trim());
        } catch (URISyntaxException ex) {
            throw new IOException("Invalid address: " + url, ex);
        }
        if (supports(Desktop.Action.BROWSE)) {
            try {
                Desktop.getDesktop().browse(uri);
                return;
            } catch (IOException | UnsupportedOperationException | SecurityException ex) {
                // Try the system command instead
            }
        }
        launch(uri.toString());
    }

    public static void openLocal(File dirOrFile) throws IOException {
        if (!dirOrFile.exists()) {
            throw new FileNotFoundException(dirOrFile.getPath());
        }
        if (supports(Desktop.Action.OPEN)) {
            try {
                Desktop.getDesktop().open(dirOrFile);
                return;
            } catch (IOException | UnsupportedOperationException | SecurityException ex) {
                // Try the system command instead
            }
        }
        launch(dirOrFile.getAbsolutePath());
    }

    private static boolean supports(Desktop.Action action) {
        return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action);
    }

    private static void launch(String target) throws IOException {
        String os = System.getProperty("os.name", "").toLowerCase();
        String[] cmd;
        if (os.startsWith("mac")) {
            cmd = new String[]{"open", target};
        } else if (os.startsWith("windows")) {
            cmd = new String[]{"rundll32", "url.dll,FileProtocolHandler", target};
        } else {
            cmd = new String[]{"xdg-open", target};
        }
        new ProcessBuilder(cmd).inheritIO().start();
    }
}
