package se.dradedex.milenix;

/**
 * A setting or argument has a value that cannot be used.
 */
public class ParameterException extends Exception {

    /**
     * Checked, so callers must catch or declare it; the message is its only detail.
     */
    public ParameterException(String message) {
        super(message);
    }
}
