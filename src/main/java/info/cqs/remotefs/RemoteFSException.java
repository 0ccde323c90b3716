package info.cqs.remotefs;

/**
 * A remote operation the server refused or that failed (login, missing directory, rejected
 * transfer). Network failures are IOExceptions instead.
 */
public class RemoteFSException extends Exception {

    public RemoteFSException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public RemoteFSException(String message, Throwable cause) {
        super(message, cause);
    }
}
