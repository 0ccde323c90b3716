package info.cqs.remotefs;

import java.util.Date;

/**
 * An entry of a directory listing. Its full path is its name, relative to the listed directory.
 */
class ListedFile implements RemoteFile {

    private final String name;
    private final long size;
    private final Date modified;
    private final boolean directory;
    private final boolean link;

    ListedFile(String name, long size, Date modified, boolean directory, boolean link) {
        this.name = name;
        this.size = size;
        this.modified = modified;
        this.directory = directory;
        this.link = link;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFullPath() {
        return name;
    }

    @Override
    public String getParentPath() {
        return "";
    }

    @Override
    public String getKey() {
        return name;
    }

    @Override
    public Date getModificationDate() {
        return modified;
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
        return getFullPath().compareTo(o.getFullPath());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RemoteFile && getFullPath().equals(((RemoteFile) obj).getFullPath());
    }

    @Override
    public int hashCode() {
        return getFullPath().hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
