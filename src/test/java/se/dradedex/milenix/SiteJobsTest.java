package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import se.dradedex.util.VersionNumber;

/** Update check, sign-in and licence activation against a loopback stand-in of the site that always refuses. */
class SiteJobsTest {

	@TempDir
	static Path tmp;
	static HttpServer site;
	static final List<String> posts = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void setUp() throws Exception {
		System.setProperty("java.util.prefs.userRoot", tmp.resolve("prefs").toString());
		System.setProperty("milenix.installation.dir", Path.of("program").toAbsolutePath().toString());
		System.setProperty("appdata", tmp.toString());
		System.setProperty("milenix.file.encoding", "UTF-8");
		site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/integration/", ex -> {
			String call = ex.getRequestURI().getPath().substring("/integration/".length());
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			posts.add(call + "?" + body);
			String reply = "client-version".equals(call) ? "99.1\n"
					: "<reply><result validLicense=\"false\">error</result><errorCode>invalidLicense</errorCode></reply>";
			byte[] b = reply.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		site.start();
		System.setProperty("milenix.site", "http://127.0.0.1:" + site.getAddress().getPort());
	}

	@AfterAll
	static void tearDown() {
		site.stop(0);
	}

	@Test
	void updateCheckFindsNewerVersionThatIsNotFreeWithoutLicence() throws Exception {
		String published = MileNixSite.getTrueInstance().getClientVersion();
		assertEquals("99.1", published);
		assertTrue(new VersionNumber(published).compareTo(new VersionNumber(AlbumBean.getInternalVersion())) > 0);
		LicenseManagerImpl mgr = (LicenseManagerImpl) MileNixContext.getInstance().getLicenseManager();
		assertFalse(mgr.isLicenseValidFor(published));
		assertTrue(posts.stream().anyMatch(p -> p.startsWith("verify-cid?") && p.contains("internalVersion=99.1")));
	}

	@Test
	void refusedSignInAndActivationLeaveTheLicenceInvalid() throws Exception {
		LicenseManager mgr = MileNixContext.getInstance().getLicenseManager();
		AuthenticationException refused = assertThrows(AuthenticationException.class,
				() -> AccountManager.getMilenixAccountStatus("ann", "secret"));
		assertEquals("invalidLicense", refused.getMessage());
		assertThrows(AuthenticationException.class, () -> AccountManager.getMilenixAccountStatus("123456-0123456789abcdef"));
		assertTrue(posts.stream().anyMatch(p -> p.contains("cid=" + AccountManager.getCid("ann", "secret"))));
		assertTrue(posts.stream().anyMatch(p -> p.contains("uic=123456-0123456789abcdef")));
		assertFalse(mgr.isLicenseValid());
		assertEquals(-1, mgr.getUserId());
		assertEquals("", mgr.getLicenseCode());
	}

	@Test
	void embedCodeNeedsThePublishedAlbumAddress() throws Exception {
		Path dir = java.nio.file.Files.createDirectories(tmp.resolve("Trip"));
		java.nio.file.Files.write(dir.resolve("a.jpg"), new byte[] {1});
		AlbumBean engine = new AlbumBean();
		java.util.Properties p = new java.util.Properties();
		p.setProperty("directory", dir.toString());
		p.setProperty("outputDirectory", dir.resolve("album").toString());
		engine.setProperties(p);
		engine.init();
		assertEquals("Album not yet uploaded", assertThrows(java.io.IOException.class, engine::makeEmbedCode).getMessage());

		AlbumObject root = engine.getFactory().createInstance(dir.toFile());
		root.getProperties().put("albumURL", "https://ann.example/Trip/");
		root.getProperties().save();
		engine.setAlbumWidth(640);
		assertEquals("<iframe src=\"https://ann.example/Trip/\" width=\"640\" height=\"420\" style=\"border:0\" allowfullscreen title=\"Trip\"></iframe>",
				engine.makeEmbedCode().trim());
	}
}
