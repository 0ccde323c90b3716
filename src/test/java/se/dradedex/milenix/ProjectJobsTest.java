/*
 * Uses one frame started with no project and checks three things. The new project dialog creates
 * the album folder and its settings file. A settings file with no directory opens its own folder
 * and keeps ignoreDirectory on Save as. A save that fails leaves the changes counted as unsaved.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** New project, open and save as through the main window's own methods, no project at start. */
class ProjectJobsTest {

	@TempDir
	static Path tmp;

	static MileNixFrame frame;

	@BeforeAll
	static void setUp() throws Exception {
		TestProgram.use(tmp);
		JavaFXInit.ensureInitialzed();
		// null starts the frame with no project open.
		frame = new MileNixFrame(null);
		EventQueue.invokeAndWait(() -> { });
	}

	@Test
	void newProjectDialogCreatesTheFolderWithItsProjectFile() throws Exception {
		// The dialog creates the album folder under this location, here tmp/My Albums/Trip.
		Config.getConfig().setMyAlbumsLocation(tmp.resolve("My Albums").toString());
		EventQueue.invokeAndWait(() -> {
			JNewProjectDialog dialog = new JNewProjectDialog(frame);
			dialog.setAlbumName("Trip");
			dialog.okAction.actionPerformed(null);
		});
		File jap = tmp.resolve("My Albums/Trip/milenix-settings.jap").toFile();
		assertTrue(jap.exists());
		assertTrue(Files.readString(jap.toPath()).startsWith("#mileNix Project"));
		assertEquals(jap, frame.getCurrentProject().getProjectFile());
		// The title ends with the project folder shown in brackets.
		assertTrue(frame.getTitle().endsWith("[My Albums/Trip]"), frame.getTitle());
	}

	@Test
	void projectFileWithoutDirectoryOpensItsOwnFolderAndSavesAs() throws Exception {
		// as a duplicate is saved: settings without directory, beside the images
		Path dir = tmp.resolve("albums/Copy");
		Files.createDirectories(dir);
		File jap = dir.resolve("milenix-settings.jap").toFile();
		// Only the skin is given, so loadProject must take the settings file's own folder as the
		// image directory.
		Files.writeString(jap.toPath(), "skin=Plain\n");
		boolean[] loaded = new boolean[1];
		EventQueue.invokeAndWait(() -> loaded[0] = frame.loadProject(jap));
		assertTrue(loaded[0]);
		assertEquals(dir.toFile().getAbsolutePath(), frame.engine.getDirectory());

		File other = dir.resolve("other").toFile();
		// Given "other" with no extension, the save writes other.jap beside the images.
		EventQueue.invokeAndWait(() -> frame.saveProject(other));
		String saved = Files.readString(dir.resolve("other.jap"));
		assertTrue(saved.contains("skin=Plain"));
		assertTrue(saved.contains("ignoreDirectory=true"), "kept in its image folder");
		assertTrue(frame.getTitle().endsWith("other.jap]"), frame.getTitle());
	}

	@Test
	void failedSaveKeepsTheChangesUnsaved() throws Exception {
		// no save prompt when the project opened next finds this one changed
		Config.getConfig().setShowWarnings(false);
		Path dir = tmp.resolve("albums/Unsaved");
		Files.createDirectories(dir);
		File jap = dir.resolve("milenix-settings.jap").toFile();
		Files.writeString(jap.toPath(), "skin=Plain\n");
		EventQueue.invokeAndWait(() -> frame.loadProject(jap));
		// a loaded project counts as clean once its skin has loaded
		SettingsJobsTest.waitFor(() -> frame.getCleanProjectSettings() != null);
		// Changing the output folder makes the settings differ from the clean snapshot.
		EventQueue.invokeAndWait(() -> frame.settingsWindow.generalPanel.outputDirectory.setText("elsewhere"));
		// the project file can no longer be written: a folder has taken its place
		Files.delete(jap.toPath());
		// A folder now has the project file's name, so writing the file must fail.
		Files.createDirectory(jap.toPath());
		// invokeLater because the modal error dialog would block invokeAndWait; showing waits for
		// that dialog instead.
		EventQueue.invokeLater(() -> frame.saveProject(jap));
		java.awt.Window error = MoreJobsTest.showing(se.dradedex.component.JErrorDialog.class);
		EventQueue.invokeAndWait(error::dispose);
		boolean[] changed = new boolean[1];
		EventQueue.invokeAndWait(() -> {
			try {
				// Compares the current settings with the clean snapshot; true means they differ,
				// so the changes still count as unsaved.
				changed[0] = frame.checkProjectSettings(frame.getCleanProjectSettings());
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
		assertTrue(changed[0], "the changes must still count as unsaved");
	}
}
