/*
 * Runs the alphabetical grouping dialog's work on the test thread, in the order its OK worker
 * uses. It then checks the files on disk, and checks that one undo and one redo reverse and repeat
 * the whole move. A second test stores the alphabetical transformer as the folder's setting and
 * runs a command-line make, expecting the output to keep the plain folder layout.
 */
package se.dradedex.milenix.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.milenix.undo.UndoHandler;
import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectFactory;
import se.dradedex.milenix.CommandLineMake;
import se.dradedex.milenix.TestProgram;

/** The Organize menu's alphabetical grouping, run through its dialog as the menu runs it, undone and redone as one edit. */
class GroupingTest {

	@TempDir
	Path tmp;

	@Test
	void groupsAlphabeticallyIntoLetterFoldersAndUndoes() throws Exception {
		TestProgram.use(tmp);
		Path dir = Files.createDirectories(tmp.resolve("album"));
		for (String n : new String[] { "apple.jpg", "banana.jpg", "avocado.jpg" }) {
			ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", dir.resolve(n).toFile());
		}
		// As MileNixFrame.initView makes the project's root
		AlbumObjectFactory factory = new AlbumObjectFactory(new AlbumBean());
		// Set before the root is made, as the frame does, so moves on its objects report to the
		// shared undo handler.
		factory.setUndoNotifier(UndoHandler.getInstance());
		AlbumObject root = factory.createInstance(dir.toFile());
		// A fixed copy, since grouping moves the children and changes the root's own list.
		List<AlbumObject> selected = List.copyOf(root.getChildren());
		JAlphabeticalGroupingDialog[] dialog = new JAlphabeticalGroupingDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			dialog[0] = new JAlphabeticalGroupingDialog(null, selected, root, 0);
			// Made modeless so setVisible returns instead of blocking the event thread until the
			// dialog closes.
			dialog[0].setModalityType(java.awt.Dialog.ModalityType.MODELESS);
			dialog[0].setVisible(true);
		});
		// What the OK button's worker runs
		UndoHandler.getInstance().undoableEditHappened(this, dialog[0].groupEdit);
		// The group edit is registered before grouping and ended after it, so every move inside
		// becomes one step for undo and redo.
		dialog[0].group(dialog[0].selectedObjects, dialog[0].destinationFolder);
		dialog[0].groupEdit.end();
		SwingUtilities.invokeAndWait(() -> dialog[0].dispose());

		// Letter folders take the uppercase first letter: apple and avocado go to A, banana to B.
		assertEquals(Set.of("apple.jpg", "avocado.jpg"), Set.of(dir.resolve("A").toFile().list((d, n) -> n.endsWith(".jpg"))));
		assertEquals(Set.of("banana.jpg"), Set.of(dir.resolve("B").toFile().list((d, n) -> n.endsWith(".jpg"))));
		// Each new letter folder gets its own .milenix settings folder.
		assertTrue(Files.isDirectory(dir.resolve("A/.milenix")));

		UndoHandler.getInstance().undo();
		assertTrue(Files.isRegularFile(dir.resolve("apple.jpg")) && Files.isRegularFile(dir.resolve("banana.jpg")));
		UndoHandler.getInstance().redo();
		assertTrue(Files.isRegularFile(dir.resolve("A/apple.jpg")) && Files.isRegularFile(dir.resolve("B/banana.jpg")));
		// After redo, the root's children are only the two letter folders.
		assertEquals(Set.of("A", "B"), Set.copyOf(root.getChildren().stream().map(AlbumObject::getName).collect(java.util.stream.Collectors.toList())));
	}

	@Test
	void unlicensedMakeKeepsTheFolderStructure() throws Exception {
		TestProgram.use(tmp);
		Path dir = Files.createDirectories(tmp.resolve("album"));
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", dir.resolve("apple.jpg").toFile());
		// What Settings > Advanced > Structure stores for "alphabetical"
		AlbumObject root = new AlbumObjectFactory(new AlbumBean()).createInstance(dir.toFile());
		root.getProperties().put("transformer", new AlphabeticalTransformer());
		// Saved so the command-line make reads the transformer from disk.
		root.getProperties().save();

		Path out = tmp.resolve("out");
		// Without a license the make is expected to ignore the transformer, so the image lands at
		// the top level of slides and no A folder appears; the log serves as the failure message.
		String log = CommandLineMake.run(dir, out, tmp).log();
		assertTrue(Files.isRegularFile(out.resolve("slides/apple.jpg")), log);
		assertTrue(Files.notExists(out.resolve("A")), log);
	}
}
