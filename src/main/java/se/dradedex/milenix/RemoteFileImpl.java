/*
 * Holds a remote file as a '/'-separated path with a size, a modification time in milliseconds and
 * directory and link flags, built from a path, from another RemoteFile, or from a local file
 * relative to a folder. Name and parent path are cut from the path at its last slash. Key,
 * ordering, equality and hash use the full path alone, so entries with the same path but other
 * sizes or dates are equal, and changing the path changes the hash.
 */
package se.dradedex.milenix;

import info.cqs.remotefs.RemoteFile;

import java.io.File;
import java.util.Date;

/**
 * A remote file known by its path, for instance an album-relative path in a manifest. Files
 * compare and are equal by full path.
 */
public class RemoteFileImpl implements RemoteFile {

    private String fullPath;
    private long size;
    private long modified;
    private boolean directory;
    private boolean link;

    public RemoteFileImpl(String fullPath, long size, long modified) {
        this.fullPath = fullPath;
        this.size = size;
        this.modified = modified;
    }

    public RemoteFileImpl(String fullPath) {
        this(fullPath, 0, 0);
    }

    public RemoteFileImpl(String fullPath, long size, long modified, boolean directory, boolean link) {
        this(fullPath, size, modified);
        this.directory = directory;
        this.link = link;
    }

    public RemoteFileImpl(RemoteFile rf) {
        this(rf.getFullPath(), rf.size(), rf.getModificationDate().getTime(), rf.isDirectory(), rf.isLink());
    }

    /**
     * The local file f under dir, with its path relative to dir ('/' separated).
     */
    public RemoteFileImpl(File f, File dir) {
        // For dir /a and f /a/b/c.jpg this gives "b/c.jpg", also where the platform separator is
        // '\'; directory is set afterwards because the chained constructor leaves it false.
        this(dir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/'), f.length(), f.lastModified());
        this.directory = f.isDirectory();
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    @Override
    public String getName() {
        // "b/c.jpg" gives "c.jpg"; with no slash lastIndexOf is -1, so the whole path is the name.
        return fullPath.substring(fullPath.lastIndexOf('/') + 1);
    }

    @Override
    public String getFullPath() {
        return fullPath;
    }

    @Override
    public String getParentPath() {
        // "b/c.jpg" gives "b"; a path with no slash has the empty parent "".
        int slash = fullPath.lastIndexOf('/');
        return slash >= 0 ? fullPath.substring(0, slash) : "";
    }

    @Override
    public String getKey() {
        return fullPath;
    }

    @Override
    public Date getModificationDate() {
        return new Date(modified);
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public boolean isLink() {
        return link;
    }

    @Override
    public int compareTo(RemoteFile o) {
        return fullPath.compareTo(o.getFullPath());
    }

    @Override
    public boolean equals(Object obj) {
        // Equal to any RemoteFile implementation with the same path, matching compareTo's plain
        // String order.
        return obj instanceof RemoteFile && fullPath.equals(((RemoteFile) obj).getFullPath());
    }

    @Override
    public int hashCode() {
        return fullPath.hashCode();
    }

    @Override
    public String toString() {
        return fullPath;
    }
}
