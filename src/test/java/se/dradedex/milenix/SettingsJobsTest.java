/*
 * Runs settings, project, plugin, skin and tool jobs against one MileNixFrame, which frame() opens
 * once on a copy of the program folder inside a temp directory shared by the class. Most cases
 * reach the frame's windows and actions through invokeAndWait on the event thread. They wait for
 * background work with waitFor, which polls but never fails, so each case asserts afterwards. The
 * frame, its engine and the config folder are shared by all cases, so a case that changes the skin
 * or writes the default project file sets it back. Plugins are compiled at run time or registered
 * directly, and skins are installed from zip archives built in the test.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.dradedex.milenix.event.MileNixEvent;
import org.junit.jupiter.api.io.TempDir;

/** Backup/restore, plugins, console, settings binding and search, run as the menus run them. */
public class SettingsJobsTest {

	@TempDir
	static Path tmp;

	static MileNixFrame frame;

	@BeforeAll
	static void setUp() throws Exception {
		// A copy of the program folder, so a plugin can be put into its plugins folder
		Path prog = tmp.resolve("program");
		try (java.util.stream.Stream<Path> all = Files.walk(Path.of("program"))) {
			for (Path p : (Iterable<Path>) all::iterator) {
				Path dest = prog.resolve(Path.of("program").relativize(p).toString());
				// Files.walk lists a directory before its contents, so each folder exists before
				// files are copied into it.
				if (Files.isDirectory(p)) Files.createDirectories(dest); else Files.copy(p, dest);
			}
		}
		TestProgram.use(prog, tmp);
	}

	/**
	 * Writes a minimal project: a three-byte a.jpg, plus a settings file naming the folder with
	 * forward slashes and the Plain skin. Returns that settings file.
	 */
	static File project(Path dir) throws Exception {
		Files.createDirectories(dir);
		Files.write(dir.resolve("a.jpg"), new byte[] {1, 2, 3});
		File jap = dir.resolve("milenix-settings.jap").toFile();
		Files.writeString(jap.toPath(), "directory=" + dir.toString().replace("\\", "/") + "\nskin=Plain\n");
		return jap;
	}

	/**
	 * Checks up to 300 times, 50 ms apart, about 15 seconds in all. It returns quietly on timeout,
	 * and the caller's own assertion reports the failure.
	 */
	public static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
	}

	@Test
	void backupCopiesProjectAndStampsDateThenRestoreCopiesItBack() throws Exception {
		MileNixFrame f = frame();
		AlbumProject ap = f.getCurrentProject();
		File bk = tmp.resolve("bk").toFile();
		JBackupFrame[] backup = new JBackupFrame[1];
		EventQueue.invokeAndWait(() -> backup[0] = new JBackupFrame(f.context));
		// the window lists the projects by use on a thread of its own
		waitFor(() -> backup[0].model.getRowCount() > 0);
		EventQueue.invokeAndWait(() -> {
			int row = backup[0].model.projects.indexOf(ap);
			backup[0].table.setRowSelectionInterval(row, row);
			backup[0].backupDirectory.setText(bk.getPath());
			// The backup runs inside doClick on the event thread. The assertions right after it
			// expect red.jpg copied under a folder named after the project.
			backup[0].backupSelectedButton.doClick();
			backup[0].dispose();
		});
		String name = ap.getRootFolder().getFile().getName();
		assertTrue(new File(bk, name + "/red.jpg").exists());
		Object stamp = ap.getRootFolder().getProperties().get("lastBackupDate");
		assertNotNull(stamp);
		AlbumObject copyRoot = f.context.getAlbumObjectfactory().createInstance(new File(bk, name));
		// A new album object on the backup folder must read the same lastBackupDate as the
		// original root.
		assertEquals(stamp.toString(), String.valueOf(copyRoot.getProperties().get("lastBackupDate")));

		File myAlbums = tmp.resolve("restored").toFile();
		myAlbums.mkdirs();
		Config.getConfig().setMyAlbumsLocation(myAlbums.getPath());
		JRestoreFrame[] restore = new JRestoreFrame[1];
		// opens on the backup directory used last
		EventQueue.invokeAndWait(() -> restore[0] = new JRestoreFrame(f.context));
		waitFor(() -> restore[0].model.getRowCount() == 1);
		EventQueue.invokeAndWait(() -> {
			restore[0].table.setRowSelectionInterval(0, 0);
			restore[0].restoreSelectedButton.doClick();
		});
		File back = new File(myAlbums, name + "/red.jpg");
		// Restore counts as finished once red.jpg is back and the restore window owns another
		// window. The test disposes of that window together with the restore window.
		waitFor(() -> back.exists() && restore[0].getOwnedWindows().length > 0);
		assertTrue(back.exists());
		assertTrue(new File(myAlbums, name + "/milenix-settings.jap").exists());
		EventQueue.invokeAndWait(() -> {
			for (java.awt.Window w : restore[0].getOwnedWindows()) w.dispose();
			restore[0].dispose();
		});
	}

	/** The main window as MileNix opens it with a project given on the command line. */
	static MileNixFrame frame() throws Exception {
		// Built once and kept in the static field. The project under albums/Frame holds 64x48
		// red.jpg and green.jpg, with the a.jpg from project() deleted.
		if (frame == null) {
			File jap = project(tmp.resolve("albums/Frame"));
			for (String c : new String[] {"red", "green"}) {
				java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
				javax.imageio.ImageIO.write(img, "jpg", tmp.resolve("albums/Frame/" + c + ".jpg").toFile());
			}
			Files.delete(tmp.resolve("albums/Frame/a.jpg"));
			// JavaFX is initialised before the frame is constructed. The empty invokeAndWait lets
			// the events queued so far run before the frame is handed out.
			JavaFXInit.ensureInitialzed();
			frame = new MileNixFrame(jap);
			EventQueue.invokeAndWait(() -> { });
		}
		return frame;
	}

	@Test
	void pluginInPluginsFolderIsLoadedInitialisedAndMayVetoExit() throws Exception {
		Path src = tmp.resolve("src/hello/HelloPlugin.java");
		Files.createDirectories(src.getParent());
		// The plugin records in hello.init whether its context has a MileNixContext, and it
		// answers false to onExit.
		Files.writeString(src, "package hello; public class HelloPlugin implements se.dradedex.milenix.MileNixPlugin {"
				+ " public void init(se.dradedex.milenix.PluginContext c) { System.setProperty(\"hello.init\", String.valueOf(c.getMileNixContext() != null)); }"
				+ " public boolean onExit() { return false; } }");
		Path plugins = tmp.resolve("program/plugins");
		// The system compiler, given the test classpath, writes the class into the copied
		// program's plugins folder; a return code of 0 means it compiled.
		int rc = javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null,
				"-cp", System.getProperty("java.class.path"), "-d", plugins.toString(), src.toString());
		assertEquals(0, rc);

		PluginManager.loadPlugins();
		PluginManager.initPlugins();

		assertEquals("true", System.getProperty("hello.init"));
		// With this plugin answering false, PluginManager.onExit returns false.
		assertEquals(false, PluginManager.onExit());
	}

	/** A plugin whose init adds a tab to the edit panel, as a plugin or skin author writes one */
	public static class NotesPlugin implements MileNixPlugin {
		/**
		 * Static so the test can reach the panel that init created.
		 */
		static NotesPanel panel;

		public static class NotesPanel extends JCustomPanel {
			javax.swing.JTextField note = new javax.swing.JTextField();

			NotesPanel(MileNixContext context) {
				super(context);
				add(note);
				init();
			}
		}

		@Override
		public void init(PluginContext context) {
			panel = new NotesPanel(context.getMileNixContext());
			context.getEditPanel().addCustomTab("Notes", panel);
		}
	}

	@Test
	void pluginTabInTheEditPanelSavesAndLoadsEachEditedObject() throws Exception {
		MileNixFrame f = frame();
		PluginManager.registerPlugin(new NotesPlugin());
		PluginManager.initPlugins();
		// a project opened later selects its skin again; only a skin's own tabs go with it
		EventQueue.invokeAndWait(() -> f.fireSkinChanged(new MileNixEvent(f)));
		AlbumObject root = f.getCurrentProject().getRootFolder();
		// green.jpg opens in the editor, and the Notes panel must sit inside the editor in a tab
		// titled Notes.
		EventQueue.invokeAndWait(() -> f.albumExplorer.setEditView(root.getChild("green.jpg")));
		javax.swing.JTabbedPane tabs = (javax.swing.JTabbedPane) javax.swing.SwingUtilities.getAncestorOfClass(javax.swing.JTabbedPane.class, NotesPlugin.panel);
		assertTrue(javax.swing.SwingUtilities.isDescendingFrom(tabs, f.albumExplorer.editor));
		assertEquals("Notes", tabs.getTitleAt(tabs.indexOfComponent(NotesPlugin.panel)));

		// the next image button saves the note into green.jpg and shows red.jpg's, which has none
		EventQueue.invokeAndWait(() -> NotesPlugin.panel.note.setText("meadow"));
		EventQueue.invokeAndWait(() -> f.albumExplorer.editor.nextImageAction.actionPerformed(null));
		assertEquals("red.jpg", f.albumExplorer.editor.getAO().getName());
		assertEquals("", NotesPlugin.panel.note.getText());
		// The note is stored in green.jpg's properties under "note", the name of the panel's
		// field. Going back to green.jpg shows the note again.
		assertEquals("meadow", root.getChild("green.jpg").getProperties().get("note"));
		EventQueue.invokeAndWait(() -> f.albumExplorer.editor.previousImageAction.actionPerformed(null));
		assertEquals("meadow", NotesPlugin.panel.note.getText());
	}

	@Test
	void consoleEvaluatesBeanShellAndGroovy() throws Exception {
		JConsoleFrame console = frame().console;
		String[] out = new String[2];
		EventQueue.invokeAndWait(() -> {
			console.languages.setSelectedItem(ScriptLanguage.BEANSHELL);
			// In BeanShell, "Plain" + 20 gives Plain20. In Groovy the sum comes first, so 6 +
			// "Plain" gives 6Plain. Both results need the Plain skin to be selected.
			console.setText("engine.getSkin() + 4*(3+2)");
			console.evalExpression.actionPerformed(new java.awt.event.ActionEvent(console.console, 0, "eval"));
			out[0] = console.output.getText();
			console.languages.setSelectedItem(ScriptLanguage.GROOVY);
			console.setText("[1, 2, 3].sum() + engine.skin");
			console.evalExpression.actionPerformed(new java.awt.event.ActionEvent(console.console, 0, "eval"));
			out[1] = console.output.getText();
		});
		assertTrue(out[0].contains("==> Plain20"), out[0]);
		assertTrue(out[1].contains("==> 6Plain"), out[1]);
	}

	@Test
	void externalToolBecomesTheLastToolThatRunsItAgain() throws Exception {
		MileNixFrame f = frame();
		Path tools = Files.createDirectories(MiniConfig.getMiniConfig().configDir.toPath().resolve("tools"));
		Path out = tmp.resolve("tool-runs.txt");
		// Each run of the script appends one "x" to tool-runs.txt, so two runs leave "xx".
		Files.writeString(tools.resolve("Count.bsh"), "new java.io.FileWriter(\"" + out.toString().replace("\\", "/") + "\", true).append(\"x\").close();\n");
		// As the Tools menu shows it; Ctrl+L then runs the Last tool
		JExternalToolsMenu[] menu = new JExternalToolsMenu[1];
		EventQueue.invokeAndWait(() -> menu[0] = new JExternalToolsMenu(f));
		// The first entry of the menu is clicked; the later name check expects it to be Count.
		EventQueue.invokeAndWait(() -> ((javax.swing.JMenuItem) menu[0].getMenuComponent(0)).doClick());
		waitFor(() -> Files.exists(out));
		assertEquals("Last tool: Count", f.actions.lastToolAction.getValue(javax.swing.Action.NAME));
		EventQueue.invokeAndWait(() -> f.actions.lastToolAction.actionPerformed(null));
		// The second run, through lastToolAction, is awaited until the file holds two bytes.
		waitFor(() -> out.toFile().length() == 2);
		assertEquals("xx", Files.readString(out));
	}

	@Test
	void unlicensedSettingsKeepFreeValuesButTakeOutputDirectory() throws Exception {
		MileNixFrame f = frame();
		String[] got = new String[3];
		EventQueue.invokeAndWait(() -> {
			try {
				// engine2UI copies engine values into the settings window and ui2Engine copies
				// them back. The catch wraps checked exceptions because the lambda is a Runnable.
				f.engine.setThumbSize("150x150");
				f.engine2UI();
				got[0] = String.valueOf(f.settingsWindow.thumbSize.getSelectedItem());
				f.settingsWindow.thumbSize.setSelectedItem("200x200");
				f.settingsWindow.generalPanel.outputDirectory.setText("out2");
				f.ui2Engine();
				got[1] = f.engine.getThumbSize();
				got[2] = f.engine.getOutputDirectory();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
		assertEquals("150x150", got[0]);
		assertTrue(!MileNixContext.getInstance().getLicenseManager().isLicenseValid());
		// Without a valid license, the 200x200 chosen in the window is not taken into the engine,
		// while the output directory out2 is.
		assertTrue(!"200x200".equals(got[1]), got[1]);
		assertEquals("out2", got[2]);
	}

	@Test
	void searchProvidersFindAnAlbumObjectAndASetting() throws Exception {
		MileNixFrame f = frame();
		java.util.List<String> paths = new java.util.ArrayList<>();
		EventQueue.invokeAndWait(() -> {
			// the providers JSearchBar indexes when the search field gets the focus; the album objects come as a
			// parallel stream, so they are added one at a time
			java.util.stream.Stream.concat(new se.dradedex.component.search.AlbumObjectTarget.Provider().getTargets(),
					new se.dradedex.component.search.UITarget.Provider(f.settingsWindow).getTargets())
					.forEachOrdered(t -> paths.add(t.getPath().toLowerCase()));
		});
		// The paths were lowercased, so "thumbnail" matches a setting label written in any case.
		assertTrue(paths.stream().anyMatch(p -> p.contains("red.jpg")), paths.toString());
		assertTrue(paths.stream().anyMatch(p -> p.contains("thumbnail")), paths.toString());
	}

	@Test
	void makeInBackgroundMakesTheLoadedProject() throws Exception {
		MileNixFrame f = frame();
		EventQueue.invokeAndWait(() -> f.actions.makeInBackgroundAction.actionPerformed(null));
		File out = new File(f.engine.getOutputDirectory());
		// A relative output directory is resolved against the project directory. The album counts
		// as made once slides holds at least two names starting with red. or green.
		File slides = new File(out.isAbsolute() ? out : new File(f.engine.getDirectory(), out.getPath()), "slides");
		java.util.function.BooleanSupplier made = () -> slides.list() != null
				&& java.util.Arrays.stream(slides.list()).filter(n -> n.startsWith("red.") || n.startsWith("green.")).count() >= 2;
		waitFor(made);
		assertTrue(made.getAsBoolean(), f.console.output.getText());
		assertEquals(tmp.resolve("albums/Frame/milenix-settings.jap").toFile(), f.engine.getCurrentProject().getProjectFile());
	}

	@Test
	void uploadInBackgroundPutsTheMadeAlbumOnTheFtpServer() throws Exception {
		// Runs the make case first, so there is an album to upload.
		makeInBackgroundMakesTheLoadedProject();
		MileNixFrame f = frame();
		Path home = Files.createDirectories(tmp.resolve("ftphome"));
		// MoreJobsTest.serveAccount provides an FTP server with the account bgpub under home; the
		// server is stopped in finally.
		org.apache.ftpserver.FtpServer server = MoreJobsTest.serveAccount(f.engine, home, "bgpub");
		try {
			// the Album menu item that carries Ctrl+Shift+U
			javax.swing.KeyStroke key = (javax.swing.KeyStroke) f.actions.uploadInBackgroundAction.getValue(javax.swing.Action.ACCELERATOR_KEY);
			// Searches every menu for the item whose accelerator matches uploadInBackgroundAction
			// and clicks it, as a user would.
			EventQueue.invokeAndWait(() -> java.util.stream.IntStream.range(0, f.getJMenuBar().getMenuCount())
					.mapToObj(m -> f.getJMenuBar().getMenu(m).getMenuComponents()).flatMap(java.util.Arrays::stream)
					.filter(i -> i instanceof javax.swing.JMenuItem && key.equals(((javax.swing.JMenuItem) i).getAccelerator()))
					.map(i -> (javax.swing.JMenuItem) i).findFirst().orElseThrow().doClick());
			File out = new File(f.engine.getOutputDirectory());
			Path album = (out.isAbsolute() ? out : new File(f.engine.getDirectory(), out.getPath())).toPath();
			Path remote = home.resolve("bgpub/slides/red.html");
			// Waits for red.html on the server and for lastPublishedDate on the root. The uploaded
			// red.html and red.jpg must then equal the local files.
			waitFor(() -> Files.exists(remote) && f.getCurrentProject().getRootFolder().getProperties().get("lastPublishedDate") != null);
			assertTrue(Files.exists(remote), f.console.output.getText());
			assertEquals(Files.readString(album.resolve("slides/red.html")), Files.readString(remote));
			assertArrayEquals(Files.readAllBytes(album.resolve("slides/red.jpg")), Files.readAllBytes(home.resolve("bgpub/slides/red.jpg")));
		} finally {
			server.stop();
		}
	}

	@Test
	void localJaskinFileIsUnpackedIntoTheConfigSkinsFolder() throws Exception {
		frame();
		File jaskin = tmp.resolve("Local.jaskin").toFile();
		try (java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(jaskin))) {
			// The archive holds a Local folder with index.htt and skin.properties, each containing
			// the same title line.
			for (String name : new String[] {"Local/index.htt", "Local/skin.properties"}) {
				zos.putNextEntry(new java.util.zip.ZipEntry(name));
				zos.write("title=Local\n".getBytes());
			}
		}
		// as Main does for a .jaskin argument, which then asks which skins to install
		Thread installer = new Thread(() -> new SkinManager().installSkin(jaskin));
		installer.start();
		MoreJobsTest.answer(javax.swing.JOptionPane.OK_OPTION);
		installer.join(5000);
		File installed = new File(MiniConfig.getMiniConfig().configDir, "skins/Local/index.htt");
		waitFor(installed::exists);
		assertTrue(installed.exists(), installed.toString());
	}

	@Test
	void untickedSkinKeepsItsInstalledFolder() throws Exception {
		frame();
		File kept = new File(MiniConfig.getMiniConfig().configDir, "skins/Kept/skin.properties");
		kept.getParentFile().mkdirs();
		Files.writeString(kept.toPath(), "title=Kept\n");
		// an archive with directory entries, holding the installed skin Kept and a new one
		File jaskin = tmp.resolve("Two.jaskin").toFile();
		try (java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(jaskin))) {
			// The entries have no content; each folder entry comes before its file.
			for (String name : new String[] {"Kept/", "Kept/index.htt", "Added/", "Added/index.htt"}) {
				zos.putNextEntry(new java.util.zip.ZipEntry(name));
			}
		}
		Thread installer = new Thread(() -> new SkinManager().installSkin(jaskin));
		installer.start();
		// the user unticks Kept in the dialog asking which skins to install, then presses OK
		javax.swing.JCheckBox[] keptBox = new javax.swing.JCheckBox[1];
		// Searches the showing windows for an option pane whose message container holds a checkbox
		// labelled Kept.
		waitFor(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				javax.swing.JOptionPane pane = w.isShowing() ? WebServiceJobsTest.find(w, javax.swing.JOptionPane.class) : null;
				if (pane != null && pane.getMessage() instanceof java.awt.Container) {
					for (java.awt.Component c : ((java.awt.Container) pane.getMessage()).getComponents()) {
						if (c instanceof javax.swing.JCheckBox && ((javax.swing.JCheckBox) c).getText().equals("Kept")) {
							keptBox[0] = (javax.swing.JCheckBox) c;
						}
					}
				}
			}
			return keptBox[0] != null;
		});
		EventQueue.invokeAndWait(() -> keptBox[0].setSelected(false));
		MoreJobsTest.answer(javax.swing.JOptionPane.OK_OPTION);
		installer.join(5000);
		File added = new File(MiniConfig.getMiniConfig().configDir, "skins/Added/index.htt");
		waitFor(added::exists);
		assertTrue(added.exists(), added.toString());
		// With Kept unticked, its existing skin.properties must still exist, while Added is
		// installed.
		assertTrue(kept.exists(), kept.toString());
	}

	@Test
	void choosingASkinRunsItsOnloadScriptAndReloadRunsItAgain() throws Exception {
		MileNixFrame f = frame();
		Path skin = MiniConfig.getMiniConfig().configDir.toPath().resolve("skins/Fancy");
		Files.createDirectories(skin.resolve("styles"));
		Files.writeString(skin.resolve("skin.properties"), "title=Fancy\nversion=1.0\n");
		Files.writeString(skin.resolve("styles/Light.css"), "body{}");
		// The onload script counts its runs in fancy.loads and sets a ControlPanel holding one
		// text field as the skin UI.
		Files.writeString(skin.resolve("onload.bsh"), "System.setProperty(\"fancy.loads\", \"\" + (Integer.getInteger(\"fancy.loads\", 0) + 1));\n"
				+ "ui = new se.dradedex.component.ControlPanel(); ui.add(new javax.swing.JTextField(\"x\")); window.setSkinUI(ui);");
		EventQueue.invokeAndWait(() -> {
			f.mainSettingsPanel.scanSkins();
			f.mainSettingsPanel.setSelectedSkin("Fancy");
		});
		// Waits for the first run and for loading to end. Light is the skin's only style, so it
		// must be the one selected.
		waitFor(() -> Integer.getInteger("fancy.loads", 0) == 1 && !f.mainSettingsPanel.isLoadingSkin());
		EventQueue.invokeAndWait(() -> { });
		assertEquals("Fancy", f.engine.getSkin());
		assertTrue(f.getSkinUI() instanceof se.dradedex.component.ControlPanel);
		assertEquals("Light", f.mainSettingsPanel.getSelectedStyle().replace(".css", ""));

		EventQueue.invokeAndWait(() -> f.actions.reloadSkinAction.actionPerformed(null));
		waitFor(() -> Integer.getInteger("fancy.loads", 0) == 2);
		assertEquals(2, Integer.getInteger("fancy.loads", 0));
		// Plain is selected again, because other cases on the shared frame, such as the console
		// case, expect it.
		EventQueue.invokeAndWait(() -> f.mainSettingsPanel.setSelectedSkin("Plain"));
		waitFor(() -> !f.mainSettingsPanel.isLoadingSkin());
	}

	@Test
	void importDefaultSettingsTakesSettingsButKeepsTheProjectFolder() throws Exception {
		MileNixFrame f = frame();
		String dir = f.engine.getDirectory();
		// The default project file names a thumb size and another directory. The import must take
		// the thumb size but keep the open project's directory, and the file is deleted
		// afterwards.
		Files.writeString(MileNixFrame.defaultProjectFile.toPath(), "thumbSize=123x99\ndirectory=/elsewhere\nskin=Plain\n");
		EventQueue.invokeAndWait(() -> f.frameMenus.importMenuImportDefaultSettingsItem.doClick());
		assertEquals("123x99", f.engine.getThumbSize());
		assertEquals(dir, f.engine.getDirectory());
		Files.delete(MileNixFrame.defaultProjectFile.toPath());
	}
}
