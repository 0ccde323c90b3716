/*
 * Drives the program's network jobs against a local HTTP site that is started once for the whole
 * class on a loopback port. Each file the site serves is written into siteFolder by put before a
 * test asks for it. setUp points the program at the temp folders and the site, and tearDown stops
 * the site. The tests share one program window, which startProgram launches the first time and
 * keeps in frame. Dialogs are answered from a background thread that polls for a showing option
 * pane, and results are awaited by polling with waitFor.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.JFrame;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import info.cqs.remotefs.RemoteFile;
import se.dradedex.component.MileNixTagsField;

/**
 * Jobs that talk to the product's web services, run against the site stand-in on a loopback port
 * (system property milenix.site): published settings import, skin install from a URL, tag
 * suggestions and the collaboration inbox.
 */
class WebServiceJobsTest {

	static Path tmp;
	static Path siteFolder;
	static HttpServer site;

	@BeforeAll
	static void setUp() throws Exception {
		// A plain temp directory rather than @TempDir, so it stays usable by the shared program
		// window across tests; nothing here deletes it.
		tmp = Files.createTempDirectory("webjobs");
		TestProgram.use(tmp);
		siteFolder = tmp.resolve("site");
		// Must follow use, which sets the site address to a port nothing listens on; site then
		// replaces it with the free loopback port the server was given through port 0.
		site = TestProgram.site(siteFolder);
	}

	/** Puts a file into the site stand-in's folder */
	static Path put(String path, byte[] content) throws Exception {
		// Creates the parent folders so nested paths such as www/skins/download work; an existing
		// file is overwritten, since Files.write truncates by default.
		Path p = siteFolder.resolve(path);
		Files.createDirectories(p.getParent());
		return Files.write(p, content);
	}

	@AfterAll
	static void tearDown() {
		site.stop(0);
	}

	/**
	 * Polls every 50 ms for at most 200 tries, about ten seconds, and returns quietly on timeout,
	 * so the caller's following assertion is what fails if the condition never came true.
	 */
	static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
	}

	/** Presses OK on the next option pane shown, after giving it the input value (if any). */
	static void answerNextDialog(Object input) {
		// Runs off the event thread because a modal pane blocks the thread that opened it; polls
		// up to 200 times at 50 ms and gives up quietly if no pane appears.
		Thread t = new Thread(() -> {
			for (int i = 0; i < 200; i++) {
				for (Window w : Window.getWindows()) {
					// Hidden windows are skipped, so a pane left over from an earlier dialog is
					// not answered again.
					JOptionPane pane = w.isShowing() ? find(w, JOptionPane.class) : null;
					if (pane != null) {
						// The input is set before the value because setting the value closes the
						// pane, and the dialog would then return without the input.
						EventQueue.invokeLater(() -> {
							if (input != null) {
								pane.setInputValue(input);
							}
							pane.setValue(JOptionPane.OK_OPTION);
						});
						// Only the first pane found is answered; the thread then ends.
						return;
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// Daemon, so a thread still polling after the tests finish does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Depth-first search that returns the first component of the type, the root itself included,
	 * or null if there is none.
	 */
	static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c)) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Matches the exact visible text, so callers pass the label through Msg.get to follow the
	 * current translation; returns null when no item in any menu or submenu matches.
	 */
	static JMenuItem menuItem(MenuElement e, String text) {
		if (e instanceof JMenuItem && text.equals(((JMenuItem) e).getText())) {
			return (JMenuItem) e;
		}
		for (MenuElement sub : e.getSubElements()) {
			JMenuItem found = menuItem(sub, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Takes alternating entry names and texts: zip("a", "x", "b", "y") gives entries a and b
	 * holding x and y; an odd count throws when the last name has no text.
	 */
	static byte[] zip(String... namesAndTexts) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				zos.putNextEntry(new ZipEntry(namesAndTexts[i]));
				zos.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * Cached window, so the program starts only once and later tests reuse the same window and
	 * engine.
	 */
	static MileNixFrame frame;

	/** The program window with a project open, started as Main starts it. */
	static MileNixFrame startProgram() throws Exception {
		if (frame == null) {
			Path dir = Files.createDirectories(tmp.resolve("albums/Trip"));
			Files.write(dir.resolve("a.jpg"), new byte[] {1, 2, 3});
			Path jap = dir.resolve("milenix-settings.jap");
			// Points the project at the folder holding a.jpg, written with forward slashes
			// whatever the platform's separator.
			Files.writeString(jap, "directory=" + dir.toString().replace("\\", "/") + "\nskin=Plain\nthumbSize=124x124\n");
			MileNix.main(new String[] {jap.toString()});
			// main returns before the window and engine exist, so both are awaited before the
			// frame is read.
			waitFor(() -> MileNixContext.getInstance().getFrame() != null && MileNixContext.getInstance().getEngine() != null);
			frame = MileNixContext.getInstance().getFrame();
		}
		return frame;
	}

	@Test
	void publishedAlbumSettingsAreImportedFromItsLifeboat() throws Exception {
		// The archive holds other entries besides the settings file; the test expects its
		// thumbSize to be applied, the directory line to be ignored, and other.jap not to be the
		// file read.
		put("www/users/ann/trip/lifeboat.zip", zip(".milenix/.info", "x=1\n", "milenix-settings.jap",
				"skin=Plain\nthumbSize=100x100\ndirectory=/elsewhere\nskin.logoName=theirs.png\n", "other.jap", "thumbSize=1x1\n"));
		MileNixFrame f = startProgram();
		String address = System.getProperty("milenix.site") + "/users/ann/trip/index.html";
		JMenuItem item = menuItem(f.getJMenuBar(), Msg.get("ui.importPublishedSettingsMenu"));
		// Queued before the click, because the click opens a modal input dialog that blocks the
		// event thread until it is answered.
		answerNextDialog(address);
		EventQueue.invokeLater(item::doClick);
		// The done message carries the address, which contains the album's folder name trip, so
		// that text signals the import finished.
		waitFor(() -> f.statusBar.getText() != null && f.statusBar.getText().contains("trip"));

		assertEquals(Msg.get("ui.importSettingsDone", address), f.statusBar.getText());
		assertEquals("100x100", f.engine.getThumbSize());
		assertTrue(f.engine.getDirectory().toString().endsWith("Trip"), "project directory is kept");
	}

	@Test
	void skinIsDownloadedAndInstalledFromUrl() throws Exception {
		// The archive's entries sit under a folder named after the skin, and the install is
		// expected to keep that folder in the skins directory.
		put("www/skins/download/MySkin.mxz", zip("MySkin/index.htt", "<html></html>", "MySkin/skin.properties", "title=MySkin\n"));
		startProgram();
		boolean[] after = new boolean[1];
		answerNextDialog(null);
		// after is a one-element array so the callback lambda can set it; the callback runs once
		// the install has finished.
		new SkinManager().installSkin("MySkin", new URL(MileNixSite.getInstance().getSkinDownloadUrl("MySkin")), () -> after[0] = true);
		waitFor(() -> after[0]);

		assertTrue(after[0]);
		assertTrue(new File(Config.getConfig().chainedSkinsDir.getDirectory(), "MySkin/index.htt").exists());
	}

	@Test
	void keywordSuggestionsComeFromTheSite() throws Exception {
		// The site serves the suggestion words from tags.txt.
		put("tags.txt", "red blue sky\n".getBytes(StandardCharsets.UTF_8));
		MileNixTagsField[] field = new MileNixTagsField[1];
		EventQueue.invokeAndWait(() -> {
			JFrame w = new JFrame();
			field[0] = new MileNixTagsField(20);
			w.add(field[0]);
			w.pack();
			w.setVisible(true);
			// The caret at 7, the end of the text, puts completion on the last fragment bl, after
			// the comma.
			field[0].setText("sky, bl");
			field[0].setCaretPosition(7);
			// The action runs inside invokeAndWait, but the suggestions arrive later, so the list
			// is polled for afterwards.
			field[0].getActionMap().get("autoCompleteDown").actionPerformed(null);
		});
		waitFor(() -> shownList() != null);
		assertEquals(1, shownList().getModel().getSize(), "only blue starts with bl");
		EventQueue.invokeAndWait(() -> field[0].getActionMap().get("autoCompleteAccept").actionPerformed(
				new java.awt.event.ActionEvent(field[0], 0, "")));

		// Accepting replaces the fragment with the whole word and appends a separator, ready for
		// the next tag.
		assertEquals("sky, blue, ", field[0].getText());
	}

	/** The completion list once it shows suggestions. */
	static javax.swing.JList<?> shownList() {
		// Returns the first showing list with at least one entry, so an empty list shown before
		// the suggestions load is not taken.
		for (Window w : Window.getWindows()) {
			javax.swing.JList<?> list = w.isShowing() ? find(w, javax.swing.JList.class) : null;
			if (list != null && list.isShowing() && list.getModel().getSize() > 0) {
				return list;
			}
		}
		return null;
	}

	@Test
	void inboxIsAttachedAndItsNewObjectsFetched() throws Exception {
		// This account file makes the user and password set on the profile below valid on the
		// site.
		put("accounts.txt", "Bob:pw\n".getBytes(StandardCharsets.UTF_8));
		startProgram(); // the fetch reports arrivals in the program window
		MileNixContext ctx = MileNixContext.getInstance();
		AlbumObject root = ctx.getAlbumObjectfactory().createInstance(Files.createDirectories(tmp.resolve("inbox/Trip")).toFile());
		AccountProfile ap = new AccountProfile();
		ap.setProtocol(TransferProtocol.sftp);
		ap.setFtpUser("Bob");
		ap.setFtpPassword("pw");
		CollaborationBean cb = new CollaborationBean();

		cb.attachInbox(root, ap);
		// Attaching creates the user's inbox folder on the site, named after the root folder Trip.
		assertTrue(Files.isDirectory(siteFolder.resolve("inbox/Bob/Trip")));
		// One file with a space in its name plus one empty subfolder, so the listing should see
		// two entries, one of them a directory.
		put("inbox/Bob/Trip/a b.jpg", new byte[] {7, 8, 9});
		Files.createDirectories(siteFolder.resolve("inbox/Bob/Trip/sub"));
		cb.connect(ap);
		List<RemoteFile> files = cb.listNewObjects(ap, root);
		cb.fetchNewObjects(files, root);

		// The inbox user name is expected to be stored among the folder's properties.
		assertEquals("Bob", ctx.getAlbumObjectfactory().createInstance(root.getFile()).getProperties().get("inboxUserName"));
		assertEquals(2, files.size());
		assertEquals(1, files.stream().filter(RemoteFile::isDirectory).count());
		// Three bytes, the length of the content put, show the file came down whole.
		assertEquals(3, Files.size(root.getFile().toPath().resolve("a b.jpg")));
		// The inbox on the site is empty afterwards, subfolder included.
		assertEquals(List.of(), Files.list(siteFolder.resolve("inbox/Bob/Trip")).collect(java.util.stream.Collectors.toList()),
				"fetched objects leave the inbox");
	}
}
