/*
 * Drives one MileNixFrame, built in setUp on a three-image project in a JUnit temporary folder,
 * and checks several things on it: that the make action writes the index, thumbnails and slide
 * pages without a licence; that clicking a project in the list, newProject and Save as each leave
 * the frame or engine on the expected project; and that importing a made album opens it in its new
 * folder. A separate AlbumBean shows that a skin without a res folder still makes an index page
 * for a folder holding no images. The tests share the frame and its current project, which each
 * test may switch.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Making the album from the main window (unlicensed), and opening a project from the project list. */
class GuiMakeTest {

	@TempDir
	static Path tmp;

	static MileNixFrame frame;

	@BeforeAll
	static void setUp() throws Exception {
		// Called before any project or frame exists, so everything built below sees the temporary
		// folder.
		TestProgram.use(tmp);
		File jap = project("First");
		// JavaFX is initialized before the frame is constructed.
		JavaFXInit.ensureInitialzed();
		frame = new MileNixFrame(jap);
		// An empty task: invokeAndWait returns only after every event queued before it has run, so
		// work the constructor posted is finished.
		EventQueue.invokeAndWait(() -> { });
		// the skin loaded event is queued after the load; the snapshot of the free settings follows it
		SettingsJobsTest.waitFor(() -> frame.freeSettings != null);
		// A second drain lets events posted once freeSettings was set finish before any test
		// starts.
		EventQueue.invokeAndWait(() -> { });
	}

	/** A project folder with three JPEGs and a settings file naming the Plain skin */
	static File project(String name) throws Exception {
		// For example, project("Second") makes tmp/albums/Second; createDirectories does nothing
		// if the folder already exists.
		Path dir = tmp.resolve("albums/" + name);
		Files.createDirectories(dir);
		for (String c : new String[] {"red", "green", "blue"}) {
			// Each image is a 64 by 48 all-black RGB picture; the colour words are only file
			// names.
			java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
			javax.imageio.ImageIO.write(img, "jpg", dir.resolve(c + ".jpg").toFile());
		}
		File jap = dir.resolve("milenix-settings.jap").toFile();
		// Backslashes become forward slashes so a Windows path is not read as escape sequences in
		// this key=value text.
		Files.writeString(jap.toPath(), "directory=" + dir.toString().replace("\\", "/") + "\nskin=Plain\n");
		return jap;
	}

	@Test
	void makeActionMakesIndexThumbsAndSlides() throws Exception {
		// The make must work with no valid licence, so the test first shows none is present.
		assertFalse(MileNixContext.getInstance().getLicenseManager().isLicenseValid());
		// The action becomes enabled some time after startup, so the test polls for it as well as
		// for the free settings.
		SettingsJobsTest.waitFor(() -> frame.freeSettings != null && frame.actions.makeAction.isEnabled());
		EventQueue.invokeAndWait(() -> frame.actions.makeAction.actionPerformed(null));
		File out = new File(frame.engine.getDirectory(), frame.engine.getOutputDirectory());
		// The make runs in the background, so the test polls until the index, the thumbnail and
		// the slide page for red.jpg all exist.
		java.util.function.BooleanSupplier made = () -> new File(out, "index.html").exists() && new File(out, "thumbs/red.jpg").exists()
				&& new File(out, "slides/red.html").exists();
		SettingsJobsTest.waitFor(made);
		// On failure the message lists what the output folder does hold.
		assertTrue(made.getAsBoolean(), String.valueOf(java.util.Arrays.asList(out.list())));
		// Hides the progress dialog so it does not stay up for the next test.
		EventQueue.invokeAndWait(() -> frame.progressDialog.setVisible(false));
	}

	@Test
	void clickingAProjectInTheListLoadsIt() throws Exception {
		File second = project("Second");
		MileNixManager mgr = frame.albumExplorer.albumManager;
		// Warnings are turned off so no modal dialog stops the event thread while projects switch.
		Config.getConfig().setShowWarnings(false);
		AlbumProject ap = new AlbumProject(second, frame.context.getAlbumObjectfactory());
		EventQueue.invokeAndWait(() -> {
			mgr.addAlbumProject(ap);
			int i = ((javax.swing.DefaultListModel<AlbumProject>) mgr.projectList.getModel()).indexOf(ap);
			// Sizes the list to its preferred size so getCellBounds gives real coordinates for the
			// new entry.
			mgr.projectList.setSize(mgr.projectList.getPreferredSize());
			Rectangle r = mgr.projectList.getCellBounds(i, i);
			for (java.awt.event.MouseListener l : mgr.projectList.getMouseListeners()) {
				// Each listener is called directly with a single click 2 pixels inside the cell's
				// top-left corner, so the project switch happens within this invokeAndWait and is
				// done when the asserts run.
				l.mouseClicked(new MouseEvent(mgr.projectList, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 1, false));
			}
		});
		assertEquals(second, frame.getCurrentProject().getProjectFile());
		// Compared as absolute paths, since the engine keeps its directory as a string.
		assertEquals(second.getParentFile().getAbsolutePath(), new File(frame.engine.getDirectory()).getAbsolutePath());
	}

	@Test
	void projectOpenedAsAtLaunchIsTheEnginesCurrentProject() throws Exception {
		// the launch argument goes through newProject(file); publishing reads the engine's project
		File third = project("Third");
		Config.getConfig().setShowWarnings(false);
		// newProject(File) is the same path a launch argument takes.
		EventQueue.invokeAndWait(() -> frame.newProject(third));
		assertEquals(third, frame.engine.getCurrentProject().getProjectFile());
		// An identity check: the engine's project and the explorer must hold the very same root
		// folder object.
		assertTrue(frame.engine.getCurrentProject().getRootFolder() == frame.albumExplorer.getRootFolder());
	}

	@Test
	void folderChosenBeforeAProjectFileIsCurrentAndSavesAs() throws Exception {
		// no project (as at a start without one), then Settings > image folder, then Save as
		File dir = project("Unsaved").getParentFile();
		File trip = new File(dir, "trip.jap");
		Config.getConfig().setShowWarnings(false);
		EventQueue.invokeAndWait(() -> {
			// The cast selects the File overload, giving a frame with no project.
			frame.newProject((File) null);
			frame.settingsWindow.generalPanel.directory.setText(dir.getPath());
			// initView is run after the image folder is typed so the view picks that folder up.
			frame.initView();
		});
		assertTrue(frame.engine.getCurrentProject() != null);
		// Save as writes trip.jap in the image folder, and that file then becomes the current
		// project's file.
		EventQueue.invokeAndWait(() -> frame.saveProject(trip));
		assertEquals(trip, frame.getCurrentProject().getProjectFile());
	}

	@Test
	void importLocalAlbumOpensItAsAProjectInItsNewFolder() throws Exception {
		// A made album (with its lifeboat) becomes a project; its settings keep no directory
		AlbumBean maker = new AlbumBean();
		maker.setDirectory(project("Made").getParent());
		maker.setSkin("Plain");
		// The album is used on the next lines, so makeAlbum has finished writing it when it
		// returns.
		maker.makeAlbum();
		File album = new File(maker.getDirectory(), maker.getOutputDirectory());
		File projectDir = tmp.resolve("imported").toFile();
		Config.getConfig().setShowWarnings(false);
		EventQueue.invokeAndWait(() -> {
			try {
				// Runs on the event thread; the IOException is wrapped because a Runnable cannot
				// throw a checked exception, and invokeAndWait then rethrows it wrapped in
				// InvocationTargetException, which fails the test.
				RecoveryTool.recreateProjectFromAlbum(album, projectDir);
			} catch (java.io.IOException ex) {
				throw new java.io.UncheckedIOException(ex);
			}
		});
		assertEquals(projectDir.getAbsolutePath(), frame.engine.getDirectory());
		// The imported project must show the album's red.jpg in the explorer.
		assertTrue(frame.albumExplorer.getRootFolder().getChild("red.jpg") != null);
	}

	@Test
	void skinWithoutResFolderMakesFoldersWithIcons() throws Exception {
		// no res folder: AlbumBean has no output res folder to copy the folder icon into
		Path skin = MiniConfig.getMiniConfig().configDir.toPath().resolve("skins/NoRes");
		Files.createDirectories(skin);
		for (String f : new String[] {"index.htt", "slide.htt", "skin.properties"}) {
			Files.copy(Path.of("program/skins/Plain", f), skin.resolve(f));
		}
		Path pics = tmp.resolve("nores");
		// The folder "empty" holds only a one-byte PDF and no images, yet it must still get an
		// index page.
		Files.createDirectories(pics.resolve("empty"));
		Files.write(pics.resolve("empty/doc.pdf"), new byte[] {1});
		AlbumBean engine = new AlbumBean();
		engine.setDirectory(pics.toString());
		engine.setOutputDirectory(tmp.resolve("nores-out").toString());
		engine.setSkin("NoRes");
		engine.makeAlbum();
		assertTrue(tmp.resolve("nores-out/empty/index.html").toFile().exists());
	}
}
