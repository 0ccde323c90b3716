/*
 * A File that remembers its directory flag, symbolic-link flag, modification time, length and
 * existence after the first query, so repeated checks skip the file system. A null field means not
 * yet read, and clear resets them all. With cacheing off, lastModified, length and exists go to
 * disk each time, while isDirectory and isSymbolicLink keep caching. The static listFiles reads
 * each child's attributes in one directory walk and builds CachedFiles that start already filled
 * in.
 */
package se.dradedex.io;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

public class CachedFile extends File implements Cached {

    private Boolean directory;
    private Boolean symbolicLink;
    private Long lastMod;
    private Long length;
    private Boolean exists;
    private boolean cacheing = true;

    public CachedFile(File parent, String child) {
        super(parent, child);
    }

    public CachedFile(String parent, String child) {
        super(parent, child);
    }

    public CachedFile(String pathname) {
        super(pathname);
    }

    public CachedFile(File f) {
        super(f.getParentFile(), f.getName());
    }

    /**
     * Used by the directory walk with attributes already read, so a listed file needs no further
     * disk access for these values.
     */
    CachedFile(File f, boolean directory, boolean symbolicLink, long lastMod, long length) {
        super(f.getParentFile(), f.getName());
        this.directory = directory;
        this.lastMod = lastMod;
        this.length = length;
        exists = true;
    }

    /**
     * Forgets every cached value so the next query reads the file system again.
     */
    public void clear() {
        directory = null;
        symbolicLink = null;
        lastMod = null;
        length = null;
        exists = null;
    }

    @Override
    public boolean isCacheing() {
        return cacheing;
    }

    @Override
    public void setCacheing(boolean cacheing) {
        this.cacheing = cacheing;
    }

    @Override
    public boolean isDirectory() {
        if (directory == null) {
            directory = super.isDirectory();
        }
        return directory;
    }

    public boolean isSymbolicLink() {
        if (symbolicLink == null) {
            symbolicLink = CachedFileSupport.isSymbolicLink(this);
        }
        return symbolicLink;
    }

    @Override
    public long lastModified() {
        // Reading fresh values here does not update the cache, so turning cacheing back on returns
        // the value stored earlier.
        if (!cacheing) {
            return super.lastModified();
        }
        if (lastMod == null) {
            lastMod = super.lastModified();
        }
        return lastMod;
    }

    @Override
    public boolean setLastModified(long time) {
        // The cache follows only a successful change; on failure the old value stays.
        boolean ok = super.setLastModified(time);
        if (ok) {
            lastMod = time;
        }
        return ok;
    }

    @Override
    public long length() {
        if (!cacheing) {
            return super.length();
        }
        if (length == null) {
            length = super.length();
        }
        return length;
    }

    @Override
    public boolean exists() {
        if (!cacheing) {
            return super.exists();
        }
        if (exists == null) {
            exists = super.exists();
        }
        return exists;
    }

    @Override
    public File toFile() {
        // Gives a plain File for the same path, without any cached state.
        return new File(this.getParentFile(), this.getName());
    }

    @Override
    public CachedFile[] listFiles() {
        return listFiles(this);
    }

    @Override
    public CachedFile[] listFiles(FileFilter filter) {
        return listFiles(this, filter);
    }

    public static CachedFile[] listFiles(File dir) {
        return listFiles(dir, (FileFilter)null);
    }

    /**
     * Keyed and sorted by file name; a path that cannot be listed gives an empty map.
     */
    public static TreeMap<String, CachedFile> map(File dir) {
        TreeMap<String, CachedFile> theMap = new TreeMap<String, CachedFile>();
        CachedFile[] contents = listFiles(dir);
        if (contents != null) {
            for (CachedFile f : contents) {
                theMap.put(f.getName(), f);
            }
        }
        return theMap;
    }

    private File[] standardListFiles() {
        return super.listFiles();
    }

    /**
     * Returns null when the path is an existing non-directory or when listing fails with an
     * IOException.
     */
    public static CachedFile[] listFiles(File file, FileFilter filter) {
        try {
            return filter(CachedFileSupport.listFiles(file), filter);
        }
        catch (IOException ex) {
            // Silently fail
        }
        return null;
    }

    public static CachedFile[] filter(File[] allFiles, FileFilter filter) {
        if (allFiles == null) {
            return null;
        }
        // With no filter, an array that is already CachedFile[] is returned as it is rather than
        // copied.
        if (filter == null &&
            allFiles instanceof CachedFile[])
        {
            return (CachedFile[])allFiles;
        }
        ArrayList<File> files = new ArrayList<File>();
        for (File f : allFiles) {
            if (filter == null ||
                filter.accept(f))
            {
                // Plain Files are wrapped, so the result is always a CachedFile array.
                files.add(f instanceof CachedFile ? f : new CachedFile(f));
            }
        }
        return files.toArray(new CachedFile[files.size()]);
    }
}
