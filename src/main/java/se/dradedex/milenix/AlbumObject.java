package se.dradedex.milenix;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;

import se.dradedex.util.FileFilters;
import se.dradedex.util.Orientation;
import se.dradedex.util.Scope;
import se.dradedex.util.StringUtil;

/**
 * Represents an object in the album such as a page or an image. AlbumObject objects are "lightweight" objects, and Image
 * or thumbnail data are always read on demand. "Heavy" objects are always kept in a local temp directory.
 * 
 */
public interface AlbumObject extends Transferable, Comparable<AlbumObject>
{
	/**
	 * The orderings for folders and pages
	 * 
	 */
	public enum Ordering
	{
		milenix("edit.milenixOrdering"), //
		custom("edit.customOrdering"), //
		date("ui.dateOrdering"), //
		cameraDate("edit.cameraDateOrdering"), //
		addedDate("edit.addedDateOrdering"), //
		rating("edit.ratingOrdering"), //
		name("ui.nameOrdering"), //
		simpleName("ui.nameOrdering"), //
		title("edit.titleLabel"), //
		comment("ui.caption"), //
		category("info.category"), //
		extension("info.type"), //
		foldersFirst("edit.foldersFirst");

		private String key;

		private Ordering(String key)
		{
			this.key = key;
		}

		@Override
		public String toString()
		{
			// This returns a localized label, not the constant name, so valueOf(toString()) does
			// not give back the constant. name and simpleName share one key, so they show the same
			// label.
			return Msg.get(key);
		}

		public Comparator<AlbumObject> getComparator()
		{
			// Not reversed.
			return getComparator(false);
		}

		public Comparator<AlbumObject> getComparator(boolean reverse)
		{
			return AlbumObjectOrderer.getComparator(this, reverse);
		}

	}

	/**
	 * Data flavor used when album objects are transferred through Transferable. Interface fields
	 * are implicitly public, static and final, so this one instance is shared by all
	 * implementations.
	 */
	static DataFlavor albumObjectFlavor = new DataFlavor(AlbumObject.class, "Album object");

	/**
	 * Returns the parent object
	 * 
	 * @return
	 */
	AlbumObject getParent();

	/**
	 * Returns the file associated with this object
	 * 
	 * @return
	 */
	File getFile();

	/**
	 * Returns the factory that creates sub objects
	 * 
	 * @return
	 */
	AlbumObjectFactory getFactory();

	/**
	 * Returns the AlbumBean that contains this object
	 * 
	 * @return
	 */
	AlbumBean getEngine();

	/**
	 * Returns the time when this object was last modified. May access EXIF data, so might be slow.
	 * 
	 * @return
	 */
	long getLastModified();

	/**
	 * Returns the time when this object's metadata (not the object itself) was last modified, e.g. rating
	 * 
	 * @return
	 */
	long getMetaLastModified();

	/**
	 * Sets the time when this object was last modified. Will write to EXIF data if available.
	 * 
	 * @throws IOException
	 */
	void setLastModified(long lastModified) throws IOException;

	/**
	 * Returns the time when the object was added to the configuration. If unknown, when the configuration file was last
	 * modifed.
	 * 
	 * @return
	 */
	long getWhenAdded();

	/**
	 * Returns the camera time, if any. If not contained, the last modified time of the file.
	 * 
	 * @return
	 */
	long getCameraDate();

	/**
	 * Sets the camera date to the given date. Note: this does not modify any EXIF data, it only modifies the file's
	 * lastModifed time if no EXIF data is found. Call {@link #setLastModified(long)} to also modify the EXIF data.
	 * 
	 * @param cameraDate
	 */
	void setCameraDate(long cameraDate);

	/**
	 * Sets the time when the object was added.
	 * 
	 * @throws IOException
	 */
	void setWhenAdded(long whenAdded) throws IOException;

	/**
	 * Return the image data corresponding to this object. Not valid for directories and non-image objects. Only call
	 * this from another thread than the main update thread.
	 * 
	 * @param rotate
	 *            Whether to consider the orientation flag. If false, returns the "original" image.
	 * @param maxSize
	 * @return
	 * @throws IOException
	 */
	Image loadImage(boolean rotate, Dimension maxSize) throws IOException;

	/**
	 * This overload adds a fitToMainDir flag to loadImage(boolean, Dimension). It has the same
	 * threading restriction as the other loadImage methods.
	 */
	Image loadImage(boolean rotate, Dimension maxSize, boolean fitToMainDir) throws IOException;

	/**
	 * <p>
	 * Return the image data corresponding to this object. Not valid for directories and non-image objects. Only call
	 * this from another thread than the main update thread.
	 * </p>
	 * <p>
	 * Will consider the orientation flag.
	 * </p>
	 * 
	 * @return
	 * @throws IOException
	 */
	Image loadImage() throws IOException;

	/**
	 * Returns the name of this object
	 * 
	 * @return
	 */
	String getName();

	/**
	 * Returns a "web-friendly" name for this object
	 * 
	 * @return
	 */
	String getWebName();

	/**
	 * Sets the name of this object. The name will be sanitized.
	 * 
	 * @param name
	 * @return
	 */
	boolean setName(String name);

	/**
	 * Returns the comment
	 * 
	 * @return
	 */
	String getComment();

	/**
	 * Sets the comment. The comment may contain simple HTML tags.
	 * 
	 * @param comment
	 * @throws IOException
	 */

	void setComment(String comment) throws IOException;

	/**
	 * Returns the title
	 * 
	 * @return
	 */
	String getTitle();

	/**
	 * Sets the title.
	 * 
	 * @return false if the title was forbidden.
	 * @throws IOException
	 */
	boolean setTitle(String title) throws IOException;

	/**
	 * Returns the rating
	 * 
	 * @return
	 */
	int getRating();

	/**
	 * Sets the rating
	 * 
	 * @param rating
	 * @throws IOException
	 */
	void setRating(int rating) throws IOException;

	/**
	 * Returns the flag status
	 * 
	 * @return
	 */
	Flag getFlag();

	/**
	 * Sets the flag status
	 * 
	 * @param flag
	 * @throws IOException
	 */
	void setFlag(Flag flag) throws IOException;

	/**
	 * Returns the keywords, comma-separated
	 * 
	 * @return
	 */
	String getKeywords();

	/**
	 * Returns the keywords as a Set
	 * 
	 * @return
	 */
	Set<String> getKeywordSet();

	/**
	 * Sets the keywords.
	 * 
	 * @param keywords
	 *            A comma-separated String
	 * @throws IOException
	 */
	void setKeywords(String keywords) throws IOException;

	/**
	 * Sets the keywords.
	 * 
	 * @param keywords
	 *            A Set<String>
	 * @throws IOException
	 */
	default void setKeywords(Set<String> keywords) throws IOException
	{
		// The set is turned into the comma-separated form. Implementations need only handle the
		// String overload, and both paths store keywords the same way.
		setKeywords(StringUtil.setToString(keywords));
	}

	/**
	 * Returns the metadata for an image
	 * 
	 * @return
	 */
	AlbumObjectMetadata getMetadata();

	/**
	 * Returns the properties for an object. If it is a page, returns the page properties.
	 * 
	 * @return
	 */
	AlbumObjectProperties getProperties();

	XmpManager getXmpManager();

	/**
	 * Rotates left 90 degrees.
	 * 
	 * @throws IOException
	 */
	void rotateLeft() throws IOException;

	/**
	 * Rotates right 90 degrees.
	 * 
	 * @throws IOException
	 */
	void rotateRight() throws IOException;

	/**
	 * Returns the "logical" orientation (not necessarily the "physical" orientation, e.g. for rotated JPEGs)
	 * 
	 * @return
	 */
	Orientation getOrientation();

	/**
	 * Sets the "logical" orientation
	 * 
	 * @param orientation
	 */
	void setOrientation(Orientation orientation) throws IOException;

	/**
	 * Checks if the original image should be included in the album
	 * 
	 * @return
	 */
	boolean isIncludeOriginal();

	/**
	 * Sets whether the original image should be included in the album (only for images)
	 * 
	 * @param includeOriginal
	 */
	void setIncludeOriginal(boolean includeOriginal) throws IOException;

	/**
	 * Checks if the original image should be used instead of a modified version (if any)
	 * 
	 * @return
	 */
	boolean isUseOriginal();

	/**
	 * Sets whether the original image should be used instead of a modified version (if any)
	 * 
	 * @param useOriginal
	 */
	void setUseOriginal(boolean useOriginal) throws IOException;

	/**
	 * Deletes this object from the album and file system.
	 * 
	 * @throws IOException
	 * @throws PermissionException
	 */
	void delete() throws IOException, PermissionException;

	/**
	 * Creates a new, hidden folder within this object
	 * 
	 * @param name
	 * 
	 * @return
	 */
	AlbumObject createFolder(String name) throws IOException;

	/**
	 * Creates a new, hidden folder within this object at a certain index
	 * 
	 * @param index
	 * @param name
	 * 
	 * @return
	 */
	AlbumObject createFolder(int index, String name) throws IOException;

	/**
	 * Creates a new MileNix page within this object, with a given name, at a given index
	 * 
	 * @param index
	 * @param name
	 * @return The newly created object.
	 * @throws IOException
	 */
	AlbumObject createPage(int index, String name) throws IOException;

	/**
	 * Creates a new MileNix page within this object, with the name of the given file, at a given index
	 * 
	 * @param index
	 * @param file
	 * @return The newly created object.
	 * @throws IOException
	 */
	AlbumObject createPage(int index, String name, File file) throws IOException;

	/**
	 * Checks if this object is an image that may be at least partly displayed in the album, or rendered as an image in
	 * an album object.
	 * 
	 * @return
	 */
	boolean isDisplayableImage();

	/**
	 * Checks if this object has an image that may be at least partly displayed in album pages, for instance a folder or
	 * page with an image as its representing thumbnail or icon.
	 * 
	 * @return
	 */
	boolean hasDisplayableImage();

	/**
	 * Checks if this object is a link to an album page
	 * 
	 * @return
	 */
	boolean isLink();

	/**
	 * Checks if this object is a folder
	 * 
	 * @return
	 */
	boolean isFolder();

	/**
	 * Returns this object's category
	 * 
	 * @return
	 */
	Category getCategory();

	/**
	 * Checks if this object is included
	 * 
	 * @return
	 */
	boolean isIncluded();

	/**
	 * Sets the excluded state for this object
	 * 
	 * @param included
	 * @throws IOException
	 */
	void setIncluded(boolean included) throws IOException;

	/**
	 * Checks if this object is hidden. Also returns true if any ancestor is hidden.
	 * 
	 * @return
	 */
	boolean isHidden();

	/**
	 * Checks if this AlbumObject is "within" another one. That is, if the latter has the former as an ancestor.
	 * 
	 * @param other
	 * @return
	 */
	boolean isWithin(AlbumObject other);

	/**
	 * Sets the hidden state for this object
	 * 
	 * @param hidden
	 * @throws IOException
	 */
	void setHidden(boolean hidden) throws IOException;

	/**
	 * Returns a copy of the list of children to this object, or an empty list if not a directory. This list is
	 * constructed on the fly from the contents of the underlying file, so it may be a costly operation.
	 * 
	 * @return
	 */
	List<AlbumObject> getChildren();

	/**
	 * The ordered flag is ignored here, so this returns whatever getChildren() returns.
	 * Implementations that can return an unordered list must override this.
	 */
	default List<AlbumObject> getChildren(boolean ordered)
	{
		return getChildren();
	}

	/**
	 * Categories are compared by identity. A null ofCategory matches only children whose category
	 * is null.
	 */
	default List<AlbumObject> getChildren(Category ofCategory)
	{
		try
		{
			return getChildren().stream().filter(ao -> ao.getCategory() == ofCategory).collect(Collectors.toList());
		}
		catch (NullPointerException ex)
		{
			// An NPE from a null child list or a null child is rethrown with this object's file in
			// the message. The original exception is not attached as the cause.
			throw new NullPointerException("For " + getFile());
		}
	}

	/**
	 * A null filter also throws NullPointerException inside Stream.filter. It is reported the same
	 * way as a null child list.
	 */
	default List<AlbumObject> getChildren(Predicate<AlbumObject> filter)
	{
		try
		{
			// The filter runs once per child, on a fresh list from getChildren(), which may be
			// costly.
			return getChildren().stream().filter(filter).collect(Collectors.toList());
		}
		catch (NullPointerException ex)
		{
			throw new NullPointerException("For " + getFile());
		}
	}

	/**
	 * This method is meant to be called on a topmost object, to return all the structure below it.
	 * 
	 */
	TreeCollection getDescendants();

	/**
	 * This method is meant to be called on a topmost object, to return the structure below it, subject to the given
	 * IncludeOptions
	 * 
	 */
	TreeCollection getDescendants(IncludeOption option, IncludeOption... options);

	/**
	 * Finds the child with a given name
	 * 
	 * @param name
	 * @return
	 */
	AlbumObject getChild(String name);

	/**
	 * Sets the children for this object
	 * 
	 * @param children
	 * @throws IOException
	 */
	void setChildren(List<AlbumObject> children) throws IOException;

	/**
	 * Checks if this object contains any child with the given name (ignoring case)
	 * 
	 * @param name
	 * @return
	 */
	boolean containsName(String name);

	/**
	 * Moves this object to have the given object as parent. The object will automatically be placed in its correct
	 * place in the ordering.
	 * 
	 * @param newParent
	 * @throws IOException
	 */
	void moveTo(AlbumObject newParent) throws IOException;

	/**
	 * Moves this object to have the given object as parent, at a user-prescribed position
	 * 
	 * @param newParent
	 * @param index
	 * @throws IOException
	 */
	void moveTo(AlbumObject newParent, int index) throws IOException;

	/**
	 * Moves this object to have the given object as parent. The object will automatically be placed in its correct
	 * place in the ordering.
	 * 
	 * @param newParent
	 * @param newName
	 * @throws IOException
	 */
	void moveTo(AlbumObject newParent, String newName) throws IOException;

	/**
	 * Moves this object to have the given object as parent, at a user-prescribed position
	 * 
	 * @param newParent
	 * @param newName
	 * @param index
	 * @throws IOException
	 */
	void moveTo(AlbumObject newParent, String newName, int index) throws IOException;

	String getUniqueName(String originalName);

	/**
	 * Repairs a (broken) link to a given file
	 * 
	 * @param toFile
	 * @return
	 * @throws IOException
	 */
	boolean repairLink(File toFile) throws IOException;

	/**
	 * Adds a list of files to this object, assuming it is a directory. NOTE: you should call fireModelChanged()
	 * afterwards!
	 * 
	 * @param list
	 * @throws IOException
	 */
	void add(List<File> list) throws IOException;

	/**
	 * Adds a list of objects to this object, at a given index, assuming it is a directory. NOTE: you should call
	 * fireModelChanged() afterwards!
	 * 
	 * @param set
	 * @param index
	 * @throws IOException
	 */
	void add(int index, Set<AlbumObject> set) throws IOException;

	/**
	 * Adds an object to this object, at a given index, assuming it is a directory.
	 * 
	 * @param index
	 * @param file
	 * @throws IOException
	 */
	void add(int index, AlbumObject file) throws IOException;

	/**
	 * Adds a set of objects to this object, assuming it is a directory. NOTE: you should call fireModelChanged() after
	 * reordering objects!
	 * 
	 * @param set
	 * @throws IOException
	 */
	void add(Set<AlbumObject> set) throws IOException;

	/**
	 * Adds an object to this object, assuming it is a directory. NOTE: you should call fireModelChanged() after
	 * reordering objects!
	 * 
	 * @param file
	 * @throws IOException
	 */
	void add(AlbumObject file) throws IOException;

	/**
	 * Returns the ordering for this page, or null if no ordering is set.
	 * 
	 * @return
	 */
	Ordering getOrdering();

	/**
	 * Sets the ordering for this page. Note: if the page definition is read-only, or if the page is a link, the ordering
	 * will be silently rejected.
	 * 
	 * @param ordering
	 */
	void setOrdering(Ordering ordering) throws IOException;

	/**
	 * Returns the ordering for the child folders of this page, or null if no ordering is set.
	 * 
	 * @return
	 */
	Ordering getFolderOrdering();

	/**
	 * Sets the ordering of the child folders for page. Note: if the page definition is read-only, or if the page is a
	 * link, the ordering will be silently rejected.
	 * 
	 * @param ordering
	 */
	void setFolderOrdering(Ordering ordering) throws IOException;

	/**
	 * Checks if folders should be ordered first in this page.
	 * 
	 * @return
	 */
	boolean isFoldersFirst();

	/**
	 * Sets folders to be ordered first or last in this page.
	 * 
	 * @param foldersFirst
	 */
	void setFoldersFirst(boolean foldersFirst) throws IOException;

	/**
	 * Returns true if the normal ordering should be reversed
	 * 
	 * @return
	 */
	boolean isReverseOrdering();

	/**
	 * Sets the reverse ordering property for this object. Note: if the page definition is read-only, or if the page is
	 * a link, the ordering will be silently rejected.
	 * 
	 * @param reverse
	 */
	void setReverseOrdering(boolean reverse) throws IOException;

	/**
	 * Returns true if the normal folder ordering should be reversed
	 * 
	 * @return
	 */
	boolean isReverseFolderOrdering();

	/**
	 * Sets the reverse folder ordering property for this object. Note: if the page definition is read-only, or if the
	 * page is a link, the ordering will be silently rejected.
	 * 
	 * @param reverse
	 */
	void setReverseFolderOrdering(boolean reverse) throws IOException;

	/**
	 * Sets the representing icon for this object
	 * 
	 * @param image
	 * @param overrideRepresenting
	 *            If true, will also set the representing album object to null
	 * @throws IOException
	 */
	void setRepresentingIcon(BufferedImage image, boolean overrideRepresenting) throws IOException;

	/**
	 * Returns the representing AlbumObject, if any
	 * 
	 * @return
	 */
	AlbumObject getRepresentingAlbumObject();

	/**
	 * Returns a renderer suitable for the object
	 * 
	 * @return
	 * @throws IOException
	 */
	ImageRenderer getRenderer() throws IOException;

	/**
	 * Returns the representing AlbumObject, if any. If none is set, will return the representing album object for the
	 * first found child, recursively. Will also set this object's representing element to the file found.
	 * 
	 * @return
	 */
	AlbumObject getRepresentingAlbumObject(boolean recurse);

	/**
	 * Sets the representing AlbumObject for this object
	 * 
	 * @param obj
	 */
	void setRepresentingAlbumObject(AlbumObject obj);

	/**
	 * Updates the represening icon, if any. Note, only one such update may be pending for a given AlbumObject at any
	 * one time.
	 */
	void updateRepresentingIcon();

	void invalidate();

	/**
	 * Returns the icon used by the UI to represent this object. Always returns what ImageUtil.getThumbnail() returns
	 * for gif and jpeg images.
	 * 
	 * @param size
	 *            The maximum size of the image. Two images will be cached simultaneously, one for normal size and one
	 *            for one-half
	 * @param useCache
	 *            Whether to consider any cached images
	 * 
	 * 
	 * @return
	 * @throws IOException
	 */
	ImageIcon getRepresentingIcon(Dimension size, boolean useCache) throws IOException;

	/**
	 * Same as {@link #getRepresentingIcon(Dimension, boolean)} but allows the caller to force fitting to main dir.
	 * {@link #getRepresentingIcon(Dimension, boolean)} will fit within the main dir if the preference is set to force
	 * original images.
	 * 
	 * @param size
	 * @param useCache
	 * @param fitToMainDir
	 * @return
	 * @throws IOException
	 */
	ImageIcon getRepresentingIcon(Dimension size, boolean useCache, boolean fitToMainDir) throws IOException;

	/**
	 * Returns basic image information (dimensions and type)
	 * 
	 * @return
	 * @throws IOException
	 */
	FileFilters.BasicImageInfo getImageInfo() throws IOException;

	/**
	 * Returns the dimensions of the image. Will consider orientation. Returns null if not an image.
	 * 
	 * @return
	 * @throws IOException
	 */
	Dimension getSize() throws IOException;

	/**
	 * Returns the dimensions of the image. Will consider orientation if {@code modified} is {@code true}. Returns null
	 * if not an image.
	 * 
	 * @param modified
	 * @return
	 * 
	 * @throws IOException
	 */
	Dimension getSize(boolean modified) throws IOException;

	/**
	 * Returns the file to which the represting image corresponds
	 * 
	 * @return
	 */
	File getRepresentingImageFile();

	/**
	 * Returns the thumbnail path, if any, for this object
	 * 
	 * @return
	 */
	String getThumbnailPath();

	/**
	 * Adds a property change listener
	 * 
	 * @param listener
	 */
	void addPropertyChangeListener(PropertyChangeListener listener);

	/**
	 * Returns the path of this object from the root
	 * 
	 * @return
	 */
	String getPathFromRoot();

	/**
	 * Returns the path of this object, from some supplied ancestor
	 * 
	 * @return
	 */
	String getPathFrom(AlbumObject from);

	/**
	 * This is the counterpart of addPropertyChangeListener(PropertyChangeListener).
	 */
	void removePropertyChangeListener(PropertyChangeListener listener);

	/**
	 * The listener is only told about changes to the named property.
	 */
	void addPropertyChangeListener(String property, PropertyChangeListener listener);

	/**
	 * Returns the vars scope for this object, from the page definition
	 * 
	 * @return
	 */
	Scope getVars();

	/**
	 * Sets the vars scope for this object
	 * 
	 * @param vars
	 */
	void setVars(Scope vars);

	/**
	 * Informs the engine that the model needs to be reloaded.
	 * 
	 */
	void fireModelChanged();
}
