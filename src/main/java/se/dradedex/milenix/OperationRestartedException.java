package se.dradedex.milenix;

/**
 * Thrown to stop the current pass of an operation so that it starts over from the beginning (album
 * making catches it and makes the album again). Being an abort, it passes through the places that
 * rethrow aborts instead of reporting them as errors.
 */
public class OperationRestartedException extends OperationAbortedException {

    /**
     * Catch this before OperationAbortedException, or a restart is handled as a plain abort.
     */
    public OperationRestartedException() {
        super();
    }

    public OperationRestartedException(String message) {
        super(message);
    }
}
