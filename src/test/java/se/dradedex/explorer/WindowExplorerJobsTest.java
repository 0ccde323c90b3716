/*
 * Drives the main MileNixFrame the way a user does. Key presses are sent through the focus
 * manager, and mouse presses are dispatched to thumbnails and the folder tree. Popup items are
 * found by their text. Each test calls open first, which builds a project of small JPEGs in a
 * temporary folder and waits until the explorer shows it. The tests then check the files on disk,
 * the album objects and the visible thumbnails. Work is pushed onto the AWT event queue and
 * followed by an empty invokeAndWait, so assertions run only after the queued events have been
 * handled.
 */
package se.dradedex.explorer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.milenix.filterManager.FilterList;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.JavaFXInit;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.MoreJobsTest;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.SettingsJobsTest;
import se.dradedex.milenix.TestProgram;

/** Arranging, browsing and effects in the main window, by its keys and popups. */
class WindowExplorerJobsTest {

	@TempDir
	Path tmp;
	Path dir;
	MileNixFrame frame;
	MileNixExplorer x;
	/**
	 * The platform's menu shortcut modifier, so "Ctrl+X" in the tests becomes Cmd+X where the
	 * platform uses Command.
	 */
	final int menu = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

	/** Opens the main window on a project of the given images */
	void open(String... images) throws Exception {
		// Writes one black 64 x 48 JPEG per path, creating subfolders such as "trip" on the way.
		// It then writes a project file that names the folder as its directory with the Plain
		// skin.
		TestProgram.use(tmp);
		dir = tmp.resolve("albums/Window");
		for (String n : images) {
			Files.createDirectories(dir.resolve(n).getParent());
			ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", dir.resolve(n).toFile());
		}
		// Backslashes become slashes because the project file is read in properties format, where
		// a backslash escapes the next character.
		Path jap = Files.writeString(dir.resolve("milenix-settings.jap"), "directory=" + dir.toString().replace("\\", "/") + "\nskin=Plain\n");
		JavaFXInit.ensureInitialzed();
		frame = new MileNixFrame(jap.toFile());
		x = frame.albumExplorer;
		// Waits until the explorer has one component per entry of the folder, counting subfolders
		// but not hidden names or the project file, so the view is fully loaded before any key is
		// pressed.
		SettingsJobsTest.waitFor(() -> x.getCurrentFolder() != null && x.explorer.getComponentCount() == dir.toFile().list((d, n) -> !n.startsWith(".") && !n.endsWith(".jap")).length);
		EventQueue.invokeAndWait(() -> frame.setVisible(true));
	}

	@AfterEach
	void close() throws Exception {
		EventQueue.invokeAndWait(frame::dispose);
	}

	/** A key press as the focus manager hands it to the focused component */
	void press(Component focused, int key, int modifiers) throws Exception {
		// invokeLater rather than invokeAndWait, so that a modal dialog opened by the key, such as
		// the delete confirmation, does not block the test. The dialog's own event loop still runs
		// the empty invokeAndWait below, which returns once the key has been handled.
		EventQueue.invokeLater(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(focused,
				new KeyEvent(focused, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, key, KeyEvent.CHAR_UNDEFINED)));
		EventQueue.invokeAndWait(() -> { });
	}

	MileNixObject click(AlbumObject ao) throws Exception {
		MileNixObject jao = x.explorer.getMileNixObject(ao);
		// A plain left press at (5, 5) selects the thumbnail. The component is returned so the
		// next key can go to it as the focused component.
		EventQueue.invokeAndWait(() -> jao.dispatchEvent(new MouseEvent(jao, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
		return jao;
	}

	List<String> shown() {
		// Names of only the visible thumbnails, sorted so the lists compare regardless of layout
		// order.
		return x.explorer.objects().filter(jao -> jao.isVisible()).map(jao -> jao.ao.getName()).sorted().collect(Collectors.toList());
	}

	@Test
	void newFolderCutPasteDeleteAndUndo() throws Exception {
		open("red.jpg", "green.jpg");
		AlbumObject root = x.getRootFolder();
		press(x.explorer, KeyEvent.VK_N, menu | InputEvent.SHIFT_DOWN_MASK);
		// The new folder is named "New folder"; the second one below gets "New folder-1" because
		// the first name is taken.
		AlbumObject folder = root.getChild("New folder");
		assertNotNull(folder, "Ctrl+Shift+N makes a folder");
		assertTrue(Files.isDirectory(dir.resolve("New folder")));

		press(click(root.getChild("red.jpg")), KeyEvent.VK_X, menu);
		press(click(folder), KeyEvent.VK_ENTER, 0);
		assertEquals(folder, x.getCurrentFolder());
		// Paste is not tried until the paste action has become enabled after the cut.
		SettingsJobsTest.waitFor(() -> x.pasteAction.isEnabled());
		press(x.explorer, KeyEvent.VK_V, menu);
		assertTrue(Files.isRegularFile(dir.resolve("New folder/red.jpg")), "pasted into the folder");
		assertFalse(Files.exists(dir.resolve("red.jpg")));
		assertNull(root.getChild("red.jpg"));

		// Backspace goes back up to the root, where the second new folder and the delete happen.
		press(x.explorer, KeyEvent.VK_BACK_SPACE, 0);
		press(x.explorer, KeyEvent.VK_N, menu | InputEvent.SHIFT_DOWN_MASK);
		press(click(root.getChild("New folder-1")), KeyEvent.VK_DELETE, 0);
		MoreJobsTest.answer(JOptionPane.YES_OPTION);
		// Drains the queue after the Yes answer so the deletion has finished before the disk is
		// checked.
		EventQueue.invokeAndWait(() -> { });
		assertFalse(Files.exists(dir.resolve("New folder-1")), "deleted");
		press(x.explorer, KeyEvent.VK_Z, menu);
		assertTrue(Files.isDirectory(dir.resolve("New folder-1")), "Ctrl+Z restores the deleted folder");
		assertNotNull(root.getChild("New folder-1"));
	}

	@Test
	void renameOnTheRootInTheTreePopupRenamesTheProjectFolder() throws Exception {
		open("red.jpg");
		// The watch for outside changes, which redraws the view a second after the project file is written, is off
		x.setEnableRefresh(false);
		// Right-click on the root in the folder tree, then Rename file...
		java.awt.Rectangle root = x.tree.getRowBounds(0);
		// The true argument marks the press as a popup trigger, which opens the tree node popup
		// for row 0, the root.
		EventQueue.invokeAndWait(() -> x.tree.dispatchEvent(new MouseEvent(x.tree, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK,
				root.x + 5, root.y + 5, 1, true, MouseEvent.BUTTON3)));
		AbstractButton rename = button(x.treeNodePopup, Msg.get("edit.renameFile") + "...");
		// doClick opens a modal input dialog, so it is queued and the dialog is answered from the
		// test thread.
		EventQueue.invokeLater(rename::doClick);
		MoreJobsTest.answer("Renamed", JOptionPane.OK_OPTION);
		Path renamed = tmp.resolve("albums/Renamed");
		assertTrue(Files.isRegularFile(renamed.resolve("red.jpg")), "the project's folder is renamed");
		assertFalse(Files.exists(dir));
		SettingsJobsTest.waitFor(() -> frame.statusBar.getText().startsWith("Renamed:"));
		// The status line names the renamed folder followed by its counts, built from the same
		// message key.
		assertEquals(Msg.get("ui.explorerStatus", "Renamed", 0, 1, 1, 0), frame.statusBar.getText(), "the status line shows the new name");
		File jap = renamed.resolve("milenix-settings.jap").toFile();
		// The .jap moved with the folder, and both the chooser's selected file and the saved
		// directory now point into the renamed folder.
		assertEquals(jap, frame.projectChooser.getSelectedFile());
		assertEquals(renamed.toString(), MileNixUtilities.importProject(jap).getProperty("directory"));
	}

	@Test
	void filterZoomIntoAFolderBackForwardAndUp() throws Exception {
		open("red.jpg", "green.jpg", "trip/blue.jpg");
		x.getRootFolder().getChild("red.jpg").setKeywords("sunset");
		// Ctrl+F shows the filter bar; a keyword entered there leaves only the image that has it, Esc shows all again
		press(x.explorer, KeyEvent.VK_F, menu);
		assertTrue(x.filterBar.isShowing());
		// postActionEvent fires the field's action listeners as Enter would, which applies the
		// keyword filter.
		EventQueue.invokeAndWait(() -> {
			x.filterBar.keywordsField.setText("sunset");
			x.filterBar.keywordsField.postActionEvent();
		});
		assertEquals(List.of("red.jpg"), shown());
		press(x.explorer, KeyEvent.VK_ESCAPE, 0);
		assertEquals(List.of("green.jpg", "red.jpg", "trip"), shown());
		// Ctrl+plus makes the thumbnails bigger
		MileNixObject red = x.explorer.getMileNixObject(x.getRootFolder().getChild("red.jpg"));
		int before = red.getPreferredSize().width;
		// The thumbnail's preferred width is read again after the key, since only a larger size
		// counts as zooming in.
		press(x.explorer, KeyEvent.VK_PLUS, menu);
		assertTrue(red.getPreferredSize().width > before);
		// Enter on the folder goes into it, Alt+Left back, Alt+Right forward again, Backspace up
		press(click(x.getRootFolder().getChild("trip")), KeyEvent.VK_ENTER, 0);
		assertEquals(List.of("blue.jpg"), shown());
		// Alt+Left and Alt+Right step through the folder history; Backspace then goes to the
		// parent folder, which is the root.
		press(x.explorer, KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK);
		assertEquals(List.of("green.jpg", "red.jpg", "trip"), shown());
		press(x.explorer, KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK);
		assertEquals(List.of("blue.jpg"), shown());
		press(x.explorer, KeyEvent.VK_BACK_SPACE, 0);
		assertEquals(x.getRootFolder(), x.getCurrentFolder());
	}

	@Test
	void shuffleAndExcludeInAnEmptyFolderDoNothing() throws Exception {
		open("red.jpg");
		press(x.explorer, KeyEvent.VK_N, menu | InputEvent.SHIFT_DOWN_MASK);
		AlbumObject folder = x.getRootFolder().getChild("New folder");
		press(click(folder), KeyEvent.VK_ENTER, 0);
		assertEquals(folder, x.getCurrentFolder());
		// The new folder is empty, so both actions below run with no thumbnails at all.
		assertEquals(0, x.explorer.getComponentCount());
		// invokeAndWait hands an exception thrown by the action back to the test
		ActionEvent e = new ActionEvent(x.explorer, ActionEvent.ACTION_PERFORMED, "");
		EventQueue.invokeAndWait(() -> x.shuffleSelectedAction.actionPerformed(e));
		EventQueue.invokeAndWait(() -> x.excludeSelectedAction.actionPerformed(e));
		assertEquals(0, x.explorer.getComponentCount());
	}

	@Test
	void folderTitleTypedBeforeSelectingAnotherFolderIsSaved() throws Exception {
		open("A/red.jpg", "B/green.jpg");
		AlbumObject a = x.getRootFolder().getChild("A");
		AlbumObject b = x.getRootFolder().getChild("B");
		// The title field of the folder panel, typed into while the focus stays there
		JTextComponent title = (JTextComponent) ((Container) x.folderPropertyPanel.getComponent(0)).getComponent(1);
		EventQueue.invokeAndWait(() -> x.selectNode(a));
		EventQueue.invokeAndWait(() -> title.setText("Holiday"));
		// Selecting B must store the text typed for A, even though the field never lost focus. The
		// panel is then refilled with B's empty title.
		EventQueue.invokeAndWait(() -> x.selectNode(b));
		assertEquals("Holiday", a.getTitle());
		assertEquals("", title.getText(), "the panel now shows B");
	}

	/** The enabled button or menu item with the given text under c */
	static AbstractButton button(Component c, String text) {
		if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()) && c.isEnabled()) {
			return (AbstractButton) c;
		}
		Component[] children = c instanceof javax.swing.JMenu ? ((javax.swing.JMenu) c).getMenuComponents() : ((java.awt.Container) c).getComponents();
		for (Component child : children) {
			AbstractButton b = button(child, text);
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	@Test
	void effectFromThePopupIsPreviewedAppliedAndInTheMadeSlide() throws Exception {
		TestProgram.use(tmp);
		// Plugins are loaded first so the Thistle effect is in the Effects menu.
		TestProgram.loadPlugins();
		open("a.jpg", "b.jpg");
		BufferedImage white = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		white.getGraphics().fillRect(0, 0, 64, 48);
		// a.jpg is overwritten after the window opened, so the effect works on this image's pixels
		// rather than on the black one written by open.
		ImageIO.write(white, "jpg", dir.resolve("a.jpg").toFile());
		// a right click on a.jpg, then Effects > Thistle in its popup
		MileNixObject a = x.explorer.getMileNixObject(x.getRootFolder().getChild("a.jpg"));
		EventQueue.invokeAndWait(() -> a.dispatchEvent(new MouseEvent(a, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3)));
		EventQueue.invokeAndWait(() -> button(x.componentPopup, "Thistle").doClick());
		EventQueue.invokeAndWait(() -> { });
		assertTrue(x.isEditMode());
		BufferedImage preview = (BufferedImage) ((ImageIcon) ((JLabel) x.editor.getImageComponent()).getIcon()).getImage();
		Color c = new Color(preview.getRGB(preview.getWidth() / 2, preview.getHeight() / 2));
		// A red value well above blue at the centre of the preview shows that the yellowing effect
		// has been applied.
		assertTrue(c.getRed() - c.getBlue() > 40, "yellowed preview: " + c);

		EventQueue.invokeAndWait(() -> button(x.editor, Msg.get("filters.filterManager.apply")).doClick());
		assertTrue(x.getRootFolder().getChild("a.jpg").getProperties().get(AlbumObjectProperties.FILTER_LIST) instanceof FilterList);
		// Make is started only once its action is enabled. The output folder is built from the
		// engine's directory and output directory.
		SettingsJobsTest.waitFor(() -> frame.actions.makeAction.isEnabled());
		EventQueue.invokeAndWait(() -> frame.actions.makeAction.actionPerformed(null));
		Path out = Path.of(frame.engine.getDirectory(), frame.engine.getOutputDirectory());
		// Waits for both index.html and the end of the make, so the slide is fully written before
		// it is read.
		SettingsJobsTest.waitFor(() -> Files.exists(out.resolve("index.html")) && !frame.engine.isMakingAlbum());
		// (32, 24) is the centre of the 64 x 48 slide.
		Color made = new Color(ImageIO.read(out.resolve("slides/a.jpg").toFile()).getRGB(32, 24));
		assertTrue(made.getRed() - made.getBlue() > 40, "yellowed slide: " + made);
	}
}
