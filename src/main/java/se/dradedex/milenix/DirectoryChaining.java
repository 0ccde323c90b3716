package se.dradedex.milenix;

/** Whether previous/next navigation runs on between folders, and how. */
public enum DirectoryChaining {
    NO_CHAINING, SIBLINGS, FULL_TREE;

    @Override
    public String toString() {
        // The display text is looked up by constant name, so renaming a constant needs a matching
        // "directoryChaining." message key.
        return Msg.get("directoryChaining." + name());
    }
}
