/*
 * Represents an album folder or file whose child list is built from the file system and cached.
 * getChildren rebuilds the list when the cache is gone or the folder changed since the last
 * refresh. It reuses existing child objects by name, applies the factory's filter and excludes raw
 * files that share a base name with another image. Children and a lower-case name lookup are held
 * by soft references, so memory pressure simply forces a rebuild. setChildren persists a new list,
 * and invalidate drops every cache.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.milenix.jlibraw.LibRawImageReaderSpi;
import net.milenix.util.UnorderedArrayList;

import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;

public class FileAlbumObject extends AlbumObjectImpl {
	/**
	 * The list may vanish at any time under memory pressure and is then rebuilt from disk.
	 */
	private transient SoftReference<List<AlbumObject>> children;

	private transient SoftReference<Map<String, AlbumObject>> nameMap;

	public FileAlbumObject(File file, AlbumObject parent, AlbumObjectFactory factory) {
		super(file, parent, factory);
	}

	@Override
	public List<AlbumObject> getChildren() {
		return getChildren(!factory.isIgnoreOrdering());
	}

	@Override
	public List<AlbumObject> getChildren(boolean ordered) {
		boolean oldChildren = false;
		List<AlbumObject> children = this.children != null ? this.children.get() : null;
		// Fast path: a cache under 5 seconds old is reused, unless an ordered list is wanted and
		// only an unordered one is held.
		if (children != null && (System.currentTimeMillis() - getLastRefreshed() < 5000) && (!ordered || !(children instanceof UnorderedArrayList))) {
			return children;
		}
		long lastModified = getLastModified();
		// Only a folder is rebuilt, and only if nothing is cached or it changed after the last
		// refresh with a modification time that is not in the future.
		if (isFolder()
				&& (children == null || lastModified > getLastRefreshed()
						&& lastModified < System.currentTimeMillis())) {
			// Checked again under the lock because another thread may have rebuilt the list while
			// this one waited.
			synchronized (this) {
				children = this.children != null ? this.children.get() : null;
				if (children == null || lastModified > getLastRefreshed()) {
					if (children != null) {
						oldChildren = true;
					}
					FileCollection fc = new FileCollection(factory.engine, file);
					fc.setAllowUpgrading(true);
					Collection<FileCollection.FileEntry> entries = fc.listEntries(factory.getFileFilter(), factory.isIncludeExcluded(), factory.isIncludeMissing(), factory.isForAlbumMaking());
					markAsClean();
					FileNamerContext context = new FileNamerContext(this);
					List<AlbumObject> chldrn = new ArrayList<>();
					AlbumObjectFilter filter = factory.getFilter();
					for (FileCollection.FileEntry fe : entries) {
						AlbumObjectImpl ao = null;
						// Reuses the existing child object of the same name so that state already
						// on it is kept.
						if (oldChildren) {
							ao = (AlbumObjectImpl) getChild(fe.file.getName());
						}
						if (ao == null) {
							ao = (AlbumObjectImpl) factory.createInstance(fe.file, context);
						}
						// This only ever sets included to false; an entry not marked excluded
						// keeps its current flag.
						if (fe.excluded) {
							ao.included = !fe.excluded;
						}
						// The engine's resource folder stays in the list but is hidden; a
						// FileNotFoundException from setHidden is ignored.
						if (ao.getName().equals(factory.engine.getResourceDirectory())) {
							try {
								ao.setHidden(true);
							} catch (FileNotFoundException e) {
							}
						}
						if (fe.whenAdded != null) {
							ao.whenAdded = fe.whenAdded;
						}
						ao.cameraDate = fe.cameraDate;
						if (!filter.test(ao)) {
							continue;
						}
						chldrn.add(ao);
					}
					if (excludeDuplicates(chldrn)) {
						firePropertyChange("duplicatesExcluded", false, true);
					}
					// An UnorderedArrayList marks a list that a later ordered request still has to
					// sort.
					if (ordered) {
						children = new ArrayList<>();
						AlbumObjectOrderer orderer = new AlbumObjectOrderer(this);
						children.addAll(orderer.sort(chldrn));
					} else {
						children = new UnorderedArrayList<>();
						children.addAll(chldrn);
					}
					representingAlbumObject = null;
					this.children = new SoftReference<>(children);
					nameMap = null;
					if (fc.isNewFilesFound() && factory.isForAlbumMaking()) {
						updateRepresentingIcon();
					}
				}
			}
		}
		if (children instanceof UnorderedArrayList && ordered) {
			children = orderer.sort(children);
			this.children = new SoftReference<>(children);
		}
		return children;
	}

	@Override
	public void setChildren(List<AlbumObject> children) throws IOException {
		this.children = new SoftReference<>(children);
		nameMap = null;
		representingAlbumObject = null;
		// The new list is written as file entries, with excluded set to the inverse of isIncluded,
		// before listeners hear of the change.
		FileCollection.saveEntries(children.stream().map(ao -> new FileCollection.FileEntry(ao.getFile(), ao.getWhenAdded(), ((AlbumObjectImpl) ao).cameraDate, !ao.isIncluded())).collect(Collectors.toList()),factory.engine,
				ControlFiles.albumfiles(file));
		markAsClean();
		firePropertyChange("children", null, children);
		updateRepresentingIcon();
	}

	@Override
	protected Map<String, AlbumObject> getNameMap() {
		Map<String, AlbumObject> nm = nameMap != null ? nameMap.get() : null;
		if (nm == null && isFolder()) {
			synchronized (this) {
				nm = nameMap != null ? nameMap.get() : null;
				if (nm == null) {
					nm = new HashMap<>();
					List<AlbumObject> cld = children != null ? children.get() : null;
					if (cld == null) {
						cld = getChildren(false);
					}
					for (AlbumObject ao : cld) {
						// Names are keyed in lower case, so names that differ only in case share
						// one key.
						nm.put(ao.getName().toLowerCase(), ao);
					}
					nameMap = new SoftReference<>(nm);
				}
			}
		}
		return nm;
	}

	@Override
	public void invalidate() {
		super.invalidate();
		children = null;
		nameMap = null;
		representingAlbumObject = null;
		thumbCache.clear();
		firePropertyChange("invalidated", null, null);
	}


	// Excludes raw files that share their base name with another included file
	private boolean excludeDuplicates(Collection<AlbumObject> chldrn) {
		// Sorting case-insensitively puts files with the same base name next to each other. For
		// P.jpg and P.x, where x is a supported raw extension, P.jpg comes first and clears
		// lastRaw. P.x is then recorded as lastRaw, matches base P, finds the included P.jpg as
		// its partner and is marked not included.
		AlbumObject[] sorted = chldrn.toArray(AlbumObject[]::new);
		Arrays.sort(sorted, (o1, o2) -> {
			return o1.getName().compareToIgnoreCase(o2.getName());
		});
		boolean duplicatatesExcluded = false;
		String lastBase = null;
		AlbumObject lastAO = null;
		AlbumObject lastRaw = null;
		for (AlbumObject ao : sorted) {
			if (!ao.isFolder()) {
				String ext = IO.extensionOf(ao.getFile());
				if (!FileFilters.isJPEGImage(ao.getFile()) && LibRawImageReaderSpi.isFormatSupported(ext)) {
					lastRaw = ao;
				}
				String base = IO.baseName(ao.getName());
				if (base.equals(lastBase)) {
					// The non-raw partner is the previous entry when the raw file sorts second, or
					// the current entry when the raw file came first.
					AlbumObject other = (lastRaw == ao) ? lastAO : ao;
					if (other != null && other.isIncluded()) {
						if (lastRaw != null && lastRaw.isIncluded()) {
							((AlbumObjectImpl) lastRaw).included = false;
							duplicatatesExcluded = true;
						}
					}
				} else if (lastRaw != ao) {
					lastRaw = null;
				}
				lastBase = base;
				lastAO = ao;
			}
		}
		return duplicatatesExcluded;
	}

}
