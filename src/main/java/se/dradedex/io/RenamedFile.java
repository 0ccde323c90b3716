package se.dradedex.io;

import java.io.File;

/**
 * A file shown under another name in its own folder. Unlike other link files it stands for the
 * target file itself, so copies and listings use the target's name.
 */
public class RenamedFile extends LinkFile {

    public RenamedFile(File target, String name) {
        // The new file sits in the same folder as the target; only its name differs.
        super(target.getParentFile(), name, target);
    }
}
