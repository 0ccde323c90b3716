package se.dradedex.milenix;

/** What a listener wants the engine to do after a folder event. */
public enum FolderVisitResult {
    /**
     * proceed lets the engine continue, and abort asks it to stop.
     */
    proceed, abort
}
