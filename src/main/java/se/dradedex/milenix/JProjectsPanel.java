/*
 * Shows a gallery of album projects as tiles in a flow layout, each with a thumbnail of the
 * project's rendered web page, inside one shared dialog that is built on first use. Tiles come
 * either from the manager's project list or from folders under the configured albums location, and
 * are then sorted by the ordering chosen in the combo box. A thumbnail loads on first paint. An
 * existing preview image is shown at once. When there is no preview, or it is older than the last
 * make date, a task is queued on a pool whose threads each own an offscreen JavaFX WebView. That
 * task loads the page, reloads it once, snapshots it, saves it as a JPEG and sets it as the icon.
 * Selection lives in one field and is announced as a "selectedFile" property change, and opening a
 * project sends "fileChosen" action events. Hiding the panel shuts the pool down, and showDialog
 * replaces it.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Worker;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Scene;
import javafx.scene.image.WritableImage;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.imageio.ImageIO;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import se.dradedex.component.JSmartDialog;
import se.dradedex.component.RetinaIcon;
import se.dradedex.component.RiverLayout;
import se.dradedex.explorer.SmartFlowLayout;
import se.dradedex.util.BlockingLifoQueue;
import se.dradedex.util.LambdaAction;

public class JProjectsPanel extends JPanel {

	/**
	 * The gap between the project objects.
	 */
	public final static int ITEM_GAP = 10;

	/**
	 * The factor that the preview image is scaled down by.
	 */
	public final static double BROWSER_SCALE = 3.2;

	/**
	 * The size of the browser window.
	 */
	public final static int BROWSER_WIDTH = 1024;
	public final static int BROWSER_HEIGHT = 768;

	/**
	 * Size of thumbnails.
	 */
	public final static int THUMB_WIDTH = (int) (BROWSER_WIDTH / BROWSER_SCALE);
	/**
	 * 1024 / 3.2 = 320.0 and 768 / 3.2 = 240.0, so thumbnails are 320 x 240.
	 */
	public final static int THUMB_HEIGHT = (int) (BROWSER_HEIGHT / BROWSER_SCALE);

	/**
	 * The file name for the saved preview.
	 */
	public static final String PREVIEW_FILE_NAME = "preview.jpg";

	/**
	 * Creates the thread pool to be used for creating album previews.
	 *
	 * @return a pool of six preview renderer threads
	 */
	private static ThreadPoolExecutor createPreviewExecutorPool() {
		// Six threads at most. Every worker is a WebPreviewThread, which the render task in
		// loadProjectPreview relies on when it casts Thread.currentThread().
		ThreadPoolExecutor executor = new ThreadPoolExecutor(6, 6, 5, TimeUnit.SECONDS, new BlockingLifoQueue<Runnable>(), r -> new WebPreviewThread(r));
		// Idle threads end after 5 seconds, so the pool can shrink to zero, and each new thread
		// boots its own browser again in init.
		executor.allowCoreThreadTimeOut(true);
		return executor;
	}

	/**
	 * The labels are computed once, when the class is initialised. The MY_ALBUMS label is the
	 * configured path at that moment, while setLocation reads the configuration again each time.
	 */
	enum Location {
		RECENT_PROJECTS("<" + Msg.get("prefs.projectsByUse") + ">"),
		MY_ALBUMS(Config.getConfig().getMyAlbumsLocation());

		private String s;

		Location(String s) {
			this.s = s;
		}

		@Override
		public String toString() {
			return s;
		}
	}

	/**
	 * The size to be used for the browser to load the pages.
	 */
	final static Dimension BROWSER_SIZE =
			new Dimension(BROWSER_WIDTH, BROWSER_HEIGHT);
	/**
	 * Not final; it is shared as every thumbnail label's preferred size and as the size requested
	 * for placeholder icons.
	 */
	static Dimension THUMB_SIZE = new Dimension(
			THUMB_WIDTH, THUMB_HEIGHT);

	/**
	 * Thread used to generate previews.
	 */
	private static class WebPreviewThread extends Thread {
		/**
		 * Browser and stage are created on the FX thread by init and are then used from both this
		 * worker and FX callbacks.
		 */
		WebView browser;
		/**
		 * Run on the FX thread each time a page other than about:blank finishes loading; each
		 * render task replaces it with its own callback.
		 */
		Runnable onPageLoaded;

		public Runnable getOnPageLoaded() {
			return onPageLoaded;
		}

		public void setOnPageLoaded(Runnable onPageLoaded) {
			this.onPageLoaded = onPageLoaded;
		}
		Stage stage;

		/**
		 * Run once, at thread start. It blocks this worker until the FX thread has built a 1024 x
		 * 768 stage with a WebView, shown it behind other windows, and finished loading the blank
		 * page.
		 */
		Runnable init = () -> {
			CountDownLatch latch = new CountDownLatch(1);
			Platform.runLater(() -> {
				stage = new Stage();
				stage.setTitle("Preview");
				browser = new WebView();
				Scene scene = new Scene(browser, BROWSER_SIZE.width, BROWSER_SIZE.height);
				stage.setScene(scene);
				stage.show();
				stage.toBack();
				// A finished blank page only releases the boot latch, so the preview callback
				// fires just for real pages.
				browser.getEngine().getLoadWorker().stateProperty().addListener((ChangeListener<Worker.State>) (observable, oldValue, newValue) -> {
					if (newValue == Worker.State.FAILED) {
						throw new RuntimeException("Browser error. Restarting thread");
					}
					else if (browser.getEngine().getLocation().equals("about:blank")) {
						// Boot stub page loaded
						if (newValue == Worker.State.SUCCEEDED) {
							latch.countDown();
						}
					}
					else {
						// Page to be previewed loaded
						if (newValue == Worker.State.SUCCEEDED && onPageLoaded != null) {
							onPageLoaded.run();
						}
					}
				});
				// Loading the blank page is what reaches SUCCEEDED at about:blank and counts the
				// latch down; without it latch.await() would never return.
				browser.getEngine().load("about:blank");
			});
			try {
				// Wait for browser to be initialized on the FX thread
				latch.await();
			}
			catch (InterruptedException ex) {
				// On interrupt the wait is only logged, and run goes on into the pool's worker
				// loop.
				Logger.getLogger(JProjectsPanel.class.getName()).log(Level.SEVERE, null, ex);
			}
		};

		public WebPreviewThread(Runnable target) {
			super(target, "Web Preview Renderer");
		}

		@Override
		public void run() {
			// init is cleared after use so it runs only once per thread.
			if (init != null) {
				init.run();
				init = null;
			}
			try {
				// This runs the executor's worker loop, so the finally clause closes the stage
				// only when the thread ends, for example after the idle timeout.
				super.run();
			}
			finally {
				cleanup();
			}
		}

		@Override
		public void interrupt() {
			// shutdownNow on the pool interrupts workers, and this also closes their offscreen
			// stage right away.
			super.interrupt();
			cleanup();
		}

		private void cleanup() {
			// Runs on the FX thread: it closes the window and loads null to stop the current page.
			Platform.runLater((Runnable) () -> {
				stage.close();
				browser.getEngine().load(null);
			});
		}
	}

	Location location = Location.RECENT_PROJECTS;

	/**
	 * Not final: showDialog puts a fresh pool here once the old one has been shut down by hiding
	 * the panel.
	 */
	ThreadPoolExecutor previewPool = createPreviewExecutorPool();

	/**
	 * The single selected tile. After setLocation rebuilds the tiles, it is mapped to the new tile
	 * by project file.
	 */
	private JProjectObject selectedObject;

	/**
	 * Copy on write: add and remove replace the list, so fireActionPerformed iterates a snapshot
	 * that listener changes cannot disturb.
	 */
	private ArrayList<ActionListener> listeners = new ArrayList<>();
	private KeyNavigator<JProjectObject> keyNavigator = new KeyNavigator<>(this);

	/**
	 * Type-ahead search: it searches from the current selection and beeps when no tile name
	 * matches the typed prefix.
	 */
	private TypeNavigator typeNavigator = new TypeNavigator(this) {

		@Override
		public String getFocusedName() {
			return selectedObject != null ? selectedObject.getName() : "";
		}

		@Override
		public void focusNextMatching(String prefix) {
			JProjectObject next = keyNavigator.nextMatching(selectedObject, prefix);
			if (next != null) {
				selectObject(next);
			}
			else {
				Toolkit.getDefaultToolkit().beep();
			}
		}
	};

	Comparator<JProjectObject> byName = (c1, c2) -> c1.project.getName().compareToIgnoreCase(c2.project.getName());

	/**
	 * Opens the selected project's index page in the frame's browser only if the file exists.
	 * IOException from getIndexFile or toURL is rethrown unchecked.
	 */
	LambdaAction previewAction = new LambdaAction(Msg.get("ui.preview"), () -> {
		try {
			File indexFile = selectedObject != null ? selectedObject.project.getIndexFile() : null;
			if (indexFile != null && indexFile.exists()) {
				MileNixContext.getInstance().getFrame().openInBrowser(indexFile.toURI().toURL(), null);
			}
		}
		catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	});

	/**
	 * Deletes the cached preview and clears the icon and loader. The next paint then finds
	 * thumbLoader null and no icon, sets a placeholder and queues a new render. It assumes a
	 * selection, which the popup's mouse press has already made.
	 */
	LambdaAction reloadAction = new LambdaAction(Msg.get("ui.reload"), () -> {
		//Locate project thumbnail and delete it
		AlbumObject root = selectedObject.project.getRootFolder();
		File mileNixDir = new File(root.getFile(), ".milenix");
		File previewFile = new File(mileNixDir, PREVIEW_FILE_NAME);
		previewFile.delete();

		//Reload preview icon
		selectedObject.thumb.setIcon(null);
		selectedObject.thumbLoader = null;
		selectedObject.repaint();
	});

	public JProjectsPanel() {
		setFocusable(true);
		setLayout(new SmartFlowLayout(FlowLayout.LEADING,
				ITEM_GAP, ITEM_GAP));
		// When shown, the panel takes focus and reapplies the selection so it is scrolled to and
		// focused. When hidden, the pool is shut down, which interrupts running renders.
		addHierarchyListener(e -> {
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
				if (isShowing()) {
					requestFocusInWindow();
					if (selectedObject != null) {
						selectObject(selectedObject);
					}
				}
				else {
					previewPool.shutdownNow();
				}
			}
		});
	}

	/**
	 * Discards all tiles and rebuilds them for the given location. Projects that fail to load are
	 * logged and skipped. In MY_ALBUMS a missing folder makes listFiles return null, leaving the
	 * panel empty.
	 */
	public void setLocation(Location location) {
		this.location = location;
		removeAll();
		switch (location) {
			case RECENT_PROJECTS:
				MileNixManager mgr = MileNixContext.getInstance().getFrame().albumExplorer.albumManager;
				for (AlbumProject ap : mgr.getProjects()) {
					try {
						add(new JProjectObject(ap));
					}
					catch (IOException ex) {
						Logger.getLogger(JProjectsPanel.class.getName()).log(Level.SEVERE, null, ex);
					}
				}
				break;

			case MY_ALBUMS:
				File[] files = new File(Config.getConfig().getMyAlbumsLocation()).listFiles();
				if (files != null) {
					for (File f : files) {
						if (isProjectDir(f)) {
							try {
								add(new JProjectObject(new File(f, "milenix-settings.jap")));
							}
							catch (IOException ex) {
								Logger.getLogger(JProjectsPanel.class.getName()).log(Level.SEVERE, null, ex);
							}
						}
					}
				}
				break;
		}
		// Sorting uses the shared static combo's current choice, so a rebuild keeps the ordering
		// shown in the dialog.
		orderBy((Config.ProjectOrdering) projectOrdering.getSelectedItem());
		validate();

		if (selectedObject != null) {
			// The old tile object is gone, so the selection is found again by project file. If it
			// is no longer present, the view scrolls to the top left.
			JProjectObject sel = getProject(selectedObject.project.getProjectFile());
			if (sel != null) {
				selectObject(sel);
				return;
			}
		}
		//No selection
		scrollRectToVisible(new Rectangle(ITEM_GAP, ITEM_GAP));
	}

	/**
	 * Casts every child, so the panel must hold only project tiles.
	 */
	private List<JProjectObject> getObjects() {
		ArrayList<JProjectObject> list = new ArrayList<>();
		for (Component c : getComponents()) {
			list.add((JProjectObject) c);
		}
		return list;
	}

	private void setObjects(List<JProjectObject> list) {
		removeAll();
		for (JProjectObject p : list) {
			add(p);
		}
		validate();
	}

	private void reorder(Comparator<JProjectObject> comparator) {
		// Sorting and re-adding happen under the tree lock so layout cannot see a half-rebuilt
		// child list; Collections.sort is stable, so equal keys keep their order.
		synchronized (getTreeLock()) {
			List<JProjectObject> objects = getObjects();
			Collections.sort(objects, comparator);
			setObjects(objects);
		}
	}

	/**
	 * Ordering by use sorts recent projects by ascending added count. Elsewhere it sorts newest
	 * first by last-modified time.
	 */
	private void orderBy(Config.ProjectOrdering ordering) {
		switch (ordering) {
			case projectsByUse:
				if (location == Location.RECENT_PROJECTS) {
					reorder((c1, c2) -> c1.project.getAddedCount() - c2.project.getAddedCount());
				}
				else {
					// Times are cut to seconds before subtracting, so the int cast stays in range
					// for gaps up to about 68 years. Example: 5,000,000 ms and 3,000,000 ms give
					// 3000 - 5000 = -2000, so the newer tile sorts first.
					reorder((c1, c2) -> (int) (c2.project.getLastModified() / 1000 - c1.project.getLastModified() / 1000)); // Newest first
				}
				break;
			case projectsByName:
				reorder(byName);
				break;
			case projectsByReverseName:
				reorder(byName.reversed());
				break;
		}
	}

	private void go(KeyNavigator.Direction direction) {
		// With no neighbour in that direction the selection stays where it is.
		JProjectObject dest = keyNavigator.getNeigbour(selectedObject, direction);
		if (dest != null) {
			selectObject(dest);
		}
	}

	/**
	 * Returns the file that is currently selected.
	 *
	 * @return the selected file
	 */
	public File getSelectedFile() {
		return selectedObject != null ? selectedObject.project.getProjectFile() : null;
	}

	/**
	 * Sets the file that is currently selected.
	 *
	 * @param selectedFile the file to be selected
	 */
	public void setSelectedFile(File selectedFile) {
		// A null or unknown file matches no tile, so the selection is cleared and a change to null
		// is announced.
		selectObject(getProject(selectedFile));
	}

	/**
	 * Linear scan that returns the first tile whose project file equals f. A null f matches
	 * nothing.
	 */
	private JProjectObject getProject(File f) {
		for (Component comp : getComponents()) {
			JProjectObject po = (JProjectObject) comp;
			if (po.project.getProjectFile().equals(f)) {
				return po;
			}
		}
		return null;
	}

	/**
	 * The old tile is deselected before the field changes, so at most one tile carries the
	 * selected border. The property change is skipped by Swing when old and new files are equal
	 * and non-null.
	 */
	private void selectObject(JProjectObject object) {
		File oldSelectedFile = null;
		File newSelectedFile = null;
		if (selectedObject != null) {
			oldSelectedFile = selectedObject.project.getProjectFile();
			selectedObject.setSelected(false);
		}
		selectedObject = object;
		if (selectedObject != null) {
			newSelectedFile = selectedObject.project.getProjectFile();
			selectedObject.setSelected(true);
			scrollRectToVisible(selectedObject.getBounds());
			selectedObject.requestFocusInWindow();
		}
		firePropertyChange("selectedFile", oldSelectedFile, newSelectedFile);
	}

	/**
	 * A folder counts as a project only when it directly contains milenix-settings.jap.
	 */
	private boolean isProjectDir(File f) {
		File projectFile = new File(f, "milenix-settings.jap");
		return f.isDirectory() && projectFile.exists();
	}

	/**
	 * Adds an ActionListener. The listener will receive an action event with the command "fileChosen" when a project is
	 * double-clicked or opened from the popup menu. The source of the event is this panel.
	 *
	 * @param listener the ActionListener to add
	 */
	public void addActionListener(ActionListener listener) {
		ArrayList<ActionListener> newList = new ArrayList<>(listeners);
		newList.add(listener);
		listeners = newList;
	}

	/**
	 * Removes an ActionListener previously added with addActionListener.
	 *
	 * @param listener the ActionListener to remove
	 */
	public void removeActionListener(ActionListener listener) {
		ArrayList<ActionListener> newList = new ArrayList<>(listeners);
		newList.remove(listener);
		listeners = newList;
	}

	/**
	 * The modifiers come from MouseEvent.getModifiersEx, so listeners must test the *_DOWN_MASK
	 * bits, as showDialog does.
	 */
	protected void fireActionPerformed(int modifiers) {
		for (Iterator<ActionListener> it = listeners.iterator(); it.hasNext();) {
			it.next().actionPerformed(new ActionEvent(this, 0, "fileChosen", modifiers));
		}
	}

	/**
	 * Static, so one ordering choice is shared by the dialog and every setLocation call.
	 */
	private static JComboBox<Config.ProjectOrdering> projectOrdering = new JComboBox<>(Config.ProjectOrdering.values());

	/**
	 * Recurses into child containers and invalidates leaf components that are still valid, then
	 * the container itself, all under the tree lock.
	 */
	private static void invalidateTree(Container container) {
		synchronized (container.getTreeLock()) {
			Component[] children = container.getComponents();
			for (Component child : children) {
				if (child instanceof Container) {
					invalidateTree((Container) child);
				}
				else if (child.isValid()) {
					child.invalidate();
				}
			}
			if (container.isValid()) {
				container.invalidate();
			}
		}
	}

	/**
	 * Both are created on the first showDialog call and reused afterwards, so the dialog keeps its
	 * location and ordering between openings.
	 */
	private static JSmartDialog theDialog;
	private static JProjectsPanel projectsPanel;

	/**
	 * Each call replaces a shut-down pool, rebuilds the recent list in the configured order when
	 * that location is active, selects the chooser's current file and shows the dialog.
	 */
	public static void showDialog(MileNixFrame window) {
		Tracer.getInstance().trace("open project gallery");
		if (theDialog == null) {
			projectsPanel = new JProjectsPanel();

			theDialog = new JSmartDialog(window, Msg.get("ui.projectGallery"));

			// load the selected project when confirmed, just close when cancelled
			theDialog.registerActions(new LambdaAction(ae -> {
				theDialog.setVisible(false);
				File selectedFile = projectsPanel.getSelectedFile();
				if (selectedFile != null) {
					window.loadProject(projectsPanel.getSelectedFile());
				}
			}),
					new LambdaAction(ae -> {
						theDialog.setVisible(false);
					}));

			// load project when opened from the panel; keep the dialog open if Shift or Alt is held
			projectsPanel.addActionListener(ae -> {
				if ((ae.getModifiers() & (InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK)) == 0) {
					theDialog.setVisible(false);
				}
				window.loadProject(projectsPanel.getSelectedFile());
			});

			JScrollPane scroller = new JScrollPane(projectsPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scroller.getVerticalScrollBar().setUnitIncrement(Config.getConfig().getExplorerScrollSpeed());

			// Set up key bindings for scroll panel
			InputMap im = scroller.getInputMap(JComponent.WHEN_FOCUSED);
			// Shift+arrow keeps the scroll action names but binds them to moving the selection
			// between tiles.
			im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_DOWN_MASK), "unitScrollUp");
			im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK), "unitScrollDown");
			im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK), "unitScrollLeft");
			im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK), "unitScrollRight");
			ActionMap am = scroller.getActionMap();
			am.put("unitScrollUp", new LambdaAction<>(ae -> {
				projectsPanel.go(KeyNavigator.Direction.NORTH);
			}));
			am.put("unitScrollDown", new LambdaAction<>(ae -> {
				projectsPanel.go(KeyNavigator.Direction.SOUTH);
			}));
			am.put("unitScrollLeft", new LambdaAction<>(ae -> {
				projectsPanel.go(KeyNavigator.Direction.WEST);
			}));
			am.put("unitScrollRight", new LambdaAction<>(ae -> {
				projectsPanel.go(KeyNavigator.Direction.EAST);
			}));

			JPanel content = new JPanel(new BorderLayout());

			JPanel top = new JPanel(new RiverLayout());
			top.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
			top.add(new JLabel(Msg.get("ui.location")));

			JComboBox locations = new JComboBox<Location>(Location.values());
			// Choosing a location rebuilds every tile, so all thumbnails load again.
			locations.addActionListener(ae -> projectsPanel.setLocation((Location) locations.getSelectedItem()));
			top.add(locations);

			top.add(new JLabel(Msg.get("edit.orderBy")));
			// Changing the ordering only re-sorts the existing tiles, so their thumbnails are
			// kept.
			projectOrdering.addActionListener(ae -> projectsPanel.orderBy((Config.ProjectOrdering) projectOrdering.getSelectedItem()));
			top.add(projectOrdering);
			content.add(top, BorderLayout.NORTH);

			content.add(scroller, BorderLayout.CENTER);

			theDialog.getContentPane().add(content);
			theDialog.setPreferredSize(new Dimension(1040, 740));
			theDialog.pack();
		}

		// Hiding the dialog shuts the pool down, so a later opening needs a new pool before
		// anything can render.
		if (projectsPanel.previewPool.isShutdown()) {
			projectsPanel.previewPool = createPreviewExecutorPool();
			// Previews queued on the old pool will never run, so let the next paint load them again.
			for (JProjectObject po : projectsPanel.getObjects()) {
				po.thumbLoader = null;
				// A render interrupted between page load and reload can leave this flag true,
				// which would make the next page load snapshot without reloading.
				po.reloading = false;
			}
		}

		if (projectsPanel.location == Location.RECENT_PROJECTS) {
			// Reload the projects in the configured order
			projectOrdering.setSelectedItem(Config.getConfig().getProjectOrdering());
			// Called even when this location is already shown, so the recent list is reread and
			// re-sorted on every opening.
			projectsPanel.setLocation(Location.RECENT_PROJECTS);
		}
		// The gallery starts with the main project chooser's file selected, or with none if that
		// file is not listed.
		projectsPanel.setSelectedFile(window.projectChooser.getSelectedFile());

		theDialog.setVisible(true);
	}

	/**
	 * Locale default date style, used for the date in each tile's label.
	 */
	private static final DateFormat dateFormat = DateFormat.getDateInstance();

	/**
	 * One project tile: a thumbnail above a name and date label. Its border shows selection, a
	 * press selects it and a left double click asks to open it.
	 */
	class JProjectObject extends JComponent {

		/**
		 * Set on the FX thread between the first load and its reload, so the callback can tell
		 * which load finished.
		 */
		private boolean reloading;
		/**
		 * Placeholder from the project's representing album object. While it is showing, paint may
		 * request a real preview again.
		 */
		private ImageIcon tmpIcon;
		/**
		 * Non-null once a render was queued, which stops every paint from queueing another. Reload
		 * and a new pool reset it.
		 */
		private Future thumbLoader;

		JLabel thumb = new JLabel() {

			@Override
			protected void paintComponent(Graphics g) {
				// Loads only when no task is pending and there is no real icon yet. A fresh cached
				// preview sets a real icon without a task, so later paints do nothing.
				if (thumbLoader == null && (thumb.getIcon() == null || thumb.getIcon() == tmpIcon)) {
					loadProjectPreview();
				}
				super.paintComponent(g);
			}

			@Override
			public Dimension getPreferredSize() {
				return THUMB_SIZE;
			}

			private void setThumbImage(BufferedImage read) {
				// A component that is not displayable has no graphics configuration, and then the
				// icon is left unchanged.
				GraphicsConfiguration gc = getGraphicsConfiguration();
				if (gc != null) {
					// Hi-dpi support: draw into an image twice the thumbnail size to be used with the hi-dpi icon.
					BufferedImage bi = gc.createCompatibleImage(THUMB_WIDTH * 2, THUMB_HEIGHT * 2);
					Graphics2D g = bi.createGraphics();
					g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					// Scales to twice the label's current size, 640 x 480 when it has its
					// preferred 320 x 240, with bilinear filtering.
					g.drawImage(read, 0, 0, thumb.getWidth() * 2, thumb.getHeight() * 2, null);
					g.dispose();

					thumb.setIcon(new RetinaIcon(bi));
					tmpIcon = null;
				}
			}

			// Example: a preview modified at 2000 with lastMadeDate 1500 is shown and kept. At
			// 1000 it is shown but a new render is queued. With no preview, a placeholder is set
			// once and a render is queued.
			private void loadProjectPreview() {
				try {
					AlbumObject root = project.getRootFolder();
					File indexFile = project.getIndexFile();
					File mileNixDir = new File(root.getFile(), ".milenix");
					File previewFile = new File(mileNixDir, PREVIEW_FILE_NAME);

					AlbumObjectProperties props = root.getProperties();
					long lastMadeDate = props.get("lastMadeDate", Long.valueOf(0));
					if (previewFile.exists()) {
						setThumbImage(ImageIO.read(previewFile));
						if (previewFile.lastModified() > lastMadeDate) {
							// There is an up to date preview
							return;
						}
					}
					else if (thumb.getIcon() == null) { // Only set temp image once
						// Set a tmp. icon until we have a preview image
						AlbumObject rep = root.getRepresentingAlbumObject(true);
						if (rep != null) {
							tmpIcon = rep.getRepresentingIcon(THUMB_SIZE, true);
							thumb.setIcon(tmpIcon);
						}
					}
					// If the index file is missing the task ends at once, but the loader stays
					// set, so it is not retried on the next paint.
					thumbLoader = previewPool.submit(() -> {
						if (indexFile != null && indexFile.exists()) {
							WebPreviewThread previewThread = (WebPreviewThread) Thread.currentThread();
							CountDownLatch latch = new CountDownLatch(1);
							// The first finished load triggers one reload. The second one
							// schedules the snapshot and then resets the flag for the next render.
							previewThread.setOnPageLoaded(() -> {
								if (!reloading) {
									// The initial load. Reload once before taking the snapshot.
									reloading = true;
									previewThread.browser.getEngine().reload();
								}
								else {
									// The reloaded page. Take the snapshot after a short delay.
									reloading = false;
									// Waits 800 ms after the reload finishes before taking the
									// snapshot.
									Timeline timeline = new Timeline(new KeyFrame(Duration.millis(800), ae -> {
										try {
											WritableImage wi = previewThread.browser.snapshot(null, null);
											BufferedImage read = SwingFXUtils.fromFXImage(wi, null);
											try {
												// mkdir creates .milenix if missing, and its result
												// is ignored. A failed write is logged, but the
												// snapshot still becomes the icon.
												mileNixDir.mkdir();
												ImageIO.write(toGBR(read), "jpeg", previewFile);
											}
											catch (IOException ex) {
												Logger.getLogger(JProjectObject.class.getName()).log(Level.SEVERE, null, ex);
											}
											setThumbImage(read);
										}
										finally {
											// Counted down in finally so the worker is freed even
											// if the snapshot throws.
											latch.countDown();
										}
									}));
									timeline.play();
								}
							});
							Platform.runLater((Runnable) () -> {
								try {
									// The stage is shown again if it has been hidden, then sent
									// behind other windows before the page loads.
									if (!previewThread.stage.isShowing()) {
										previewThread.stage.show();
										previewThread.stage.toBack();
									}
									previewThread.browser.getEngine().load(indexFile.toURI().toURL().toExternalForm());
								}
								catch (MalformedURLException ex) {
									Logger.getLogger(JProjectsPanel.class.getName()).log(Level.SEVERE, null, ex);
								}
							});
							try {
								// Wait for the thumbnail to be finished before returning
								latch.await();
							}
							catch (InterruptedException ex) {
								// Probably closing panel. Ignore.
							}
						}
					});
				}
				catch (IOException ex) {
					// When the error happens before the task is queued, thumbLoader stays null and
					// the next paint tries again.
					ex.printStackTrace(System.err);
				}
			}

			private RenderedImage toGBR(BufferedImage read) {
				// Copies into a three-byte BGR image, which has no alpha channel, before it is
				// written as JPEG.
				BufferedImage bgr = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
				Graphics2D g = bgr.createGraphics();
				g.drawImage(read, 0, 0, null);
				g.dispose();
				return bgr;
			}
		};

		JLabel nameLabel = new JLabel();
		private boolean selected = false;
		private AlbumProject project;

		public File getProjectFile() {
			return project.getProjectFile();
		}

		public JProjectObject(File projectFile) throws IOException {
			this(new AlbumProject(projectFile));
		}

		public JProjectObject(AlbumProject ap) throws IOException {
			project = ap;
			setLayout(new BorderLayout());
			setSelected(false);
			setFocusable(false);
			// For example "Album - " followed by the last-modified date in the default date style.
			nameLabel.setText(project.getName() + " - " + dateFormat.format(new Date(project.getLastModified())));
			setToolTipText(project.getLongName());

			add(thumb, BorderLayout.CENTER);
			JPanel labelPanel = new JPanel(new FlowLayout());
			labelPanel.add(nameLabel);
			add(labelPanel, BorderLayout.SOUTH);
			// The popup trigger is checked on both press and release, because platforms report it
			// on different events.
			addMouseListener(new MouseAdapter() {

				@Override
				public void mouseReleased(MouseEvent e) {
					handlePopup(e);
				}

				@Override
				public void mousePressed(MouseEvent e) {
					selectObject(JProjectObject.this);

					if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
						fireActionPerformed(e.getModifiersEx());
					}
					// Tiles are not focusable, so focus goes back to the panel that holds the key
					// and type-ahead handling.
					JProjectObject.this.getParent().requestFocusInWindow();
					handlePopup(e);
				}

				private boolean handlePopup(MouseEvent e) {
					boolean isTrigger = e.isPopupTrigger();
					if (isTrigger) {
						// Project popup
						JPopupMenu popup = new JPopupMenu();
						// Reuses the modifiers of the click that opened the popup, so Shift or Alt
						// held then also keeps the dialog open.
						popup.add(new LambdaAction(Msg.get("edit.open"), ae -> {
							fireActionPerformed(e.getModifiersEx());
						}));
						try {
							// The press has already selected this tile, so the check applies to
							// the project whose popup is open.
							File indexFile = selectedObject != null ? selectedObject.project.getIndexFile() : null;
							previewAction.setEnabled(indexFile != null && indexFile.exists());
						}
						catch (IOException ex) {
							previewAction.setEnabled(false);
						}
						popup.add(previewAction);
						popup.add(reloadAction);

						popup.setLocation(e.getPoint());
						popup.show((Component) e.getSource(), e.getPoint().x, e.getPoint().y);
					}
					return isTrigger;
				}
			});
		}

		@Override
		public String getName() {
			// NFC form is what the type navigator reads as the focused name, so composed and
			// decomposed spellings compare alike.
			return Normalizer.normalize(project.getName(), Normalizer.Form.NFC);
		}

		private void setSelected(boolean b) {
			// Only the border shows the state; the caller keeps the selected-tile field in sync.
			selected = b;
			setBorder(selected ? MileNixBorders.createSelectedImageBorder() : MileNixBorders.createImageBorder());
		}

		public boolean isSelected() {
			return selected;
		}
	}

}
