/*
 * Shows one album object as a Swing tile in the objects panel: a thumbnail, a row of status icons
 * over it and a label editor beside or below it. Painting drives the lazy work, since
 * paintChildren calls render, which queues thumbnail loading on a pool of four threads, moves up
 * to the high-quality thumbnail once the normal one is done, swaps in the editor for the label
 * type and loads metadata on a second pool while the tile is on screen. Background results reach
 * the Swing thread through runOnAWT. The three loader futures are the shared state: refresh,
 * setupViewMode and the property events set them to null so that the next paint loads again.
 * NorthPanel holds the status icons and listens for property changes on the album object, and
 * selection changes are passed to the panel's selection model.
 */
package se.dradedex.explorer;

import com.adobe.internal.xmp.XMPException;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.IllegalComponentStateException;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.stage.Screen;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.component.JFadePanel;
import se.dradedex.component.JSilentLabel;
import se.dradedex.component.WordList;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectImpl;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.Flag;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixBorders;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.JAudioClipPanel;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.TipOfTheDay;
import se.dradedex.milenix.XmpManager;
import se.dradedex.util.DataSizeFormatter;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.NamedThreadFactory;
import se.dradedex.util.Platform;
import se.dradedex.util.StringUtil;
import se.dradedex.util.annotations.ToolTipText;

public class MileNixObject extends JComponent {
	static boolean tabCycling;

	private static Icon warningIcon = Icons.small("warning-1");
	private static Icon isFolderThumbnailIcon = Icons.small("folderthumb-status");
	private static Icon isMediaFileIcon = Icons.small("film");
	private static Icon hasImageFiltersIcon = Icons.small("edited");
	private static Icon excludedEffectsIcon = Icons.small("no-filter");
	private static Icon hasOriginalIcon = Icons.small("original");
	private static Icon infoIcon = Icons.small("status-info");
	private static Icon collaborativeIcon = Icons.small("collaborative");
	private static Icon audioClipIcon = Icons.small("music-note-status");

	/**
	 * Output scale of the primary screen, used to compare a thumbnail's logical size with its
	 * physical pixel size on scaled displays.
	 */
	private static final double SCALE_X = Screen.getPrimary().getOutputScaleX();
	private static final double SCALE_Y = Screen.getPrimary().getOutputScaleY();

	/**
	 * Base for the label area under or beside the thumbnail; the chosen subclass depends on the
	 * panel's label type, and render replaces it as needed.
	 */
	abstract static class LabelEditor extends JPanel {
		protected final MileNixObject jao;

		LabelEditor(MileNixObject jao) {
			this.jao = jao;
		}

		abstract void refresh();

		abstract void setEditing(boolean editing);

		abstract boolean isEditing();

		abstract void setSelected(boolean selected);
	}

	private static final ImageIcon excludedImage = (ImageIcon) Icons.get("exclude-64", 128);
	private static final ImageIcon faintFolderIcon = (ImageIcon) Icons.get("folder_closed_faint_1", 224);
	private static final ImageIcon weblocIcon = (ImageIcon) Icons.get("weblocation", 192);
	private static final ImageIcon playIcon = (ImageIcon) Icons.get("play-30", 96);
	private static ImageIcon defaultImageIcon;
	/**
	 * Rating icons for ratings one to five, kept at index rating minus one.
	 */
	private static Icon[] stars = new Icon[5];
	private static Icon linkImage;

	private boolean cut = false;

	public boolean isCut() {
		return cut;
	}

	/**
	 * Repaints only on a real change; while cut is set, the thumbnail is painted at 30 percent
	 * opacity.
	 */
	public void setCut(boolean cut) {
		boolean oldCut = this.cut;
		this.cut = cut;
		if (cut != oldCut) {
			repaint();
		}
	}

	static {
		// Loads the grey star icons 1 to 5 into slots 0 to 4.
		for (int i = 1; i <= 5; i++) {
			stars[i - 1] = Icons.small("star-gray-" + i);
		}

		try {
			// A MalformedURLException below is swallowed, which leaves defaultImageIcon and
			// linkImage null.
			defaultImageIcon = new ImageIcon(new File(Config.getConfig().progDir, "res/image-small.png").toURI().toURL());
			if (Platform.isMac()) {
				linkImage = Icons.get("link-osx", 16);
			}
			else {
				linkImage = Icons.get("link-windows", 16);
			}
		}
		catch (MalformedURLException e) {
		}
	}

	private static final ExecutorService iconLoaderPool;

	static {
		// Four named threads load thumbnails for all tiles.
		iconLoaderPool = Executors.newFixedThreadPool(4, new NamedThreadFactory("Icon loader"));
	}

	/**
	 * Pending or finished thumbnail loads; null means the next render submits the load again.
	 */
	Future<ImageIcon> iconLoader = null;
	Future<ImageIcon> hqIconLoader = null;

	private static final ExecutorService metadataLoaderPool;

	static {
		// No core threads are kept, and idle workers end after one second.
		metadataLoaderPool = new ThreadPoolExecutor(0, 20, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new NamedThreadFactory("Metadata loader"));
	}

	/**
	 * Metadata load for this tile; the task sets it back to null itself when the tile was off
	 * screen, so the load is tried again on a later paint.
	 */
	Future<Object> metadataLoader = null;

	public final AlbumObject ao;
	final MileNixObjectsPanel context;

	private boolean selected;
	private boolean rubberbanded;

	private NorthPanel northPanel;

	private JPanel imagePanel = new JPanel();
	LabelEditor editor;
	private JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 1, 1));
	/**
	 * Thumbnail label; its preferred size follows the panel's icon bounds, so every tile's
	 * thumbnail has the same size.
	 */
	private final JLabel image;

	private FileFilters.BasicImageInfo imageInfo;

	/**
	 * Hidden by default; updateStatusIcons and paintChildren show these labels when their
	 * condition holds.
	 */
	private static JLabel createStatusLabel(Icon icon) {
		JLabel label = new JSilentLabel(icon);
		label.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		label.setVisible(false);
		return label;
	}

	/**
	 * A plain JLabel, unlike the label above, for status icons that react to mouse clicks.
	 */
	private static JLabel createClickableStatusLabel(Icon icon) {
		JLabel label = new JLabel(icon);
		label.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		label.setVisible(false);
		return label;
	}

	/**
	 * Instances cannot be serialized; writing one always fails with NotSerializableException.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		throw new NotSerializableException("MileNix Objects are not serializable");
	}

	/**
	 * Compares the component's bounds with the pointer in screen coordinates. getLocationOnScreen
	 * throws IllegalComponentStateException when the component is not showing, and that case
	 * counts as not over it.
	 */
	private static boolean mouseOverComponent(MouseEvent e, JComponent comp) {
		try {
			Rectangle bounds = comp.getBounds(null);
			bounds.setLocation(comp.getLocationOnScreen());
			return bounds.contains(e.getLocationOnScreen());
		}
		catch (IllegalComponentStateException ex) {
			return false;
		}
	}

	/**
	 * Label editors other than the details editor are hidden when the icon bounds are narrower
	 * than 96 pixels, so small thumbnails get no label.
	 */
	@Override
	public void invalidate() {
		if (!(editor instanceof DetailsEditor)) {
			editor.setVisible(context.getIconBounds().width >= 96);
		}
		super.invalidate();
	}

	public MileNixObject(AlbumObject ao, MileNixObjectsPanel context) {
		this.ao = ao;
		this.context = context;

		setLayout(new BorderLayout());
		setFocusable(true);

		image = new JLabel(defaultImageIcon) {
			@Override
			public Dimension getPreferredSize() {
				return context.getIconBounds();
			}

			@Override
			protected void paintComponent(Graphics g2d) {
				// While the object is cut, the graphics get a source-over composite with alpha 0.3
				// before the label draws its icon.
				if (cut) {
					Graphics2D g = (Graphics2D) g2d;
					AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);
					g.setComposite(composite);
				}
				super.paintComponent(g2d);
			}
		};
		image.setLayout(new BorderLayout());

		buttonPanel.setOpaque(false);

		imagePanel.setLayout(new BorderLayout());
		imagePanel.setOpaque(false);
		imagePanel.add(image, BorderLayout.CENTER);
		// Puts the image panel and a placeholder editor into place before the first paint.
		setupViewMode();
		imagePanel.setBorder(MileNixBorders.createImageBorder());
		validate();
	}

	/**
	 * Rebuilds the layout for the panel's label type: details mode puts the image at WEST with a
	 * DetailsEditor, and every other mode puts it at NORTH with a NullEditor that render later
	 * replaces. Clearing the loaders makes the next paint load the thumbnail and metadata again.
	 */
	void setupViewMode() {
		removeAll();
		if (context.getLabelType() != Config.LabelType.details) {
			add(imagePanel, BorderLayout.NORTH);
			editor = new NullEditor(this);
		}
		else {
			add(imagePanel, BorderLayout.WEST);
			editor = new DetailsEditor(this);
		}
		add(editor, BorderLayout.CENTER);

		this.iconLoader = null;
		this.hqIconLoader = null;
		this.metadataLoader = null;

		validate();
	}

	/**
	 * Done lazily on the first render, so the status overlay and its property listener exist only
	 * for tiles that have been painted.
	 */
	private void installNorthPanel() {
		northPanel = new NorthPanel();
		image.add(northPanel, BorderLayout.NORTH);
		validate();
	}

	/**
	 * One glass button is shared by all tiles and moved into the tile that needs it. If it already
	 * sits first in this tile's button panel it is just shown again; otherwise it is removed from
	 * its old parent, and that parent's parent is taken to be the previous tile's NorthPanel,
	 * whose info panel is hidden.
	 */
	void attachGlassButton(JButton glassButton) {
		if (buttonPanel.getComponentCount() > 0 && glassButton == buttonPanel.getComponent(0)) {
			glassButton.setVisible(true);
			return;
		}

		Container c = glassButton.getParent();
		if (c != null) {
			NorthPanel np = (NorthPanel) c.getParent();
			c.remove(glassButton);
			if (np != null)
				np.infoPanel.setVisible(false);
		}
		buttonPanel.add(glassButton);
		glassButton.setVisible(true);

		// An edit-mode tip is shown only when no other tip is pending or showing.
		if (!TipOfTheDay.isPendingNotification() && !TipOfTheDay.isShowingNotification())
			TipOfTheDay.showInBackground(Msg.get("tip.editMode"));
	}

	/**
	 * Invalidates the album object and clears all three loaders; the repaint then runs render,
	 * which starts the loads again.
	 */
	void refresh() {
		ao.invalidate();
		iconLoader = null;
		hqIconLoader = null;
		metadataLoader = null;
		repaint();
	}

	/**
	 * True only when HQ thumbnails are configured and the current icon, scaled to physical pixels,
	 * is wider or taller than the NORMAL bounds. For example, a 150-pixel icon at scale 2.0 counts
	 * as 300 pixels in that comparison.
	 */
	private boolean isHQRecommended() {
		if (Config.getConfig().getThumbnailQuality() == Config.ThumbnailQuality.HQ) {
			int iw = image.getIcon().getIconWidth();
			int ih = image.getIcon().getIconHeight();
			return iw * SCALE_X > Config.ThumbnailQuality.NORMAL.getBounds().width || ih * SCALE_Y > Config.ThumbnailQuality.NORMAL.getBounds().height;
		}
		return false;
	}

	/**
	 * Background loader threads call this, so the icon change is handed to the Swing thread.
	 */
	private final void setIcon(Icon icon) {
		// Notify Swing thread to replace icon and do repaint
		MileNixUtilities.runOnAWT(() -> image.setIcon(icon));
	}

	/**
	 * Called on every paint, so each branch checks its own state first and does nothing once its
	 * work is queued or done.
	 */
	private void render() {
		// install north panel if not done yet
		if (northPanel == null) {
			installNorthPanel();
		}

		// Get the preview icon if necessary
		if (this.iconLoader == null) {
			this.iconLoader = iconLoaderPool.submit(() -> {
				ImageIcon icon;
				// When HQ is wanted and already cached, the HQ icon is loaded straight away and
				// the tile is marked as having its HQ load, which skips the second step.
				if (isHQRecommended() && ((AlbumObjectImpl) ao).isCached(Config.ThumbnailQuality.HQ)) {
					icon = ao.getRepresentingIcon(Config.ThumbnailQuality.HQ.getBounds(), false);
					setIcon(new ScaledIcon(icon, image));
					hqIconLoader = iconLoader;
				}
				else {
					// Get regular resolution image
					icon = ao.getRepresentingIcon(Config.ThumbnailQuality.NORMAL.getBounds(), false);
					setIcon(new ScaledIcon(icon, image));
					// Repaint later so that high resolution image loading gets triggered
					if (isHQRecommended()) {
						// The delayed repaint runs render again after the normal load is done,
						// which lets the branch below start the HQ load.
						MileNixUtilities.schedule(() -> repaint(), 500, TimeUnit.MILLISECONDS);
					}
				}
				return icon;
			});
		}
		// Once the regular image is loaded, load the HQ image if it has not already
		// been scheduled
		else if (this.iconLoader.isDone() && hqIconLoader == null && isHQRecommended()) {
			hqIconLoader = iconLoaderPool.submit(() -> {
				ImageIcon hq = ao.getRepresentingIcon(Config.ThumbnailQuality.HQ.getBounds(), false);
				setIcon(new ScaledIcon(hq, image));
				return hq;
			});
		}

		// check if our label editor is the disabled null editor or the details editor
		// that has not yet been refreshed
		if (editor instanceof NullEditor || (editor instanceof DetailsEditor && !((DetailsEditor) editor).isRefreshed())) {
			remove(editor);
			switch (context.getLabelType()) {
			case details:
				remove(imagePanel);
				add(imagePanel, BorderLayout.WEST);
				break;
			case fileName:
				editor = new FileNameEditor(this);
				break;
			case title:
				editor = new TitleEditor(this);
				break;
			case caption:
				editor = new CaptionEditor(this);
				break;
			case keywords:
				editor = new KeywordsEditor(this);
				break;
			}
			if (context.getLabelType() != Config.LabelType.details) {
				remove(imagePanel);
				add(imagePanel, BorderLayout.NORTH);
			}
			add(editor, BorderLayout.CENTER);
			editor.setSelected(selected);
			validate();
			repaint();
		}

		// Get metadata if necessary
		if (metadataLoader == null) {
			// Runs off the Swing thread: the editor refresh and keyword collection happen here,
			// and the status icon and tooltip updates are posted back through runOnAWT.
			metadataLoader = metadataLoaderPool.submit(() -> {
				// Only if on screen
				Rectangle vr = getVisibleRect();
				// A tile with an empty visible rectangle is skipped, so metadata is loaded only
				// for tiles on screen.
				if (vr.width > 0 && vr.height > 0) {
					editor.refresh();
					WordList knownKeywords = context.context.knownKeywords;
					// Adds this object's keywords to the panel's list of known keywords.
					knownKeywords.addAll(StringUtil.stringToSet(ao.getKeywords()));
					MileNixUtilities.runOnAWT(() -> {
						northPanel.updateToolTip();
						northPanel.updateStatusIcons();
					});
				}
				else
					metadataLoader = null;
				return null;
			});
		}
	}

	/**
	 * Walks up the parent chain from the given object and reports whether this tile's object is
	 * that object or one of its ancestors; a null start gives false.
	 */
	private boolean inPathOf(AlbumObject ao) {
		for (AlbumObject current = ao; current != null; current = current.getParent()) {
			if (current == this.ao) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void paintChildren(Graphics g) {
		// Runs render first so that loading and editor setup happen before the children are drawn,
		// which also guarantees northPanel exists below.
		render();
		Graphics2D g2d = (Graphics2D) g;
		super.paintChildren(g);

		boolean isFolderThumbnail = false;
		if (context.context.currentFolder != null) {
			AlbumObject rep = context.context.currentFolder.getRepresentingAlbumObject();
			// The folder-thumbnail icon shows when the object representing the current folder is
			// this object or lies inside it.
			isFolderThumbnail = inPathOf(rep);
		}
		northPanel.isFolderThumbnailStatus.setVisible(isFolderThumbnail);

		if (imageInfo != null) {
			Dimension boundingBox = context.context.parent.engine.getImageDim();
			int scale = context.context.parent.engine.getImageScale();
			// Ratio of the image size to the scaled bounding box. For example, a 1000x800 image
			// with a 800x600 box at scale 2 gives 1000/1600 = 0.625 and 800/1200 = 0.667, so the
			// largest ratio is 0.667.
			double widthScale = (double) imageInfo.width / (boundingBox.width * scale);
			double heightScale = (double) imageInfo.height / (boundingBox.height * scale);
			double maxScale = Math.max(widthScale, heightScale);
			// Warn when the image is smaller than the scaled image bounds
			if (scale > 1 && maxScale < 1) {
				northPanel.isTooSmallStatus.setVisible(true);
			}
			else {
				northPanel.isTooSmallStatus.setVisible(false);
			}
		}

		// The link badge is drawn in the lower left corner of the thumbnail.
		if (ao.isLink()) {
			int ypos = image.getHeight() - linkImage.getIconHeight();
			linkImage.paintIcon(this, g, 2, ypos);
		}
		switch (ao.getCategory()) {
		case folder:
			Stamp.press(imagePanel, g, faintFolderIcon.getImage());
			break;
		case video:
			Stamp.press(imagePanel, g, playIcon.getImage());
			break;
		case webLocation:
			Stamp.press(imagePanel, g, weblocIcon.getImage());
			break;
		}
		// Excluded objects get an extra stamp on top of any category stamp.
		if (!ao.isIncluded()) {
			Stamp.press(imagePanel, g, excludedImage.getImage());
		}
	}


	public boolean isSelected() {
		return selected;
	}

	public boolean isEditing() {
		return editor.isEditing();
	}

	/**
	 * render runs first so that the right editor is installed before editing is switched.
	 */
	public void setEditing(boolean editing) {
		render();
		editor.setEditing(editing);
	}

	private static DateFormat getFormatter() {
		return Config.getConfig().getDateFormatter();
	}

	/**
	 * While a rubber band is dragged, each change of this flag on a visible tile toggles the
	 * selection. A tile that leaves the band therefore returns to its earlier state, and a
	 * selected tile that enters the band gets deselected.
	 */
	public void setRubberbanded(boolean rubberbanded) {
		if (isVisible() && this.rubberbanded != rubberbanded)
			setSelected(!selected);
		this.rubberbanded = rubberbanded;
	}

	/**
	 * Clears the flag without touching the selection, so the selection from the last drag stays.
	 */
	public void resetRubberbanded() {
		this.rubberbanded = false;
	}

	public boolean isIncluded() {
		return ao.isIncluded();
	}

	public void setIncluded(boolean included) throws IOException {
		ao.setIncluded(included);
	}

	/**
	 * Deselecting always ends editing as well, and the selection model is told only when the state
	 * really changes.
	 */
	public void setSelected(boolean selected) {
		boolean oldSelected = this.selected;
		this.selected = selected;
		editor.setSelected(selected);
		if (selected) {
			imagePanel.setBorder(MileNixBorders.createSelectedImageBorder());
		}
		else {
			editor.setEditing(false);
			imagePanel.setBorder(MileNixBorders.createImageBorder());
		}
		if (selected != oldSelected) {
			context.selectionModel.objectSelected(this, selected);
		}
	}

	/**
	 * In any label mode other than file name, a temporary file-name editor is installed so that
	 * the object can still be renamed.
	 */
	public void setRenaming() {
		if (!(this.editor instanceof FileNameEditor)) {
			TemporaryFileNameEditor editor = new TemporaryFileNameEditor(this);
			editor.install();
		}
		setEditing(true);
	}

	@Override
	public String toString() {
		return getClass().getName() + " [name=" + ao.getName() + "]";
	}

	/**
	 * Hides the hover info icon.
	 */
	public void focusLost() {
		northPanel.infoPanel.setVisible(false);
	}

	/**
	 * Overlay at the top of the thumbnail: the shared glass button area on the left and the status
	 * icons on the right. It listens to the album object's property changes to keep the icons,
	 * tooltip and editor up to date.
	 */
	private class NorthPanel extends JPanel implements PropertyChangeListener {
		private JPanel statusPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 1));

		@ToolTipText("ui.isWebSafeToolTip")
		private JLabel isWebSafeStatus = createClickableStatusLabel(warningIcon);

		@ToolTipText("ui.isTooSmallStatusToolTip")
		private JLabel isTooSmallStatus = createStatusLabel(warningIcon);

		@ToolTipText("ui.isFolderThumbnailToolTip")
		private JLabel isFolderThumbnailStatus = createStatusLabel(isFolderThumbnailIcon);

		@ToolTipText("ui.isMediaFileToolTip")
		private JLabel isMediaFileStatus = createStatusLabel(isMediaFileIcon);

		@ToolTipText("ui.hasImageFiltersToolTip")
		private JLabel hasImageFiltersStatus = new JFiltersLabel();

		@ToolTipText("ui.hasExcludedEffectsToolTip")
		private JLabel hasExcludedEffectsStatus = createStatusLabel(excludedEffectsIcon);

		@ToolTipText("ui.hasOriginaToolTip")
		private JLabel hasOriginalStatus = createStatusLabel(hasOriginalIcon);

		@ToolTipText("ui.notReEncodedToolTip")
		private JLabel notReEncodedStatus = createStatusLabel(hasOriginalIcon);

		private JLabel ratingStatus = createStatusLabel(null);
		private JLabel flagStatus = createStatusLabel(null);

		private JLabel infoStatus = createStatusLabel(infoIcon);

		private JLabel collaborativeStatus = createStatusLabel(collaborativeIcon);

		@ToolTipText("ui.hasAudioClipToolTip")
		private JLabel hasAudioClipStatus = createClickableStatusLabel(audioClipIcon);

		/**
		 * The info icon sits inside a fading panel that appears while the pointer is over the
		 * tile.
		 */
		private JPanel infoPanel = new JFadePanel(infoStatus);

		public NorthPanel() {
			super(new BorderLayout());
			init();
		}

		private void init() {
			statusPanel.setOpaque(false);

			MileNixObject.this.addMouseListener(new MouseAdapter() {
				// Moving onto a child of the tile can also send an exit event, so the panel is
				// hidden only when the pointer has really left the tile's bounds.
				@Override
				public void mouseExited(MouseEvent e) {
					if (!mouseOverComponent(e, MileNixObject.this))
						infoPanel.setVisible(false);
				}

				@Override
				public void mouseEntered(MouseEvent e) {
					infoPanel.setVisible(true);
				}
			});
			infoStatus.setVisible(true);
			infoPanel.setVisible(false);
			statusPanel.add(infoPanel);
			statusPanel.add(isWebSafeStatus);
			statusPanel.add(isTooSmallStatus);
			statusPanel.add(isFolderThumbnailStatus);
			statusPanel.add(isMediaFileStatus);
			statusPanel.add(hasImageFiltersStatus);
			statusPanel.add(hasExcludedEffectsStatus);
			statusPanel.add(ratingStatus);
			statusPanel.add(flagStatus);
			statusPanel.add(hasOriginalStatus);
			statusPanel.add(notReEncodedStatus);
			statusPanel.add(collaborativeStatus);
			statusPanel.add(hasAudioClipStatus);
			statusPanel.add(Box.createHorizontalStrut(1));

			setOpaque(false);
			add(buttonPanel, BorderLayout.WEST);
			add(statusPanel, BorderLayout.EAST);
			// Clicking the web-name warning starts renaming the file.
			isWebSafeStatus.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					setRenaming();
				}
			});

			hasAudioClipStatus.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					JAudioClipPanel panel = new JAudioClipPanel(ao, context.context.parent);
					panel.activate();
					panel.prepareForPlay();
				}
			});
			// Sets the tooltips named by the ToolTipText annotations on the fields above.
			Msg.setTexts(this);
			ao.addPropertyChangeListener(this);
		}

		/**
		 * Runs on the Swing thread after metadata loads and on name or property changes. It also
		 * caches imageInfo, which paintChildren uses for the size warning.
		 */
		private void updateStatusIcons() {
			// Warns when the web name's base name differs from the file's base name.
			isWebSafeStatus.setVisible(!IO.baseName(ao.getName()).equals(IO.baseName(ao.getWebName())));
			if (ao.getCategory() == Category.image) {
				try {
					imageInfo = ao.getImageInfo();
				} catch (IOException e) {}
			}

			int rating = ao.getRating();
			// Only ratings 1 to 5 show a star, and the icon and tooltip are replaced only when the
			// rating changed.
			if (rating > 0 && rating <= 5) {
				if (ratingStatus.getIcon() != stars[rating - 1]) {
					ratingStatus.setIcon(stars[rating - 1]);
					ratingStatus.setToolTipText(Msg.get("ui.ratingToolTip", rating));
				}
				ratingStatus.setVisible(true);
			}
			else {
				ratingStatus.setVisible(false);
			}

			Flag flag = ao.getFlag();
			if (flag != Flag.NoFlag) {
				flagStatus.setIcon(flag.getSelectedIcon());
				flagStatus.setToolTipText(flag.toString());
				flagStatus.setVisible(true);
			}
			else {
				flagStatus.setVisible(false);
			}

			if (ao.getCategory() == Category.image) {
				XmpManager mgr = ao.getXmpManager();
				if (mgr != null) {
					try {
						// The collaborative icon shows when the XMP data holds a "from" property,
						// and the tooltip names that value.
						String from = mgr.getMileNixProperty("from");
						collaborativeStatus.setVisible(from != null);
						collaborativeStatus.setToolTipText(Msg.get("ui.fromToolTip", from));
					} catch (XMPException e1) {}
				}
			}


			AlbumObjectProperties props = ao.getProperties();
			FilterList filterList = (FilterList) props.get("filterList");
			// A filter list counts only when its position is above zero, meaning at least one
			// filter is applied.
			boolean hasFilters = filterList != null && filterList.getPosition() > 0;
			hasImageFiltersStatus.setVisible(hasFilters);

			hasExcludedEffectsStatus.setVisible(props.containsKey("excludedFilters"));
			isMediaFileStatus.setVisible(ao.getCategory() == Category.video);
			// Videos use the not-re-encoded icon for the include-original setting, while other
			// categories use the has-original icon.
			if (ao.getCategory() == Category.video) {
				notReEncodedStatus.setVisible(ao.isIncludeOriginal());
			}
			else {
				hasOriginalStatus.setVisible(ao.isIncludeOriginal());
			}
			hasAudioClipStatus.setVisible(props.containsKey("audioClipPath"));
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			String type = evt.getPropertyName();
			if (null != type) switch (type) {
				// Orientation, image, hidden and link-repair events drop the thumbnail loaders so
				// that the repaint loads the thumbnail again; metadata is not reloaded.
				case "invalidated":
					updateToolTip();
					break;
				case "comment":
					updateToolTip();
					editor.refresh();
					break;
				case "name":
					editor.refresh();
					updateStatusIcons();
					updateToolTip();
					break;
				case "keywords":
				case "title":
					editor.refresh();
					break;
				case "orientation":
					iconLoader = null;
					hqIconLoader = null;
					MileNixObject.this.repaint();
					break;
				case "imageUpdated":
					iconLoader = null;
					hqIconLoader = null;
					MileNixObject.this.repaint();
					break;
				case "hidden":
					iconLoader = null;
					hqIconLoader = null;
					MileNixObject.this.repaint();
					break;
				case "linkRepaired":
					iconLoader = null;
					hqIconLoader = null;
					MileNixObject.this.repaint();
					updateToolTip();
					break;
				case "properties":
				case "audioClipPath":
					// Property changes may affect whether the panel's current filter still matches
					// this object, so it is applied again.
					updateStatusIcons();
					context.context.applyFilter(MileNixObject.this);
					break;
				case "included":
					MileNixObject.this.repaint();
					break;
			}
		}

		/**
		 * For a missing target, the broken-link message goes on the whole tile and the info icon's
		 * tooltip is cleared. Otherwise an HTML table goes on the info icon and the tile's own
		 * tooltip is cleared, so only one tooltip shows at a time.
		 */
		private void updateToolTip() {
			File file = LinkFile.getResolvedTarget(ao);
			if (!file.exists()) {
				MileNixObject.this.setToolTipText(Msg.get("edit.brokenLinkError", ao.getFile()));
				infoStatus.setToolTipText(null);
			}
			else {
				StringBuilder sb = new StringBuilder();
				sb.append("<html><table>");
				sb.append("<tr><td align=\"right\">").append(Msg.get("info.type")).append(":").append("</td><td>").append(ao.getCategory().getPrintableName()).append("</td></tr>");
				// Folders get no size row, and only images get a dimensions row; a failed image
				// read just leaves that row out.
				if (!ao.isFolder()) {
					sb.append("<tr><td align=\"right\">").append(Msg.get("info.size")).append(":").append("</td><td>").append(DataSizeFormatter.groupByThousands(file.length())).append(" bytes (").append(DataSizeFormatter.formatBytes(file.length())).append(")").append("</td></tr>");
					try {
						if (ao.getCategory() == Category.image) {
							FileFilters.BasicImageInfo ii = ao.getImageInfo();
							sb.append("<tr><td align=\"right\">").append(Msg.get("info.dim")).append(":").append("</td><td>").append(ii.width).append(" x ").append(ii.height).append("</td></tr>");
						}
					} catch (IOException aborted) {}
				}
				sb.append("<tr><td align=\"right\">").append(Msg.get("info.location")).append(":").append("</td><td>").append(LinkFile.targetOf(file)).append("</td></tr>");
				// A date of zero counts as unknown and leaves out its row.
				if (ao.getCameraDate() != 0) {
					sb.append("<tr><td align=\"right\">").append(Msg.get("edit.cameraDateOrdering")).append(":").append("</td><td>").append(getFormatter().format(new Date(ao.getCameraDate()))).append("</td></tr>");
				}
				if (ao.getWhenAdded() != 0) {
					sb.append("<tr><td align=\"right\">").append(Msg.get("info.added")).append(":").append("</td><td>").append(getFormatter().format(new Date(ao.getWhenAdded()))).append("</td></tr>");
				}
				sb.append("<tr><td align=\"right\">").append(Msg.get("info.modified")).append(":").append("</td><td>").append(getFormatter().format(new Date(file.lastModified()))).append("</td></tr>");
				sb.append("</table></html>");
				infoStatus.setToolTipText(sb.toString());
				MileNixObject.this.setToolTipText(null);
			}
		}

		/**
		 * Filter icon whose tooltip is built at hover time from the current filter list.
		 */
		class JFiltersLabel extends JSilentLabel {

			public JFiltersLabel() {
				super(hasImageFiltersIcon);
				setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
				setVisible(false);
			}

			@Override
			public String getToolTipText(MouseEvent event) {
				FilterList filterList = (FilterList) ao.getProperties().get("filterList");
				boolean hasFilters = filterList != null && filterList.getPosition() > 0;
				// The icon's visibility is checked again on each hover, so it also hides when the
				// filters were removed since the last status update.
				hasImageFiltersStatus.setVisible(hasFilters);
				if (hasFilters) {
					Vector<MileNixImageFilter> filters = filterList.getFilters();
					StringBuilder buf = new StringBuilder();
					// Only the filters below the list's position are named, which matches the
					// applied-filter count used above.
					for (int i = 0; i < filterList.getPosition(); i++) {
						if (i > 0) {
							buf.append(", ");
						}
						buf.append(filters.get(i).getName());
					}
					return Msg.get("ui.hasImageFiltersToolTip") + " (" + buf.toString() + ")";
				}
				// An empty tooltip is returned when no filter is applied.
				return "";
			}
		}
	}
}
