/*
 * Runs ten tests in a fixed order, set by @Order, on one MileNixFrame built on a two-image
 * project, and later tests rely on earlier ones. The caption that order 4 sets on red.jpg is found
 * again in the JSON of the album order 9 makes, and blue.jpg added in order 2 stays in the folder.
 * Helper methods answer JOptionPane dialogs from the test thread, start a local FTP server as the
 * engine's account, wait for a window of a type, and collect nested components. Together they
 * check extension install, adding by copy, rating in review mode, captions, publishing and
 * background upload over FTP, sharing, account edits in the wizard, album import and the window
 * state saved on exit.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.explorer.MileNixObjectsPanel;

/** Extension install, adding files, review mode, captions, publish wizard, background upload, sharing, album import, exit. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class MoreJobsTest {

	@TempDir
	static Path tmp;

	static MileNixFrame frame;
	static Path dir;

	@BeforeAll
	static void setUp() throws Exception {
		TestProgram.use(tmp);
		dir = tmp.resolve("albums/More");
		Files.createDirectories(dir);
		for (String c : new String[] {"red", "green"}) {
			javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg",
					dir.resolve(c + ".jpg").toFile());
		}
		File jap = dir.resolve("milenix-settings.jap").toFile();
		Files.writeString(jap.toPath(), "directory=" + dir.toString().replace("\\", "/") + "\nskin=Plain\n");
		JavaFXInit.ensureInitialzed();
		frame = new MileNixFrame(jap);
		EventQueue.invokeAndWait(() -> { });
		SettingsJobsTest.waitFor(() -> frame.freeSettings != null);
		EventQueue.invokeAndWait(() -> { });
		// Warnings stay off for every test so no extra modal dialog appears.
		Config.getConfig().setShowWarnings(false);
	}

	/** Answers the next visible option dialog with the value, returning its message */
	public static Object answer(Object value) throws Exception {
		// The same as answer(null, value): nothing is typed before the button value is set.
		return answer(null, value);
	}

	/** Answers the next visible option dialog with the value, after typing input into it if not null, returning its message */
	public static Object answer(Object input, Object value) throws Exception {
		// One-element arrays let the polling lambda hand the message and dialog back out.
		Object[] message = new Object[1];
		Window[] dialog = new Window[1];
		SettingsJobsTest.waitFor(() -> {
			for (Window w : Window.getWindows()) {
				// A dialog counts only if it is showing and the first component of its content
				// pane is a JOptionPane.
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					message[0] = pane.getMessage();
					dialog[0] = w;
					// The answer is posted to the event thread instead of being set from the
					// polling thread; input is set before value because setting the value closes a
					// dialog made by JOptionPane.createDialog, and its caller then reads the
					// input.
					EventQueue.invokeLater(() -> {
						if (input != null) pane.setInputValue(input);
						pane.setValue(value);
					});
					return true;
				}
			}
			return false;
		});
		// Waits until that dialog has closed, so a following call cannot find and answer the same
		// dialog a second time.
		SettingsJobsTest.waitFor(() -> dialog[0] == null || !dialog[0].isShowing());
		return message[0];
	}

	/** Starts an FTP server on loopback and makes it the engine's account, uploading into remoteDirectory */
	static FtpServer serveAccount(AlbumBean engine, Path home, String remoteDirectory) throws Exception {
		// Each call gets a fresh free port, so the account name, for example Local40123, differs
		// between orders 5 and 6.
		int port = info.cqs.remotefs.LocalFtpServer.freePort();
		FtpServer server = info.cqs.remotefs.LocalFtpServer.start(port, home, "test", "x");
		AccountProfile account = new AccountProfile("Local" + port);
		account.setFtpServer("127.0.0.1");
		account.setFtpPort(port);
		account.setFtpUser("test");
		account.setFtpPassword("x");
		// An empty web root folder means uploads go under the server home, into remoteDirectory
		// there.
		account.setFtpWebRootDirectory("");
		AccountManager.getInstance().addAccount(account);
		engine.setAccountProfileName(account.getName());
		engine.setRemoteDirectory(remoteDirectory);
		// The caller stops the returned server, in a finally block in the tests shown.
		return server;
	}

	/** Waits for a window of the type to show, and returns it */
	static <T extends Window> T showing(Class<T> type) throws Exception {
		SettingsJobsTest.waitFor(() -> Stream.of(Window.getWindows()).anyMatch(w -> type.isInstance(w) && w.isShowing()));
		// After the wait the first showing window of the type is returned; orElseThrow fails only
		// if it closed in between.
		return type.cast(Stream.of(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing()).findFirst().orElseThrow());
	}

	/**
	 * A depth-first search of the component tree: a match that is itself a container is both added
	 * and searched further.
	 */
	static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) found.addAll(find((Container) child, type));
		}
		return found;
	}

	@Test
	@Order(1)
	void installedExtensionIsCopiedIntoTheConfigExtFolder() throws Exception {
		File ext = tmp.resolve("Hello.jaext").toFile();
		Files.write(ext.toPath(), new byte[] {'P', 'K', 5, 6});
		// installPlugin shows modal dialogs, so it runs on its own thread while this one answers
		// them: first a confirmation, then a message naming the folder the extension went to.
		Thread installer = new Thread(() -> PluginManager.installPlugin(ext));
		installer.start();
		answer(JOptionPane.OK_OPTION);
		Object done = answer(JOptionPane.OK_OPTION);
		// Waits at most 5 seconds for the installer to finish before the file is compared.
		installer.join(5000);
		File installed = new File(MiniConfig.getMiniConfig().configDir, "ext/Hello.jaext");
		assertArrayEquals(Files.readAllBytes(ext.toPath()), Files.readAllBytes(installed.toPath()));
		assertTrue(String.valueOf(done).contains(installed.getParent()), String.valueOf(done));
	}

	@Test
	@Order(2)
	void addWithTheCopyPreferenceCopiesIntoTheCurrentFolder() throws Exception {
		Path outside = Files.createDirectories(tmp.resolve("camera")).resolve("blue.jpg");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", outside.toFile());
		Config.getConfig().setFileAddMethod(Config.FileAddMethod.COPY);
		boolean[] nothingAdded = new boolean[1];
		// handleFileAdd returns true when nothing was added, so false here means blue.jpg was
		// taken in.
		EventQueue.invokeAndWait(() -> nothingAdded[0] = frame.albumExplorer.explorer.handleFileAdd(List.of(outside.toFile())));
		assertFalse(nothingAdded[0]);
		assertArrayEquals(Files.readAllBytes(outside), Files.readAllBytes(dir.resolve("blue.jpg")));
		// With the COPY preference the source file must still be where it was.
		assertTrue(Files.exists(outside), "copied, not moved");
		assertNotNull(frame.albumExplorer.getRootFolder().getChild("blue.jpg"));
	}

	@Test
	@Order(3)
	void ratingKeyInReviewModeRatesTheObjectInTheExplorer() throws Exception {
		EventQueue.invokeAndWait(() -> frame.albumExplorer.reviewModeAction.actionPerformed(null));
		// The review window is found among all open windows rather than through a field.
		net.milenix.review.ReviewMode review = Stream.of(Window.getWindows())
				.filter(w -> w instanceof net.milenix.review.ReviewMode && w.isShowing())
				.map(w -> (net.milenix.review.ReviewMode) w).findFirst().orElseThrow();
		String[] rated = new String[1];
		EventQueue.invokeAndWait(() -> {
			KeyStroke shift3 = KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.SHIFT_DOWN_MASK);
			for (JScrollPane sp : find(review.getContentPane(), JScrollPane.class)) {
				// Only a scroll pane whose ancestor input map binds Shift+3 and whose view is a
				// MileNixObjectsPanel is used; the name of its first selected object is recorded
				// before the bound action runs.
				Object key = sp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(shift3);
				if (key != null && sp.getViewport().getView() instanceof MileNixObjectsPanel) {
					rated[0] = ((MileNixObjectsPanel) sp.getViewport().getView()).selectionModel.getSelectedObjects().get(0).ao.getName();
					sp.getActionMap().get(key).actionPerformed(new ActionEvent(sp, 0, null));
				}
			}
			// Quitting review mode is done in the same event-thread task, so the rating is in
			// place before the asserts.
			review.quitAction.actionPerformed(null);
		});
		assertNotNull(rated[0]);
		// Shift+3 must give the object a rating of 3 in the explorer's own tree.
		assertEquals(3, frame.albumExplorer.getRootFolder().getChild(rated[0]).getRating());
		assertFalse(review.isShowing());
	}

	@Test
	@Order(4)
	void captionSetAsTheEditorDoesShowsOnTheSlidePage() throws Exception {
		// CaptionEditor.writeText sets the comment this way
		frame.albumExplorer.getRootFolder().getChild("red.jpg").setComment("A red square");
		EventQueue.invokeAndWait(() -> frame.actions.makeAction.actionPerformed(null));
		Path slide = dir.resolve(frame.engine.getOutputDirectory()).resolve("slides/red.html");
		// Waits for the console's "Making album done" as well as the slide file, so the page is
		// fully written before it is read.
		SettingsJobsTest.waitFor(() -> Files.exists(slide) && frame.console.output.getText().contains("Making album done"));
		EventQueue.invokeAndWait(() -> frame.progressDialog.setVisible(false));
		assertTrue(Files.readString(slide).contains("A red square"));
	}

	@Test
	@Order(5)
	void publishWithAltUploadsAtOnceThroughTheWizard() throws Exception {
		Path home = Files.createDirectory(tmp.resolve("home"));
		FtpServer server = serveAccount(frame.engine, home, "pub");
		try {
			// Alt with an own-server account: connect and smart upload without showing the wizard
			EventQueue.invokeAndWait(() -> frame.actions.publishAction.actionPerformed(
					new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "publish", ActionEvent.ALT_MASK)));
			AlbumObjectProperties props = frame.albumExplorer.getRootFolder().getProperties();
			// The publish runs in the background; the root folder gets lastPublishedDate once it
			// finishes.
			SettingsJobsTest.waitFor(() -> props.get("lastPublishedDate") != null);
			assertNotNull(props.get("lastPublishedDate"));
			Path album = dir.resolve(frame.engine.getOutputDirectory());
			// The uploaded slide under home/pub must match the local one byte for byte as text.
			assertEquals(Files.readString(album.resolve("slides/red.html")), Files.readString(home.resolve("pub/slides/red.html")));
		} finally {
			server.stop();
		}
	}

	@Test
	@Order(6)
	void uploadInBackgroundEndsNormallyWithTheAddressLogged() throws Exception {
		Path home = Files.createDirectory(tmp.resolve("bghome"));
		FtpServer server = serveAccount(frame.engine, home, "bg");
		// The web root URL goes on the account serveAccount just made current, so the logged
		// address is that URL followed by the remote folder bg.
		AccountManager.getInstance().findCurrentAccount(frame.engine).setWebRootURL("http://127.0.0.1/");
		try {
			// Ctrl+Shift+U
			EventQueue.invokeAndWait(() -> frame.actions.uploadInBackgroundAction.actionPerformed(null));
			String done = " uploaded to http://127.0.0.1/bg/ ";
			// Polls the log until the upload reports its address, then the file is checked on the
			// server side.
			SettingsJobsTest.waitFor(() -> frame.multiMaker.logArea.getText().contains(done));
			assertTrue(frame.multiMaker.logArea.getText().contains(done), frame.multiMaker.logArea.getText());
			assertTrue(Files.isRegularFile(home.resolve("bg/slides/red.html")));
		} finally {
			server.stop();
		}
	}

	@Test
	@Order(7)
	void pingServletAnswersAfterAShareIsUpdatedOrRemovedWhileSharing() throws Exception {
		JShareWindow share = frame.shareWindow;
		share.shareBean.setHost("127.0.0.1");
		// invokeLater because starting the share shows a modal dialog, which the next line
		// answers.
		EventQueue.invokeLater(() -> share.shareCurrentAlbumAction.actionPerformed(null));
		answer(JOptionPane.OK_OPTION);
		java.net.URL ping = new java.net.URL("http://127.0.0.1:" + share.shareBean.getPort() + "/PingServlet");
		try {
			EventQueue.invokeAndWait(() -> share.updateShareAction.actionPerformed(null));
			// The ping servlet must still answer with status 200 after the share is updated and
			// again after it is removed.
			assertEquals(200, ((java.net.HttpURLConnection) ping.openConnection()).getResponseCode());
			EventQueue.invokeAndWait(() -> share.removeShareAction.actionPerformed(null));
			assertEquals(200, ((java.net.HttpURLConnection) ping.openConnection()).getResponseCode());
		} finally {
			// Sharing is stopped in finally so the server's port is freed even on failure.
			EventQueue.invokeAndWait(() -> share.stopAction.actionPerformed(null));
		}
	}

	@Test
	@Order(8)
	void accountTypedInTheWizardIsKeptWhenItIsClosed() throws Exception {
		EventQueue.invokeAndWait(() -> frame.actions.showPublishWindowAction.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "publish")));
		JPublishWizard wizard = frame.publishWizard;
		JPublishWizard.AccountsStep step = wizard.accountsStep;
		// Add account..., an existing server
		EventQueue.invokeLater(() -> step.addAccountAction.actionPerformed(null));
		JAddAccountDialog add = showing(JAddAccountDialog.class);
		EventQueue.invokeAndWait(() -> {
			find(add.getContentPane(), javax.swing.JRadioButton.class).stream()
					.filter(r -> Msg.get("publish.useExisting").equals(r.getText())).findFirst().orElseThrow().doClick();
			add.okAction.actionPerformed(null);
		});
		AccountProfile account = step.accountList.getSelectedValue();
		assertEquals("", step.webRootDirectory.getText(), "an unset web root folder shows empty");
		// A port set under Advanced... after changing the protocol is kept
		EventQueue.invokeAndWait(() -> step.protocol.setSelectedItem(TransferProtocol.sftp));
		EventQueue.invokeLater(() -> step.advancedAction.actionPerformed(null));
		JAdvancedAccountSettingsDialog advanced = showing(JAdvancedAccountSettingsDialog.class);
		EventQueue.invokeAndWait(() -> {
			advanced.ftpPort.setText("2222");
			// Hiding the dialog ends its modal loop, and the typed port is kept.
			advanced.setVisible(false);
		});
		EventQueue.invokeAndWait(() -> {
			step.ftpServer.setText("ftp.example.test");
			step.ftpUser.setText("ann");
			step.webRootURL.setText("http://www.example.test/");
			// Clicking Close through its button, found by text, must save what was typed on the
			// account.
			find(wizard.getContentPane(), javax.swing.JButton.class).stream()
					.filter(b -> Msg.get("ui.close").equals(b.getText())).findFirst().orElseThrow().doClick();
		});
		assertFalse(wizard.isShowing());
		assertEquals("ftp.example.test", account.getFtpServer());
		// Reloading the accounts from storage proves the changes were written and not only held in
		// memory.
		AccountManager.getInstance().loadAccounts();
		AccountProfile saved = AccountManager.getInstance().findAccountByName(account.getName());
		assertEquals("ann", saved.getFtpUser());
		assertEquals("http://www.example.test/", saved.getWebRootURL());
		assertEquals("", saved.getFtpWebRootDirectory());
		assertEquals(TransferProtocol.sftp, saved.getProtocol());
		assertEquals(2222, saved.getFtpPort());
	}

	@Test
	@Order(9)
	void importedLocalAlbumGetsSlideImagesSettingsAndCaptions() throws Exception {
		// made by the console with the JSON data the import reads captions from
		new MileNixConsole(se.dradedex.util.BeanBinder.parseArgsOptions(new String[] {"-directory", dir.toString(), "-generateJSON", "true"}));
		Path album = dir.resolve("album");
		assertTrue(Files.readString(album.resolve("data1.json")).contains("A red square"));
		// With the lifeboat deleted the import must take images from the slides folder and
		// captions from the JSON.
		Files.delete(album.resolve("lifeboat.zip"));
		File projectDir = tmp.resolve("imported").toFile();
		EventQueue.invokeAndWait(() -> {
			try {
				RecoveryTool.recreateProjectFromAlbum(album.toFile(), projectDir);
			} catch (java.io.IOException ex) {
				throw new java.io.UncheckedIOException(ex);
			}
		});
		// The slide image is copied into the project folder under its own name.
		assertArrayEquals(Files.readAllBytes(album.resolve("slides/red.jpg")), Files.readAllBytes(projectDir.toPath().resolve("red.jpg")));
		assertTrue(new File(projectDir, "milenix-settings.jap").isFile());
		assertEquals(projectDir.getAbsolutePath(), frame.engine.getDirectory());
		assertEquals("A red square", frame.albumExplorer.getRootFolder().getChild("red.jpg").getComment());
	}

	@Test
	@Order(10)
	@SuppressWarnings("removal")
	void exitSavesTheWindowStateIntoDefaults() throws Exception {
		// Deleted first, so anything read from the file afterwards can only have come from the
		// exit.
		Files.deleteIfExists(MileNixFrame.defaultProjectFile.toPath());
		// System.exit ends doExit; a security manager turns it into an exception here
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		String[] exit = new String[1];
		try {
			EventQueue.invokeAndWait(frame::doExit);
		} catch (java.lang.reflect.InvocationTargetException ex) {
			// invokeAndWait wraps the exception, and its message carries the exit status.
			exit[0] = ex.getCause().getMessage();
		} finally {
			// Removed in finally so no later code runs under the security manager.
			System.setSecurityManager(null);
		}
		assertEquals("exit 0", exit[0]);
		java.util.Properties saved = se.dradedex.util.IO.readPropertyFile(MileNixFrame.defaultProjectFile);
		// The saved windowState must equal the frame's extended state at exit.
		assertEquals(String.valueOf(frame.getExtendedState()), saved.getProperty("windowState"));
		assertNotNull(saved.getProperty("dividerLocation"));
	}
}
