package se.dradedex.milenix;

/** A skin's edit panel UI that follows the object being edited. */
public interface EditListener {

    void setAlbumObject(AlbumObject ao);
}
