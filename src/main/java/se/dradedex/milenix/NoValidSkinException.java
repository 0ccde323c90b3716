package se.dradedex.milenix;

/** Thrown when a skin archive holds no valid skin. */
public class NoValidSkinException extends Exception {

    /**
     * No message or cause; the exception type alone tells what failed.
     */
    public NoValidSkinException() {
        super();
    }
}
