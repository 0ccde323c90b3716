package info.cqs.remotefs;

import java.util.Date;

/**
 * A file or folder on the server. Files compare by their full path.
 */
public interface RemoteFile extends Comparable<RemoteFile> {

    String getName();

    String getFullPath();

    /** The full path up to the name, or "" for a path without '/' */
    String getParentPath();

    /** The text files are sorted and compared by */
    String getKey();

    /**
     * From FTP listings, the epoch when the server gave no date.
     */
    Date getModificationDate();

    /**
     * In bytes. From FTP listings, 0 when the server gave no size.
     */
    long size();

    boolean isDirectory();

    boolean isLink();
}
