package se.dradedex.milenix.event;

import java.util.EventListener;

import se.dradedex.milenix.AlbumObject;

/** Told when the edit panel starts and finishes changing its image. */
public interface ImageListener extends EventListener {

    /**
     * Both methods do nothing by default, so implementers override only what they need.
     */
    default void imageChanging(AlbumObject ao) {
    }

    default void imageChanged(AlbumObject ao) {
    }
}
