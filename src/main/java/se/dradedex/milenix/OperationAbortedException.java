package se.dradedex.milenix;

/** Thrown when the user or a limit stops a running operation (making, copying, downloading...). */
public class OperationAbortedException extends RuntimeException {

    /**
     * Unchecked, so it passes through code that does not declare it.
     */
    public OperationAbortedException() {
        super();
    }

    public OperationAbortedException(String message) {
        super(message);
    }
}
