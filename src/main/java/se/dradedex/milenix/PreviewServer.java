package se.dradedex.milenix;

import se.dradedex.net.JettyHttpServer;

/**
 * The local web server for server-based preview. It serves the made albums (as shares) on
 * 127.0.0.1, port 8080 unless the preferences say otherwise; the phone previewer rebinds it to all
 * addresses (host null).
 */
public class PreviewServer extends JettyHttpServer {

    public static final int DEFAULT_PORT = 8080;
    public static final String DEFAULT_HOST = "127.0.0.1";

    public PreviewServer() {
        // Callers can still change these through setHost and setPort after construction.
        setHost(DEFAULT_HOST);
        setPort(DEFAULT_PORT);
    }
}
