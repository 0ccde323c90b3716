package net.milenix.util;

/**
 * Failure while processing one item of a {@link Work}.
 */
public class WorkException extends RuntimeException {

    /**
     * Unchecked, so it can be thrown from inside stream lambdas.
     */
    public WorkException(String message, Object item, Throwable cause) {
        super(message, cause);
    }
}
