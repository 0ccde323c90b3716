/*
 * Copies every non-folder descendant directly under a new root that shares the source's file,
 * producing a single flat level. Recursion enters only folders that are not hidden and are
 * included; files inside any other folder are left out.
 */
package se.dradedex.milenix.structure;

import java.util.List;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.VirtualFolder;

public class FlattenTransformer implements Transformer {

	@Override
	public AlbumObject transform(AlbumObject tree) {
		VirtualFolder newRoot = new VirtualFolder(tree.getFile(), null, tree.getFactory());
		transform(tree, newRoot);
		return newRoot;
	}

	private void transform(AlbumObject tree, VirtualFolder dest) {
		List<AlbumObject> children = tree.getChildren();
		// Null children is treated as having nothing to copy.
		if (children != null) {
			for (AlbumObject ao : children) {
				if (ao.isFolder()) {
					if (!ao.isHidden() && ao.isIncluded()) {
						transform(ao, dest);
					}
				} else {
					dest.addFileOf(ao);
				}
			}
		}
	}

	@Override
	public int hashCode() {
		int hash = 7;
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
		final FlattenTransformer other = (FlattenTransformer) obj;
		return true;
	}
}
