/*
 * Starts the whole program through Main.main on a project folder named Trip, then polls up to 200
 * times at 100 ms, about 20 seconds, for the frame and its current project. It then sets a free
 * preview port, writes a one-line index file, and checks prepareServerBasedPreview. The returned
 * URL must be the loopback address with that port and the Trip folder name. Requesting it must
 * give status 200, the exact index text and a no-cache Cache-Control header.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Album>Preview with server-based preview: the made album is served by the preview server under the project name. */
class PreviewTest {

	@Test
	void previewServerServesTheMadeAlbum(@TempDir Path tmp) throws Exception {
		TestProgram.use(tmp);
		Path project = Files.createDirectories(tmp.resolve("Trip"));
		Path jap = Files.writeString(project.resolve("milenix-settings.jap"), "directory=" + project.toString().replace("\\", "/") + "\nskin=Plain\n");
		Main.main(new String[] {jap.toString()});
		MileNixFrame frame = null;
		for (int i = 0; i < 200 && ((frame = MileNixContext.getInstance().getFrame()) == null || frame.getCurrentProject() == null); i++) {
			Thread.sleep(100);
		}
		assertNotNull(frame.getCurrentProject());
		// Port 0 lets the OS pick a free port; the socket closes at the end of the try so the
		// preview server can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			Config.getConfig().setPreviewServerPort("" + s.getLocalPort());
		}
		// The output folder may not exist before any make, so it is created before the index is
		// written.
		Files.createDirectories(frame.getIndexFile().getParentFile().toPath());
		Files.writeString(frame.getIndexFile().toPath(), "<html>Trip</html>");

		URL url = frame.prepareServerBasedPreview(frame.getIndexFile());
		assertEquals("http://127.0.0.1:" + Config.getConfig().getPreviewServerPort() + "/Trip/index.html", url.toString());
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		assertEquals(200, c.getResponseCode());
		assertEquals("<html>Trip</html>", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		assertEquals("no-cache,must-revalidate", c.getHeaderField("Cache-Control"));
	}
}
