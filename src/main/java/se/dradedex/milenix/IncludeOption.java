package se.dradedex.milenix;

/** What a tree walk includes besides the included, visible objects. */
public enum IncludeOption {
    /** Excluded objects, files and folders. */
    EXCLUDED,
    /** Excluded files (not excluded folders). */
    EXCLUDED_FILES,
    /** Hidden folders. */
    HIDDEN
}
