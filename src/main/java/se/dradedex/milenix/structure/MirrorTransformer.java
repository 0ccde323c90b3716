package se.dradedex.milenix.structure;

import se.dradedex.milenix.AlbumObject;

/**
 * Keeps the existing folder structure: the album mirrors the tree as it is.
 */
public class MirrorTransformer implements Transformer {

	/** Typed as Transformer: callers use it as the default of get("transformer", ...), which may hold any transformer */
	public static final Transformer instance = new MirrorTransformer();

	@Override
	public AlbumObject transform(AlbumObject tree) {
		// Returns the same tree, unchanged.
		return tree;
	}

	/**
	 * Has no state, so all instances are equal and share one constant hash.
	 */
	@Override
	public int hashCode() {
		return 11;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares exact classes, so a subclass instance never equals a MirrorTransformer.
		return obj != null && getClass() == obj.getClass();
	}
}
