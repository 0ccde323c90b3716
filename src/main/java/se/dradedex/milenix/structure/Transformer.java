/*
 * Maps an album tree to a restructured one; instances must be serializable.
 */
package se.dradedex.milenix.structure;

import java.io.Serializable;

import se.dradedex.milenix.AlbumObject;

public interface Transformer extends Serializable {

    AlbumObject transform(AlbumObject tree);
}
