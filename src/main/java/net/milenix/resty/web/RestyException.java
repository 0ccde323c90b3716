/*
 * Extends IOException with the server's error response so callers can inspect it, and toString
 * appends that response to the usual message.
 */
package net.milenix.resty.web;

import java.io.IOException;

import us.monoid.web.AbstractResource;

/**
 * IOException carrying the error response received from the server.
 */
public class RestyException extends IOException {

    private AbstractResource errorResource;

    public RestyException(final String message, final Throwable cause, AbstractResource errorResource) {
        super(message, cause);
        this.errorResource = errorResource;
    }

    public AbstractResource getErrorResource() {
        return errorResource;
    }
    
    @Override
    public String toString() {
        // errorResource must be non-null here, or toString throws NullPointerException.
        return super.toString() + "\nResponse from server:\n" + errorResource.toString();
    }
}
