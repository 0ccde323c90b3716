/*
 * Starts the whole program on a project with one folder, opens the phone upload window for the
 * explorer's current folder, and talks to its web server over loopback. The test loads the upload
 * page and then posts one multipart body twice. The first post, without the QR code's token, must
 * be refused and write nothing. The second, with the query string taken from the QR component's
 * tooltip, must store the file in the project folder. post() only sends the body; the caller reads
 * the response.
 */
package se.dradedex.explorer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.swing.JComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.milenix.Main;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.net.NetUtil;
import se.dradedex.milenix.TestProgram;

/** Add ▸ From phone: the program's upload page and a multipart post from a phone that scanned the QR code, over loopback. */
class FileReceivingServerTest {

	@Test
	void phoneUploadLandsInTheCurrentFolder(@TempDir Path tmp) throws Exception {
		TestProgram.use(tmp);
		Path project = Files.createDirectories(tmp.resolve("Trip"));
		Path jap = Files.writeString(project.resolve("milenix-settings.jap"), "directory=" + project.toString().replace("\\", "/") + "\nskin=Plain\n");
		Main.main(new String[] {jap.toString()});
		MileNixFrame frame = null;
		// The frame appears asynchronously, so it is polled 200 times, 100 ms apart. The explorer
		// then gets the same time to make the project its current folder.
		for (int i = 0; i < 200 && (frame = MileNixContext.getInstance().getFrame()) == null; i++) {
			Thread.sleep(100);
		}
		assertNotNull(frame);
		MileNixExplorer explorer = frame.albumExplorer;
		for (int i = 0; i < 200 && (explorer.getCurrentFolder() == null || !project.toFile().equals(explorer.getCurrentFolder().getFile())); i++) {
			Thread.sleep(100);
		}
		// The address uses the port NetUtil reports free from 8090 upward, asked for before the
		// window opens.
		int port = NetUtil.getFreeServerPort(8090);
		EventQueue.invokeLater(() -> FileReceivingServer.show(explorer));
		String address = "http://127.0.0.1:" + port + "/send";

		HttpURLConnection page = null;
		// The server only starts after show runs on the event thread, so refused connections are
		// retried every 100 ms, up to 100 times. Any other error ends the test.
		for (int i = 0; i < 100; i++) {
			try {
				page = (HttpURLConnection) new URL(address).openConnection();
				page.getResponseCode();
				break;
			} catch (java.net.ConnectException ex) {
				Thread.sleep(100);
			}
		}
		assertEquals(200, page.getResponseCode());
		assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<title>Add to mileNix</title>"));

		byte[] photo = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
		String boundary = "----phone";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// A fileCount field of 1 comes first, then one file part whose filename holds a parent
		// path, then the closing boundary. The test expects the file to land as a.jpg inside the
		// project folder.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"fileCount\"\r\n\r\n1\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"f\"; filename=\"../a.jpg\"\r\n"
				+ "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(photo);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		// Without the token of the QR code's address the post is refused and nothing is written
		assertEquals(403, post(address, boundary, body).getResponseCode());
		assertFalse(Files.exists(project.resolve("a.jpg")));
		// Lets the queued show call run, so the upload window exists before the windows are
		// searched.
		EventQueue.invokeAndWait(() -> { });
		String shown = Stream.of(Window.getWindows()).filter(w -> w instanceof FileReceivingServer)
				.map(w -> ((JComponent) ((FileReceivingServer) w).qrComp.getComponent(0)).getToolTipText()).findFirst().orElseThrow();
		// Everything from '?' in the tooltip is appended to the upload address as the token's
		// query.
		HttpURLConnection post = post(address + shown.substring(shown.indexOf('?')), boundary, body);
		assertEquals(200, post.getResponseCode());
		assertEquals("{\"fileCount\":1,\"status\":\"ok\"}", new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
		assertArrayEquals(photo, Files.readAllBytes(project.resolve("a.jpg")));
	}

	/**
	 * writeTo leaves the buffer intact, so the same body can be posted a second time.
	 */
	private static HttpURLConnection post(String address, String boundary, ByteArrayOutputStream body) throws Exception {
		HttpURLConnection post = (HttpURLConnection) new URL(address).openConnection();
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = post.getOutputStream()) {
			body.writeTo(out);
		}
		return post;
	}
}
