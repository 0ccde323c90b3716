/*
 * Runs explorer jobs on a temporary folder of three 800x600 JPEGs and checks the results on disk.
 * Before each test, project() builds a new root AlbumObject through a factory tied to the shared
 * UndoHandler, and the undo case relies on that handler. rename() drives the modal rename dialog
 * from the test thread: it opens the dialog on the event thread, polls for it, fills it in and
 * clicks inside invokeAndWait, then waits for it to close. The other cases change ordering,
 * exclusion and rotation, or run a console make, and then read back the files that were stored.
 */
package se.dradedex.explorer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.milenix.undo.UndoHandler;
import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectFactory;
import se.dradedex.milenix.CommandLineMake;
import se.dradedex.milenix.MileNixConsole;
import se.dradedex.milenix.TestProgram;
import se.dradedex.milenix.JRenameDialog;

/** Explorer jobs on a project folder as the explorer's actions run them, checked on disk. */
class ExplorerJobsTest {

	@TempDir
	Path tmp;
	Path dir;
	AlbumObject root;

	@BeforeEach
	void project() throws Exception {
		TestProgram.use(tmp);
		dir = Files.createDirectories(tmp.resolve("album"));
		for (String n : new String[] { "IMG_001.jpg", "IMG_002.jpg", "banana.jpg" }) {
			ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", dir.resolve(n).toFile());
		}
		// As MileNixFrame.initView makes the project's root
		AlbumObjectFactory factory = new AlbumObjectFactory(new AlbumBean());
		factory.setUndoNotifier(UndoHandler.getInstance());
		root = factory.createInstance(dir.toFile());
	}

	/**
	 * Collects every descendant of the given type depth first, in component order. rename()
	 * depends on that order: the first text field takes the text to replace and the second takes
	 * its replacement.
	 */
	private static <T extends Component> List<T> find(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				find((Container) child, type, found);
			}
		}
		return found;
	}

	/** Renames the objects in the rename dialog, replacing text with another, and checks that the dialog closes */
	private static void rename(List<AlbumObject> selected, String replace, String with) throws Exception {
		// The dialog is modal, so it is opened with invokeLater rather than waited on. The loop
		// then looks every 50 ms, for about 5 seconds at most, for a JRenameDialog that is
		// showing.
		SwingUtilities.invokeLater(() -> JRenameDialog.show(null, selected));
		Window dialog = null;
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows()) {
				if (w instanceof JRenameDialog && w.isShowing()) {
					dialog = w;
				}
			}
		}
		Window d = dialog;
		SwingUtilities.invokeAndWait(() -> {
			List<JTextField> fields = find(d, JTextField.class, new ArrayList<>());
			fields.get(0).setText(replace);
			fields.get(1).setText(with);
			// The button is picked by its text starting with "Rename"; get() throws if no such
			// button exists.
			find(d, JButton.class, new ArrayList<>()).stream().filter(b -> b.getText().startsWith("Rename")).findFirst().get().doClick();
		});
		// Waits in the same 50 ms steps, for about 5 seconds at most, for the dialog to close
		// after the click.
		for (int i = 0; i < 100 && d.isVisible(); i++) {
			Thread.sleep(50);
		}
		assertFalse(d.isVisible());
	}

	@Test
	void batchRenameThenUndoRestoresTheNames() throws Exception {
		List<AlbumObject> selected = List.of(root.getChild("IMG_001.jpg"), root.getChild("IMG_002.jpg"));
		// renameAction with several objects selected opens the modal dialog
		rename(selected, "IMG_", "Trip ");
		// Replacing "IMG_" with "Trip " turns IMG_001.jpg into Trip 001.jpg and IMG_002.jpg into
		// Trip 002.jpg.
		assertTrue(Files.isRegularFile(dir.resolve("Trip 001.jpg")) && Files.isRegularFile(dir.resolve("Trip 002.jpg")));

		// Undo runs on the event thread. Afterwards the folder's JPEG names must be exactly the
		// starting three.
		SwingUtilities.invokeAndWait(() -> UndoHandler.getInstance().undo());
		assertEquals(Set.of("IMG_001.jpg", "IMG_002.jpg", "banana.jpg"), Set.of(dir.toFile().list((f, n) -> n.endsWith(".jpg"))));
	}

	@Test
	void renameToATakenNameEndsAndKeepsTheFiles() throws Exception {
		List<AlbumObject> selected = List.of(root.getChild("IMG_001.jpg"));
		// "banana.jpg" is taken and the replaced name has no number to step, so the rename has to give up
		rename(selected, "IMG_001", "banana");
		assertEquals(Set.of("IMG_001.jpg", "IMG_002.jpg", "banana.jpg"), Set.of(dir.toFile().list((f, n) -> n.endsWith(".jpg"))));
	}

	@Test
	void namesWithLongDigitRunsStillSortByName() throws Exception {
		// Digit runs longer than a long holds, as in a timestamp with microseconds
		for (String n : new String[] { "IMG_20231231235959123457.jpg", "IMG_20231231235959123456.jpg" }) {
			ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", dir.resolve(n).toFile());
		}
		// These 22 digit runs exceed the 19 digits of a long. The expected order still compares
		// them, ...456 before ...457, and puts banana.jpg ahead of the upper case IMG_ names.
		root.setOrdering(AlbumObject.Ordering.name);
		assertEquals(List.of("banana.jpg", "IMG_001.jpg", "IMG_002.jpg", "IMG_20231231235959123456.jpg", "IMG_20231231235959123457.jpg"),
				root.getChildren().stream().map(AlbumObject::getName).collect(Collectors.toList()));
	}

	@Test
	void blockedLinksStayInTheAlbumFileWhenAMakeDatesTheOtherEntries() throws Exception {
		Path outside = tmp.resolve("outside.jpg");
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", outside.toFile());
		// Each line here is a name, a tab, the outside path, a tab and a number. The excluded copy
		// is named other.jpg and starts with "-", and lines end with CRLF.
		String link = "outside.jpg\t" + outside + "\t1500000000", excludedLink = "-" + link.replace("outside.jpg\t", "other.jpg\t");
		Files.createDirectories(dir.resolve(".milenix"));
		Files.writeString(dir.resolve(".milenix/albumfiles.txt"), link + "\r\n" + excludedLink + "\r\nbanana.jpg\r\n");
		// blockLinks is set only around the make and is cleared in finally, so no other test sees
		// it.
		System.setProperty("blockLinks", "true");
		try {
			MileNixConsole.main(new String[] { "-directory", dir.toString() });
		} finally {
			System.clearProperty("blockLinks");
		}
		String saved = Files.readString(dir.resolve(".milenix/albumfiles.txt"));
		// Both link lines must survive unchanged and in order, ahead of banana.jpg, which now
		// carries tab fields. The blocked image must not be copied into the slides.
		assertTrue(saved.contains(link + "\r\n" + excludedLink + "\r\nbanana.jpg\t\t"), saved);
		assertFalse(Files.exists(dir.resolve("album/slides/outside.jpg")));
	}

	@Test
	void exclusionAndRotationAreStoredAndFollowedByTheNextMake() throws Exception {
		// What excludeSelectedAction and rotateRightAction (adjustOrientation) do to the objects
		root.getChild("banana.jpg").setIncluded(false);
		// These calls store their change at once: the test reads albumfiles.txt and the .info file
		// right after them, without a save.
		root.getChild("IMG_001.jpg").rotateRight();
		assertTrue(Files.readString(dir.resolve(".milenix/albumfiles.txt")).contains("-banana.jpg"));
		assertTrue(Files.readString(dir.resolve(".milenix/IMG_001.jpg.info")).contains("orientation"));

		Path out = tmp.resolve("out");
		CommandLineMake make = CommandLineMake.run(dir, out, tmp);
		String log = make.log();
		assertEquals(0, make.exitValue(), log);

		assertFalse(Files.exists(out.resolve("slides/banana.jpg")), log);
		BufferedImage slide = ImageIO.read(out.resolve("slides/IMG_001.jpg").toFile());
		// The 800x600 source, turned once by rotateRight, gives a slide taller than it is wide,
		// while the source file keeps its width of 800.
		assertTrue(slide.getHeight() > slide.getWidth(), slide.getWidth() + "x" + slide.getHeight());
		BufferedImage original = ImageIO.read(dir.resolve("IMG_001.jpg").toFile());
		assertEquals(800, original.getWidth());
	}
}
