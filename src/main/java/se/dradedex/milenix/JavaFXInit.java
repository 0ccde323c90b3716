package se.dradedex.milenix;

import java.awt.GraphicsEnvironment;

import javafx.application.Platform;

/** Starts the JavaFX runtime once, for the parts of the program that use it (media, web view). */
public class JavaFXInit {

    private static boolean initialized;

    private JavaFXInit() {
    }

    /** Starts JavaFX unless started already; it stays up when its last window closes. Not headless. */
    public static synchronized void ensureInitialzed() {
        // In a headless JVM this returns without setting the flag, so every call checks again.
        if (initialized || GraphicsEnvironment.isHeadless()) {
            return;
        }
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // Started elsewhere (e.g. by a JFXPanel)
        } catch (UnsupportedOperationException | LinkageError ex) {
            System.err.println("JavaFX is not available: " + ex);
            // Left uninitialized, so the next call tries again.
            return;
        }
        // Otherwise closing the last JavaFX window would end the runtime, and it cannot be started
        // again.
        Platform.setImplicitExit(false);
        initialized = true;
    }
}
