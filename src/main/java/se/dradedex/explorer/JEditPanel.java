package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.ReadOnlyBooleanWrapper;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterManager;
import net.milenix.filterManager.FilterManagerFriend;
import net.milenix.filterManager.FilterViews;
import net.milenix.filterManager.MileNixImageFilter;
import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.EditListener;
import se.dradedex.milenix.EditListener2;
import se.dradedex.milenix.EditPanel;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.event.ImageListener;
import se.dradedex.util.Debug;

/**
 * Edit mode: one object's image with its filters (tools and effects, undo and redo), and its
 * caption below. The filters are kept in the object's properties and applied on album making.
 * Skins and plugins add tabs beside the caption and panels below it, and follow the edited object
 * as edit listeners.
 */
@SuppressWarnings("serial")
public class JEditPanel extends JPanel implements FilterManagerFriend, EditPanel {

	final MileNixExplorer context;

	/** The object being edited */
	public AlbumObject ao;

	/** A component replacing the image view for objects edited otherwise; null for images */
	public JComponent customUI;

	public final FilterManager filterManager = new FilterManager(this);
	final ImageToolActions imageToolActions;
	private final JCommentPanel commentPanel;
	private final JLabel imageLabel = new JLabel();
	private final JPanel filterControlsPanel = new JPanel(new BorderLayout());
	private final JPanel center = new JPanel(new BorderLayout());
	private final JTabbedPane tabs = new JTabbedPane();
	private final Box extraPanels = Box.createVerticalBox();
	/**
	 * A copy-on-write list lets a listener add or remove listeners while it is being notified.
	 */
	private final List<EditListener> editListeners = new CopyOnWriteArrayList<>();
	private final ReadOnlyBooleanWrapper imageLoading = new ReadOnlyBooleanWrapper(false);

	/** The object's image without filters */
	private BufferedImage original;

	public final Action previousImageAction = new AbstractAction(null, Icons.small("previous")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			step(-1);
		}
	};

	public final Action nextImageAction = new AbstractAction(null, Icons.small("next")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			step(1);
		}
	};

	public JEditPanel(MileNixExplorer context) {
		super(new BorderLayout());
		this.context = context;
		imageToolActions = new ImageToolActions(this);
		commentPanel = new JCommentPanel(this);
		imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		imageLabel.setVerticalAlignment(SwingConstants.CENTER);
		center.setOpaque(false);
		center.add(imageLabel, BorderLayout.CENTER);
		JToolBar tools = new JToolBar();
		tools.setFloatable(false);
		tools.add(previousImageAction);
		tools.add(nextImageAction);
		tools.addSeparator();
		tools.add(imageToolActions.undoAction);
		tools.add(imageToolActions.redoAction);
		tools.addSeparator();
		// A null toolActions means there is no tool group; then only undo, redo and the effects
		// are added.
		if (imageToolActions.toolActions != null) {
			for (Action a : imageToolActions.toolActions) {
				tools.add(a);
			}
		}
		filterControlsPanel.setVisible(false);
		add(tools, BorderLayout.NORTH);
		add(center, BorderLayout.CENTER);
		add(filterControlsPanel, BorderLayout.EAST);
		JPanel captionTab = new JPanel(new BorderLayout());
		captionTab.add(commentPanel, BorderLayout.CENTER);
		captionTab.add(extraPanels, BorderLayout.SOUTH);
		tabs.addTab(Msg.get("ui.caption"), captionTab);
		add(tabs, BorderLayout.SOUTH);
		setFocusable(true);
		imageLabel.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// Skipped while a filter's controls are open, so resizing does not replace the
				// preview the filter is showing. With no image to redraw (original null) nothing
				// is done.
				if (original != null && !filterControlsPanel.isVisible()) {
					try {
						updateImage(false);
					} catch (IOException ex) {
						// Keeps the old view
					}
				}
			}
		});
	}

	public AlbumObject getAO() {
		return ao;
	}

	/** Starts editing an object, saving the state of the previous one. */
	public void setAO(AlbumObject ao) {
		// The previous object's caption and custom tabs are saved before switching. A filter still
		// open on it is cancelled, not applied.
		if (this.ao != null) {
			saveState();
		}
		this.ao = ao;
		closeFilterControls();
		commentPanel.setAlbumObject(ao);
		for (EditListener l : editListeners) {
			l.setAlbumObject(ao);
		}
		reload();
		// Folders and objects without a displayable image get every image tool disabled.
		boolean image = ao != null && !ao.isFolder() && ao.hasDisplayableImage();
		if (imageToolActions.toolActions != null) {
			imageToolActions.setEnabled(image);
		} else {
			// No gamma filter plugin registered: there is no tool group to enable
			imageToolActions.setUndoRedoEnabled(image);
			for (Action a : imageToolActions.effectActions) {
				a.setEnabled(image);
			}
		}
		// Stepping needs a parent folder. Both directions wrap around, so they are enabled
		// together.
		previousImageAction.setEnabled(ao != null && ao.getParent() != null);
		nextImageAction.setEnabled(ao != null && ao.getParent() != null);
	}

	/** Saves pending edits (caption, custom tabs) of the object. */
	public void saveState() {
		// Unapplied filter settings are dropped, not stored.
		if (filterControlsPanel.isVisible()) {
			filterManager.cancel();
		}
		commentPanel.setAlbumObject(ao);
		for (EditListener l : editListeners) {
			if (l instanceof EditListener2) {
				((EditListener2) l).saveState();
			}
		}
	}

	/** Reads the object's image again and shows it; the image listeners are told before and after. */
	@Override
	public void reload() {
		// The flag is cleared in finally, so it also drops after a failed read, and imageChanged
		// is sent even then.
		imageLoading.set(true);
		for (ImageListener l : getListeners(ImageListener.class)) {
			l.imageChanging(ao);
		}
		try {
			updateImage(true);
		} catch (IOException ex) {
			Debug.showErrorDialog(this, ex);
		} finally {
			imageLoading.set(false);
		}
		for (ImageListener l : getListeners(ImageListener.class)) {
			l.imageChanged(ao);
		}
	}

	/**
	 * Shows the image with its filters.
	 *
	 * @param reload whether the image is read again from its file
	 */
	public void updateImage(boolean reload) throws IOException {
		// Such objects show their representing icon, at most 256x256, and clear the original, so
		// resizing redraws nothing for them.
		if (ao == null || ao.isFolder() || !ao.hasDisplayableImage()) {
			original = null;
			imageLabel.setIcon(ao != null ? ao.getRepresentingIcon(new Dimension(256, 256), true) : null);
			return;
		}
		// A resize passes false, so the file is read again only on reload or when no image has
		// been read yet.
		if (reload || original == null) {
			original = readImage(ao);
		}
		if (original != null) {
			// The filter manager gets a copy, so filters never alter the original. Each update
			// applies the object's whole filter list to a fresh copy.
			setImage(filterManager.setImage(copy(original), getFilterList()));
		}
		imageToolActions.setUndoRedoEnabled(true);
	}

	private static BufferedImage readImage(AlbumObject ao) throws IOException {
		File f = ao.getFile();
		// Tried in order: the file itself, then the representing image file, then the representing
		// icon up to 1600x1600. Null is returned if none gives an image.
		BufferedImage bi = f.isFile() ? ImageIO.read(f) : null;
		File rep = bi == null ? ao.getRepresentingImageFile() : null;
		if (rep != null && rep.isFile()) {
			// E.g. a video's poster frame
			bi = ImageIO.read(rep);
		}
		if (bi == null) {
			// Not readable directly (e.g. a video): its representing image
			ImageIcon icon = ao.getRepresentingIcon(new Dimension(1600, 1600), true);
			if (icon != null) {
				bi = FilterViews.toImage(icon);
			}
		}
		return bi;
	}

	private FilterList getFilterList() {
		Object fl = ao.getProperties().get(AlbumObjectProperties.FILTER_LIST);
		// Any other value stored under the key counts as no filters.
		return fl instanceof FilterList ? (FilterList) fl : null;
	}

	/** Puts the unfiltered image and the object's filters into the filter manager. */
	public void setImageInFilter() throws IOException {
		// Unlike updateImage(true), an image already read is kept and not read again.
		if (original == null) {
			original = readImage(ao);
		}
		if (original != null) {
			filterManager.setImage(copy(original), getFilterList());
		}
	}

	/** Stores the filter manager's filters in the object. */
	public void saveFilters() throws IOException {
		if (ao == null) {
			return;
		}
		FilterList fl = filterManager.getFilterList();
		// An empty list removes the property instead of storing it, so objects without filters
		// carry no entry.
		if (fl == null || fl.getFilters().isEmpty()) {
			ao.getProperties().remove(AlbumObjectProperties.FILTER_LIST);
		} else {
			ao.getProperties().put(AlbumObjectProperties.FILTER_LIST, fl);
		}
		ao.getProperties().save();
		ao.updateRepresentingIcon();
	}

	/** Starts a filter on the image: its controls are shown until applied or cancelled. */
	public void useFilter(MileNixImageFilter filter) throws IOException {
		if (ao == null || ao.isFolder() || !ao.hasDisplayableImage()) {
			return;
		}
		// The manager holds the unfiltered image and the stored filters before the new filter is
		// added on top of them.
		setImageInFilter();
		filterManager.addFilter(filter);
		FilterViews.showControls(filterManager, filterControlsPanel, this);
	}

	private void closeFilterControls() {
		FilterViews.closeControls(filterControlsPanel, this);
	}

	private void step(int direction) {
		if (ao == null || ao.getParent() == null) {
			return;
		}
		saveState();
		// Only non-folder siblings are stepped through, in the parent's child order.
		List<AlbumObject> siblings = ao.getParent().getChildren().stream().filter(c -> !c.isFolder()).collect(Collectors.toList());
		int i = siblings.indexOf(ao);
		// Nothing happens if the object is not among them, e.g. when it is itself a folder.
		if (siblings.isEmpty() || i < 0) {
			return;
		}
		// Adding the size before the modulo keeps the index non-negative. With 5 siblings, -1 from
		// index 0 gives (0-1+5)%5 = 4, and 1 from index 4 gives 0.
		int next = (i + direction + siblings.size()) % siblings.size();
		setAO(siblings.get(next));
		context.parent.setTitle();
	}

	private static BufferedImage copy(BufferedImage bi) {
		return FilterViews.copy(bi, typeOf(bi));
	}

	private static int typeOf(BufferedImage bi) {
		// Type 0 (TYPE_CUSTOM) cannot be used to create a new image, so such images are copied and
		// scaled as ARGB.
		return bi.getType() == 0 ? BufferedImage.TYPE_INT_ARGB : bi.getType();
	}

	//
	// FilterManagerFriend
	//

	@Override
	public void setImage(BufferedImage bi) {
		imageLabel.setIcon(bi != null ? new ImageIcon(bi) : null);
	}

	/** Scales to fit the view (never enlarging). */
	@Override
	public BufferedImage scaleImage(BufferedImage bi) {
		// A 16 pixel margin, never below 64, so a view not yet laid out (size 0) still gets a
		// size. A 800x600 center gives 784x584.
		int w = Math.max(64, center.getWidth() - 16);
		int h = Math.max(64, center.getHeight() - 16);
		return FilterViews.scaleToFit(bi, w, h, typeOf(bi), RenderingHints.VALUE_INTERPOLATION_BICUBIC);
	}

	@Override
	public void filterMenuClosed(BufferedImage image, boolean applied) {
		closeFilterControls();
		try {
			// When applied, the filters are stored and the filtered image is shown as given. When
			// cancelled, the image is redrawn from the original with the stored filters, dropping
			// the preview.
			if (applied) {
				saveFilters();
				setImage(image);
			} else {
				updateImage(false);
			}
		} catch (IOException ex) {
			Debug.showErrorDialog(this, ex);
		}
		imageToolActions.setUndoRedoEnabled(true);
	}

	@Override
	public JComponent getImageComponent() {
		return imageLabel;
	}

	//
	// EditPanel
	//

	@Override
	public void addEditListener(EditListener listener) {
		editListeners.add(listener);
	}

	@Override
	public void removeEditListener(EditListener listener) {
		editListeners.remove(listener);
	}

	/** Adds a tab beside the caption. */
	@Override
	public void addCustomTab(String title, JComponent tabContents) {
		tabs.addTab(title, tabContents);
	}

	/** Adds a panel below the caption. */
	@Override
	public void addCustomTab(JCollapsiblePanel extraPanel) {
		extraPanels.add(extraPanel);
		revalidate();
	}

	@Override
	public void removeCustomTab(JComponent tabContents) {
		// Only the component is given, so it is removed from both the tabs and the extra panels.
		tabs.remove(tabContents);
		extraPanels.remove(tabContents);
		revalidate();
	}

	@Override
	public void addImageListener(ImageListener listener) {
		// Kept in Swing's listenerList, which reload reads through getListeners.
		listenerList.add(ImageListener.class, listener);
	}

	@Override
	public void removeImageListener(ImageListener listener) {
		listenerList.remove(ImageListener.class, listener);
	}

	/** True while the image of the object is being read. */
	@Override
	public BooleanExpression imageLoadingProperty() {
		return imageLoading.getReadOnlyProperty();
	}
}
