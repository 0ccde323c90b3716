/*
 * A LinkFile whose directory flag, modification time, length and existence are copied from a
 * CachedFile target when constructed. With cacheing off, the last three are read again through
 * LinkFile, while isDirectory always answers from the copy; create picks this class only for
 * CachedFile targets.
 */
package se.dradedex.io;

import java.io.File;

public class CachedLinkFile extends LinkFile implements Cached {

    private final Boolean directory;
    private Long lastMod;
    private final Long length;
    private final Boolean exists;
    private boolean cacheing = true;

    public CachedLinkFile(File parent, String name, CachedFile target) {
        super(parent, name, target);
        directory = target.isDirectory();
        lastMod = target.lastModified();
        length = target.length();
        this.exists = target.exists();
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
        return directory;
    }

    @Override
    public long lastModified() {
        if (!cacheing) {
            return super.lastModified();
        }
        return lastMod;
    }

    @Override
    public boolean setLastModified(long time) {
        // Keeps the copied time in step after a successful change through LinkFile.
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
        return length;
    }

    @Override
    public boolean exists() {
        if (!cacheing) {
            return super.exists();
        }
        return exists;
    }

    @Override
    public File toFile() {
        // Rebuilds a plain LinkFile from the same link and target, dropping the copied values.
        return new LinkFile(link.getParentFile(), link.getName(), target);
    }

    public static File create(File parent, String name, File target) {
        if (target instanceof CachedFile) {
            return new CachedLinkFile(parent, name, (CachedFile)target);
        }
        // Other targets get an uncached LinkFile.
        return new LinkFile(parent, name, target);
    }
}
