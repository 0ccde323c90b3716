/*
 * Builds the ordered list of files for one album directory by merging the directory listing with
 * an optional albumfiles.txt control file that sets order, exclusions, link targets and added or
 * camera dates. listFiles and listEntries both list the directory, find control files through
 * getControlFiles, read albumfiles.txt row by row, resolve each row with getFile, and then append
 * directory files the rows did not name. Both listings replace the shared excluded set that
 * isExcluded reads, so isExcluded answers for the most recent listing. listEntries can also fill
 * in missing added dates and rewrite the control file through saveEntries.
 */
package se.dradedex.milenix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;

import se.dradedex.io.CachedFile;
import se.dradedex.io.CachedLinkFile;
import se.dradedex.io.LinkFile;
import se.dradedex.io.RenamedFile;
import se.dradedex.util.IO;
import se.dradedex.util.Platform;
import se.dradedex.util.StringCodec;

/**
 * Instances keep state between calls: the excluded names, the new-files and date-updated flags of
 * the last listEntries call, and a cache of link-target folder listings.
 */
class FileCollection implements Serializable {

    private static final String COMMENTS_FILE_NAME = "comments.properties";
    private static final String META_FILE_NAME = "meta.properties";

    AlbumBean engine;
    File baseDir;
    /**
     * Exact names from getName(), not lower-cased, of files excluded by the latest listing; each
     * listing that reads albumfiles.txt replaces it with a fresh set.
     */
    Set<String> excluded = new HashSet<String>();
    private final static Pattern tabDelim = Pattern.compile("\t");

    /**
     * Lives as long as this collection and is never cleared, so each link-target folder is listed
     * at most once per collection.
     */
    private FileCache fileCache = new FileCache();
    /**
     * When true, getControlFiles moves control files from the image directory into the .milenix
     * folder; when false it only falls back to an albumfiles.txt found in the image directory.
     */
    private boolean allowUpgrading = false;
    private boolean newFilesFound = false;
    private boolean dateAddedUpdated = false;

    public boolean isAllowUpgrading() {
        return allowUpgrading;
    }

    public void setAllowUpgrading(boolean allowUpgrading) {
        this.allowUpgrading = allowUpgrading;
    }

    public FileCollection(AlbumBean engine, File baseDir) {
        this.engine = engine;
        this.baseDir = baseDir;
    }

    /**
     * Return the base path of this file collection.
     * @return the base path of this file collection
     */
    public File getBaseDir() {
        return baseDir;
    }

    /**
     * Resolves one raw albumfiles.txt row: column 0 is the file name and a non-empty column 1
     * makes the row a link to that target path. A file already in the directory whose lower-cased
     * name matches column 0 is returned instead, so "IMG_1.JPG" in a row finds the directory entry
     * keyed "img_1.jpg".
     */
    private File getFile(String line, Map<String, File> existing) {
        String[] cols = tabDelim.split(line);
        String fileName = cols[0];
        if (cols.length > 1 && cols[1].length() > 0) {
            // Link file
            String targetPath = cols[1];
            // A dashed name also gives its target a trailing "-", so the first resolution of an
            // excluded row points at a different path than the real target; callers strip the dash
            // and resolve again when that path does not exist.
            if (fileName.startsWith("-")) {
                targetPath = targetPath + "-";
            }
            // Convert path separators to match platform
            if (Platform.isWindows() && targetPath.indexOf('/') != -1) {
                targetPath = targetPath.replace('/', File.separatorChar);
            } else if (targetPath.indexOf('\\') != -1) {
                targetPath = targetPath.replace('\\', File.separatorChar);
            }
            // A directory file with the row's name wins over the link, so a link cannot hide a
            // real file of the same name.
            File found = existing.get(fileName.toLowerCase());
            if (found != null) {
                return found;
            }
            return CachedLinkFile.create(baseDir, fileName, fileCache.get(new File(targetPath)));
        } else {
            // Regular file in current folder or subfolder
            File f = new CachedFile(fileName);
            // Relative names are taken under baseDir, which lets rows name files in subfolders.
            if (!f.isAbsolute()) {
                f = new CachedFile(baseDir, fileName);
                File found = existing.get(fileName.toLowerCase());
                if (found != null) {
                    f = found;
                }
                return f;
            } else {
                // Absolute path, must be a link file.
                return CachedLinkFile.create(baseDir, f.getName(), fileCache.get(f));
            }
        }
    }

    /**
     * Same resolution as the String variant, but takes columns already split so listEntries can
     * also read the date columns from them.
     */
    private File getFile(String[] cols, Map<String, File> existing) {
        String fileName = cols[0];
        if (cols.length > 1 && cols[1].length() > 0) {
            // Link file
            String targetPath = cols[1];
            if (fileName.startsWith("-")) {
                targetPath = targetPath + "-";
            }
            // Convert path separators to match platform
            if (Platform.isWindows() && targetPath.indexOf('/') != -1) {
                targetPath = targetPath.replace('/', File.separatorChar);
            } else if (targetPath.indexOf('\\') != -1) {
                targetPath = targetPath.replace('\\', File.separatorChar);
            }
            File found = existing.get(fileName.toLowerCase());
            if (found != null) {
                return found;
            }
            return CachedLinkFile.create(baseDir, fileName, fileCache.get(new File(targetPath)));
        } else {
            // Regular file in current folder or subfolder
            File f = new CachedFile(fileName);
            if (!f.isAbsolute()) {
                f = new CachedFile(baseDir, fileName);
                File found = existing.get(fileName.toLowerCase());
                if (found != null) {
                    f = found;
                }
                return f;
            } else {
                // Absolute path, must be a link file.
                return CachedLinkFile.create(baseDir, f.getName(), fileCache.get(f));
            }
        }
    }

    public File[] listFiles(FileFilter ff) {
        return listFiles(ff, false);
    }

    public File[] listFiles(FileFilter ff, boolean includeExcluded) {
        return listFiles(ff, includeExcluded, false);
    }

    /**
     * Without albumfiles.txt the filtered directory listing is returned in its own order and the
     * excluded set keeps whatever the previous listing left in it.
     */
    public File[] listFiles(FileFilter ff, boolean includeExcluded, boolean includeMissing) {
        CachedFile[] all = CachedFile.listFiles(baseDir);
        Map<String, File> allExisting = mapFiles(all);
        CachedFile[] content = CachedFile.filter(all, ff);
        // May move control files into .milenix when upgrading is allowed, so it runs before the
        // control file is looked up.
        Map<String, File> controlExisting = getControlFiles(allExisting);
        File albumfilesFile = controlExisting.get("albumfiles.txt");
        if (albumfilesFile == null) {
            return content;
        }
        try {
            // Only files that pass the filter are mapped, so a row naming a filtered-out file
            // resolves to a new path object rather than the directory's own.
            HashMap<String, File> existing = mapFiles(content);
            excluded = new HashSet<String>();
            // Keyed by file name in row order; a later put with the same name replaces the value
            // but keeps the first position.
            Map<String, File> list = new LinkedHashMap<String, File>();
            String text = IO.readTextFile(albumfilesFile);
            java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.StringReader(text));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() == 0 || line.charAt(0) == '#' || line.equals("and the path to the right is the target path.")) {
                    // comment
                } else {
                    File f = getFile(line, existing);
                    // Setting the system property blockLinks to "true" skips every row that
                    // resolves to a link.
                    if ("true".equals(System.getProperty("blockLinks", "false"))) {
                        if (f instanceof LinkFile) {
                            // Block link files
                            continue;
                        }
                    }
                    // A dashed row counts as excluded only when its dashed resolution does not
                    // exist; if a file literally named with the leading dash exists, the row is
                    // listed as that file.
                    if (line.startsWith("-") && !LinkFile.exists(f, engine)) {
                        // Excluded file
                        f = getFile(line.substring(1), existing);
                        excluded.add(f.getName());
                        if (includeExcluded) {
                            // Because && binds tighter than ||, a file passes when it exists or,
                            // with includeMissing, when it is a link even if missing; it must also
                            // pass the filter.
                            if ((includeMissing && f instanceof LinkFile || LinkFile.exists(f, engine)) && ff.accept(f)) {
                                // Excluded files are part of search filter
                                list.put(f.getName(), f);
                            }
                        }
                    } else {
                        if ((includeMissing && f instanceof LinkFile || LinkFile.exists(f, engine)) && ff.accept(f)) {
                            list.put(f.getName(), f);
                        }
                    }
                }
            }
            // Add files in current directory, replacing entries already listed
            for (File f : content) {
                // If new files should be excluded by default do so
                if (!list.containsKey(f.getName()) && engine.isExcludeByDefault()) {
                    excluded.add(f.getName());
                }
                // A file excluded by a dashed row stays out unless includeExcluded is set, even
                // though the directory still holds it.
                if (includeExcluded || !excluded.contains(f.getName())) {
                    list.put(f.getName(), f);
                }
            }
            File[] files = list.values().toArray(new File[list.size()]);
            return files;
        } catch (IOException ex) {
            // Read failures are printed and rethrown unchecked, so callers get no partial list.
            ex.printStackTrace(System.err);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Scan album for files matching the specified file filter.
     * @param ff The file filter file names need to match
     * @param includeExcluded Include excluded files?
     * @param includeMissing Include missing link files?
     * @param updateDateAdded Add date added to file entry if missing?
     * @return The album file entries matching the criteria
     */
    public Collection<FileEntry> listEntries(FileFilter ff, boolean includeExcluded, boolean includeMissing, boolean updateDateAdded) {
        // Both flags are reset first so isNewFilesFound and isDateAddedUpdated describe only this
        // call.
        newFilesFound = false;
        dateAddedUpdated = false;
        try {
            excluded = new HashSet<String>();
            // List all files (needed to find mileNix control files)
            CachedFile[] all = CachedFile.listFiles(baseDir);
            // A missing directory is only logged; mapFiles treats the null listing as empty and
            // the content loop below is skipped.
            if (all == null) {
                MileNix.logger.warning("Missing directory " + baseDir);
            }
            // List only filtered files
            CachedFile[] content = CachedFile.filter(all, ff);
            //Map from file name to file
            HashMap<String,File> allExisting = mapFiles(all);
            // Get control files, move from base dir to control dir if necessary
            Map<String, File> controlMap = getControlFiles(allExisting);
            // Albumfiles.txt control file
            File albumfilesFile = controlMap.get("albumfiles.txt");
            Map<String, FileEntry> list = new LinkedHashMap<String, FileEntry>();
            // Built only when dates may be rewritten; it gathers every row, including excluded and
            // blocked ones, plus newly added files, in the order saveEntries will write them.
            List<FileEntry> fullList=null;
            if (updateDateAdded) {
                fullList=new ArrayList<FileEntry>();
            }
            // Taken once so every date filled in by this call shares the same timestamp.
            long now=new Date().getTime();
            if (albumfilesFile != null) {
                HashMap<String, File> existing = mapFiles(content);
                String text = IO.readTextFile(albumfilesFile);
                java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.StringReader(text));
                String line;
                // Iterate over lines in albumfiles.txt
                while ((line = reader.readLine()) != null) {
                    if (line.length() == 0 || line.charAt(0) == '#') {
                        // comment
                    } else {
                        String[] cols = tabDelim.split(line);
                        // Rows whose first column is empty, such as a line starting with a tab,
                        // are skipped.
                        if (cols[0].length()==0)
                            continue;
                        File f = getFile(cols, existing);
                        FileEntry fe=new FileEntry(f);
                        // Column 3 holds the added date, in seconds or milliseconds, and column 4
                        // holds the camera date in seconds; an unparsable value leaves the field
                        // null. For example "a.jpg\t\t1500000000" gives whenAdded 1500000000000.
                        if (cols.length>=3) {
                            try {
                                fe.whenAdded=ensureMillis(Long.parseLong(cols[2]));
                            } catch (NumberFormatException e) { }
                            if (cols.length>=4) {
                                try {
                                    fe.cameraDate=Long.parseLong(cols[3])*1000;
                                } catch (NumberFormatException e) { }
                            }
                        }
                        
                        // Setting the system property blockLinks to "true" drops every link entry
                        // from the result. It still goes to fullList, so a rewrite keeps it.
                        if ("true".equals(System.getProperty("blockLinks", "false"))) {
                            if (f instanceof LinkFile) {
                                // Block link files
                                if (fullList!=null) {
                                    if (line.startsWith("-") && !LinkFile.exists(f, engine)) {
                                        // Excluded link, written back as excluded
                                        fe.file=getFile(tabDelim.split(line.substring(1)), existing);
                                        fe.excluded=true;
                                    }
                                    fullList.add(fe);
                                }
                                continue;
                            }
                        }
                        // Computed on the dashed resolution, so a dashed row whose target is
                        // missing is read as an exclusion marker.
                        boolean exists=LinkFile.exists(f, engine);
                        if (line.startsWith("-") && !exists) {
                            // Excluded file
                            cols = tabDelim.split(line.substring(1));
                            f = getFile(cols, existing);
                            fe.file=f;
                            excluded.add(f.getName());
                            fe.excluded=true;
                            if (includeExcluded) {
                                if ((includeMissing && f instanceof LinkFile || LinkFile.exists(f, engine)) && ff.accept(f)) {
                                    // Excluded files are part of search filter
                                    list.put(f.getName(), fe);
                                }
                            }
                        } else {
                            if ((includeMissing && f instanceof LinkFile || LinkFile.exists(f, engine)) && ff.accept(f)) {
                                list.put(f.getName(), fe);
                            }
                        }
                        // Rows the filter rejected still go into the full list, so a rewrite keeps
                        // them in albumfiles.txt.
                        if (fullList!=null) {
                            // Collect data needed to update dateAdded
                            fullList.add(fe);
                        }
                    }
                }
            }
            // Add files in current directory not present in albumfiles.txt
            if (content != null) {
                // Looked up by exact name; an entry already built from a row is kept with its
                // dates and exclusion flag.
                for (File f : content) {
                    FileEntry fe=list.get(f.getName());
                    if (fe == null) {
                        // If new files should be excluded by default do so
                        if (engine.isExcludeByDefault()) {
                            excluded.add(f.getName());
                            fe=new FileEntry(f);
                            fe.excluded=true;
                        }
                        if (includeExcluded || !excluded.contains(f.getName())) {
                            // New files are always part of search filter if they are not excluded by default
                            if (fe == null) {
                                fe=new FileEntry(f);
                            }
                            list.put(f.getName(), fe);
                            if (fullList!=null) {
                                // Collect data needed to update dateAdded
                                fullList.add(fe);
                            }
                            // Indicate that new files has been added
                            newFilesFound=true;
                        }
                    }
                }
            }
            if (updateDateAdded) {
                // Set missing date added entries to current date
                boolean updated=false;
                // Entries with no added date, including rows whose date failed to parse, receive
                // the shared timestamp.
                for (FileEntry fe : fullList) {
                    if (fe.whenAdded==null) {
                        // Date added missing, set it to current date
                        fe.whenAdded=now;
                        updated=true;
                    }
                }
                if (updated) {
                    // Update albumfiles.txt with new dateAdded
                    try {
                        if (MileNix.logger.isLoggable(Level.FINER)) {
                            System.out.println("Updating dateAdded to "+ControlFiles.albumfiles(baseDir));
                        }
                        // Writes to the path ControlFiles.albumfiles(baseDir) gives, and only when
                        // at least one date was filled in.
                        saveEntries(fullList, engine, ControlFiles.albumfiles(baseDir));
                        dateAddedUpdated=true;
                    } catch (IOException ex) {
                        // A write failure is only printed, so dateAddedUpdated stays false while
                        // the listing is still returned.
                        System.err.println("Can't write to "+ControlFiles.albumfiles(baseDir));
                    }
                }
            }
            // Values come back in insertion order: rows first, then new directory files.
            return list.values();
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
            throw new RuntimeException(ex);
        }
    }

    public boolean isNewFilesFound() {
        return newFilesFound;
    }

    public boolean isDateAddedUpdated() {
        return dateAddedUpdated;
    }

   /**
    * Walks back from the end to the last non-tab character and deletes everything after it, so
    * "b.jpg\t\t\t" becomes "b.jpg". Earlier rows end in "\r\n", so trimming never reaches past the
    * current row.
    */
   private static void trimTrailingTabs(StringBuilder sb) {
        int i;
        for (i=sb.length()-1;i>=0;i--) {
            if (sb.charAt(i)!='\t') {
                i++;
                break;
            }
        }
        sb.delete(i, sb.length());
    }
    
    /**
     * Each row is an optional "-", the file name, then tab-separated link target, added date and
     * camera date in seconds, with trailing empty columns trimmed. For example an excluded plain
     * file "b.jpg" added at 1500000000123 ms is written as "-b.jpg\t\t1500000000".
     */
    public static void saveEntries(Collection<FileEntry> entries, AlbumBean engine, File targetFile) throws IOException {
        StringBuilder content = new StringBuilder();
        content.append("# This file is created by mileNix. It sets custom file filtering and ordering for this image directory.\r\n"+
                "# Files not listed here are added to the end of the album\r\n"+
                "# Rows beginning with \"-\" indicate excluded files.\r\n"+
                "# Rows can have up to 3 tab separated columns according to this scheme:\r\n"+
                "# File name | Target path (for links) | When added (seconds since epoch)\r\n"+
                "# Note: The target path can reference files and directories in other locations and thereby\r\n"+
                "# allows you to compile albums consisting of files from several different locations.\r\n"+
                "\r\n");
        for (FileEntry fe : entries) {
            if (fe.excluded) {
                content.append('-');
            }
            File file = fe.file;
            // A renamed file is written under its target's name, so the rename is not stored in
            // the control file.
            if (file instanceof RenamedFile) {
                // Remove rename pattern
                file=((RenamedFile)file).getTarget();
            }
            content.append(file.getName());
            content.append('\t');
            if (file instanceof LinkFile) {
                // Add target path if link
                content.append(((LinkFile) file).getTarget());
            }
            content.append('\t');
            // A zero date is written as empty like null, and integer division drops the
            // milliseconds.
            if (fe.whenAdded!=null && fe.whenAdded!=0) {
                content.append(fe.whenAdded/1000);
            }
            content.append('\t');
            if (fe.cameraDate!=null && fe.cameraDate!=0) {
                content.append(fe.cameraDate/1000);
            }
            trimTrailingTabs(content);
            content.append("\r\n");
        }
        // UTF-8 is used when the engine asks for it; otherwise the engine's encoding is used
        // unless it cannot represent the text, in which case UTF-8 is used after all.
        String textEncoding=engine.isWriteUTF8() ? "UTF-8" : engine.getTextEncoding();
        String s=content.toString();
        if (!textEncoding.equals("UTF-8") && !StringCodec.isEncodable(s, textEncoding))
            textEncoding="UTF-8";
        // Only the immediate parent is created, which is the .milenix folder for albumfiles.txt.
        targetFile.getParentFile().mkdir();
        IO.writeTextFile(s, targetFile, textEncoding);
    }

    /**
     * Compares names only, so the answer holds for the most recent listing of this collection and
     * ignores the file's folder.
     */
    public boolean isExcluded(File f) {
        return excluded.contains(f.getName());
    }

    /**
     * Values above 100000000000 are kept as milliseconds and others are multiplied by 1000, so
     * 1500000000 becomes 1500000000000 while 1500000000000 stays as it is.
     */
    private Long ensureMillis(long whenAdded) {
        if (whenAdded>100000000000l) {
            //Probably already milliseconds since 1970
            return whenAdded;
        }
        //Probably in seconds since 1970, convert to milliseconds
        return whenAdded*1000;
    }

    /**
     * Makes a Map from lower case file name to the File.
     * @param content The file collection to map
     * @return The resulting map
     */
    private HashMap<String, File> mapFiles(File[] content) {
        // Names differing only in case share one key, and the last one in array order wins.
        HashMap<String, File> map=new HashMap<String, File>();
        if (content!=null) {
            for (File f : content) {
                map.put(f.getName().toLowerCase(), f);
            }
        }
        return map;
    }

    /**
     * Get control files and perform any necessary file conversions
     * @param allMap Map of all files in album
     * @return Map of files in control dir
     */
    private Map<String, File> getControlFiles(Map<String,File> allMap) {
        // Looks in the .milenix folder under baseDir; a missing folder yields a null listing that
        // mapFiles turns into an empty map.
        File mileNixDir = new File(baseDir, ".milenix");
        CachedFile[] controlFiles=CachedFile.listFiles(mileNixDir);
        Map<String, File> controlMap = mapFiles(controlFiles);
        if (allowUpgrading) {
            // Move control files from image dir to control dir
            mileNixDirExists=controlFiles!=null;
            mileNixDirCreated=false;
            controlFilesMoved=false;
            moveIfMissing("albumfiles.txt", allMap, controlMap);
            moveIfMissing(META_FILE_NAME, allMap, controlMap);
            moveIfMissing(COMMENTS_FILE_NAME, allMap, controlMap);
            if (mileNixDirCreated || controlFilesMoved) {
                try {
                    // Marks the folder hidden where the file system has a DOS attribute view;
                    // elsewhere the exception is only logged at fine level.
                    Files.setAttribute(mileNixDir.toPath(), "dos:hidden", Boolean.TRUE);
                } catch (IOException | UnsupportedOperationException | IllegalArgumentException |
                         SecurityException | ClassCastException ex) {
                    MileNix.logger.fine("For "+mileNixDir+": "+ex.toString());
                }
            }
        } else {
            // If control dir lacks albumfiles.txt use the one in the image dir
            File albumFiles=allMap.get("albumfiles.txt");
            if (!controlMap.containsKey("albumfiles.txt") && albumFiles != null) {
                controlMap.put("albumfiles.txt", albumFiles);
            }
        }
        return controlMap;
    }

    /**
     * Set in getControlFiles and read and updated by moveIfMissing during the same call.
     */
    private boolean mileNixDirExists;
    private boolean mileNixDirCreated;
    private boolean controlFilesMoved;

    /**
     * Moves a control file only when the control folder lacks it and the image directory has it.
     * Source keys are lower-cased, so "AlbumFiles.txt" on disk is moved under the lower-case name.
     */
    private void moveIfMissing(String fileName, Map<String,File> fromMap, Map<String,File> toMap) {
        File from = fromMap.get(fileName);
        if (!toMap.containsKey(fileName) && from != null) {
            File mileNixDir = new File(baseDir, ".milenix");
            File to = new File(mileNixDir, fileName);
            if (!mileNixDirExists && !mileNixDirCreated) {
                // Creation is tried once per getControlFiles call; a failed mkdir leaves the flag
                // false and the rename below then fails.
                mileNixDirCreated=mileNixDir.mkdir();
            }
            if (from.renameTo(to)) {
                controlFilesMoved=true;
                toMap.put(fileName, to);
                if (MileNix.logger.isLoggable(Level.FINE))
                    System.out.println("Moved " + from + " to " + to);
            } else {
                // When the rename fails the caller still gets the file in the image directory, so
                // the listing keeps working.
                toMap.put(fileName, from);
            }
        }
    }

    /**
     * One albumfiles.txt row or new directory file; the dates are in milliseconds, or null when
     * unknown.
     */
    static class FileEntry {
        File file;
        Long whenAdded;
        Long cameraDate;
        boolean excluded;

        public FileEntry(File file) {
            this.file = file;
        }

        public FileEntry(File file, Long whenAdded, Long cameraDate, boolean excluded) {
            this.file = file;
            this.whenAdded = whenAdded;
            this.cameraDate = cameraDate;
            this.excluded = excluded;
        }
    }

    /**
     * Resolves link targets to CachedFile objects by listing each target's parent folder once and
     * looking the target up by File equality.
     */
    private static class FileCache {

        private final Map<File, Map<File, CachedFile>> cache=new HashMap<File, Map<File, CachedFile>>();

        public File get(File f) {
            File dir=f.getParentFile();
            if (dir==null) {
                // A path with no parent cannot be looked up in a folder listing and is returned as
                // given.
                return f;
            }
            Map<File, CachedFile> dirCache=cache.get(dir);
            if (dirCache==null) {
                dirCache=new HashMap<File, CachedFile>();
                CachedFile[] files=CachedFile.listFiles(dir);
                if (files!=null) {
                    for (CachedFile cf : files) {
                        // Each file is stored as both key and value, so an equal plain File finds
                        // the cached object.
                        dirCache.put(cf, cf);
                    }
                }
                cache.put(dir, dirCache);
            }
            File ret=dirCache.get(f);
            // Targets missing from their folder listing come back unchanged as the plain File.
            return ret!=null ? ret : f;
        }
    }
}
