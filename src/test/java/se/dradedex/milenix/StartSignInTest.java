package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** Sign in at start (J34): the program started as Main starts it signs in by itself with the saved account. */
class StartSignInTest {

	@Test
	void savedAccountIsSignedInAtStart(@TempDir Path tmp) throws Exception {
		TestProgram.use(tmp);
		List<String> asked = new CopyOnWriteArrayList<>();
		// Stand-in for the site's account service
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", ex -> {
			asked.add(ex.getRequestURI().getPath());
			if (ex.getRequestURI().getPath().equals("/integration/verify-cid")) {
				byte[] body = ("<reply><result username=\"ann\" uic=\"1-0123456789abcdef0123456789abcdef\" accountType=\"FREE\" validLicense=\"false\""
						+ " quota=\"1048576\" usage=\"0\">ok</result></reply>").getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
			} else {
				ex.sendResponseHeaders(404, -1);
			}
			ex.close();
		});
		site.start();
		System.setProperty("milenix.site", "http://127.0.0.1:" + site.getAddress().getPort());
		// "Sign in at start" on, with the account the sign-in dialog saves
		Path config = Files.createDirectories(tmp.resolve("config/MileNix"));
		Files.writeString(config.resolve("defaults.jap"), "backgroundSignInOnStart=true\nuserName=ann\npassword=secret\n");
		try {
			Main.main(new String[0]);
			SettingsJobsTest.waitFor(() -> asked.contains("/integration/verify-cid"));
			assertTrue(asked.contains("/integration/verify-cid"), asked.toString());
			SettingsJobsTest.waitFor(() -> SignInManager.getInstance().isConfirmedSignedIn());
			assertTrue(SignInManager.getInstance().isConfirmedSignedIn());
			assertEquals("ann", SignInManager.getInstance().getUserName());
		} finally {
			site.stop(0);
		}
	}
}
