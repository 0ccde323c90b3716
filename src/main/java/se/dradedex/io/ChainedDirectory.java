/*
 * Presents a directory layered over a chain of background directories, so files missing in front
 * are found further back. getFile resolves one name down the chain, and listFiles merges listings
 * by name, each background level first merging its own chain. When a name exists at both levels
 * the foreground copy wins unless a Decider prefers the background one; lastModifiedDecider picks
 * the background copy when it is newer.
 */
package se.dradedex.io;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ChainedDirectory extends File implements Serializable {

    public interface Decider {

        boolean useBackgroundFile(File backgroundFile, File foregroundFile);
    }

    private static class LastModifiedDecider implements Decider {

        @Override
        public boolean useBackgroundFile(File backgroundFile, File foregroundFile) {
            // Strictly newer only; on equal times the foreground file is kept.
            return backgroundFile.lastModified() > foregroundFile.lastModified();
        }
    }

    public static final Decider lastModifiedDecider = new LastModifiedDecider();

    private ChainedDirectory backgroundDir;
    private boolean sortFileList;
    private Decider decider;

    public boolean isSortFileList() {
        return sortFileList;
    }

    public void setSortFileList(boolean sortFileList) {
        this.sortFileList = sortFileList;
    }

    public ChainedDirectory(File dir) {
        super(dir.getAbsolutePath());
        if (dir == null) {
            throw new NullPointerException();
        }
    }

    public ChainedDirectory(File dir, ChainedDirectory backgroundDir) {
        this(dir, backgroundDir, null);
    }

    public ChainedDirectory(File dir, ChainedDirectory backgroundDir, Decider decider) {
        super(dir.getAbsolutePath());//TODO: Remove this and just keep track of the dir in a seperate field
        this.decider = decider;
        if (dir == null) {
            throw new NullPointerException();
        }
        this.backgroundDir = backgroundDir;
    }

    public File getDirectory() {
        return new File(this.getAbsolutePath());
    }

    public ChainedDirectory getBackgroundDirectory() {
        return backgroundDir;
    }

    public File getFile(String name) {
        File f = new File(this, name);
        // Use the background file if missing here or if the decider prefers it
        if (backgroundDir != null) {
            // Resolves the name through the rest of the chain first; when no level has it, the
            // deepest level's missing file is returned.
            File bgFile = backgroundDir.getFile(name);
            if (!f.exists() || (decider != null && bgFile.exists() && decider.useBackgroundFile(bgFile, f))) {
                return backgroundDir.getFile(name);
            }
        }
        return f;
    }

    @Override
    public File[] listFiles() {
        return listFiles((FileFilter) null);
    }

    @Override
    public File[] listFiles(FileFilter filter) {
        File[] files = doListFiles(filter);
        // Sorts by name only when asked; otherwise the order of merged results follows a HashMap
        // and is unspecified.
        if (sortFileList) {
            Arrays.sort(files, (o1, o2) -> {
                return o1.getName().compareTo(o2.getName());
            });
        }
        return files;
    }

    private File[] doListFiles(FileFilter filter) {
        File[] files = super.listFiles(filter);
        // A missing or unreadable directory counts as empty, so the background can still supply
        // entries.
        if (files == null) {
            files = new File[0];
        }
        if (backgroundDir != null) {
            // The same filter applies at every level, and the background listing already holds its
            // own chain's winners.
            File[] bgfiles = backgroundDir.listFiles(filter);
            Map<String, File> allfiles = new HashMap<>();
            for (File file : files) {
                allfiles.put(file.getName(), file);
            }
            for (File bgfile : bgfiles) {
                // Example: a.txt in front modified at 100 and in the background at 200, with
                // lastModifiedDecider, lists the background copy; with no decider the front copy
                // stays.
                if (!allfiles.containsKey(bgfile.getName()) ||
                    (decider != null && decider.useBackgroundFile(bgfile, allfiles.get(bgfile.getName()))))
                {
                    allfiles.put(bgfile.getName(), bgfile);
                }
            }
            return allfiles.values().toArray(new File[0]);
        }
        return files;
    }
}
