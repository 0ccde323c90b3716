/*
 * Models one album file or folder for both the GUI and the album logic. Metadata such as comment,
 * title, rating, flag and keywords is read from mileNix control files first, then XMP, then
 * embedded metadata. Setters write back to XMP and the property file, register undo edits and fire
 * property-change events. Folders own the child list (through the subclass name map), an orderer,
 * a comments map and a .milenix lookup map, and their files delegate to them. Rename, move and
 * delete carry the side files along: properties, cached thumbnails, audio clips, comment entries
 * and synchronized output.
 */
package se.dradedex.milenix;

import com.adobe.internal.xmp.XMPException;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.drew.metadata.iptc.IptcDirectory;
import com.sun.jna.platform.FileUtils;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.util.Duration;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.script.ScriptException;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterRenderer;
import net.milenix.filters.CropFilter;
import net.milenix.undo.UndoRedoException;
import net.milenix.undo.UndoableDeleteEdit;
import net.milenix.undo.UndoableMoveEdit;
import net.milenix.undo.UndoableNamedEdit;
import net.milenix.util.Profiler;

import org.apache.commons.imaging.ImageReadException;
import org.netbeans.editor.WeakPropertyChangeSupport;

import se.dradedex.explorer.MileNixObject;
import se.dradedex.io.Cached;
import se.dradedex.io.CachedFile;
import se.dradedex.io.LinkFile;
import se.dradedex.util.DigestUtil;
import se.dradedex.util.FileFilters;
import se.dradedex.util.GraphicsUtilities;
import se.dradedex.util.IO;
import se.dradedex.util.JPEGUtil;
import se.dradedex.util.MediaUtil;
import se.dradedex.util.Orientation;
import se.dradedex.util.Scope;

/**
 * This class represents a file or folder in Milenix. Mostly everything in
 * MileNix's GUI, as well as internal logic is represented by objects of this
 * class.
 */
public abstract class AlbumObjectImpl implements AlbumObject, Serializable {

	/**
	 * Pending task from writeChildrenOnIdle. It is kept so that each new request cancels the
	 * previous one, and a burst of camera-date lookups ends in a single rewrite of the child list.
	 */
	private Future delayedChildrenWrite;
        /**
         * Splits on a comma plus at most one whitespace character, the same pattern
         * normalizeKeywords uses, so stored keyword strings split back into their entries.
         */
        private final Pattern keywordSeparator = Pattern.compile(",\\s?");
        
	/**
	 * Extension of web location files ("shortcuts").
	 */
	public static final String WEBLOCATION_EXTENSION = ".webloc";

	/**
	 * Extensions that need a MIME type other than "audio/" plus the extension. setAudioClip uses
	 * that fallback for any extension missing here.
	 */
	private static HashMap<String, String> audioMimeTypeMap = new HashMap<String, String>();
	static {
		audioMimeTypeMap.put("mp3", "audio/mpeg");
		audioMimeTypeMap.put("m4a", "audio/mp4");
	}

	/**
	 * Drops empty entries and rejoins the rest with ", ". For example "a,,b,c" splits into "a",
	 * "", "b", "c" and becomes "a, b, c". A trailing comma produces no entry, because split drops
	 * trailing empty strings, and "" yields "".
	 */
	private static String normalizeKeywords(String keywords) {
		StringBuilder sb = new StringBuilder();
		String sep = "";
		for (String kw : keywords.split(",\\s?")) {
			if (kw.length() > 0) {
				sb.append(sep);
				sb.append(kw);
				sep = ", ";
			}
		}
		return sb.toString();
	}
        
	/**
	 * cancel(false) lets a write that is already running finish but stops one that has not
	 * started. The new write then runs 3000 ms after the latest call, hands the folder its own
	 * child list again, and logs failures instead of throwing them.
	 */
	private void writeChildrenOnIdle() {
		if (delayedChildrenWrite != null)
			delayedChildrenWrite.cancel(false);
		delayedChildrenWrite = MileNixUtilities.schedule(() -> {
			try {
				MileNix.logger.fine("Updating camera date cache for " + getName());
				setChildren(getChildren());
			} catch (IOException ex) {
				Logger.getLogger(AlbumObjectImpl.class.getName()).log(Level.SEVERE, null, ex);
			}
		}, 3000, TimeUnit.MILLISECONDS);
	}

	/**
	 * Name of the justification file.
	 */
	public static final String ALBUMFILES_FILE_NAME = "albumfiles.txt";
	/**
	 * Name of folder where MileNix keeps it's per-folder control files.
	 */
	public static final String MILENIX_FOLDER_NAME = ".milenix";

	/**
	 * Same token that createPage puts in front of the template name in link targets for
	 * skin-template pages.
	 */
	public static final String SKIN_TEMPLATES_DIR = "$SKIN_TEMPLATES_DIR";

	/**
	 * Name of the folder where MileNix maintains it's cache of downsized versions of files.
	 */
	public static final String CACHE_FOLDER = "cache";

	/**
	 * Name of the folder where MileNix stores audio clips.
	 */
	public static final String AUDIO_CLIPS_FOLDER = "audioClips";

	private static final ImageIcon folderIcon = new ImageIcon(MileNixObject.class.getResource("images/folder_closed.png"));
	private static final Icon brokenLinkIcon = Icons.get("broken_link");
	private static final Icon brokenImageIcon = Icons.get("broken_image");
	/**
	 * Order matters: getTransferData returns this object for index 0 and a one-element File array
	 * for index 1.
	 */
	private static final DataFlavor[] flavors = {AlbumObject.albumObjectFlavor, DataFlavor.javaFileListFlavor};

	/**
	 * Only folders hold the map, built once from the listing of their .milenix folder. Files
	 * delegate to their parent. A file absent from that listing yields null, and callers must
	 * handle it. When the factory is not cached, the file is returned unchanged.
	 */
	private synchronized File getCachedVersion(File f) {
		// With a non-cached factory no map is built, and the raw file is passed through unchanged.
		if (!factory.isCached()) {
			return f;
		}
		// Files never own a map; they ask their parent folder. A file without a parent gets the
		// raw file back.
		if (!isFolder()) {
			AlbumObjectImpl folder = (AlbumObjectImpl) getParent();
			if (folder != null) {
				return folder.getCachedVersion(f);
			}
			return f;
		}
		// Built once per folder from a single listing of its .milenix directory. Each entry is
		// stored as both key and value, so a hit returns the CachedFile instance equal to f.
		// invalidate does not reset this map, so entries created later stay unknown to it.
		if (fileCache == null) {
			fileCache = new HashMap<File, File>();
			File mileNixFolder = new File(file, MILENIX_FOLDER_NAME);
			CachedFile[] files = CachedFile.listFiles(mileNixFolder);
			if (files != null) {
				for (CachedFile cached : files) {
					fileCache.put(cached, cached);
				}
			}
		}
		// Only direct entries of .milenix are keys. Any other file, or one that did not exist when
		// the listing was taken, yields null.
		return fileCache.get(f);
	}

	@Override
	public ImageRenderer getRenderer() throws IOException {
		// The renderer sits behind a soft reference, so the garbage collector may drop it. A new
		// one is then built on the next call, and invalidate forces the same.
		ImageRenderer ir = imageRenderer != null ? imageRenderer.get() : null;
		if (ir == null) {
			ir = new ImageRenderer(this);
			imageRenderer = new SoftReference<ImageRenderer>(ir);
		}
		return ir;
	}

	@Override
	public void invalidate() {
		// Only metadata, the comments map and the renderer are dropped here. Properties, XMP,
		// image info, orientation, category, folder properties and the cached comment field
		// survive; setName resets category itself.
		albumObjectMetadata = null;
		commentsCache = null;
		imageRenderer = null;
	}

	/**
	 * Redraws old into a new image of newType, for example TYPE_INT_ARGB before filters run. old
	 * is flushed afterwards, so only the returned copy should be used.
	 */
	private BufferedImage cloneBufferedImage(BufferedImage old, int newType) {
		int iw = old.getWidth();
		int ih = old.getHeight();
		BufferedImage bi = new BufferedImage(iw, ih, newType);
		Graphics2D g = bi.createGraphics();
		g.drawImage(old, 0, 0, null);
		g.dispose();
		old.flush();
		return bi;
	}

	/**
	 * Returns old itself when both sides already meet the minimum. Otherwise it centres old on a
	 * transparent canvas: a 120x90 image with a 160x160 minimum lands on a 160x160 canvas at
	 * (20,35).
	 */
	private BufferedImage ensureMinimumSize(BufferedImage old, Dimension minSize) {
		if (old.getWidth() >= minSize.width && old.getHeight() >= minSize.height) {
			return old;
		}
		BufferedImage im = new BufferedImage(Math.max(minSize.width, old.getWidth()), Math.max(minSize.height, old.getHeight()), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = im.createGraphics();
		g.drawImage(old, (im.getWidth() - old.getWidth()) / 2, (im.getHeight() - old.getHeight()) / 2, null);
		g.dispose();
		return im;
	}
	/**
	 * Transient: readObject re-fetches the factory from the MileNix context after deserialization.
	 */
	transient AlbumObjectFactory factory;
	private transient AlbumObject parent;
	File file;
	/**
	 * Set by setFile from the file system and read lazily by isFolder(). Code that reads the field
	 * directly relies on setFile having run.
	 */
	private Boolean isFolder;
	long whenAdded;
	/**
	 * Null means not looked up yet. getCameraDate fills it from metadata, and setCameraDate
	 * overwrites it.
	 */
	Long cameraDate;
	/**
	 * Holds the web-safe name only when it differs from the real name; null means getWebName
	 * returns getName.
	 */
	String webSafeName;
	transient Category category;

	/**
	 * Caches the user-supplied comment of this file. Consider this be an
	 * optimisation, to avoid re-reading the comment from disk each time it is
	 * requested.
	 */
	String comment = null;
	/**
	 * Time of the last markAsClean call, stamped whenever this folder's children or control files
	 * are written.
	 */
	private long lastRefreshed;
	boolean included = true;

	private transient SoftReference<AlbumObjectMetadata> albumObjectMetadata;
	transient SoftReference<AlbumObjectProperties> properties;
	transient SoftReference<XmpManager> xmpProperties;
	private transient SoftReference<Map<String, String>> commentsCache;
	/**
	 * Folder meta map, loaded once by getFolderProperties and replaced by setFolderProperties.
	 * invalidate leaves it alone.
	 */
	private transient Map folderProperties;
	/**
	 * Lazily found representative (folder icon source or thumbnail file). It is only reset by
	 * setRepresentingAlbumObject, and a null result is looked up again on every call.
	 */
	protected AlbumObject representingAlbumObject;
	protected WeakPropertyChangeSupport changeSupport;
	transient AlbumObjectOrderer orderer;
	transient protected ThumbCache thumbCache = new ThumbCache();
	/**
	 * Cached orientation; setOrientation replaces it, and it is looked up again only when null.
	 */
	private transient Orientation orientation;
	private transient Scope vars;
	private transient FileFilters.BasicImageInfo imageInfo;
	transient private Map<File, File> fileCache;
	private transient SoftReference<ImageRenderer> imageRenderer;
	/**
	 * Sentinel compared against file in getVars to recognise an object that has no real file.
	 */
	private static final File NO_FILE = new File("");
	/**
	 * Kept so getProperties can remove the listener before adding it again, which keeps it from
	 * being registered twice on the same properties object.
	 */
	transient private PropertyChangeListener propertyChangeListener;

	/**
	 * Holds the single most recent icon. It hits only when both the bounds and the crop flag match
	 * the request, so asking for a new size replaces the entry.
	 */
	static class ThumbCache {

		ImageIcon icon;
		Dimension bounds;
		boolean cropToBounds;

		void update(ImageIcon icon, Dimension bounds, boolean cropToBounds) {
			this.icon = icon;
			this.bounds = bounds;
			this.cropToBounds = cropToBounds;
		}

		ImageIcon getIcon(Dimension bounds, boolean cropToBounds) {
			// icon is tested first, so bounds is never read before the first update.
			if (icon == null || !this.bounds.equals(bounds) || this.cropToBounds != cropToBounds) {
				return null;
			}
			return icon;
		}

		/**
		 * Only the icon is dropped. Because icon is null, getIcon and isCached both miss until the
		 * next update.
		 */
		void clear() {
			icon = null;
		}
	}

	/**
	 * Only folders get an orderer. setOrdering checks for null, while the other ordering accessors
	 * assume a folder.
	 */
	AlbumObjectImpl(File file, AlbumObject parent, AlbumObjectFactory factory) {
		this.parent = parent;
		this.factory = factory;
		setFile(file);
		if (isFolder()) {
			orderer = new AlbumObjectOrderer(this);
		}
	}

	/**
	 * Called again by rename, move and repairLink, so webSafeName and isFolder always follow the
	 * current file.
	 */
	private void setFile(File f) {
		this.file = f;
		this.isFolder = f.isDirectory();
		// For a non-cached factory, folder files that implement Cached have caching switched off,
		// so listings reflect the disk.
		if (!factory.isCached() && isFolder && f instanceof Cached) {
			((Cached) f).setCacheing(false);
		}
		String safe = IO.webSafe(file.getName());
		if (!safe.equals(file.getName())) {
			webSafeName = safe;
		} else {
			webSafeName = null;
		}
	}

	/**
	 * True only for a non-null string with at least one non-blank character, so a blank folderIcon
	 * value counts as absent.
	 */
	private static boolean exists(String s) {
		return s != null && s.trim().length() > 0;
	}

	/**
	 * Keys are lower-case child names. getChild and containsName lower-case their argument before
	 * looking it up, which makes lookups case-insensitive.
	 */
	protected abstract Map<String, AlbumObject> getNameMap();

	@Override
	public FileFilters.BasicImageInfo getImageInfo() throws IOException {
		// The result is cached only once it is non-null. A missing representative falls back to
		// the file-type icon, and a null result is retried on the next call.
		if (imageInfo == null) {
			File rep = getRepresentingImageFile();
			if (rep == null) {
				rep = FileFilters.getIconFor(file, getEngine());
			}
			if (rep != null) {
				imageInfo = FileFilters.getBasicImageInfo(rep);
			}
		}
		return imageInfo;
	}

	@Override
	public Dimension getSize() throws IOException {
		return getSize(false);
	}

	@Override
	public Dimension getSize(boolean filteredSize) throws IOException {
		FileFilters.BasicImageInfo ii = getImageInfo();
		if (ii != null) {
			Orientation o = getOrientation();
			Dimension dim;
			// Rotated orientations swap the sides: a 4000x3000 image reports 3000x4000.
			if (o.isRotated()) {
				dim = new Dimension(ii.getSize().height, ii.getSize().width);
			} else {
				dim = ii.getSize();
			}
			// Applies the size changes of the stored filter list, prescale first, then postscale,
			// matching the order loadImage uses when it renders the filters.
			if (filteredSize) {
				FilterRenderer fr = new FilterRenderer();
				FilterList fl = (FilterList) getProperties().get("filterList");
				if (fl != null) {
					fr.setFilterList(fl);
					dim = fr.getPrescaleFilteredSize(dim);
					dim = fr.getPostscaleFilteredSize(dim);
				}
			}
			return dim;
		}
		return null;
	}

	@Override
	public TreeCollection getDescendants() {
		return new TreeCollection(this);
	}

	@Override
	public int compareTo(AlbumObject o) {
		// Plain case-sensitive comparison of file names. Parents are not taken into account.
		return getName().compareTo(o.getName());
	}

	@Override
	public TreeCollection getDescendants(IncludeOption opt, IncludeOption... opts) {
		EnumSet<IncludeOption> optSet = EnumSet.of(opt, opts);
		return new TreeCollection(this, optSet);
	}

	/**
	 * Reads the folder's folderIcon entry. It is resolved as a child path first and otherwise
	 * accepted only as an absolute path, which the factory turns into an object. A folder target
	 * recurses with the same visited set, so cycles end in null, and any IOException also yields
	 * null.
	 */
	private static AlbumObject doGetRepresentingAlbumObject(AlbumObject ao, boolean useThumbForFolderIcon, Set<File> alreadyVisited) {
		try {
			Map props = ((AlbumObjectImpl) ao).getFolderProperties();
			String folderIconPath = (String) props.get("folderIcon");
			if (!exists(folderIconPath)) {
				return null;
			}
			AlbumObject child = ao.getChild(folderIconPath);
			if (child == null) {
				File f = new File(folderIconPath);
				if (!f.isAbsolute()) {
					return null;
				}
				child = ((AlbumObjectImpl) ao).factory.createInstance(f);
			}
			if (!child.isFolder()) {
				return child;
			}
			return getRepresentingAlbumObject(child, useThumbForFolderIcon, alreadyVisited);
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public AlbumObject getRepresentingAlbumObject() {
		// A folder uses the engine's thumbnail-for-folder setting. When the found object is not
		// itself a displayable image, one more step goes to that object's own representative. For
		// a file, the representative is its separate companion thumbnail file when one exists.
		if (representingAlbumObject == null) {
			if (isFolder()) {
				representingAlbumObject = getRepresentingAlbumObject(this, factory.engine.isUseThumbForFolderIcon());
				if (representingAlbumObject != null && !representingAlbumObject.isDisplayableImage()) {
					AlbumObject rep2 = representingAlbumObject.getRepresentingAlbumObject();
					if (rep2 != null) {
						representingAlbumObject = rep2;
					}
				}
			} else {
				File thumbFile = IO.thumbFile(file);
				if (!file.equals(thumbFile) && thumbFile.exists()) {
					representingAlbumObject = factory.createInstance(thumbFile);
				}
			}
		}
		return representingAlbumObject;
	}

	@Override
	public AlbumObject getRepresentingAlbumObject(boolean force) {
		// Not cached, and files always get null. force takes the place of the engine setting when
		// deciding whether to search the children.
		if (!isFolder()) {
			return null;
		}
		AlbumObject rep = getRepresentingAlbumObject(this, force);
		if (rep != null && !rep.isDisplayableImage()) {
			AlbumObject rep2 = rep.getRepresentingAlbumObject();
			if (rep2 != null) {
				rep = rep2;
			}
		}
		return rep;
	}

	private static AlbumObject getRepresentingAlbumObject(AlbumObject ao, boolean useThumbForFolderIcon) {
		return getRepresentingAlbumObject(ao, useThumbForFolderIcon, new HashSet<File>());
	}

	/**
	 * The visited set holds files, so two objects for the same folder count as one visit. An
	 * explicit folderIcon wins. Otherwise, when allowed, the first included non-folder child with
	 * a displayable image is used, then the folders are searched depth-first, and any exception
	 * gives null.
	 */
	private static AlbumObject getRepresentingAlbumObject(AlbumObject ao, boolean useThumbForFolderIcon, Set<File> alreadyVisited) {
		if (alreadyVisited.contains(ao.getFile())) {
			System.err.println("Circular folder link detected when entering " + ao.getFile());
			return null;
		}
		alreadyVisited.add(ao.getFile());
		AlbumObject rep = doGetRepresentingAlbumObject(ao, useThumbForFolderIcon, alreadyVisited);
		if (rep == null && useThumbForFolderIcon && ao.isFolder()) {
			try {
				List<AlbumObject> children = ao.getChildren();
				for (AlbumObject child : children) {
					if (child.isIncluded() && !child.isFolder() && child.hasDisplayableImage()) {
						return child;
					}
				}
				for (AlbumObject child : children) {
					if (child.isFolder()) {
						rep = getRepresentingAlbumObject(child, useThumbForFolderIcon, alreadyVisited);
						if (rep != null) {
							return rep;
						}
					}
				}
				return null;
			} catch (Exception ex) {
				return null;
			}
		}
		return rep;
	}

	@Override
	public AlbumObject getParent() {
		return parent;
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public long getLastModified() {
		// lastModified returns 0 for missing files, so absent control files never raise the
		// maximum. The property file counts only if the .milenix lookup knows it.
		long last = file.lastModified();
		File propFile = getCachedVersion(AlbumObjectProperties.getPropertyFile(file));
		if (propFile != null) {
			last = Math.max(propFile.lastModified(), last);
		}
		if (isFolder()) {
			File metaFile = ControlFiles.meta(file);
			last = Math.max(metaFile.lastModified(), last);
			File albumFilesFile = ControlFiles.albumfiles(file);
			last = Math.max(albumFilesFile.lastModified(), last);
			File commentsFile = ControlFiles.comments(file);
			last = Math.max(commentsFile.lastModified(), last);
		}
		return last;
	}

	/**
	 * Unlike getLastModified, this starts at 0 and ignores the main file as well as the albumfiles
	 * and comments files.
	 */
	@Override
	public long getMetaLastModified() {
		long last = 0;
		File propFile = getCachedVersion(AlbumObjectProperties.getPropertyFile(file));
		if (propFile != null) {
			last = Math.max(propFile.lastModified(), last);
		}
		if (isFolder()) {
			File metaFile = ControlFiles.meta(file);
			last = Math.max(metaFile.lastModified(), last);
		}
		return last;
	}

	@Override
	public void setLastModified(long lastModified) throws IOException {
		// The old value includes the control files' times, while only the main file and the
		// property file get the new time.
		long oldLastModified = getLastModified();
		Files.setLastModifiedTime(file.toPath(), FileTime.fromMillis(lastModified));
		File propFile = getCachedVersion(AlbumObjectProperties.getPropertyFile(file));
		if (propFile != null) {
			try {
				Files.setLastModifiedTime(propFile.toPath(), FileTime.fromMillis(lastModified));
			} catch (NoSuchFileException ignore) {
			}
		}
		firePropertyChange("lastModified", oldLastModified, lastModified);
	}

	@Override
	public long getWhenAdded() {
		return whenAdded;
	}

	@Override
	public void setWhenAdded(long whenAdded) throws IOException {
		long oldWhenAdded = this.whenAdded;
		this.whenAdded = whenAdded;
		// The parent is handed its own child list again, the same step writeChildrenOnIdle uses to
		// refresh stored child data.
		if (parent != null) {
			parent.setChildren(parent.getChildren());
		}
		firePropertyChange("whenAdded", oldWhenAdded, whenAdded);
	}

	@Override
	public long getCameraDate() {
		// On a miss, the date is read from metadata and kept. Only a non-zero date with a parent
		// schedules the delayed rewrite of the parent's child list.
		if (cameraDate == null) {
			if (MileNix.logger.isLoggable(Level.FINE)) {
				System.out.println("Camera date cache miss for " + getName());
			}
			cameraDate = getMetadata().getRealCameraDate();
			if (cameraDate != 0 && parent != null) {
				((AlbumObjectImpl) parent).writeChildrenOnIdle();
			}
		}
		return cameraDate;
	}

	@Override
	public void setCameraDate(long cameraDate) {
		// Unlike getCameraDate, this schedules the parent rewrite for every value, including 0,
		// and it needs a parent.
		this.cameraDate = cameraDate;
		((AlbumObjectImpl) getParent()).writeChildrenOnIdle();
	}

	public long getLastRefreshed() {
		return lastRefreshed;
	}

	@Override
	public Image loadImage() throws IOException {
		return loadImage(false, null);
	}

	@Override
	public Image loadImage(boolean useFastLoading, Dimension imageDim) throws IOException {
		return loadImage(useFastLoading, imageDim, false);
	}

	@Override
	public Image loadImage(boolean useFastLoading, Dimension imageDim, boolean applyFilters) throws IOException {
		// Uses the file-level test, so a folder is judged by its own file rather than by its
		// representative.
		if (!oldHasDisplayableImage()) {
			return null;
		}
		int subsampling = 1;
		// Subsampling is used only when fast loading is requested and a target size is given.
		// Otherwise every pixel is read.
		if (useFastLoading && imageDim != null) {
			subsampling = FileFilters.calculateSubsamplingByScale(getImageInfo(), imageDim);
		}
		// Raw files get the ImageReadParam stored in properties, defaulting to the engine's raw
		// parameters. Other formats pass null.
		BufferedImage im = FileFilters.loadImage(getRepresentingImageFile(), subsampling, getImageInfo().isRaw() ? (ImageReadParam) getProperties().get("imageReadParam", factory.engine.getRawParam()) : null);
		// Orientation is corrected before filters, so filter coordinates refer to the upright
		// image.
		im = GenericRotationSupport.adjustOrientation(im, this);
		if (applyFilters) {
			FilterRenderer filterRenderer = new FilterRenderer();
			FilterList fl = (FilterList) getProperties().get("filterList");
			if (fl != null) {
				try {
					filterRenderer.setFilterList(fl);
					im = cloneBufferedImage(im, BufferedImage.TYPE_INT_ARGB);
					im = filterRenderer.applyPrescaleFilters(im);
					im = filterRenderer.applyPostscaleFilters(im);
				} catch (Throwable t) {
					System.err.println("Error applying image tools to " + file.getAbsolutePath());
					t.printStackTrace(System.err);
				}
			}
		}
		return im;
	}

	@Override
	public AlbumObjectFactory getFactory() {
		return factory;
	}

	@Override
	public AlbumBean getEngine() {
		return factory.engine;
	}

	@Override
	public void rotateLeft() throws FileNotFoundException {
		// Flipped orientations step through the Orientation sequence in the opposite direction to
		// unflipped ones.
		if (getOrientation().isFlipped()) {
			setOrientation(getOrientation().previous());
		} else {
			setOrientation(getOrientation().next());
		}
	}

	@Override
	public void rotateRight() throws FileNotFoundException {
		if (getOrientation().isFlipped()) {
			setOrientation(getOrientation().next());
		} else {
			setOrientation(getOrientation().previous());
		}
	}

	@Override
	public Orientation getOrientation() {
		// Taken from the representative when there is one (for example a companion thumbnail),
		// else from this object itself.
		if (orientation == null) {
			AlbumObject rep = getRepresentingAlbumObject();
			if (rep == null) {
				rep = this;
			}
			orientation = GenericRotationSupport.getOrientation(rep);
		}
		return orientation;
	}

	/**
	 * Swaps a CachedFile for its plain File, so later reads go to the file on disk rather than
	 * through the cached wrapper.
	 */
	private void ensureUncached() {
		if (file instanceof CachedFile) {
			file = ((CachedFile) file).toFile();
		}
	}

	@Override
	public void setOrientation(Orientation o) throws FileNotFoundException {
		// The icon is cleared first and the old orientation captured before the write, so undo
		// restores the right value. Metadata is then reloaded from the rotated file.
		thumbCache.clear();
		Orientation old = getOrientation();
		GenericRotationSupport.setOrientation(o, this);
		ensureUncached();
		orientation = o;
		albumObjectMetadata = null;
		getMetadata(); // Make sure metadata are refreshed
		factory.getUndoNotifier().undoableEditHappened(this,
				Msg.get("edit.rotate"),
				() -> setOrientation(old),
				() -> setOrientation(o));
		firePropertyChange("orientation", old, o);
	}

	@Override
	public boolean isIncludeOriginal() {
		// Defaults to false when no property is stored.
		return getProperties().get("includeOriginal", Boolean.FALSE);
	}

	@Override
	public void setIncludeOriginal(boolean includeOriginal) throws FileNotFoundException {
		AlbumObjectProperties props = getProperties();
		props.put("includeOriginal", includeOriginal);
		props.store();
	}

	boolean isType(String ext) {
		return IO.extensionOf(getFile()).equalsIgnoreCase(ext);
	}

	@Override
	public boolean isUseOriginal() {
		// With no stored value, GIF files default to true and every other type to false; the
		// extension test ignores case.
		return getProperties().get("useOriginal", isType("gif") ? Boolean.TRUE : Boolean.FALSE);
	}

	@Override
	public void setUseOriginal(boolean use) throws FileNotFoundException {
		AlbumObjectProperties props = getProperties();
		props.put("useOriginal", use);
		props.store();
	}

	private void deleteFromParent() throws IOException {
		// Marks the parent clean, removes this object by equals (file name), then writes the
		// shortened list back through setChildren.
		AlbumObjectImpl pao = (AlbumObjectImpl) parent;
		if (pao != null) {
			pao.markAsClean();
			List<AlbumObject> parentChildren = pao.getChildren();
			parentChildren.remove(this);
			pao.setChildren(parentChildren);
		}
	}

	/**
	 * This is true when the folder holds only .milenix, .DS_Store or THUMBS.DB entries, since
	 * deleteFolderSafely removes exactly those.
	 */
	private static boolean isSafeToDelete(File dir) {
		// The filter accepts every entry except the three control names, so an empty folder also
		// counts as deletable.
		return dir.listFiles((File f) -> {
			switch (f.getName()) {
				case ".milenix":
				case ".DS_Store":
				case "THUMBS.DB":
					return false;
				default:
					return true;
			}
		}).length == 0;
	}

	@Override
	public void delete() throws IOException, PermissionException {
		// An undo edit is recorded only when a folder is removed directly; trashed items get none.
		UndoableEdit deleteEdit = null;
		if (parent != null && !isFolder()) { // Drop this file's entry from the parent's comments
			setClassicComment(null);
		}
		// For links only mileNix's own files are removed below. The link target is never deleted.
		if (!isLink()) {
			// Folders holding only control entries are removed directly. Everything else goes to
			// the system trash through JNA.
			if (isFolder && isSafeToDelete(file)) {
				deleteEdit = new UndoableDeleteEdit(this);
				deleteFolderSafely(file);
			} else {
				try {
					FileUtils fu = FileUtils.getInstance();
					fu.moveToTrash(new File[]{file});
				} catch (IOException t) {
					// If trashing fails, a folder with real content raises PermissionException, a
					// folder with only control entries is removed directly, and a plain file is
					// deleted together with its companion thumbnail.
					if (isFolder()) {
						if (!isSafeToDelete(file)) {
							throw new PermissionException(Msg.get("edit.folderNotEmptyError", getName()));
						} else {
							deleteFolderSafely(file);
						}
					} else {
						file.delete();
						IO.thumbFile(file).delete();
					}
				}
			}
			File thumbFile = IO.thumbFile(file);
			if (thumbFile.exists()) {
				thumbFile.delete();
			}
		}
		// Property and cached-thumbnail files are removed for links too, so only the link's own
		// side files disappear.
		File aop = AlbumObjectProperties.getPropertyFile(file);
		if (aop.exists()) {
			aop.delete();
		}
		File cachedThumbnailFile = getCachedThumbnailFile(file);
		if (cachedThumbnailFile.exists()) {
			cachedThumbnailFile.delete();
		}
		// setAudioClip counts how many of the parent's children share the clip. That runs while
		// this object is still in the parent's list, since deleteFromParent comes later.
		File audioClipFile = getAudioClip();
		if (audioClipFile != null) {
			setAudioClip(null);
		}
		// The synchronizer removes the generated output before the object leaves the parent.
		AlbumSynchronizer albumSynchronizer = new AlbumSynchronizer(factory.engine);
		albumSynchronizer.delete(this);
		deleteFromParent();
		if (deleteEdit != null) {
			factory.getUndoNotifier().undoableEditHappened(this, deleteEdit);
		}
	}

	/**
	 * Clears .milenix, .DS_Store and THUMBS.DB, then tries to remove the folder. If anything is
	 * left, delete fails and PermissionException is raised, unless the folder is already gone.
	 */
	private static void deleteFolderSafely(File folder) throws PermissionException {
		File milenixFolder = new File(folder, MILENIX_FOLDER_NAME);
		if (milenixFolder.exists()) {
			deleteDirRecursively(milenixFolder);
		}
		File dsStore = new File(folder, ".DS_Store"); // macOS metadata file
		dsStore.delete();
		File thumbsDb = new File(folder, "THUMBS.DB"); // Windows thumbnail cache
		thumbsDb.delete();
		if (!folder.delete() && folder.exists()) {
			// Something's still there
			throw new PermissionException(Msg.get("edit.folderNotEmptyError", folder.getName()));
		}
	}

	/**
	 * Files and LinkFile entries are deleted without descending, so link targets are never
	 * entered. Each directory is emptied before it is removed.
	 */
	private static void deleteDirRecursively(File dir) {
		for (File f : CachedFile.listFiles(dir)) {
			if (!f.isDirectory() || f instanceof LinkFile) {
				f.delete();
			} else {
				deleteDirRecursively(f);
			}
		}
		dir.delete();
	}

	@Override
	public String getUniqueName(String suggestedName) {
		// A file name without an extension takes this file's extension, and the parent folder
		// chooses the final name.
		if (!isFolder()) {
			if (IO.extensionOf(suggestedName).length() == 0) {
				suggestedName += "." + IO.extensionOf(getName());
			}
			return getParent().getUniqueName(suggestedName);
		}
		String base = IO.baseName(suggestedName);
		String ext = IO.extensionOf(suggestedName);
		if (ext.length() > 0) {
			ext = "." + ext;
		}
		// Tries the name as given, then base-1.ext, base-2.ext and so on, case-insensitively. If
		// "IMG.jpg" and "IMG-1.jpg" exist, "IMG-2.jpg" is returned.
		String name = suggestedName;
		int i = 1;
		while (containsName(name)) {
			name = base + "-" + i + ext;
			i++;
		}
		return name;
	}

	@Override
	public AlbumObject createFolder(String suggestedName) throws IOException {
		// getChildren(false).size() puts the new folder after the last child.
		return createFolder(getChildren(false).size(), suggestedName);
	}

	@Override
	public AlbumObject createFolder(int index, String suggestedName) throws IOException {
		final List<AlbumObject> chldrn = getChildren();
		// -1 appends without changing the ordering mode. Any explicit index switches the folder to
		// custom ordering so the position sticks.
		final int realIndex = index == -1 ? chldrn.size() : index;
		File folderFile = new File(file, getUniqueName(suggestedName));
		folderFile.mkdir();
		final AlbumObject ao = factory.createInstance(folderFile, this);
		chldrn.add(realIndex, ao);
		setChildren(chldrn);
		if (index != -1) {
			setOrdering(AlbumObject.Ordering.custom);
		}
		// Undo deletes the new folder. Redo recreates the directory and reinserts the same object
		// at the same index.
		factory.getUndoNotifier().undoableEditHappened(this, new UndoableNamedEdit(Msg.get("edit.newFolder")) {
			@Override
			public void doUndo() throws Exception {
				ao.delete();
				fireModelChanged();
			}

			@Override
			public void doRedo() throws Exception {
				ao.getFile().mkdir();
				add(realIndex, ao);
				fireModelChanged();
			}
		});
		return ao;
	}

	@Override
	public AlbumObject createPage(int index, String suggestedName) throws IOException {
		// Uses the current skin's empty-page template when it has one, else the one in the
		// program's system folder.
		File progDir = Config.getConfig().progDir;
		File skinDir = Config.getConfig().chainedSkinsDir.getFile(getEngine().getSkin());
		File templatesDir = new File(skinDir, "templates");
		File original = new File(templatesDir, "empty-page.htt");
		if (!original.exists()) {
			original = new File(progDir, "system/empty-page.htt");
		}
		return createPage(index, suggestedName, original);
	}

	@Override
	public AlbumObject createPage(int index, String suggestedName, File original) throws IOException {
		final List<AlbumObject> chldrn = getChildren();
		File pageFile;
		// An empty page is copied as a real file. Any other template becomes a LinkFile whose
		// target is the template name under the skin-templates token.
		if (original.getName().equals("empty-page.htt")) {
			pageFile = new File(file, getUniqueName(suggestedName));
			IO.copyFile(original, pageFile);
		} else {
			pageFile = new LinkFile(getFile(), getUniqueName(suggestedName), new File("$SKIN_TEMPLATES_DIR/" + original.getName()));
		}
		final AlbumObject ao = factory.createInstance(pageFile, this);
		chldrn.add(index, ao);
		setChildren(chldrn);
		setOrdering(AlbumObject.Ordering.custom);
		// The template's path and MD5 are stored with the page, so the page keeps a record of
		// which template it came from and that template's content hash.
		AlbumObjectProperties props = ao.getProperties();
		props.put("originalPath", original.getAbsolutePath());
		props.put("originalHash", DigestUtil.md5(original));
		props.store();
		// Redo calls createPage again, which picks a fresh unique name and inserts a new object.
		factory.getUndoNotifier().undoableEditHappened(this, new UndoableNamedEdit(Msg.get("edit.newPage")) {
			@Override
			public void doUndo() throws Exception {
				ao.delete();
				fireModelChanged();
			}

			@Override
			public void doRedo() throws Exception {
				createPage(index, suggestedName, original);
				fireModelChanged();
			}
		});
		return ao;
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public String getWebName() {
		return webSafeName != null ? webSafeName : getName();
	}

	@Override
	public boolean setName(String name) {
		// For files the original extension is kept: renaming a jpg to "holiday.png" gives
		// "holiday.jpg".
		String newName = name.trim();
		AlbumSynchronizer albumSynchronizer = new AlbumSynchronizer(factory.engine);
		String oldName = file.getName();
		File renamedFile = new File(file.getParentFile(), newName);
		if (!isFolder() && !IO.extensionOf(newName).equalsIgnoreCase(IO.extensionOf(file))) {
			newName = IO.baseName(renamedFile) + "." + IO.extensionOf(file);
			renamedFile = new File(renamedFile.getParentFile(), newName);
		}
		// Rejects empty names, and names a sibling already uses unless only the letter case
		// changes.
		if (getParent() != null && !oldName.equalsIgnoreCase(newName) && getParent().containsName(newName) || newName.length() == 0) {
			return false;
		}
		// A link is renamed in its own folder and keeps pointing at the same target.
		if (isLink()) {
			LinkFile lf = (LinkFile) file;
			renamedFile = new LinkFile(lf.getLink().getParentFile(), renamedFile.getName(), lf.getTarget());
		}
		if (file.renameTo(renamedFile)) {
			if (parent != null) {
				// Fix comment map in parent folder
				setTextFileComment(getComment(), (AlbumObjectImpl) parent, (AlbumObjectImpl) parent, oldName, newName);
			} else {
				factory.engine.setDirectory(renamedFile.getAbsolutePath());
			}
			File audioClipFile = getAudioClip();
			// An audio clip named after the file is renamed along with it, and its new path is
			// stored.
			if (audioClipFile != null && IO.baseName(audioClipFile).equals(IO.baseName(file))) {
				File newAudioClipFile = new File(audioClipFile.getParentFile(), IO.baseName(renamedFile) + "." + IO.extensionOf(audioClipFile));
				if (audioClipFile.renameTo(newAudioClipFile)) {
					setAudioClip(newAudioClipFile);
				}
			}
			File propFile = AlbumObjectProperties.getPropertyFile(file);
			File renamedPropFile = AlbumObjectProperties.getPropertyFile(renamedFile);
			if (propFile.exists()) {
				propFile.renameTo(renamedPropFile);
			}
			File thumbFile = getCachedThumbnailFile(file);
			File renamedThumbFile = getCachedThumbnailFile(renamedFile);
			if (thumbFile.exists()) {
				thumbFile.renameTo(renamedThumbFile);
			}
			// The synchronized path is taken before and after setFile, so the moveTo call gets
			// both the old and the new output location.
			File fromTranslated = albumSynchronizer.translate(this);
			setFile(renamedFile);
			invalidate();
			File toTranslated = albumSynchronizer.translate(this);
			albumSynchronizer.moveTo(this, fromTranslated, toTranslated);
			try {
				if (parent != null) {
					((AlbumObjectImpl) parent).markAsClean();
					parent.setChildren(parent.getChildren());
				}
			} catch (IOException ignore) {
			}
			// Cleared so getCategory re-evaluates the renamed file. A folder renamed to the
			// resource directory name is hidden.
			category = null;
			if (newName.equals(factory.engine.getResourceDirectory())) {
				try {
					setHidden(true);
					thumbCache.clear();
				} catch (FileNotFoundException ignore) {
				}
			}
			firePropertyChange("name", oldName, newName);
			factory.getUndoNotifier().undoableEditHappened(this, Msg.get("edit.renameFile"),
					() -> setName(oldName), () -> setName(name));
			return true;
		}
		return false;
	}

	void markAsClean() {
		// Stamps the current time. Calls to it follow writes of this folder's child list and
		// control files.
		lastRefreshed = System.currentTimeMillis();
	}

	@Override
	public String getComment() {
		// Once a comment has been found it stays cached, even across invalidate. Only
		// setClassicComment replaces it.
		if (comment != null) {
			return comment;
		}
		// Folders read the meta "descript" entry and return "" when it is absent without caching
		// that. When mileNix metadata is enabled, XMP and embedded comments are never consulted
		// for folders.
		if (isFolder() && factory.engine.isReadMileNixMetaData()) {
			try {
				Map props = getFolderProperties();
				comment = (String) props.get("descript");
				return comment != null ? comment : "";
			} catch (IOException ex) {
				return "";
			}
		} else if (factory.engine.isReadMileNixMetaData() && parent != null) {
			// Files look up their name in the parent folder's comments map; a read failure falls
			// through to XMP.
			try {
				comment = ((AlbumObjectImpl) parent).getTextFileComment(file.getName());
			} catch (IOException ignore) {
			}
			if (comment != null) {
				return comment;
			}
		}
		// Check XMP metadata
		if (factory.engine.isReadXmp()) {
			XmpManager mgr = getXmpManager();
			if (mgr != null) {
				comment = mgr.getDescription();
				if (comment != null) {
					return comment;
				}
			}
		}
		// Last resort: the engine reads a comment embedded in the file, and that result is cached
		// as well.
		comment = factory.engine.readEmbeddedComment(this);
		return comment;
	}

	private void setClassicComment(String newComment) throws IOException {
		// Folders store the text as "descript" in the folder meta. Files store it under their name
		// in the parent's comments file, and null removes the entry.
		if (isFolder()) {
			Map props = getFolderProperties();
			props.put("descript", newComment);
			setFolderProperties(props);
		} else {
			setTextFileComment(newComment, (AlbumObjectImpl) parent, (AlbumObjectImpl) parent, file.getName(), file.getName());
		}
		comment = newComment;
	}

	private void setXmpComment(String newComment) throws IOException {
		// Skipped when XMP writing is off. XMPException is swallowed, while I/O errors from save
		// propagate.
		if (Config.getConfig().isWriteXmp()) {
			XmpManager xmpProps = getXmpManager();
			if (xmpProps != null) {
				try {
					xmpProps.setDescription(newComment);
					xmpProps.save();
				} catch (XMPException ignore) {
				}
			}
		}
	}

	@Override
	public void setComment(String newComment) throws IOException {
		// Compares against the cached field, not getComment, so a comment that was never read
		// counts as null here.
		final String oldComment = comment;
		if (Objects.equals(newComment, oldComment)) {
			return; // Don't bother
		}
		setClassicComment(newComment);
		setXmpComment(newComment);
		factory.getUndoNotifier().undoableEditHappened(this, new UndoableNamedEdit(Msg.get("ui.caption")) {
			@Override
			public void doUndo() throws Exception {
				// Undo writes "" when there was no previous comment, so the comment is set to
				// empty rather than restored to null.
				setComment(oldComment == null ? "" : oldComment);
			}

			@Override
			public void doRedo() throws Exception {
				setComment(newComment);
			}
		});
		firePropertyChange("comment", oldComment, newComment);
	}

	@Override
	public String getTitle() {
		String title = null;
		// Order: the mileNix title property, then the XMP title, then the IPTC field chosen by the
		// engine's title source, else "".
		if (factory.engine.isReadMileNixMetaData()) {
			AlbumObjectProperties aop = getProperties();
			title = (String) aop.get("title");
			if (title != null) {
				return title;
			}
		}
		if (factory.engine.isReadXmp()) {
			XmpManager xmpProps = getXmpManager();
			if (xmpProps != null) {
				title = xmpProps.getTitle();
				if (title != null) {
					return title;
				}
			}
		}
		Metadata md = getMetadata().getMetadata();
		if (md != null && md.containsDirectoryOfType(IptcDirectory.class)) {
			IptcDirectory iptc = md.getFirstDirectoryOfType(IptcDirectory.class);
			switch (factory.engine.getTitleSource()) {
				case IPTCObjectName:
					if (iptc.containsTag(IptcDirectory.TAG_OBJECT_NAME)) {
						title = iptc.getString(IptcDirectory.TAG_OBJECT_NAME);
					}
					break;
				case IPTCHeadline:
					if (iptc.containsTag(IptcDirectory.TAG_HEADLINE)) {
						title = iptc.getString(IptcDirectory.TAG_HEADLINE);
					}
					break;
			}
		}
		return title != null ? title : "";
	}

	@Override
	public boolean setTitle(String newTitle) {
		final String oldTitle = getTitle();
		if (!Objects.equals(newTitle, oldTitle)) {
			// XMP write failures are only logged; the property file is still updated, and the
			// result of its save is returned.
			if (Config.getConfig().isWriteXmp()) {
				XmpManager mgr = getXmpManager();
				if (mgr != null) {
					try {
						mgr.setTitle(newTitle);
						mgr.save();
					} catch (Throwable t) {
						System.err.println("Caught " + t.toString() + " writing title to " + getName());
					}
				}
			}
			AlbumObjectProperties aop = getProperties();
			aop.put("title", newTitle);
			boolean res = aop.save(true);
			factory.getUndoNotifier().undoableEditHappened(this, Msg.get("edit.titleLabel"), () -> setTitle(oldTitle), () -> setTitle(newTitle));
			firePropertyChange("title", oldTitle, newTitle);
			return res;
		}
		return true;
	}

	@Override
	public int getRating() {
		// Order: the mileNix "rating" property, then the XMP rating, else 0.
		if (factory.engine.isReadMileNixMetaData()) {
			AlbumObjectProperties aop = getProperties();
			Integer r = (Integer) aop.get("rating");
			if (r != null) {
				return r;
			}
		}
		if (factory.engine.isReadXmp()) {
			XmpManager xmpProps = getXmpManager();
			if (xmpProps != null) {
				Integer rating = xmpProps.getRating();
				if (rating != null) {
					return rating;
				}
			}
		}
		return 0;
	}

	@Override
	public void setRating(int rating) throws FileNotFoundException {
		// Equal ratings do nothing. Otherwise XMP is written when enabled, errors are ignored, and
		// then the property file is stored.
		final int oldRating = getRating();
		if (rating != oldRating) {
			if (Config.getConfig().isWriteXmp()) {
				XmpManager xmpProps = getXmpManager();
				if (xmpProps != null) {
					try {
						xmpProps.setRating(rating);
						xmpProps.save();
					} catch (XMPException | IOException ignore) {
					}
				}
			}
			AlbumObjectProperties aop = getProperties();
			aop.put("rating", rating);
			aop.store(false);
			factory.getUndoNotifier().undoableEditHappened(this, Msg.get("ui.ratingToolTip", rating), () -> setRating(oldRating), () -> setRating(rating));
		}
	}

	@Override
	public Flag getFlag() {
		// Order: the mileNix "flag" property, then the XMP flag, else NoFlag; XMP read errors fall
		// through to NoFlag.
		if (factory.engine.isReadMileNixMetaData()) {
			AlbumObjectProperties aop = getProperties();
			Flag flag = (Flag) aop.get("flag");
			if (flag != null) {
				return flag;
			}
		}
		if (factory.engine.isReadXmp()) {
			XmpManager xmpProps = getXmpManager();
			if (xmpProps != null) {
				try {
					return xmpProps.getFlag();
				} catch (XMPException ignore) {
				}
			}
		}
		return Flag.NoFlag;
	}

	@Override
	public void setKeywords(String keywordsIn) throws FileNotFoundException {
		// Normalised before comparing, so "a,b" equals a stored "a, b" and nothing is written.
		String keywords = normalizeKeywords(keywordsIn);
		final String oldKeywords = getKeywords();
		if (!keywords.equals(oldKeywords)) {
			if (Config.getConfig().isWriteXmp()) {
				XmpManager xmpProps = getXmpManager();
				if (xmpProps != null) {
					try {
						xmpProps.setKeywords(keywords);
						xmpProps.save();
					} catch (XMPException | IOException ignore) {
					}
				}
			}
			AlbumObjectProperties aop = getProperties();
			// Empty keywords remove the key rather than store "", so later reads fall through to
			// XMP.
			if ("".equals(keywords)) {
				aop.remove("keywords");
			} else {
				aop.put("keywords", keywords);
			}
			aop.store(true);
			factory.getUndoNotifier().undoableEditHappened(this,
					Msg.get("edit.keywords"),
					() -> setKeywords(oldKeywords),
					() -> setKeywords(keywords));
			firePropertyChange("keywords", oldKeywords, keywords);
		}
	}

	@Override
	public String getKeywords() {
		String keywords = null;
		if (factory.engine.isReadMileNixMetaData()) {
			AlbumObjectProperties aop = getProperties();
			keywords = (String) aop.get("keywords");
			if (keywords != null) {
				return keywords;
			}
		}
		if (factory.engine.isReadXmp()) {
			XmpManager xmpProps = getXmpManager();
			if (xmpProps != null) {
				try {
					keywords = xmpProps.getKeywords();
				} catch (XMPException ignore) {
				}
			}
		}
		return keywords != null ? keywords : "";
	}

	@Override
	public Set<String> getKeywordSet() {
		// The TreeSet sorts the keywords and drops duplicates. The isEmpty guard matters because
		// splitting "" would add an empty entry.
		Set<String> all = new TreeSet<String>();
		String keywords = getKeywords();
		if (!keywords.isEmpty()) {
			all.addAll(Arrays.asList(keywordSeparator.split(keywords)));
		}
		return all;
	}

	@Override
	public void setFlag(Flag flag) throws FileNotFoundException {
		Flag oldFlag = getFlag();
		if (flag != oldFlag) {
			if (Config.getConfig().isWriteXmp()) {
				XmpManager xmpProps = getXmpManager();
				if (xmpProps != null) {
					try {
						xmpProps.setFlag(flag);
						xmpProps.save();
					} catch (XMPException | IOException e) {
					}
				}
			}
			AlbumObjectProperties aop = getProperties();
			// NoFlag removes the key instead of storing it, so reads fall through to XMP.
			if (flag == Flag.NoFlag) {
				aop.remove("flag");
			} else {
				aop.put("flag", flag);
			}
			aop.store(false);
			factory.getUndoNotifier().undoableEditHappened(this, flag.toString(), () -> setFlag(oldFlag), () -> setFlag(flag));
		}
	}

	public boolean copyFileMetadataToXmp() throws XMPException, IOException {
		// XMP reading is switched off so that getComment returns the mileNix or embedded comment,
		// not the XMP text being written. It is restored in finally, even on failure.
		boolean readXmp = factory.engine.isReadXmp();
		factory.engine.setReadXmp(false);
		try {
			XmpManager xmpProps = getXmpManager();
			// Counts the fields copied. The XMP file is saved only when at least one of comment,
			// title or rating is present, and false means nothing was written.
			int modCount = 0;
			if (xmpProps == null) {
				return false;
			}
			if (getComment().length() > 0) {
				xmpProps.setDescription(getComment());
				modCount++;
			}
			AlbumObjectProperties aop = getProperties();
			String title = (String) aop.get("title");
			if (title != null) {
				xmpProps.setTitle(title);
				modCount++;
			}
			Integer rating = (Integer) aop.get("rating");
			if (rating != null) {
				xmpProps.setRating(rating);
				modCount++;
			}
			if (modCount <= 0) {
				return false;
			}
			xmpProps.save();
		} finally {
			factory.engine.setReadXmp(readXmp);
		}
		return true;
	}

	@Override
	public String getPathFromRoot() {
		// The root gives "", its children just their name, and deeper objects slash-joined names
		// such as "trip/day1/img.jpg".
		if (parent == null) {
			return "";
		}
		if (parent.getParent() == null) {
			return getName();
		}
		return parent.getPathFromRoot() + "/" + getName();
	}

	@Override
	public String getPathFrom(AlbumObject folder) {
		if (parent == null) {
			return "";
		}
		// Ancestors are compared by identity, not with equals.
		if (parent == folder) {
			return getName();
		}
		return parent.getPathFrom(folder) + "/" + getName();
	}

	@Override
	public AlbumObjectMetadata getMetadata() {
		AlbumObjectMetadata md = null;
		// Soft-cached, and cleared by invalidate and setOrientation. Reading errors become
		// RuntimeException carrying the file's path.
		md = albumObjectMetadata != null ? albumObjectMetadata.get() : null;
		if (md == null) {
			try (Profiler.Sample _s = Profiler.profile()) {
				md = AlbumObjectMetadata.getInstance(file);
				albumObjectMetadata = new SoftReference<AlbumObjectMetadata>(md);
			} catch (IOException ex) {
				throw new RuntimeException("For file " + getFile().getAbsolutePath(), ex);
			}
		}
		return md;
	}

	@Override
	public AlbumObjectProperties getProperties() {
		// Double-checked under this object's lock, so concurrent callers share one properties
		// instance.
		AlbumObjectProperties aop = properties != null ? properties.get() : null;
		if (aop == null) {
			synchronized (this) {
				aop = properties != null ? properties.get() : null;
				if (aop == null) {
					try (Profiler.Sample _s = Profiler.profile()) {
						aop = AlbumObjectProperties.getInstance(this);
						// Property changes are re-fired on the AWT thread as events of this
						// object.
						propertyChangeListener = (evt) -> MileNixUtilities.runOnAWT(() -> {
							firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
						});
					}
					aop.removePropertyChangeListener(propertyChangeListener);
					aop.addPropertyChangeListener(propertyChangeListener);
					properties = new SoftReference<AlbumObjectProperties>(aop);
				}
			}
		}
		return aop;
	}

	@Override
	public XmpManager getXmpManager() {
		XmpManager xmpProps = xmpProperties != null ? xmpProperties.get() : null;
		// Folders never get an XMP manager. Failures return null without caching, so the next call
		// tries again.
		if (xmpProps == null && !isFolder()) {
			try (Profiler.Sample _s = Profiler.profile()) {
				xmpProps = new XmpManager(this);
				xmpProperties = new SoftReference<XmpManager>(xmpProps);
			} catch (XMPException | IOException | ImageReadException ignore) {
				// XMP metadata not available
				return null;
			}
		}
		return xmpProps;
	}

	@Override
	public boolean isDisplayableImage() {
		// True when the file exists and has no file-type icon; no thumbnails or video are
		// considered.
		return file.exists() && !FileFilters.hasIcon(file);
	}

	@Override
	public boolean hasDisplayableImage() {
		if (isFolder()) {
			// A folder counts as displayable when its representative does.
			AlbumObject rep = getRepresentingAlbumObject();
			return rep != null && rep.hasDisplayableImage();
		}
		// For web locations, getRepresentingImageFile may create the cached thumbnail that the
		// test below then finds.
		if (getCategory() == Category.webLocation) {
			// There's a risk of creating a web location thumbnail here...
			getRepresentingImageFile();
		}
		// A file counts when it exists and has a cached thumbnail, is an image without a type
		// icon, or is a video format the processor supports.
		return file.exists() && (getCachedThumbnailFile(file).exists() || !FileFilters.hasIcon(file) || factory.engine.getVideoProcessor().isFormatSupported(file));
	}

	/**
	 * Same test as hasDisplayableImage without the folder step; loadImage uses it so folders are
	 * judged by their own file.
	 */
	private boolean oldHasDisplayableImage() {
		if (getCategory() == Category.webLocation) {
			// There's a risk of creating a web location thumbnail here...
			getRepresentingImageFile();
		}
		return file.exists() && (getCachedThumbnailFile(file).exists() || !FileFilters.hasIcon(file) || factory.engine.getVideoProcessor().isFormatSupported(file));
	}

	@Override
	public boolean isLink() {
		return file instanceof LinkFile;
	}

	@Override
	public boolean isFolder() {
		if (isFolder == null) {
			isFolder = file.isDirectory();
		}
		return isFolder;
	}

	@Override
	public Category getCategory() {
		// Tested in this order: folder, supported image, audio, video, then the web page template
		// and web location types, else other. The result is cached until setName resets it.
		if (category == null) {
			if (isFolder()) {
				category = Category.folder;
			} else if (FileFilters.isFileSupported(file)) {
				category = Category.image;
			} else if ("Audio file".equals(FileFilters.getFileCategory(file))) {
				category = Category.audio;
			} else if (factory.engine.getVideoProcessor().isFormatSupported(file)) {
				category = Category.video;
			} else {
				category = Category.other;
				FileFilters.FileType ft = FileFilters.getFileType(file);
				if (ft != null) {
					if ("Web page template".equals(ft.name)) {
						category = Category.webPage;
					} else if ("Web Location".equals(ft.name)) {
						category = Category.webLocation;
					}
				}
			}
		}
		return category;
	}

	@Override
	public boolean isIncluded() {
		return included;
	}

	@Override
	public void setIncluded(boolean included) throws IOException {
		final boolean oldIncluded = this.included;
		// Needs a parent. When the value changes, the parent's list is re-set; an excluded file
		// also loses its cached thumbnail.
		this.included = included;
		if (included != oldIncluded) {
			// Only reports a parent whose name lookup returns a different instance; processing
			// continues.
			if (parent.getChild(getName()) != this) {
				System.err.println("AlbumObject detached");
			}
			parent.setChildren(parent.getChildren());
			if (!included && !isFolder) {
				File cachedThumbnailFile = getCachedThumbnailFile(file);
				if (cachedThumbnailFile.exists()) {
					cachedThumbnailFile.delete();
				}
			}
		}
		// The undo edit and the event are issued even when the value did not change.
		factory.getUndoNotifier().undoableEditHappened(this, included ? Msg.get("edit.include") : Msg.get("edit.exclude"),
				() -> setIncluded(oldIncluded), () -> setIncluded(included));
		firePropertyChange("included", oldIncluded, included);
	}

	@Override
	public boolean isHidden() {
		AlbumObjectProperties aop = getProperties();
		Boolean hidden = (Boolean) aop.get("hidden");
		// A missing "hidden" property counts as not hidden.
		return hidden != null ? hidden : false;
	}

	@Override
	public void setHidden(boolean hidden) throws FileNotFoundException {
		final boolean oldHidden = isHidden();
		AlbumObjectProperties aop = getProperties();
		aop.put("hidden", hidden);
		aop.store(false);
		// Unlike setIncluded, no undo edit is recorded. The cleared icon makes the next render add
		// or drop the grey overlay.
		thumbCache.clear();
		firePropertyChange("hidden", oldHidden, hidden);
	}

	@Override
	public boolean isWithin(AlbumObject parent) {
		// Starts at this object, so an object counts as within itself. The comparison is by
		// identity.
		for (AlbumObject ao = this; ao != null; ao = ao.getParent()) {
			if (ao == parent) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean repairLink(File newTarget) throws IOException {
		// Applies only to a link whose target is missing while newTarget exists. The new link
		// keeps the old link's folder and name.
		if (isLink() && !file.exists() && newTarget.exists()) {
			setFile(new LinkFile(((LinkFile) file).getLink().getParentFile(),
					file.getName(), newTarget));
			invalidate();
			return true;
		}
		return false;
	}

	@Override
	public AlbumObject getChild(String path) {
		try {
			return getChild(path, false);
		} catch (IOException ex) { // We're not creating folders, so it won't happen...
			throw new RuntimeException(ex);
		}
	}

	public AlbumObject getChild(String path, boolean createFolders) throws IOException {
		// An empty path returns this object. "a/b/c" resolves "a" here, then "b/c" on that child,
		// one segment at a time.
		if (path.length() == 0) {
			return this;
		}
		int slashIndex = path.indexOf('/');
		if (slashIndex >= 0) {
			AlbumObject child = getChild(path.substring(0, slashIndex), createFolders);
			if (child != null) {
				return ((AlbumObjectImpl) child).getChild(path.substring(slashIndex + 1), createFolders);
			}
			return null;
		}
		Map<String, AlbumObject> nm = getNameMap();
		// A subclass may return no name map, in which case every lookup misses.
		AlbumObject child = nm != null ? nm.get(path.toLowerCase()) : null;
		// Missing segments are created only when createFolders is set; they are appended through
		// createFolder.
		if (child == null && createFolders) {
			child = createFolder(path);
		}
		return child;
	}

	@Override
	public boolean containsName(String name) {
		return getNameMap().containsKey(name.toLowerCase());
	}

	@Override
	public void moveTo(AlbumObject newParent) throws IOException {
		moveTo(newParent, -1);
	}

	@Override
	public void moveTo(AlbumObject newParent, String newName) throws IOException {
		moveTo(newParent, newName, -1);
	}

	@Override
	public void moveTo(AlbumObject newParent, int position) throws IOException {
		moveTo(newParent, getName(), position);
	}

	@Override
	public void moveTo(AlbumObject newParent, String newName, int position) throws IOException {
		File oldFile = getFile();
		// The edit object is built before anything changes.
		final UndoableMoveEdit undoableEdit = new UndoableMoveEdit(this, newParent, newName, position);
		if (!newParent.isFolder()) {
			throw new IllegalArgumentException("Argument must be a folder");
		}
		if (newParent.containsName(newName)) {
			throw new IOException(Msg.get("edit.objectAlreadyExists", newName));
		}
		// The target list is taken before this object leaves its old parent. Position -1 appends
		// at the end.
		final List chldrn = newParent.getChildren();
		AlbumSynchronizer albumSynchronizer = new AlbumSynchronizer(factory.engine);
		File fromTranslated = albumSynchronizer.translate(this);
		File newFile;
		// A link is recreated in the new folder, and moving a link into a folder that lies within
		// itself is refused. Other files are renamed on disk together with their companion
		// thumbnail.
		if (isLink()) {
			newFile = new LinkFile(newParent.getFile(), newName, file.getAbsoluteFile());
			if (newParent.isWithin(this)) {
				throw new IOException(Msg.get("edit.moveError", ((LinkFile) file).getLink(), ((LinkFile) newFile).getLink()));
			}
		} else {
			newFile = new File(newParent.getFile(), newName);
			if (!file.renameTo(newFile)) {
				throw new IOException(Msg.get("edit.moveError", file, newFile));
			}
			IO.thumbFile(file).renameTo(IO.thumbFile(newFile));
		}
		String comment = getComment();
		if (parent != null) {
			// The comment entry moves from the old parent's comments file to the new one's, under
			// the new name.
			setTextFileComment(comment, (AlbumObjectImpl) getParent(), (AlbumObjectImpl) newParent, oldFile.getName(), newName);
		}
		File audioClipFile = getAudioClip();
		// Only a clip kept in this file's audioClips folder moves to the new location's audioClips
		// folder.
		if (audioClipFile != null && audioClipFile.getParentFile().equals(getAudioClipsFolder(file))) {
			File audioClipsFolder = getAudioClipsFolder(newFile);
			audioClipsFolder.mkdirs();
			File renamedAudioClipFile = new File(audioClipsFolder, audioClipFile.getName());
			audioClipFile.renameTo(renamedAudioClipFile);
		}
		File propFile = AlbumObjectProperties.getPropertyFile(file);
		File renamedPropFile = AlbumObjectProperties.getPropertyFile(newFile);
		if (propFile.exists()) {
			renamedPropFile.getParentFile().mkdir();
			propFile.renameTo(renamedPropFile);
		}
		File thumbFile = getCachedThumbnailFile(file);
		File renamedThumbFile = getCachedThumbnailFile(newFile);
		if (thumbFile.exists()) {
			renamedThumbFile.getParentFile().mkdirs();
			thumbFile.renameTo(renamedThumbFile);
		}
		invalidate();
		// deleteFromParent uses the old parent field, so it must run before the parent is
		// reassigned.
		deleteFromParent();
		setFile(newFile);
		parent = (AlbumObjectImpl) newParent;
		if (position != -1) {
			chldrn.add(position, this);
		} else {
			chldrn.add(this);
		}
		newParent.setChildren(chldrn);
		File toTranslated = albumSynchronizer.translate(this);
		albumSynchronizer.moveTo(this, fromTranslated, toTranslated);
		factory.getUndoNotifier().undoableEditHappened(this, undoableEdit);
		firePropertyChange("moved", oldFile, newFile);
	}

	@Override
	public void add(List<File> files) throws IOException {
		List<AlbumObject> children = getChildren();
		try {
			for (File f : files) {
				// A name clash stops the loop, but the finally block still stores the children
				// added before it.
				if (containsName(f.getName())) {
					throw new IOException(Msg.get("edit.objectAlreadyExists", f.getName()));
				}
				AlbumObject ao = factory.createInstance(new LinkFile(file, f.getName(), f), this);
				children.add(ao);
			}
		} finally {
			setChildren(children);
		}
	}

	@Override
	public void add(final Set<AlbumObject> objects) throws IOException {
		add(-1, objects);
	}

	@Override
	public void add(final AlbumObject ao) throws IOException {
		add(-1, ao);
	}

	@Override
	public void add(int index, final AlbumObject ao) throws IOException {
		HashSet<AlbumObject> objects = new HashSet<AlbumObject>();
		objects.add(ao);
		add(index, objects);
	}

	@Override
	public void add(int index, final Set<AlbumObject> objects) throws IOException {
		boolean addToSpecificIndex = index >= 0;
		// Choosing index -1 marks the request as having no explicit position, so the final list is
		// sorted by a fresh orderer instead of switching to custom ordering.
		markAsClean();
		List<AlbumObject> children = getChildren();
		if (index == -1) {
			index = children.size();
		}
		try {
			for (AlbumObject ao : objects) {
				((AlbumObjectImpl) ao).parent = this;
			}
			// Members already in the list before the target index shift it left. Moving A in
			// [A,B,C,D] to index 3 removes A and inserts at 2, giving [B,C,A,D].
			if (index < children.size()) {
				int indexAfterRemoval = index;
				Iterator<AlbumObject> it = children.iterator();
				for (int i = 0; i < index && it.hasNext(); i++) {
					AlbumObject ao = it.next();
					if (objects.contains(ao)) {
						getNameMap().remove(ao.getName().toLowerCase());
						it.remove();
						indexAfterRemoval--;
					}
				}
				children.removeAll(objects);
				// The set is a HashSet when built by add(index, ao); with several objects their
				// order follows the set's iteration.
				children.addAll(indexAfterRemoval, objects);
			} else {
				children.removeAll(objects);
				children.addAll(objects);
			}
			factory.getUndoNotifier().undoableEditHappened(this, new AbstractUndoableEdit() {
				@Override
				public String getPresentationName() {
					return Msg.get("edit.additionOfNItems", objects.size());
				}

				@Override
				public void undo() throws CannotUndoException {
					// Undo deletes every added object, wiping non-link folders from disk first.
					// Redo is not supported.
					super.undo();
					try {
						for (AlbumObject ao : objects) {
							if (ao.isFolder() && !ao.isLink()) {
								deleteDirRecursively(ao.getFile());
								markAsClean();
								ao.getChildren(false).clear();
							}
							ao.delete();
						}
						fireModelChanged();
					} catch (IOException | PermissionException ex) {
						throw new UndoRedoException(ex);
					}
				}

				@Override
				public boolean canRedo() {
					return false;
				}

				@Override
				public void redo() throws CannotRedoException {
					throw new CannotRedoException();
				}
			});
		} finally {
			// Runs even if something above throws, so the list is always stored; an explicit index
			// also switches to custom ordering.
			if (!addToSpecificIndex) {
				AlbumObjectOrderer orderer = new AlbumObjectOrderer(this);
				children = orderer.sort(children);
			}
			setChildren(children);
			if (addToSpecificIndex) {
				setOrdering(AlbumObject.Ordering.custom);
			}
		}
	}

	@Override
	public AlbumObject.Ordering getOrdering() {
		// Files have no orderer, so the ordering accessors below apply to folders only.
		return orderer.getOrdering();
	}

	@Override
	public void setOrdering(AlbumObject.Ordering ordering) throws IOException {
		if (orderer != null) { // Only folders have an orderer
			Ordering oldOrdering = orderer.getOrdering();
			orderer.setOrdering(ordering);
			firePropertyChange("ordering", oldOrdering, ordering);
		}
	}

	@Override
	public AlbumObject.Ordering getFolderOrdering() {
		return orderer.getFolderOrdering();
	}

	@Override
	public void setFolderOrdering(AlbumObject.Ordering folderOrdering) throws IOException {
		orderer.setFolderOrdering(folderOrdering);
	}

	@Override
	public boolean isFoldersFirst() {
		return orderer.isFoldersFirst();
	}

	@Override
	public void setFoldersFirst(boolean foldersFirst) throws IOException {
		orderer.setFoldersFirst(foldersFirst);
	}

	@Override
	public boolean isReverseOrdering() {
		return orderer.isReverseOrdering();
	}

	@Override
	public void setReverseOrdering(boolean reverseOrdering) throws IOException {
		orderer.setReverseOrdering(reverseOrdering);
	}

	@Override
	public boolean isReverseFolderOrdering() {
		return orderer.isReverseFolderOrdering();
	}

	@Override
	public void setReverseFolderOrdering(boolean reverseFolderOrdering) throws IOException {
		orderer.setReverseFolderOrdering(reverseFolderOrdering);
	}

	private static BufferedImage cropToShape(BufferedImage bi, Dimension dDim) {
		Dimension sDim = new Dimension(bi.getWidth(), bi.getHeight());
		double sAspekt = (double) (sDim.width) / sDim.height;
		double dAspekt = (double) (dDim.width) / dDim.height;
		// Wider sources are centred horizontally. Taller ones start a sixth of the excess height
		// down: 300x400 cropped to a square starts at y=16.
		if (sAspekt > dAspekt) {
			// Toppa till bredden
			int newWidth = (int) (dAspekt * sDim.height);
			return bi.getSubimage((sDim.width - newWidth) / 2, 0, newWidth, sDim.height);
		} else if (sAspekt < dAspekt) {
			// Toppa till höjden
			int newHeight = (int) (sDim.width / dAspekt);
			return bi.getSubimage(0, (sDim.height - newHeight) / 6, sDim.width, newHeight);
		}
		return bi;
	}

	public boolean isCached(Config.ThumbnailQuality mode) {
		// Only the bounds are compared; the crop flag is ignored here, unlike ThumbCache.getIcon.
		return thumbCache.icon != null && mode.getBounds().equals(thumbCache.bounds);
	}

	@Override
	public ImageIcon getRepresentingIcon(Dimension bounds, boolean enlarge) throws IOException {
		return getRepresentingIcon(bounds, false, enlarge);
	}

	@Override
	public ImageIcon getRepresentingIcon(Dimension bounds, boolean fixedShape, boolean enlarge) throws IOException {
		ImageIcon ii = thumbCache.getIcon(bounds, fixedShape);
		if (ii != null) {
			return ii;
		}
		Object o = null;
		// The call also sets the representingAlbumObject field read on the next line.
		if (getRepresentingAlbumObject() != null) {
			ii = representingAlbumObject.getRepresentingIcon(bounds, fixedShape, enlarge);
			if (isFolder()) {
				// Folder icons are padded to at least 160x160 before this object's orientation is
				// applied.
				BufferedImage ri = ensureBuffered(ii);
				ri = ensureMinimumSize(ri, new Dimension(160, 160));
				ii = new ImageIcon(ri);
			}
			BufferedImage bi = ensureBuffered(ii);
			bi = GenericRotationSupport.adjustOrientation(bi, this);
			ii = new ImageIcon(bi);
		} else {
			o = doGetRepresentingIcon(bounds, fixedShape, enlarge);
			// An ImageIcon result means a type or broken-file icon, which is scaled only. A
			// BufferedImage is oriented, filtered, optionally cropped to shape and then scaled.
			if (o instanceof ImageIcon) {
				ii = scaleToFit((ImageIcon) o, bounds, enlarge);
			} else {
				BufferedImage bi = (BufferedImage) o;
				bi = GenericRotationSupport.adjustOrientation(bi, this);
				FilterRenderer filterRenderer = new FilterRenderer();
				FilterList fl = (FilterList) getProperties().get("filterList");
				if (fl != null) {
					try {
						filterRenderer.setFilterList(fl);
						bi = cloneBufferedImage(bi, BufferedImage.TYPE_INT_ARGB);
						bi = filterRenderer.applyPrescaleFilters(bi);
						// Between the prescale and postscale filters the image is reduced to fit
						// 600x600, which bounds the cost of the postscale steps.
						bi = factory.engine.scaleToFit(bi, new Dimension(600, 600), "ScaleFast");
						bi = filterRenderer.applyPostscaleFilters(bi);
					} catch (Throwable t) {
						System.err.println("Error applying image tools to " + file.getAbsolutePath());
						t.printStackTrace(System.err);
					}
				}
				if (fixedShape) {
					bi = cropToShape(bi, bounds);
				}
				ii = scaleToFit(new ImageIcon(bi), bounds, enlarge);
			}
		}
		if (isHidden()) {
			// Add grey
			BufferedImage im = new BufferedImage(ii.getIconWidth(), ii.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
			Graphics2D g = im.createGraphics();
			AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);
			g.setComposite(composite);
			g.drawImage(ii.getImage(), 0, 0, null);
			RescaleOp op = new RescaleOp(0.8f, 0.0f, null); // Darken as well
			im = op.filter(im, null);
			ii = new ImageIcon(im);
		}
		thumbCache.update(ii, bounds, fixedShape);
		return ii;
	}

	private Object doGetRepresentingIcon(Dimension bounds, boolean fixedShape, boolean enlarge)
		throws IOException {
		// Non-displayable objects get the broken-link icon, an empty icon for folders, or the
		// file-type icon.
		if (!hasDisplayableImage()) {
			Icon repIcon = null;
			if (!LinkFile.exists(file, getEngine())) {
				repIcon = brokenLinkIcon;
			} else if (isFolder()) {
				repIcon = new ImageIcon();
			} else {
				repIcon = new ImageIcon(FileFilters.getIconFor(file, factory.engine).toURI().toURL());
			}
			return repIcon;
		}
		try {
			// Called for its side effect: it may create the cached thumbnail checked below.
			getRepresentingImageFile();
			File thumbnailFile = IO.thumbFile(file);
			// A file that is its own thumbnail file is read directly. Otherwise the cached
			// thumbnail in .milenix is used.
			if (!thumbnailFile.equals(file)) {
				thumbnailFile = getCachedThumbnailFile(file);
			}
			if (thumbnailFile.exists()) {
				// A thumbnail older than the file is stale and is skipped. One smaller than the
				// bounds on both sides is skipped too.
				if (thumbnailFile.lastModified() < file.lastModified()) {
					thumbCache.clear();
				} else {
					BufferedImage bi = FileFilters.loadImage(thumbnailFile);
					if (bi.getWidth() < bounds.width && bi.getHeight() < bounds.height) {
						// Not good enough
					} else {
						return bi;
					}
				}
			}
		} catch (IOException ignore) {
		}
		// Embedded thumbnails are tried only for requests no wider than the NORMAL quality bounds.
		if (bounds.width <= Config.ThumbnailQuality.NORMAL.getBounds().width) {
			try {
				BufferedImage thumb = readEmbeddedThumbnail();
				FileFilters.BasicImageInfo info = getImageInfo();
				if (isPortrait(thumb.getWidth(), thumb.getHeight()) != isPortrait(info.width, info.height)) {
					throw new IOException("Discarding thumbnail that has different aspect than main image");
				}
				// Detects padding. For a 4000x3000 image with a 160x160 thumbnail, maxScale is 25
				// and the real size 160x120; 120-160 is below -8, so the thumbnail is cropped
				// centred to 160x118.
				double maxScale = Math.max((double) info.width / thumb.getWidth(), (double) info.height / thumb.getHeight());
				Dimension realThumb = new Dimension((int) (info.width / maxScale), (int) (info.height / maxScale));
				if (realThumb.height - thumb.getHeight() < -8 || realThumb.width - thumb.getWidth() < -8) {
					// Thumbnail seems to have been padded, crop it to the image's aspect and trim a little extra
					if (realThumb.width > realThumb.height) {
						realThumb.height -= 2;
					} else {
						realThumb.width -= 2;
					}
					CropFilter cf = new CropFilter();
					cf.setXWeight(0.5f);
					cf.setYWeight(0.5f);
					cf.setBounds(realThumb);
					thumb = cf.filter(thumb, null);
				}
				return thumb;
			} catch (IOException ex) {
				if (MileNix.logger.isLoggable(Level.FINE)) {
					ex.printStackTrace();
				}
			}
		}
		try {
			int ss = FileFilters.calculateSubsamplingByScale(getImageInfo(), bounds);
			BufferedImage bi = FileFilters.loadImage(file, ss);
			bi = factory.engine.scaleToFit(bi, bounds, "ScaleMedium");
			// Only a full-load result at exactly the NORMAL width is saved as the cached
			// thumbnail.
			if (bounds.width == Config.ThumbnailQuality.NORMAL.getBounds().width) {
				try {
					setRepresentingIcon(bi, false);
				} catch (IOException ignore) {
				}
			}
			return bi;
		} catch (IOException e) {
			return brokenImageIcon;
		}
	}

	private static boolean isPortrait(int width, int height) {
		// A square counts as landscape.
		return height > width;
	}

	private BufferedImage readEmbeddedThumbnail() throws IOException {
		try {
			AlbumObjectMetadata meta = getMetadata();
			// The EXIF offset and length are used first. Any failure falls through to asking the
			// ImageIO readers.
			if (meta.metadata != null && meta.metadata.containsDirectoryOfType(ExifThumbnailDirectory.class)) {
				ExifThumbnailDirectory dir = meta.metadata.getFirstDirectoryOfType(ExifThumbnailDirectory.class);
				if (dir.containsTag(ExifThumbnailDirectory.TAG_THUMBNAIL_OFFSET)
					&& dir.containsTag(ExifThumbnailDirectory.TAG_THUMBNAIL_LENGTH)) {
					int thumbOffset = dir.getInt(ExifThumbnailDirectory.TAG_THUMBNAIL_OFFSET);
					int thumbLength = dir.getInt(ExifThumbnailDirectory.TAG_THUMBNAIL_LENGTH);
					ImageIcon ii = JPEGUtil.getEmbeddedThumbnail(file, thumbOffset, thumbLength);
					return ensureBuffered(ii);
				}
			}
		} catch (MetadataException | IOException | RuntimeException ignore) {
		}
		try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
			Iterator it = FileFilters.getImageReaders(IO.extensionOf(file), iis);
			while (it.hasNext()) {
				ImageReader ir = (ImageReader) it.next();
				try {
					if (iis == null) {
						continue;
					}
					ir.setInput(iis, true, true);
					int minIndex = ir.getMinIndex();
					// The first reader that reports a thumbnail wins. Runtime errors from a reader
					// are logged and the next reader is tried.
					if (ir.hasThumbnails(minIndex)) {
						BufferedImage im = ir.readThumbnail(minIndex, minIndex);
						ir.dispose();
						return im;
					}
				} catch (RuntimeException ex) {
					// Some readers throw runtime exceptions on malformed data
					System.err.println("Caught " + ex + " for " + file + ":");
					ex.printStackTrace(System.err);
				}
			}
		}
		throw new IOException("No image readers found for " + getName());
	}

	@Override
	public File getRepresentingImageFile() {
		// A supported image represents itself; every other case works through the cached-thumbnail
		// logic below.
		if (file.exists() && FileFilters.isFileSupported(file)) {
			return file;
		}
		File cacheFile = getCachedThumbnailFile(file);
		// A thumbnail is regenerated when the cache file is missing or older than the file.
		if (!cacheFile.exists() || cacheFile.lastModified() < file.lastModified()) {
			// Web locations regenerate only when no icon is cached in memory.
			if (getCategory() == Category.webLocation && thumbCache.icon == null) {
				try {
					cacheFile.getParentFile().mkdirs();
					BufferedImage repIm = null;
					AlbumObjectProperties props = getProperties();
					String imageUrl = (String) props.get("imageURI");
					// An empty stored imageURI means no image. A relative value is resolved
					// against this file's URI.
					if (imageUrl != null) {
						if (imageUrl.length() > 0) {
							URI rel = getFile().toURI();
							URI src = rel.resolve(imageUrl); // Allow relative URLs
							repIm = ImageIO.read(src.toURL());
						}
					} else {
						// Without a stored URI the page is parsed. Its description and title are
						// applied, which records undo edits, and its image URL is saved so later
						// calls skip the parse.
						WebLocation wl = new WebLocation(file);
						repIm = wl.findRepresentingImage();
						setComment(wl.getDescription());
						setTitle(wl.getTitle());
						if (wl.getImageUrl() != null) {
							props.put("imageURI", wl.getImageUrl().toExternalForm());
							props.save();
						}
					}
					if (repIm != null) {
						ImageIO.write(repIm, "jpeg", cacheFile);
					}
				} catch (IOException ex) {
					System.err.println(ex);
				}
			} else {
				VideoProcessor vp = factory.engine.getVideoProcessor();
				if (vp.isFormatSupported(file)) {
					cacheFile.getParentFile().mkdirs();
					try {
						// Video thumbnails come from the stored "videoPosition". Orientation is
						// written only when none is stored yet, while duration, fps and size are
						// refreshed every time.
						VideoProcessor.VideoInfo vi = vp.createThumbnailFile(file, cacheFile, (TimeCode) getProperties().get("videoPosition"));
						Orientation o = vi.orientation;
						if (cacheFile.exists()) {
							AlbumObjectProperties props = getProperties();
							if (!props.containsKey("orientation")) {
								props.put("orientation", o);
							}
							if (vi.duration != null) {
								props.put("videoDuration", vi.duration);
							}
							if (vi.fps != null) {
								props.put("videoFPS", vi.fps);
							}
							if (vi.dim != null) {
								props.put("videoWidth", vi.dim.width);
								props.put("videoHeight", vi.dim.height);
							}
							props.store();
						}
					} catch (IOException ex) {
						ex.printStackTrace(System.err);
						// An aborted operation leaves the cache file in place; an I/O error
						// deletes it.
						cacheFile.delete(); // Let's give it another chance next time
					} catch (OperationAbortedException ex) {
						// Don't print stacktrace, just continue
					}
				}
			}
		}
		// Result order: companion thumbnail, the representative's file, null for folders, the
		// cache file, else null.
		File thumb = IO.thumbFile(file);
		if (thumb.exists()) {
			return thumb;
		}
		if (getRepresentingAlbumObject() != null) {
			return representingAlbumObject.getRepresentingImageFile();
		}
		if (isFolder()) {
			return null;
		}
		if (cacheFile.exists()) {
			return cacheFile;
		}
		return null;
	}

	/**
	 * Updates the folder icon of this folder. If rep is an image file in this
	 * folder, then it will become the new folder icon. If rep is a subfolder,
	 * then rep's representing file will become the new folder icon. If rep is
	 * <code>null</code> then the folder's folderIcon property is removed, and a
	 * result the representing image file may become one of the other images
	 * contained in the folder.
	 *
	 * @param rep The rep or null
	 */
	@Override
	public void setRepresentingAlbumObject(AlbumObject rep) {
		// Modify meta, and save
		try {
			AlbumObject oldRep = getRepresentingAlbumObject();
			Map props = getFolderProperties();
			// Cleared so the lookup after setFolderProperties reads the new folderIcon value.
			representingAlbumObject = null;
			if (rep == null) {
				props.remove("folderIcon");
			} else {
				String path = IO.relativePath(rep.getPathFromRoot(), getPathFromRoot());
				// When the relative path comes back as ".", the absolute path is stored instead.
				if (path.equals(".")) {
					path = rep.getFile().getAbsolutePath();
				}
				props.put("folderIcon", path);
			}
			setFolderProperties(props);
			// Recreate thumbnail and fire event
			representingAlbumObject = getRepresentingAlbumObject();
			updateRepresentingIcon();
			firePropertyChange("representingAlbumObject", oldRep, representingAlbumObject);
		} catch (IOException ex) {
			ex.printStackTrace(System.err);
		}
	}

	/**
	 * Returns the relative path from the root directory of the generated html
	 * files to the representing thumbnail image or <code>null</code> if there
	 * is no representing object.
	 *
	 * @return The relative path to the thumbnail image or <code>null</code>.
	 */
	@Override
	public String getThumbnailPath() {
		// Always searches the children for a thumbnail, whatever the engine setting.
		// "trip/day1/img.jpg" yields "trip/day1" combined with the thumbnail directory and the
		// target thumbnail name.
		AlbumObject rep = getRepresentingAlbumObject(this, true);
		if (rep != null) {
			String pathFromRoot = rep.getPathFromRoot();
			String path = "";
			int slashIndex = pathFromRoot.lastIndexOf('/');
			String name;
			if (slashIndex == -1) {
				name = pathFromRoot;
			} else {
				path = pathFromRoot.substring(0, slashIndex);
				name = pathFromRoot.substring(slashIndex + 1);
			}
			path = IO.combinePaths(path, factory.engine.getThumbnailDirectory());
			path = IO.combinePaths(path, factory.engine.getTargetThumbName(rep.getFile()));
			return path;
		}
		return null;
	}

	public File getAudioClip() {
		String audioClipPath = (String) getProperties().get("audioClipPath");
		File f = null;
		if (audioClipPath != null) {
			f = new File(audioClipPath);
			// A relative stored path is resolved against this file's audioClips folder. A missing
			// clip file yields null.
			if (!f.isAbsolute()) {
				File mileNixDir = getAudioClipsFolder(file);
				f = new File(mileNixDir, audioClipPath);
			}
			return f.exists() ? f : null;
		}
		return null;
	}

	public void setAudioClip(File clipFile) {
		File oldClipFile = getAudioClip();
		if (oldClipFile != null && clipFile == null) {
			// Figure out whether clip is shared
			long shareCount = getParent().getChildren().stream()
				.filter(ao -> oldClipFile.equals(((AlbumObjectImpl) ao).getAudioClip()))
				.count();
			if (shareCount == 1) {
				// Clip is not shared, delete it and transformed version
				oldClipFile.delete();
				AlbumSynchronizer albumSynchronizer = new AlbumSynchronizer(factory.engine);
				File translated = albumSynchronizer.translate(this);
				albumSynchronizer.getAudioClipFile(this, translated).delete();
			}
		}
		AlbumObjectProperties props = getProperties();
		props.remove("audioClipDuration");
		File clipsDir = getAudioClipsFolder(file);
		if (clipFile != null) {
			// Clips inside the audioClips folder are stored by name; others by absolute path.
			// "m4a" maps to "audio/mp4", while "ogg" falls back to "audio/ogg".
			String path = clipFile.getParentFile().equals(clipsDir) ? clipFile.getName() : clipFile.getAbsolutePath();
			props.put("audioClipPath", path);
			String ext = IO.extensionOf(path).toLowerCase();
			String mimeType = audioMimeTypeMap.getOrDefault(ext, "audio/" + ext);
			props.put("audioClipType", mimeType);
			try {
				Media media = MediaUtil.loadMedia(clipFile);
				Duration d = media.getDuration();
				// The duration is stored only when known; load errors are logged and the clip is
				// still set.
				if (d != Duration.UNKNOWN) {
					props.put("audioClipDuration", new TimeCode(d.toMillis()));
				}
			} catch (MediaException | IOException ex) {
				System.err.println("Couldn't read duration for file " + clipFile + ": " + ex.getMessage());
			}
		} else {
			props.remove("audioClipPath");
			props.remove("audioClipType");
			// Clearing also removes the audioClips folder once it is empty or unreadable.
			File[] contents = clipsDir.listFiles();
			if (contents == null || contents.length == 0) {
				clipsDir.delete();
			}
		}
		props.save(true);
		firePropertyChange("audioClipPath", null, null);
	}

	public static ImageIcon scaleToFit(ImageIcon ii, Dimension boundingBox, boolean enlarge) {
		int width = ii.getIconWidth();
		int height = ii.getIconHeight();
		// Aspect is kept. Without enlarge, an icon that already fits is returned unchanged.
		// 800x600 into 160x160 gives scale 5 and 160x120; with enlarge, 80x60 scales by 0.5 to
		// 160x120.
		if (!enlarge && width <= boundingBox.width && height <= boundingBox.height) {
			return ii;
		}
		double widthScale = (double) width / boundingBox.width;
		double heightScale = (double) height / boundingBox.height;
		double maxScale = Math.max(widthScale, heightScale);
		int newWidth = (int) (width / maxScale);
		int newHeight = (int) (height / maxScale);
		BufferedImage scaled = ensureBuffered(ii.getImage(), width, height);
		scaled = GraphicsUtilities.getFasterScaledInstance(scaled, newWidth, newHeight, RenderingHints.VALUE_INTERPOLATION_BICUBIC, true);
		return new ImageIcon(scaled, ii.getDescription());
	}

	public static boolean isResourcesFolder(AlbumObject folder) {
		// Exact, case-sensitive match of the folder name against the engine's resource directory
		// name.
		return folder.getName().equals(folder.getEngine().getResourceDirectory());
	}

	private static BufferedImage ensureBuffered(ImageIcon ii) {
		return ensureBuffered(ii.getImage(), ii.getIconWidth(), ii.getIconHeight());
	}

	private static BufferedImage ensureBuffered(Image img, int iw, int ih) {
		// A BufferedImage is returned as is. Any other image is drawn into a new 4-byte ABGR image
		// of the given size.
		if (img instanceof BufferedImage) {
			return (BufferedImage) img;
		}
		BufferedImage bi = new BufferedImage(iw, ih, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = bi.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return bi;
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AlbumObject)) {
			return false;
		}
		AlbumObjectImpl otherAO = (AlbumObjectImpl) o;
		// Equality and hashCode use the file name only, so objects with the same name in different
		// folders compare equal; list removal in deleteFromParent relies on this.
		return getName().equals(otherAO.getName());
	}

	@Override
	public int hashCode() {
		return getName().hashCode();
	}

	@Override
	synchronized public void addPropertyChangeListener(PropertyChangeListener listener) {
		if (listener == null) {
			return;
		}
		// The change support is created on the first registration. Null listeners are ignored.
		if (this.changeSupport == null) {
			this.changeSupport = new WeakPropertyChangeSupport();
		}
		changeSupport.addPropertyChangeListener(listener);
	}

	@Override
	synchronized public void removePropertyChangeListener(PropertyChangeListener listener) {
		if (listener == null || this.changeSupport == null) {
			return;
		}
		changeSupport.removePropertyChangeListener(listener);
	}

	@Override
	synchronized public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		if (listener == null) {
			return;
		}
		if (this.changeSupport == null) {
			this.changeSupport = new WeakPropertyChangeSupport();
		}
		changeSupport.addPropertyChangeListener(propertyName, listener);
	}

	protected void firePropertyChange(String propertyName,
		Object oldValue, Object newValue) {
		// Does nothing until a listener has been added. Events carry this object as their source.
		if (changeSupport == null) {
			return;
		}
		changeSupport.firePropertyChange(this, propertyName, oldValue, newValue);
	}

	@Override
	public void fireModelChanged() {
		firePropertyChange("modelChanged", null, null);
	}

	private Map<String, String> getCommentsMap() throws IOException {
		// Read once per folder and soft-cached under double-checked locking. A missing file gives
		// an empty map that is written only on store. Callers lock on the returned map.
		Map<String, String> commentsMap = commentsCache != null ? commentsCache.get() : null;
		if (commentsMap == null) {
			synchronized (this) {
				commentsMap = commentsCache != null ? commentsCache.get() : null;
				if (commentsMap == null) {
					File commentsFile = ControlFiles.comments(file);
					if (commentsFile.exists()) {
						commentsMap = IO.readMapFile(ControlFiles.comments(file));
					} else {
						commentsMap = new HashMap<String, String>();
					}
					commentsCache = new SoftReference<Map<String, String>>(commentsMap);
				}
			}
		}
		return commentsMap;
	}

	private void storeCommentsMap() throws IOException {
		File commentsFile = ControlFiles.comments(file);
		// mkdir creates only the last directory level before the map is written; the write marks
		// the folder clean.
		commentsFile.getParentFile().mkdir();
		IO.writeMapFile(getCommentsMap(), commentsFile);
		markAsClean();
	}

	String getTextFileComment(String childName) throws IOException {
		return getCommentsMap().get(childName);
	}

	static void setTextFileComment(String comment, AlbumObjectImpl oldParent, AlbumObjectImpl newParent, String oldChildName, String newChildName) {
		try {
			// When the parents differ, the old entry is removed and the old folder's file is saved
			// first. Renaming "a.jpg" to "b.jpg" in one folder removes "a.jpg" and puts "b.jpg".
			// I/O errors are only printed.
			if (!newParent.getFile().equals(oldParent.getFile())) {
				synchronized (oldParent.getCommentsMap()) {
					oldParent.getCommentsMap().remove(oldChildName);
					oldParent.storeCommentsMap();
				}
			}
			Map<String, String> commentsMap = newParent.getCommentsMap();
			synchronized (commentsMap) {
				if (!newChildName.equals(oldChildName)) {
					commentsMap.remove(oldChildName);
				}
				if (comment != null) {
					commentsMap.put(newChildName, comment);
				} else {
					commentsMap.remove(newChildName);
				}
				newParent.storeCommentsMap();
			}
		} catch (IOException ex) {
			ex.printStackTrace(System.err);
		}
	}

	/**
	 * Same update without moving or renaming, and it throws I/O errors instead of printing them.
	 */
	static void setTextFileComment(String comment, AlbumObjectImpl newParent, String newChildName) throws IOException {
		Map<String, String> commentsMap = newParent.getCommentsMap();
		synchronized (commentsMap) {
			if (comment != null) {
				commentsMap.put(newChildName, comment);
			} else {
				commentsMap.remove(newChildName);
			}
			newParent.storeCommentsMap();
		}
	}

	Map getFolderProperties() throws IOException {
		// Loaded once from disk; setFolderProperties replaces it.
		if (folderProperties == null) {
			folderProperties = AlbumBean.getFolderProperties(file);
		}
		return folderProperties;
	}

	void setFolderProperties(Map properties) throws IOException {
		// The map is written only when it differs from what is on disk, but the cache and the
		// clean mark are updated either way.
		getChildren(); // Make sure we have ordering and other properties sorted
		ControlFiles.meta(file).getParentFile().mkdir();
		Map onDisk = AlbumBean.getFolderProperties(this.file);
		if (!properties.equals(onDisk)) {
			IO.writeMapFile(properties, ControlFiles.meta(file));
		}
		markAsClean();
		folderProperties = properties;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		// A copy, so callers cannot reorder the array getTransferData depends on.
		return flavors.clone();
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (DataFlavor flavor1 : flavors) {
			if (flavor.equals(flavor1)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (flavor.equals(flavors[0])) {
			return this;
		} else if (flavor.equals(flavors[1])) {
			return new File[]{file};
		}
		throw new UnsupportedFlavorException(flavor);
	}

	@Override
	public void setRepresentingIcon(BufferedImage thumbnail, boolean changed) throws IOException {
		// Saved as JPEG only when the factory caches thumbnails; "changed" controls whether
		// listeners are told.
		if (factory.isCacheThumbnails()) {
			File thumbnailFile = getCachedThumbnailFile(file);
			thumbnailFile.getParentFile().mkdirs();
			FileFilters.saveJPEG(thumbnail, thumbnailFile, factory.engine);
			thumbCache.clear();
		}
		if (changed) {
			firePropertyChange("imageUpdated", null, null);
		}
	}

	@Override
	public void updateRepresentingIcon() {
		thumbCache.clear();
		firePropertyChange("imageUpdated", null, null);
	}

	static File getCacheFolder(File f) {
		// The cache lives in .milenix/cache beside the file, in the folder that holds it.
		return new File(getMileNixFolder(f), CACHE_FOLDER);
	}

	public static File getAudioClipsFolder(File f) {
		return new File(getMileNixFolder(f), AUDIO_CLIPS_FOLDER);
	}

	private File getCachedThumbnailFile(File f) {
		// The name comes from the engine's target thumbnail naming with a jpg extension.
		return new File(getCacheFolder(f), factory.engine.getTargetThumbName(f, "jpg"));
	}

	private File getAudioClipFile(File f) {
		String clipPath = getProperties().get("audioClipPath", "");
		// Uses f's base name with the stored clip's extension: IMG_1.jpg with clip "x.mp3" gives
		// audioClips/IMG_1.mp3.
		return new File(getAudioClipsFolder(f), IO.baseName(f) + "." + IO.extensionOf(clipPath));
	}

	static File getAlbumParentFile(File f) {
		// For links this is the folder holding the link, not the target's folder, so side files
		// stay with the album.
		return f instanceof LinkFile
			? ((LinkFile) f).getLink().getParentFile()
			: f.getParentFile();
	}

	public static File getMileNixFolder(File f) {
		return new File(getAlbumParentFile(f), MILENIX_FOLDER_NAME);
	}

	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		// Restores the transient helpers: the factory from the context, and a new orderer and
		// thumbnail cache. Parent and the lazy caches stay null until rebuilt.
		ois.defaultReadObject();
		factory = MileNixContext.getInstance().getAlbumObjectfactory();
		orderer = new AlbumObjectOrderer(this);
		thumbCache = new ThumbCache();
	}
	
	Scope peekVars() {
		// Returns the current scope without triggering registration.
		return vars;
	}

	@Override
	public Scope getVars() {
		// Folders register with their own output directory, files with their parent's. For the
		// no-file sentinel a fresh scope over the global variables is returned each time and never
		// kept. Nothing here assigns vars; the value returned is whatever registration left in it.
		if (vars == null) {
			try {
				AlbumBean engine = factory.engine;
				if (isFolder) {
					engine.registerVariables(this, new File(engine.getInterpretedOutputDirectory(), getPathFromRoot()), true);
				} else if (NO_FILE.equals(file)) {
					return new Scope(engine.globalVariables)
							.name("Album Object");
				} else {
					String pathFromRoot = "";
					if (getParent() != null) {
						pathFromRoot = getParent().getPathFromRoot();
					}
					engine.registerVariables(this, new File(engine.getInterpretedOutputDirectory(), pathFromRoot), true);
				}
			} catch (IOException ex) {
				throw new UncheckedIOException("Cannot register variables for " + getName(), ex);
			} catch (ScriptException ex) {
				throw new RuntimeException(ex);
			}
		}
		return vars;
	}

	@Override
	public void setVars(Scope vars) {
		this.vars = vars;
	}

}
