package se.dradedex.milenix;

/** Thrown when an album object may not be changed or deleted, e.g. a folder that is not empty. */
public class PermissionException extends Exception {

    /**
     * Checked; the message is the only detail it carries for the user.
     */
    public PermissionException(String message) {
        super(message);
    }
}
