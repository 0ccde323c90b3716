package se.dradedex.milenix;

/** The kind of an album object. */
public enum Category {
    folder, image, video, audio, webPage, webLocation, other;

    /** The translated name of the category. */
    public String getPrintableName() {
        // The message key is "category." plus the constant name, e.g. "category.webPage", so
        // renaming a constant needs a new key.
        return Msg.get("category." + name());
    }
}
