/*
 * Lists a directory's direct children in a single file-tree walk, turning each entry's basic
 * attributes into a pre-filled CachedFile, and checks whether a path is a symbolic link.
 */
package se.dradedex.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.EnumSet;

import net.milenix.util.Profiler;

class CachedFileSupport {
    
    static CachedFile[] listFiles(File file) throws IOException {
        try (Profiler.Sample _s = Profiler.profile("Reading file attributes")) {
            Path start = file.toPath();
            // An existing non-directory has no children, so null is returned; a missing path goes
            // on to the walk, which reports it as an IOException.
            if (Files.exists(start) && !Files.isDirectory(start)) {
                return null;
            }
            final ArrayList<CachedFile> files = new ArrayList<CachedFile>();
            // A depth of 1 means every child, directories included, arrives through visitFile, and
            // links are followed so attributes describe their targets.
            Files.walkFileTree(start, EnumSet.of(FileVisitOption.FOLLOW_LINKS), 1, new SimpleFileVisitor<Path>() {

                @Override
                public FileVisitResult visitFile(Path p, BasicFileAttributes attrs) throws IOException {
                    // An interrupt stops the walk, and the entries gathered so far are returned.
                    if (Thread.currentThread().isInterrupted()) {
                        System.out.println("Interrupt detected");
                        return FileVisitResult.TERMINATE;
                    }
                    CachedFile cf = new CachedFile(p.toFile(), attrs.isDirectory(), attrs.isSymbolicLink(), attrs.lastModifiedTime().toMillis(), attrs.size());
                    files.add(cf);
                    return FileVisitResult.CONTINUE;
                }
            });
            return files.toArray(new CachedFile[files.size()]);
        }
    }

    static boolean isSymbolicLink(File file) {
        Path p = file.toPath();
        return Files.isSymbolicLink(p);
    }
}
