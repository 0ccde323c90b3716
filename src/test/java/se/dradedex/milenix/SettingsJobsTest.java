package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Backup/restore, plugins, console, settings binding and search, run as the menus run them. */
class SettingsJobsTest {

	@TempDir
	static Path tmp;

	@BeforeAll
	static void setUp() throws Exception {
		System.setProperty("milenix.installation.dir", new File("program").getAbsolutePath());
		System.setProperty("appdata", tmp.resolve("config").toString());
		System.setProperty("milenix.file.encoding", "UTF-8");
		System.setProperty("milenix.site", "http://127.0.0.1:9");
		MileNixContext ctx = MileNixContext.getInstance();
		if (ctx.getAlbumObjectfactory() == null) {
			ctx.setAlbumObjectfactory(new AlbumObjectFactory(new AlbumBean()));
		}
	}

	static File project(Path dir) throws Exception {
		Files.createDirectories(dir);
		Files.write(dir.resolve("a.jpg"), new byte[] {1, 2, 3});
		File jap = dir.resolve("milenix-settings.jap").toFile();
		Files.writeString(jap.toPath(), "directory=" + dir.toString().replace("\\", "/") + "\nskin=Plain\n");
		return jap;
	}

	static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
	}

	@Test
	void backupCopiesProjectAndStampsDateThenRestoreCopiesItBack() throws Exception {
		File jap = project(tmp.resolve("albums/Trip"));
		File bk = tmp.resolve("bk").toFile();
		AlbumProject ap = new AlbumProject(jap, MileNixContext.getInstance().getAlbumObjectfactory());
		JBackupFrame[] frame = new JBackupFrame[1];
		EventQueue.invokeAndWait(() -> frame[0] = new JBackupFrame(MileNixContext.getInstance()));
		Thread.sleep(300); // the frame's first project scan
		EventQueue.invokeAndWait(() -> {
			frame[0].model.projects.clear();
			frame[0].model.projects.add(ap);
			frame[0].backupDirectory.setText(bk.getPath());
			frame[0].backupAllAction.actionPerformed(null);
			frame[0].dispose();
		});
		File copy = new File(bk, "Trip/a.jpg");
		assertTrue(copy.exists());
		Object stamp = ap.getRootFolder().getProperties().get("lastBackupDate");
		assertNotNull(stamp);
		AlbumObject copyRoot = MileNixContext.getInstance().getAlbumObjectfactory().createInstance(new File(bk, "Trip"));
		assertEquals(stamp.toString(), String.valueOf(copyRoot.getProperties().get("lastBackupDate")));

		File myAlbums = tmp.resolve("restored").toFile();
		myAlbums.mkdirs();
		Config.getConfig().setMyAlbumsLocation(myAlbums.getPath());
		JRestoreFrame[] restore = new JRestoreFrame[1];
		EventQueue.invokeAndWait(() -> {
			restore[0] = new JRestoreFrame(MileNixContext.getInstance());
			restore[0].backupDirectory.setText(bk.getPath());
			restore[0].backupDirectoryChanged();
		});
		waitFor(() -> restore[0].model.getRowCount() == 1);
		EventQueue.invokeAndWait(() -> {
			restore[0].table.setRowSelectionInterval(0, 0);
			restore[0].restoreSelectedAction.actionPerformed(null);
		});
		File back = new File(myAlbums, "Trip/a.jpg");
		waitFor(back::exists);
		assertTrue(back.exists());
		assertTrue(new File(myAlbums, "Trip/milenix-settings.jap").exists());
	}
}
