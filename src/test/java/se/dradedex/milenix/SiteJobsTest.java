/*
 * Serves a temporary site folder through TestProgram.site holding a published client version and a
 * user list, then checks what the program asks of it. The update check must read 99.1, find it
 * newer than the internal version and find that no licence covers it. Sign-in must refuse a wrong
 * password and a licence code, and leave the licence manager empty. After launching MileNix a
 * listed user signs in: the sign-out label, quota and account panel appear, the user id is 2 and
 * the title still says Free. The embed code fails until the album URL is set.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.Action;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import se.dradedex.util.VersionNumber;

/** Update check, sign-in and licence activation against the site stand-in, which refuses every licence. */
class SiteJobsTest {

	@TempDir
	static Path tmp;
	static HttpServer site;

	@BeforeAll
	static void setUp() throws Exception {
		TestProgram.use(tmp);
		Path folder = Files.createDirectories(tmp.resolve("site"));
		Files.writeString(folder.resolve("client-version.txt"), "99.1\n");
		// Each line is user:password; the sign-in test expects the second line's user to get id 2.
		Files.writeString(folder.resolve("accounts.txt"), "bob:pw\nann:secret\n");
		site = TestProgram.site(folder);
	}

	@AfterAll
	static void tearDown() {
		// stop(0) closes the server at once, without waiting for open exchanges.
		site.stop(0);
	}

	@Test
	void updateCheckFindsNewerVersionThatIsNotFreeWithoutLicence() throws Exception {
		String published = MileNixSite.getTrueInstance().getClientVersion();
		assertEquals("99.1", published);
		assertTrue(new VersionNumber(published).compareTo(new VersionNumber(AlbumBean.getInternalVersion())) > 0);
		LicenseManagerImpl mgr = (LicenseManagerImpl) MileNixContext.getInstance().getLicenseManager();
		assertFalse(mgr.isLicenseValidFor(published));
	}

	@Test
	void signInWithAListedUserOnlyAndNoLicenceEver() throws Exception {
		LicenseManager licence = MileNixContext.getInstance().getLicenseManager();
		// A wrong password is refused with the message invalidUser.
		AuthenticationException refused = assertThrows(AuthenticationException.class,
				() -> AccountManager.getMilenixAccountStatus("ann", "wrong"));
		assertEquals("invalidUser", refused.getMessage());
		// The one-argument call takes a licence code, and the site refuses it with invalidLicense.
		refused = assertThrows(AuthenticationException.class, () -> AccountManager.getMilenixAccountStatus("123456-0123456789abcdef"));
		assertEquals("invalidLicense", refused.getMessage());
		assertFalse(licence.isLicenseValid());
		assertEquals(-1, licence.getUserId());
		// After both refusals the manager holds no licence: user id -1 and an empty code.
		assertEquals("", licence.getLicenseCode());

		Path dir = Files.createDirectories(tmp.resolve("albums/Trip"));
		Files.write(dir.resolve("a.jpg"), new byte[] {1, 2, 3});
		Path jap = dir.resolve("milenix-settings.jap");
		Files.writeString(jap, "directory=" + dir.toString().replace("\\", "/") + "\nskin=Plain\n");
		MileNix.main(new String[] {jap.toString()});
		// Polls up to 200 times at 50 ms for the launched program's engine.
		for (int i = 0; i < 200 && MileNixContext.getInstance().getEngine() == null; i++) {
			Thread.sleep(50);
		}
		MileNixFrame f = MileNixContext.getInstance().getFrame();
		SignInManager mgr = SignInManager.getInstance();
		EventQueue.invokeAndWait(() -> {
			mgr.setUserName("ann");
			mgr.setPassword("secret");
			mgr.signInAction.actionPerformed(null);
		});
		// Sign-in completes in the background, so the test polls until it is confirmed.
		for (int i = 0; i < 200 && !mgr.isConfirmedSignedIn(); i++) {
			Thread.sleep(50);
		}

		assertEquals(Msg.get("ui.signOutUser", "ann"), f.actions.signOutAction.getValue(Action.NAME));
		assertEquals("1048576", mgr.getAccountStatus().get("quota"));
		assertTrue(f.accountStatusPanel.isVisible());
		assertEquals(2, licence.getUserId());
		assertFalse(licence.isLicenseValid());
		// Calling setTitle with no argument rebuilds the title, which must still show the free
		// edition.
		EventQueue.invokeAndWait(f::setTitle);
		assertTrue(f.getTitle().contains(Msg.get("ui.Free")));
	}

	@Test
	void embedCodeNeedsThePublishedAlbumAddress() throws Exception {
		Path dir = java.nio.file.Files.createDirectories(tmp.resolve("Trip"));
		java.nio.file.Files.write(dir.resolve("a.jpg"), new byte[] {1});
		AlbumBean engine = new AlbumBean();
		java.util.Properties p = new java.util.Properties();
		p.setProperty("directory", dir.toString());
		p.setProperty("outputDirectory", dir.resolve("album").toString());
		// The engine is set up from Properties and init alone, with no frame.
		engine.setProperties(p);
		engine.init();
		// Before the album has an albumURL, makeEmbedCode throws an IOException with this message.
		assertEquals("Album not yet uploaded", assertThrows(java.io.IOException.class, engine::makeEmbedCode).getMessage());

		AlbumObject root = engine.getFactory().createInstance(dir.toFile());
		// albumURL is saved into the root folder's properties, which makeEmbedCode reads.
		root.getProperties().put("albumURL", "https://ann.example/Trip/");
		root.getProperties().save();
		engine.setAlbumWidth(640);
		// The iframe uses the saved URL, width 640 from setAlbumWidth, the height 420 that
		// makeEmbedCode gives for that width, and the folder name Trip as its title.
		assertEquals("<iframe src=\"https://ann.example/Trip/\" width=\"640\" height=\"420\" style=\"border:0\" allowfullscreen title=\"Trip\"></iframe>",
				engine.makeEmbedCode().trim());
	}
}
