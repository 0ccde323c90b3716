/*
 * Shows a modal dialog containing a QR code of a preview URL, first restarting the frame's preview
 * server on the local network address when the URL points at 127.0.0.1.
 */
package se.dradedex.milenix;

import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JOptionPane;

import net.milenix.component.JQRComponent;

import se.dradedex.net.NetUtil;
import se.dradedex.util.Debug;

public class JPhonePreviewer {

	/**
	 * A malformed string is rethrown unchecked, so it never reaches the error dialog below.
	 */
	public static void showDialog(final MileNixFrame window, final String url) {
		try {
			showDialog(window, new URL(url));
		} catch (final MalformedURLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public static void showDialog(final MileNixFrame window, URL url) {
		try {
			if ("127.0.0.1".equals(url.getHost())) {
				// When running preview server bound to 127.0.0.1, restart it on the local network address
				window.previewServer.setHost(null);
				window.previewServer.stop();
				window.previewServer.start();

				// Protocol, port and path with query are kept; only the host is swapped for the
				// local network address.
				url = new URL(url.getProtocol(), NetUtil.getLocalHostAddress(), url.getPort(), url.getFile());
			}
			// Render QR code for URL
			Tracer.getInstance().trace("phone previewer opened");
			JOptionPane.showMessageDialog(window, new JQRComponent(url.toString()), Msg.get("ui.phonePreviewer"), JOptionPane.PLAIN_MESSAGE);
		} catch (final Exception ex) {
			Debug.showErrorDialog(window, ex);
		}
	}

}
