package se.dradedex.milenix;

/** The outcome of making an album. */
public class MakeResult {

    /**
     * Final and set only in the constructor, so a result never changes once created.
     */
    private final boolean imageSettingsChangedWhileAppending;

    /** @param imageSettingsChangedWhileAppending an append make ran although image settings changed */
    public MakeResult(boolean imageSettingsChangedWhileAppending) {
        this.imageSettingsChangedWhileAppending = imageSettingsChangedWhileAppending;
    }

    /** True when old images were kept although the image settings changed, so a full make is due. */
    public boolean isImageSettingsChangedWhileAppending() {
        return imageSettingsChangedWhileAppending;
    }
}
