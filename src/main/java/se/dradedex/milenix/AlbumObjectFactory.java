package se.dradedex.milenix;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.Serializable;

import net.milenix.undo.UndoHandler;
import net.milenix.undo.UndoNotifier;

import se.dradedex.io.LinkFile;

/**
 * The factory that creates sub-objects from a root album object.
 * 
 */
public class AlbumObjectFactory implements Serializable, PropertyChangeListener
{

	AlbumBean engine;
	protected AlbumFileFilter fileFilter;

	protected AlbumObjectFilter filter = AlbumObjectFilter.NO_FILTER;

	private boolean cacheThumbnails = true;
	private boolean includeExcluded = true;
	private boolean includeMissing = true;
	private boolean cached = false;

	/**
	 * This is used to denote an "update album" thread
	 */
	private boolean forAlbumMaking = false;

	private boolean ignoreOrdering = false;

	private UndoNotifier undoNotifier = UndoHandler.getDummyNotifier();

	/**
	 * Creates an instance using the given AlbumBean as parent
	 * 
	 * @param engine
	 */
	public AlbumObjectFactory(AlbumBean engine)
	{
		this.engine = engine;
		// The factory listens only for "directory" changes. That lets propertyChange drop the file
		// filter, which was built for the old directory. The engine keeps a reference to this
		// factory from here on.
		engine.addPropertyChangeListener("directory", this);
	}

	/**
	 * Creates an instance corresponding to the given file. If the file is contained in the album directory of the parent
	 * AlbumBean, the returned object will be relative to that directory.
	 * 
	 * @param file
	 * @return
	 */
	public AlbumObject createInstance(File file)
	{
		// The cast picks the AlbumObject overload. A bare null would match both this overload and
		// the FileNamerContext one, and the call would not compile.
		return createInstance(file, (AlbumObject) null);
	}

	public AlbumObject createInstance(File file, FileNamerContext context)
	{
		// context must not be null. Its folder becomes the parent.
		return createInstance(file, context.getFolder());
	}

	/**
	 * Creates an instance corresponding to the given file. The returned object will be a sub-object of the given parent,
	 * and will treat the file as an object relative to that parent. Suppose the parent object is a file representing
	 * /main/photos/holiday, and an object is created for the file /main/photos/holiday/france, then the final
	 * AlbumObject will have the object name "france" only (ignoring case).
	 * 
	 * @param file
	 * @param parent
	 * 
	 * @return
	 */
	public AlbumObject createInstance(File file, AlbumObject parent)
	{
		// Dynamic links are resolved only while building the album. Otherwise a LinkFile is
		// wrapped as it is.
		if (isForAlbumMaking())
		{
			// Resolve dynamic links to their underlying target when updating the
			// album
			if (file instanceof LinkFile)
			{
				if (((LinkFile) file).isDynamic())
				{
					file = ((LinkFile) file).getResolvedLink(engine);
				}
			}
		}

		return new FileAlbumObject(file, parent, this);
	}

	/**
	 * Determines whether representing thumbnails should be cached or not.
	 * 
	 * @return
	 */
	public boolean isCacheThumbnails()
	{
		return cacheThumbnails;
	}

	/**
	 * Sets the flag for caching thumbnails
	 * 
	 * @param cacheThumbnails
	 */
	public void setCacheThumbnails(boolean cacheThumbnails)
	{
		this.cacheThumbnails = cacheThumbnails;
	}

	public boolean isIncludeExcluded()
	{
		return includeExcluded;
	}

	public void setIncludeExcluded(boolean includeExcluded)
	{
		this.includeExcluded = includeExcluded;
	}

	public boolean isIncludeMissing()
	{
		return includeMissing;
	}

	public void setIncludeMissing(boolean includeMissing)
	{
		this.includeMissing = includeMissing;
	}

	/**
	 * @return the cached
	 */
	public boolean isCached()
	{
		return cached;
	}

	/**
	 * @param cached
	 *            the cached to set
	 */
	public void setCached(boolean cached)
	{
		this.cached = cached;
	}

	boolean isForAlbumMaking()
	{
		return forAlbumMaking;
	}

	void setForAlbumMaking(boolean forAlbumMaking)
	{
		this.forAlbumMaking = forAlbumMaking;
	}

	public boolean isIgnoreOrdering()
	{
		return ignoreOrdering;
	}

	public void setIgnoreOrdering(boolean ignoreOrdering)
	{
		this.ignoreOrdering = ignoreOrdering;
	}

	public AlbumFileFilter getFileFilter()
	{
		// Built lazily and reset to null whenever the directory changes. The next call rebuilds it
		// from the engine's current state. The check is not synchronized.
		if (fileFilter == null)
		{
			fileFilter = new AlbumFileFilter(engine);
		}
		return fileFilter;
	}

	public AlbumObjectFilter getFilter()
	{
		return filter;
	}

	public void setFilter(AlbumObjectFilter filter)
	{
		if (filter == null)
		{
			// Null is rejected so that filter is never null. NO_FILTER stands for "no filtering",
			// so callers can use test() without a null check.
			throw new IllegalArgumentException("filter may not be null");
		}
		this.filter = filter;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		// A new file filter must be constructed in this case.
		fileFilter = null;
	}

	public UndoNotifier getUndoNotifier()
	{
		return undoNotifier;
	}

	public void setUndoNotifier(UndoNotifier undoNotifier)
	{
		this.undoNotifier = undoNotifier;
	}

}
