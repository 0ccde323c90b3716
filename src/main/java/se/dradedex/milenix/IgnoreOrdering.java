package se.dradedex.milenix;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A scope (try-with-resources) in which a folder's ordering is to be left alone: work in it
 * reads children as they are and must not re-sort them. Scopes nest.
 */
public class IgnoreOrdering implements AutoCloseable {

    /**
     * Keys compare by identity, so only the same folder instance matches. The count lets scopes on
     * one folder nest.
     */
    private static final Map<AlbumObject, Integer> ignored = Collections.synchronizedMap(new IdentityHashMap<>());

    private final AlbumObject folder;

    public IgnoreOrdering(AlbumObject folder) {
        this.folder = folder;
        if (folder != null) {
            // Each open scope adds one to the folder's count.
            ignored.merge(folder, 1, Integer::sum);
        }
    }

    /** True while a scope for folder is open. */
    public static boolean isIgnored(AlbumObject folder) {
        return folder != null && ignored.containsKey(folder);
    }

    @Override
    public void close() {
        if (folder != null) {
            // Returning null removes the entry when the last scope closes, so isIgnored turns
            // false. A null folder opens a scope that does nothing.
            ignored.computeIfPresent(folder, (f, n) -> n > 1 ? n - 1 : null);
        }
    }
}
