package info.cqs.remotefs;

/**
 * Chooses the entries of a directory listing.
 */
public interface RemoteFileFilter {

    /**
     * Return true to keep the entry in the listing.
     */
    boolean accept(RemoteFile file);
}
