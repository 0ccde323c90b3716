package se.dradedex.milenix;

/**
 * The server refused the account. The message is the server's error code, used as a message key
 * ("ui." + code) by the callers.
 */
public class AuthenticationException extends Exception {

    /**
     * The code is kept only as the exception message; no cause is stored.
     */
    public AuthenticationException(String errorCode) {
        super(errorCode);
    }
}
