/*
 * Starts the share server on a free port with an open share and a password-protected share that
 * point at the same album folder, then checks the answers over plain HTTP. The get helper sends
 * optional Basic credentials and returns the status code together with the body, so each assertion
 * compares one string. A second bean reloads the saved settings. A stop and start after the shares
 * change checks that the server serves the new set.
 */
package se.dradedex.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import se.dradedex.milenix.ShareBean;
import se.dradedex.milenix.TestProgram;

/** Tools>Share: the built-in web server serves an album folder, with HTTP Basic auth on a protected share. */
class ShareTest {

	@Test
	void servesAlbumFolderAndAsksForPasswordOnProtectedShare(@TempDir Path tmp) throws Exception {
		TestProgram.use(tmp);
		Files.createDirectories(tmp.resolve("config"));
		// The site stand-in answers the external-address check, asked when this machine sits behind NAT
		HttpServer site = TestProgram.site(tmp.resolve("site"));
		Path album = Files.createDirectories(tmp.resolve("Trip"));
		Files.writeString(album.resolve("index.html"), "<html>Trip album</html>");

		ShareBean bean = new ShareBean();
		// Takes a free port from the system and closes the socket so the share server can bind
		// that port itself.
		try (ServerSocket s = new ServerSocket(0)) {
			bean.setPort(s.getLocalPort());
		}
		Share open = new Share(album.toString(), "/Trip", true);
		open.userName = "";
		open.password = "";
		Share locked = new Share(album.toString(), "/Private", true);
		locked.passwordProtect = true;
		locked.userName = "ann";
		locked.password = "secret";
		// A TreeSet keeps shares in their natural order, which the reloaded set is expected to
		// print as /Private before /Trip.
		bean.setShares(new TreeSet<>(List.of(open, locked)));
		bean.start();
		try {
			assertEquals("200 mileNix album sharing", get(bean, "/PingServlet", null));
			assertEquals("200 <html>Trip album</html>", get(bean, "/Trip/index.html", null));
			// Both a missing password and a wrong one get 401; only the matching pair gets the
			// page.
			assertTrue(get(bean, "/Private/index.html", null).startsWith("401"));
			assertTrue(get(bean, "/Private/index.html", "ann:wrong").startsWith("401"));
			assertEquals("200 <html>Trip album</html>", get(bean, "/Private/index.html", "ann:secret"));
			assertTrue(bean.albumAccessTest());

			bean.saveSettings();
			ShareBean reloaded = new ShareBean();
			reloaded.loadSettings();
			assertEquals(bean.getPort(), reloaded.getPort());
			assertEquals("[/Private, /Trip]", reloaded.getShares().toString());
			// The first share in order, /Private, keeps its protection flag through save and load.
			assertTrue(reloaded.getShares().iterator().next().passwordProtect);

			// shares set while the server runs still answer after Stop and Start
			bean.setShares(new TreeSet<>(List.of(open)));
			// The shares are replaced before the stop, and the restarted server must then serve
			// them.
			bean.stop();
			bean.start();
			assertEquals("200 <html>Trip album</html>", get(bean, "/Trip/index.html", null));
			assertEquals("200 mileNix album sharing", get(bean, "/PingServlet", null));
		} finally {
			bean.stop();
			site.stop(0);
		}
	}

	/**
	 * Basic credentials are user:password in Base64. Only a 200 reads the body, since
	 * getInputStream throws for error statuses; any other answer gives the code and an empty body,
	 * for example "401 ".
	 */
	private static String get(ShareBean bean, String path, String credentials) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + bean.getPort() + path).openConnection();
		if (credentials != null) {
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		int code = c.getResponseCode();
		String body = code == 200 ? new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim() : "";
		return code + " " + body;
	}
}
