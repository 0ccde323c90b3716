/*
 * Rebuilds a tree as one level of folders named by the uppercased first character of each name.
 * Support.toList gathers the children into one list, which is sorted case-insensitively. Each
 * object is then filed under a new root that uses the same file. Letter folders are created on
 * first use.
 */
package se.dradedex.milenix.structure;

import java.util.ArrayList;
import java.util.List;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.VirtualFolder;
import se.dradedex.milenix.io.VirtualDirectory;

public class AlphabeticalTransformer implements Transformer {

	@Override
	public AlbumObject transform(AlbumObject tree) {
		List<AlbumObject> list = Support.toList(tree.getChildren(), new ArrayList<AlbumObject>(), true);
		list.sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
		VirtualFolder newRoot = new VirtualFolder(tree.getFile(), null, tree.getFactory());
		for (AlbumObject ao : list) {
			add(ao, newRoot);
		}
		return newRoot;
	}

	private void add(AlbumObject ao, VirtualFolder parent) {
		// An empty name makes charAt(0) throw StringIndexOutOfBoundsException.
		String initial = Character.toString(ao.getName().charAt(0)).toUpperCase();
		VirtualFolder folder = (VirtualFolder)parent.getChild(initial);
		if (folder == null) {
			folder = new VirtualFolder(new VirtualDirectory(parent.getFile(), initial), parent, parent.getFactory());
			parent.add(folder);
		}
		folder.addFileOf(ao);
	}

	@Override
	public int hashCode() {
		int hash = 3;
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final AlphabeticalTransformer other = (AlphabeticalTransformer) obj;
		return true;
	}
}
